/*
 * Watches outbound transport responses on a Netty channel and, for acknowledged admin actions such
 * as template, script, pipeline and index changes, records per-user ownership data and writes an
 * audit entry. write filters cheaply (ByteBuf, longer than the TCP prefix, leading 'E', header
 * name present), then extraMsg parses the status, version and thread-context headers. It keeps
 * only non-handshake, non-error responses whose action header qualifies. updateInfo reads the
 * response's boolean acknowledgement, deserializes the matching map header and calls one of three
 * overridable update methods. The message itself is always forwarded, whatever the inspection
 * finds.
 */
package org.elasticsearch.transport.netty4;

import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.auth.common.SupportException;
import com.huawei.es.security.auth.server.transport.common.TransportUtils;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.util.ZkAclUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.util.IOUtils;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.elasticsearch.Version;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.compress.CompressorFactory;
import org.elasticsearch.common.io.stream.InputStreamStreamInput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.http.netty4.pipelining.UpdateIndexInfo2ZKChannelHandler;
import org.elasticsearch.transport.TcpHeader;
import org.elasticsearch.transport.TransportStatus;

/**
 * The public updateIndexInfo, updatePipelineInfo and updateTemplateInfo methods are the hooks that
 * the private dispatch calls; subclasses override them to send the same maps somewhere other than
 * ZooKeeper.
 */
public class KerberosUpdateInfoHandler extends ChannelOutboundHandlerAdapter {
    private static final Logger logger = LogManager.getLogger(KerberosUpdateInfoHandler.class);

    /**
     * Size of the transport prefix skipped before parsing; a message no longer than this has no
     * body to inspect and passes straight through.
     */
    static final int TCP_HEADER_SIZE = TcpHeader.BYTES_REQUIRED_FOR_MESSAGE_SIZE;
    private ThreadContext threadContext;
    /**
     * Not final because updateInfo swaps in a new client when the ZooKeeper session is found
     * closed.
     */
    private SolrZkClient zkClient;
    private AuditLog auditlog;
    private final ClusterService cs;

    public KerberosUpdateInfoHandler(ThreadContext threadContext, SolrZkClient zkClient, AuditLog auditlog,
        ClusterService cs) {
        this.threadContext = threadContext;
        this.zkClient = zkClient;
        this.auditlog = auditlog;
        this.cs = cs;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (!(msg instanceof ByteBuf)) {
            super.write(ctx, msg, promise);
            return;
        }
        ByteBuf buffer = (ByteBuf) msg;

        BytesReference bytesReference = Netty4Utils.toBytesReference(buffer);
        if (bytesReference.length() <= TCP_HEADER_SIZE) {
            super.write(ctx, msg, promise);
            return;
        }

        // only transport messages, which start with 'E', are inspected
        if (bytesReference.get(0) != 'E') {
            super.write(ctx, msg, promise);
            return;
        }

        // A substring scan over the whole buffer rejects messages that do not carry the origin
        // action header before any stream parsing is done.
        String bufferString = buffer.toString(StandardCharsets.UTF_8);
        if (!bufferString.contains("hw.origin.action.name")) {
            super.write(ctx, msg, promise);
            return;
        }

        BytesReference withoutHeader = bytesReference.slice(
            TCP_HEADER_SIZE, bytesReference.length() - TCP_HEADER_SIZE);

        if (withoutHeader.length() > 0) {
            try {
                extraMsg(withoutHeader);
            } catch (IOException e) {
                logger.warn("extra message occur error", e);
            }
        }
        // The original message is written on unchanged after inspection, whether the update ran,
        // was skipped or failed with an IOException.
        super.write(ctx, msg, promise);
    }

