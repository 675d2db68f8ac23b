/*
 * Authorizes transport actions against action settings obtained from
 * TransportUtils.getActionSetting. doAuthorise unwraps shard and proxy requests, records origin
 * headers in the thread context, makes sure settings are loaded, then lets PrivilegeHelper judge
 * the user from the hw.transport.user header and audits the outcome. The settings sit in a static
 * volatile field shared by all instances: the constructor loads them, a background watcher thread
 * replaces them when actions.yml changes, and checkActionSettings retries the load while they are
 * still null.
 */
package com.huawei.es.security.auth.server.transport.authz;

import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.auth.server.transport.common.TransportUtils;
import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.tool.PermissionChecker;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.support.replication.TransportReplicationAction;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsException;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.env.Environment;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportActionProxy;
import org.elasticsearch.transport.TransportRequest;

public class AuthorizationService {
    private static final Logger LOG = Loggers.getLogger(AuthorizationService.class, "AuthorizationService");

    private final ThreadContext threadContext;

    /**
     * Static and volatile so a reload by the watcher thread is seen by every thread calling
     * doAuthorise; null until a load succeeds.
     */
    private static volatile Settings actionSetting;

    private Settings settings;

    private Path configPath;

    private PrivilegeHelper prvHelper;
    private final AuditLog auditlog;

    public AuthorizationService(final ThreadPool threadPool, Settings settings, Path configPath,
                                final PrivilegeHelper prvHelper, AuditLog auditlog) {
        this.settings = settings;
        this.configPath = configPath;
        this.threadContext = threadPool.getThreadContext();
        this.prvHelper = prvHelper;
        this.auditlog = auditlog;

        // A failed load is only logged; the field keeps its previous value and checkActionSettings
        // retries when it is null at the first authorisation.
        try {
            AuthorizationService.actionSetting = TransportUtils.getActionSetting(this.settings, this.configPath);
            LOG.info("Loading actions config successful.");
        } catch (IOException | SettingsException e) {
            LOG.error("Loading actions config failed for zz-kerberos-http actions.yml.");
        }

        // The watcher starts even after a failed load, so a later valid save of actions.yml can
        // still supply the settings.
        this.initWatchFile();
    }

