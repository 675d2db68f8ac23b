package com.huawei.es.security.auth.common;

public class InitHandlerException extends Exception {

    private static final long serialVersionUID = -1754580644517044571L;

    /**
     * @param msg msg
     * @param ex  ex
     */
    public InitHandlerException(String msg, Throwable ex){
        super(msg, ex);
    }
}