    /**
     * Parses one response body and, when every check passes, applies and audits the update; each
     * early return is a normal skip, not an error.
     */
    private void extraMsg(BytesReference reference) throws Exception {
        StreamInput streamIn = reference.streamInput();
        boolean success = false;
        // Stashing gives an empty context for readHeaders to fill, and closing it restores the
        // caller's headers, so headers from this message never leak into the thread's context.
        try (ThreadContext.StoredContext tCtx = threadContext.stashContext()) {
            // request id
            streamIn.readLong();
            final byte status = streamIn.readByte();
            final Version remoteVersion = Version.fromId(streamIn.readInt());

            // Only plain successful responses go on; handshakes, requests and error responses are
            // dropped here.
            if (isHandshake(status) || TransportStatus.isRequest(status) || TransportStatus.isError(status)) {
                return;
            }

            // From VERSION_WITH_HEADER_SIZE on, an int precedes the headers and is skipped; for
            // older versions the stream may be compressed, so it is wrapped for decompression
            // instead.
            if (remoteVersion.onOrAfter(TcpHeader.VERSION_WITH_HEADER_SIZE)) {
                streamIn.readInt();
            } else {
                streamIn = decompressingStream(status, streamIn);
            }
            // Loads the message's headers into the stashed context, so every getHeader call below
            // reads this response's values.
            threadContext.readHeaders(streamIn);

            final String action = threadContext.getHeader("hw.origin.action.name");
            if (!ZkAclUtil.isNeedUpdateZk(action) || !containsUpdateZkHeader()) {
                return;
            }

            // Built in host:port form to compare with the origin-address header, so only the node
            // named in that header applies the update.
            final String localAddr = cs.localNode().getHostAddress() + ":" + cs.localNode().getAddress().getPort();
            final String localAddrHeader = threadContext.getHeader("hw.origin.local.address");

            // The body must hold exactly one byte, the acknowledgement boolean that
            // isResponseSuccess reads; any other length is skipped.
            if (streamIn.available() != 1) {
                return;
            }

            // Component and index template actions are applied on whichever node sees the
            // response, and their boolean result is not checked here.
            if (isComponentTemplateRequest(action)) {
                updateInfo(action, streamIn, status);
                return;
            }

            if (!localAddr.equals(localAddrHeader)) {
                return;
            }

            if (!updateInfo(action, streamIn, status)) {
                return;
            }
            // Set only after a full update, so on success close errors propagate, while every skip
            // or failure closes quietly.
            success = true;

        } finally {
            if (success) {
                IOUtils.close(streamIn);
            } else {
                IOUtils.closeWhileHandlingException(streamIn);
            }
        }
    }

    // component and index template requests skip the local address check
    private boolean isComponentTemplateRequest(String action) {
        return action.equals("cluster:admin/component_template/put")
            || action.equals("indices:admin/index_template/put")
            || action.equals("cluster:admin/component_template/delete")
            || action.equals("indices:admin/index_template/delete");
    }

    /**
     * At least one of the three map headers must exist; updateInfo later requires the specific
     * header for the action, and a missing one fails there with NullPointerException.
     */
    private boolean containsUpdateZkHeader() {
        return threadContext.getHeader("hw.origin.pipeline2type") != null
            || threadContext.getHeader("hw.origin.template2type") != null
            || threadContext.getHeader("hw.origin.index2type") != null;
    }

    /**
     * Returns true only when the acknowledgement was read and the ZooKeeper update and audit
     * finished without a ZooKeeper error.
     */
    private boolean updateInfo(String action, StreamInput streamIn, byte status) throws IOException {
        logger.info("handler action:{}, user:{}", action, threadContext.getHeader("hw.transport.user"));
        if (TransportStatus.isRequest(status)) {
            logger.error("This is an request msg, need response msg.");
            return false;
        }

        if (TransportStatus.isError(status)) {
            logger.error("Received response error.");
            return false;
        }

        boolean result;
        try {
            // An action outside the supported list becomes SupportException, which ends with a
            // warning and a false return.
            result = isResponseSuccess(action, streamIn);
        } catch (SupportException e) {
            logger.warn("Update info to ZK failed, because not support this action[{}]", action);
            return false;
        }

        try {
            updateInfo(action, result);
        } catch (KeeperException | InterruptedException e) {
            // A closed session is replaced through ZkAclUtil so later messages use a live client;
            // this update is not retried and returns false.
            if (ZooKeeper.States.CLOSED == zkClient.getSolrZooKeeper().getState()) {
                logger.error("Update info to ZK failed, because keeper was closed.", e);
                zkClient = ZkAclUtil.getNewZkClient(zkClient);
            } else {
                logger.error("Update info to ZK failed.", e);
            }
            return false;
        }

        return true;
    }

    /**
     * Wraps the stream only when the status has the compress flag and bytes remain; an empty or
     * uncompressed stream comes back unchanged.
     */
    public static StreamInput decompressingStream(byte status, StreamInput streamInput) throws IOException {
        if (TransportStatus.isCompress(status) && streamInput.available() > 0) {
            try {
                return new InputStreamStreamInput(CompressorFactory.COMPRESSOR.threadLocalInputStream(streamInput));
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException("stream marked as compressed, but is missing deflate header");
            }
        }
        return streamInput;
    }

    /**
     * True when bit 3 (mask 8) of the status byte is set.
     */
    public static boolean isHandshake(byte value) {
        return (value & (1 << 3)) != 0;
    }

