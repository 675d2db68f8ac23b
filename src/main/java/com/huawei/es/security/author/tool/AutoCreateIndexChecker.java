/*
 * Exposes the injected AutoCreateIndex through a static method, so that callers without injection
 * can ask whether an index may be auto-created. The constructor stores the instance in a static
 * field. shouldAutoCreate therefore works only after injection has built this component at least
 * once, and each later construction replaces the stored instance. None of the lifecycle methods
 * does anything.
 */
package com.huawei.es.security.author.tool;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.support.AutoCreateIndex;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.common.component.Lifecycle;
import org.elasticsearch.common.component.LifecycleComponent;
import org.elasticsearch.common.component.LifecycleListener;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.index.IndexNotFoundException;

public class AutoCreateIndexChecker implements LifecycleComponent {
    private static final Logger LOG = Loggers.getLogger(AutoCreateIndexChecker.class, "AutoCreateIndexChecker");
    private static AutoCreateIndex autoCreateIndex;

    @Inject
    public AutoCreateIndexChecker(AutoCreateIndex autoCreateIndex) {
        AutoCreateIndexChecker.autoCreateIndex = autoCreateIndex;
    }

    /**
     * If the auto-create rules reject a name with IndexNotFoundException, the exception is logged
     * at warn and false is returned instead of throwing.
     */
    public static boolean shouldAutoCreate(String index, ClusterState state) {
        try {
            return autoCreateIndex.shouldAutoCreate(index, state);
        } catch (IndexNotFoundException indexNotFound) {
            LOG.warn(indexNotFound.getMessage());
            return false;
        }
    }

    @Override
    public Lifecycle.State lifecycleState() {
        return null;
    }

    @Override
    public void addLifecycleListener(LifecycleListener lifecycleListener) {

    }

    @Override
    public void removeLifecycleListener(LifecycleListener lifecycleListener) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void close() {

    }
}
