package com.huawei.es.security.auth.server.transport.common;

/**
 * constants of security transport floor
 *
 */
public class TransportConstant {
    /**
     * CUSTOMISED_AUTHORIZATION
     */
    public static final String CUSTOMISED_AUTHORIZATION = "hw.transport.authorization";

    /**
     * CUSTOMISED_AUTHORIZATION_TYPE
     */
    public static final String CUSTOMISED_AUTHORIZATION_TYPE = "hw.authorization.type";

    /**
     * CUSTOMISED_MODE: customised mode, e.g. "client"
     */
    public static final String CUSTOMISED_MODE = "hw.transport.mode";

    /**
     * CUSTOMISED_COOKIE
     */
    public static final String CUSTOMISED_COOKIE = "hw.transport.cookie";

    /**
     * CUSTOMISED_USER
     */
    public static final String CUSTOMISED_USER = "hw.transport.user";

    /**
     * REMOTE_ADDRESS
     */
    public static final String REMOTE_ADDRESS = "hw.transport.remote.address";

    /**
     * ORIGIN_REQ
     */
    public static final String ORIGIN_REQ = "hw.origin.req";

    /**
     * ORIGIN_INDEX
     */
    public static final String ORIGIN_INDEX = "hw.origin.index";

    /**
     * ORIGIN_TEMPLATE2TYPE. template name to type name map
     */
    public static final String ORIGIN_TEMPLATE2TYPE = "hw.origin.template2type";

    /**
     * ORIGIN_PIPELINE2TYPE. pipeline name to type name map
     */
    public static final String ORIGIN_PIPELINE2TYPE = "hw.origin.pipeline2type";

    /**
     * ORIGIN_INDEX2TYPE. index name to type name map
     */
    public static final String ORIGIN_INDEX2TYPE = "hw.origin.index2type";

    /**
     * ORIGIN_ACTION_NAME. action name
     */
    public static final String ORIGIN_ACTION_NAME = "hw.origin.action.name";

    /**
     * ORIGIN_LOCAL_ADDRESS. local address
     */
    public static final String ORIGIN_LOCAL_ADDRESS = "hw.origin.local.address";

    /**
     * CUSTOMISED_COOKIE_REMOTE
     */
    public static final String CUSTOMISED_COOKIE_REMOTE = "hw.transport.cookie.remote";

    private TransportConstant() {
    }
}
