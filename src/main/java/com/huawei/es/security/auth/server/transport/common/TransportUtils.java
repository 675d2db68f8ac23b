/*
 * Static helpers for the transport security layer. They cover: writing a header without
 * overwriting one, loading an actions.yml settings file from the modules directory, UTC
 * timestamps, turning Serializable objects into base64 text and back, and existence or pattern
 * checks on templates, stored scripts and ingest pipelines. The helpers keep no mutable state of
 * their own. Template and pipeline checks read the current cluster state on each call, while the
 * script check sends a get-stored-script request through the client from
 * Alias2IndexTurner.getRpcClient() and waits for the reply. serializeObject and deserializeObject
 * are inverses, so text produced by one is read back by the other.
 */
package com.huawei.es.security.auth.server.transport.common;

import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.google.common.io.BaseEncoding;
import com.huawei.es.security.author.tool.Alias2IndexTurner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.cluster.storedscripts.GetStoredScriptResponse;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.regex.Regex;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.time.DateFormatter;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.env.Environment;
import org.elasticsearch.ingest.IngestMetadata;
import org.elasticsearch.ingest.PipelineConfiguration;

/**
 * Security util class
 *
 */

public class TransportUtils {
    private static final Logger LOG = Loggers.getLogger(TransportUtils.class,
            "TransportUtils");

    /**
     * Millisecond precision plus a zone offset; currentTime only ever hands it UTC times.
     */
    private static final DateFormatter DEFAULT_FORMAT = DateFormatter
            .forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");

    /**
     * Only static members, so instances are never needed.
     */
    private TransportUtils() {
    }

    /**
     * putHeaderIfNonExisting
     *
     * @param threadContext thread context
     * @param key           key
     * @param value         value
     */
    public static void putHeaderIfNonExisting(ThreadContext threadContext,
            String key, String value) {
        // A missing header reads as null, so the first value written wins and later calls with
        // another value change nothing.
        Object existing = threadContext.getHeader(key);
        if (existing == null) {
            threadContext.putHeader(key, value);
        }
    }

    /**
     * getActionSetting
     *
     * @param settings settings
     * @param configPath get config path
     * @return the action settings
     * @throws IOException IOException
     */
    public static Settings getActionSetting(Settings settings, Path configPath)
            throws IOException {
        // Resolves to <modules dir>/zz-kerberos-http/actions.yml, where Environment derives the
        // modules dir from settings and configPath; loadFromPath throws IOException when the file
        // cannot be read.
        String path = new Environment(settings, configPath).modulesFile()
                .toAbsolutePath().toString() + File.separator
                + "zz-kerberos-http" + File.separator
                + "actions.yml";
        Path inputPath = FileSystems.getDefault().getPath(path);
        return Settings.builder().loadFromPath(inputPath).build();
    }

    /***
     * current time in string format
     *
     * @return String
     */
    public static String currentTime() {
        // Fixed to UTC so the string does not depend on the server's default time zone.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        return DEFAULT_FORMAT.format(now);
    }

    /**
     * deserializeObject
     *
     * @param string string
     * @return obj
     */
    public static Serializable deserializeObject(String string) {
        if (null == string) {
            throw new IllegalArgumentException("string must not be null");
        }

        ObjectInputStream in = null;
        try {
            // Input must be base64 as produced by serializeObject; bad base64, stream errors,
            // unknown classes and a failed cast all land in the catch and are rethrown wrapped in
            // ElasticsearchException with the cause kept.
            byte[] bytes = BaseEncoding.base64().decode(string);
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            in = new ObjectInputStream(bis);

            return (Serializable) in.readObject();
        } catch (Exception e) {
            throw new ElasticsearchException(e);
        } finally {
            // in stays null if decoding or reading the stream header failed, so only an opened
            // stream is closed; a close failure is only logged so it does not replace the result
            // or the original exception.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.warn("Close stream failed.", e);
                }
            }
        }
    }

    /**
     * serializeObject
     *
     * @param object object
     * @return string
     */
    public static String serializeObject(Serializable object) {
        if (null == object) {
            throw new IllegalArgumentException("object must not be null");
        }

        try {
            // In-memory streams; writeObject throws NotSerializableException when the object graph
            // holds a non-serializable field, and the catch keeps only e.toString(), not the
            // cause.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(object);
            byte[] bytes = bos.toByteArray();

            return BaseEncoding.base64().encode(bytes);
        } catch (Exception e) {
            throw new ElasticsearchException(e.toString());
        }
    }

    /**
     * isTemplateExist
     *
     * @param clusterService clusterService
     * @param template       template
     * @return exist or not
     */
    public static boolean isTemplateExist(ClusterService clusterService,
            String template) {
        boolean ret = false;
        // Linear scan with exact, case-sensitive equality and no wildcards, stopping at the first
        // match; a null template never matches, giving false.
        for (ObjectCursor<String> cursor : clusterService.state().metadata()
                .templates().keys()) {
            String templateName = cursor.value;
            if (templateName.equals(template)) {
                ret = true;
                break;

            }
        }
        return ret;
    }

    /**
     * isScriptExist
     *
     * @param script script
     * @return exist or not
     */
    public static boolean isScriptExist(String script) {
        // Blocking remote call; a stored script is taken to exist only when the response carries a
        // source.
        GetStoredScriptResponse response = Alias2IndexTurner.getRpcClient()
                .admin().cluster().prepareGetStoredScript(script).get();
        if ((null != response) && (null != response.getSource())) {
            return true;
        }
        return false;
    }

    /**
     * isPipelineExist
     *
     * @param clusterService clusterService
     * @param id             id
     * @return exist or not
     */
    public static boolean isPipelineExist(ClusterService clusterService,
                                         String id) {
        // custom returns null when no pipeline metadata exists in the cluster, which is read as no
        // pipeline.
        final IngestMetadata currentIngestMetadata = clusterService.state()
                .metadata().custom(IngestMetadata.TYPE);
        if (currentIngestMetadata == null) {
            return false;
        }
        // Exact id lookup; patterns are not expanded here, unlike getPipelineByPattern.
        PipelineConfiguration pipeline = currentIngestMetadata.getPipelines().get(id);
        if (pipeline != null) {
            return true;
        }
        return false;
    }

    /**
     * pipeline ids matching the given pattern; the pattern itself if no ingest metadata exists
     *
     * @param clusterService clusterService
     * @param id             id pattern
     * @return matching pipeline ids
     */
    public static Set<String> getPipelineByPattern(ClusterService clusterService,
            String id) {
        Set<String> set = new HashSet<>();
        final IngestMetadata currentIngestMetadata = clusterService.state()
                .metadata().custom(IngestMetadata.TYPE);
        // With no ingest metadata the raw pattern comes back as the only element, whereas with
        // metadata and no match the set is empty.
        if (currentIngestMetadata == null) {
            set.add(id);
            return set;
        }

        Map<String, PipelineConfiguration> pipelines = currentIngestMetadata.getPipelines();
        for (String pipelineKey : pipelines.keySet()) {
            // Regex.simpleMatch treats '*' as a wildcard: pattern "log-*" against pipelines
            // "log-a", "log-b" and "metrics" yields {log-a, log-b}; a pattern without '*' matches
            // only an equal id.
            if (Regex.simpleMatch(id, pipelineKey)) {
                set.add(pipelineKey);
            }
        }
        return set;
    }
}
