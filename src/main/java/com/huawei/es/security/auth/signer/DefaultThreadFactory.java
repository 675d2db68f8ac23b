/*
 * Names start at prefix-1 and rise by one per thread, so prefix "signer" gives signer-1, then
 * signer-2. The atomic counter keeps names unique when threads are made concurrently.
 */
package com.huawei.es.security.auth.signer;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after the given prefix and a sequence number.
 */
public class DefaultThreadFactory implements ThreadFactory {

    private final String namePrefix;

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public DefaultThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, namePrefix + "-" + threadNumber.getAndIncrement());
        // Daemon threads do not keep the JVM alive once all other threads have ended.
        thread.setDaemon(true);
        return thread;
    }
}