    /**
     * Each of the eleven listed actions has a response whose next value is a boolean
     * acknowledgement; it is read as the result for that action.
     */
    private boolean isResponseSuccess(String action, StreamInput streamInput) throws IOException, SupportException {
        switch (action) {
            case "indices:admin/template/put":
            case "indices:admin/template/delete":
            case "cluster:admin/script/put":
            case "cluster:admin/script/delete":
            case "cluster:admin/ingest/pipeline/put":
            case "cluster:admin/ingest/pipeline/delete":
            case "indices:admin/delete":
            case "cluster:admin/component_template/put":
            case "indices:admin/index_template/put":
            case "cluster:admin/component_template/delete":
            case "indices:admin/index_template/delete":
                return streamInput.readBoolean();
            default:
                throw new SupportException("Not support this action[" + action + "]");
        }
    }

    /**
     * Picks the map header for the action, writes the map only when result is true, and audits
     * both outcomes. For example, "cluster:admin/ingest/pipeline/put" with result true reads
     * "hw.origin.pipeline2type", calls updatePipelineInfo, then logs the pipeline names with true.
     */
    private void updateInfo(String action, boolean result) throws KeeperException, InterruptedException {
        String user = threadContext.getHeader("hw.transport.user");
        switch (action) {
            case "indices:admin/template/put":
            case "indices:admin/template/delete":
            case "cluster:admin/component_template/put":
            case "indices:admin/index_template/put":
            case "cluster:admin/script/put":
            case "cluster:admin/script/delete":
            case "cluster:admin/component_template/delete":
            case "indices:admin/index_template/delete":
                // Script put and delete share the template header and the template/script audit
                // log with the template actions.
                String template2TypeHeader = threadContext.getHeader("hw.origin.template2type");
                HashMap<String, OpType> template2Type = Objects.requireNonNull(
                    (HashMap<String, OpType>) TransportUtils.deserializeObject(template2TypeHeader));
                if (result) {
                    updateTemplateInfo(user, template2Type);
                }
                // The audit receives the map's keys as an array of names, whether or not the
                // update ran.
                auditlog.logTemplateScriptOps(action, template2Type.keySet().toArray(
                    new String[template2Type.keySet().size()]), user, result);
                break;
            case "cluster:admin/ingest/pipeline/put":
            case "cluster:admin/ingest/pipeline/delete":
                String pipeline2TypeHeader = threadContext.getHeader("hw.origin.pipeline2type");
                HashMap<String, OpType> pipeline2Type = Objects.requireNonNull(
                    (HashMap<String, OpType>) TransportUtils.deserializeObject(pipeline2TypeHeader));
                if (result) {
                    updatePipelineInfo(user, pipeline2Type);
                }
                auditlog.logPipelineOps(action, pipeline2Type.keySet().toArray(
                    new String[pipeline2Type.keySet().size()]), user, result);
                break;
            case "indices:admin/delete":
                String index2TypeHeader = threadContext.getHeader("hw.origin.index2type");
                HashMap<String, OpType> index2Type = Objects.requireNonNull(
                    (HashMap<String, OpType>) TransportUtils.deserializeObject(index2TypeHeader));
                if (result) {
                    updateIndexInfo(user, index2Type);
                }
                auditlog.logIndexOps(action, index2Type.keySet().toArray(
                    new String[index2Type.keySet().size()]), user, result);
                break;
            // Unlisted actions do nothing; isResponseSuccess has already rejected them before this
            // point.
            default:
                break;
        }
    }

    /**
     * One ZooKeeper write per entry; an exception stops the loop, leaving earlier entries written
     * and later ones not.
     */
    public void updateIndexInfo(String user, HashMap<String, OpType> index2Type) throws KeeperException, InterruptedException {
        for (Map.Entry<String, OpType> index2OpType : index2Type.entrySet()) {
            UpdateIndexInfo2ZKChannelHandler.updateIndexInfo2Zk(index2OpType.getKey(), index2OpType.getValue(),
                zkClient, user);
        }
    }

    /**
     * Same per-entry loop as updateIndexInfo, using the pipeline write and the current zkClient.
     */
    public void updatePipelineInfo(String user, HashMap<String, OpType> pipeline2Type) throws KeeperException, InterruptedException {
        for (Map.Entry<String, OpType> pipeline2OpType : pipeline2Type.entrySet()) {
            UpdateIndexInfo2ZKChannelHandler.updatePipelineInfo2Zk(pipeline2OpType.getKey(),
                pipeline2OpType.getValue(), zkClient, user);
        }
    }

    /**
     * Used for template and script actions alike; each entry is written with the requesting user.
     */
    public void updateTemplateInfo(String user, HashMap<String, OpType> template2Type) throws KeeperException, InterruptedException {
        for (Map.Entry<String, OpType> template2OpType : template2Type.entrySet()) {
            UpdateIndexInfo2ZKChannelHandler.updateTemplateInfo2Zk(template2OpType.getKey(),
                template2OpType.getValue(), zkClient, user);
        }
    }
}