    /**
     * Starts a single background thread watching the zz-kerberos-http module directory; its loop
     * ends only when the directory cannot be watched or on an interrupt.
     */
    private void initWatchFile() {
        ExecutorService threadPool = Executors.newFixedThreadPool(1);
        // The directory is watched rather than the file because WatchService registration works on
        // directories; the path is the modules directory of the environment plus zz-kerberos-http.
        String filePath = new Environment(this.settings, this.configPath).modulesFile().toAbsolutePath()
                .toString() + File.separator + "zz-kerberos-http";
        final Path path = FileSystems.getDefault().getPath(filePath);
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                AuthorizationService.this.watchFileTask(path);
            }
        });
    }

    // Reloads the action settings whenever actions.yml in the watched directory changes.
    private void watchFileTask(Path path) {
        // lastModified holds the timestamp of the last change acted on, so several events for one
        // save collapse into a single reload.
        long lastModified = 0L;
        boolean isModified = false;
        try {
            WatchService watchService = FileSystems.getDefault().newWatchService();
            path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
            while (true) {
                // take blocks until the directory reports events, so the loop waits without
                // polling.
                WatchKey wk = watchService.take();
                for (WatchEvent<?> event : wk.pollEvents()) {
                    final Path changed = (Path) event.context();
                    Path fullPath = path.resolve(changed);
                    File file = fullPath.toFile();
                    long lm = file.lastModified();
                    if (!changed.endsWith("actions.yml")) {
                        continue;
                    }
                    // Zero-length files are skipped, as are repeated timestamps: e.g. two events
                    // in one batch both stamped 5000 give one reload, and a later event stamped
                    // 5000 again gives none.
                    if (lm != lastModified && file.length() > 0L) {
                        lastModified = lm;
                        isModified = true;
                    }
                }
                if (isModified) {
                    // A file that cannot be read keeps the settings loaded before; a later save
                    // is read again.
                    try {
                        AuthorizationService.actionSetting = TransportUtils.getActionSetting(this.settings, this.configPath);
                        LOG.info("Reloading actions config successful.");
                    } catch (IOException | SettingsException e) {
                        LOG.error("Reloading actions config failed for zz-kerberos-http actions.yml.", e);
                    }
                    isModified = false;
                }
                // The key must be reset to receive further events; an invalid key is only logged,
                // and no further events arrive for it.
                boolean valid = wk.reset();
                if (!valid) {
                    LOG.error("watch key invalid!");
                }
            }
        } catch (IOException e) {
            LOG.error("Reloading actions config failed for zz-kerberos-http actions.yml.");
        } catch (InterruptedException e) {
            LOG.error("Reloading actions config failed.", e);
        }
    }

    /**
     * Throws IllegalStateException for a proxy request under a non-proxy action, SettingsException
     * when no settings can be loaded, and the PrivilegeHelper denial when evaluation fails; a
     * normal return means the action is allowed.
     */
    public void doAuthorise(String action, TransportRequest request) {
        TransportRequest originalRequest = request;
        // Shard-level requests are judged by the request they wrap, not by the wrapper.
        if (request instanceof TransportReplicationAction.ConcreteShardRequest) {
            request = ((TransportReplicationAction.ConcreteShardRequest<?>) request).getRequest();
            assert !TransportActionProxy.isProxyRequest(request) : "expected non-proxy request for action: " + action;
        } else {
            request = TransportActionProxy.unwrapRequest(request);
            // The proxy check uses the original request because request has already been replaced
            // by its unwrapped form.
            if (TransportActionProxy.isProxyRequest(originalRequest)
                    && !TransportActionProxy.isProxyAction(action)) {
                throw new IllegalStateException("originRequest is a proxy request for: [" + request + "]"
                        + " but action: [" + action + "] isn't");
            }
        }
        // Headers are set only when absent, so values put earlier in this thread context win over
        // these defaults.
        TransportUtils.putHeaderIfNonExisting(this.threadContext, "hw.origin.req",
                AuditLog.OriginReq.LOCAL.toString());
        TransportUtils.putHeaderIfNonExisting(this.threadContext, "hw.origin.action.name", action);

        if (!this.checkActionSettings()) {
            throw new SettingsException("Get action setting failed.");
        }

        // A missing header gives null, which is passed on unchanged to the checker and the audit
        // log.
        String user = this.threadContext.getHeader("hw.transport.user");
        PermissionChecker pc = new PermissionChecker("elasticsearch", user);
        try {
            this.prvHelper.evaluate(pc, action, request, AuthorizationService.actionSetting);
            // Allowed and denied actions are both audited, with the resolver from prvHelper,
            // before any denial is thrown.
            this.auditlog.logActionOps(action, user, request, this.prvHelper.getResolver(),
                    request.toString());
        } catch (AuthorizationException e) {
            this.auditlog.logAuthzFailed(action, user, request, this.prvHelper.getResolver(),
                    request.toString());
            LOG.error("doAuthorise failed for user[{}], action[{}], remoteAddress[{}], reason: {}", user, action,
                    request.remoteAddress(), e.getMessage());
            throw PrivilegeHelper.denial(e, action, user);
        }
    }

    /**
     * Reloads lazily while the settings are null; once set, it returns true without rereading,
     * leaving later changes to the watcher.
     */
    private boolean checkActionSettings() {
        if (AuthorizationService.actionSetting == null) {
            try {
                AuthorizationService.actionSetting = TransportUtils.getActionSetting(this.settings, this.configPath);
            } catch (IOException | SettingsException e) {
                LOG.error("Try to get action setting, but failed again, please check the " +
                        "zz-kerberos-http actions.yml.");
                return false;
            }
        }
        return true;
    }
}
