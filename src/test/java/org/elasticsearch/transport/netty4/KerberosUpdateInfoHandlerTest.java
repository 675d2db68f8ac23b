package org.elasticsearch.transport.netty4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.auth.server.transport.KerberosTransportInterceptorTest;
import com.huawei.es.security.auth.server.transport.common.TransportConstant;
import com.huawei.es.security.auth.server.transport.common.TransportUtils;
import com.huawei.es.security.author.bean.IndexOwner;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.cache.IndexOwnerCache;
import com.huawei.es.security.author.cache.TemplateOwnerCache;
import com.huawei.es.security.plugin.KerberosPlugin;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.elasticsearch.Version;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.http.netty4.pipelining.UpdateIndexInfo2ZKChannelHandler;
import org.elasticsearch.http.netty4.pipelining.UpdateIndexInfo2ZKChannelHandlerTest;
import org.elasticsearch.transport.TcpHeader;
import org.elasticsearch.transport.TransportStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Owners in ZooKeeper kept by the handler KerberosNettyTransport puts on every server channel: it
 * reads the acknowledged response of an owner-changing action together with the headers the
 * interceptor and PrivilegeHelper put in the thread context. Owners are read back through the
 * owner caches.
 */
public class KerberosUpdateInfoHandlerTest {

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        UpdateIndexInfo2ZKChannelHandlerTest.startZooKeeper();
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        UpdateIndexInfo2ZKChannelHandlerTest.stopZooKeeper();
    }

    /**
     * The server channel's handler on a node whose transport address is 127.0.0.1:9300.
     */
    private static EmbeddedChannel channel() {
        AuditLog auditLog = (AuditLog) Proxy.newProxyInstance(AuditLog.class.getClassLoader(),
            new Class<?>[] {AuditLog.class}, (proxy, method, args) -> null);
        return new EmbeddedChannel(new KerberosUpdateInfoHandler(new ThreadContext(Settings.EMPTY),
            UpdateIndexInfo2ZKChannelHandlerTest.zkClient, auditLog, KerberosTransportInterceptorTest.clusterService()));
    }

    /**
     * The context of the thread that answers a client's request for action as user alice: the
     * headers KerberosTransportInterceptor and AuthorizationService put, plus one of PrivilegeHelper
     * unless header is null.
     */
    private static ThreadContext context(String action, String header, HashMap<String, OpType> name2Type) {
        ThreadContext context = new ThreadContext(Settings.EMPTY);
        context.putHeader(TransportConstant.CUSTOMISED_USER, "alice");
        context.putHeader(TransportConstant.ORIGIN_LOCAL_ADDRESS, "127.0.0.1:9300");
        context.putHeader(TransportConstant.ORIGIN_ACTION_NAME, action);
        if (header != null) {
            context.putHeader(header, TransportUtils.serializeObject(name2Type));
        }
        return context;
    }

    /**
     * Writes the response through the channel, laid out as OutboundMessage.Response#serialize lays
     * it out for this version: the TCP header, the thread context as variable header, then the body.
     */
    private static void answer(EmbeddedChannel channel, ThreadContext context, boolean acknowledged)
        throws IOException {
        BytesStreamOutput out = new BytesStreamOutput();
        out.setVersion(Version.CURRENT);
        int headerSize = TcpHeader.headerSize(Version.CURRENT);
        out.skip(headerSize);
        context.writeTo(out);
        int variableHeaderSize = out.size() - headerSize;
        new AcknowledgedResponse(acknowledged).writeTo(out);
        int size = out.size();
        out.seek(0);
        TcpHeader.writeHeader(out, 7L, TransportStatus.setResponse((byte) 0), Version.CURRENT, size - headerSize,
            variableHeaderSize);
        out.seek(size);
        ByteBuf message = Netty4Utils.toByteBuf(out.bytes());
        channel.writeOutbound(message);
        assertSame(message, channel.readOutbound());
    }

    private static HashMap<String, OpType> map(String name, OpType type) {
        HashMap<String, OpType> map = new HashMap<>();
        map.put(name, type);
        return map;
    }

    private static IndexOwner indexOwner(String index) {
        KerberosPlugin.CACHE_MANAGER.updateCache();
        return IndexOwnerCache.getOwner(index);
    }

    /**
     * An index created over the transport got its owner from PrivilegeHelper at authorization; the
     * handler removes it once indices:admin/delete is acknowledged, and not before.
     */
    @Test
    public void acknowledgedIndexDeletionRemovesOwner() throws Exception {
        UpdateIndexInfo2ZKChannelHandler.updateIndexInfo2Zk("logs", OpType.CREATE,
            UpdateIndexInfo2ZKChannelHandlerTest.zkClient, "alice");
        assertEquals("alice", indexOwner("logs").getUser());
        EmbeddedChannel channel = channel();
        ThreadContext context = context("indices:admin/delete", TransportConstant.ORIGIN_INDEX2TYPE,
            map("logs", OpType.DELETE));
        answer(channel, context, false);
        assertEquals("alice", indexOwner("logs").getUser());
        answer(channel, context, true);
        assertNull(indexOwner("logs"));
    }

    /**
     * Without any of PrivilegeHelper's name-to-type headers there is nothing to record, and the
     * response still goes out.
     */
    @Test
    public void responseWithoutTypeHeaderIsForwarded() throws Exception {
        answer(channel(), context("indices:admin/delete", null, null), true);
    }

    @Test
    public void acknowledgedTemplatePutRecordsOwner() throws Exception {
        answer(channel(), context("indices:admin/template/put", TransportConstant.ORIGIN_TEMPLATE2TYPE,
            map("logs_template", OpType.CREATE_TEMPLATE)), true);
        KerberosPlugin.CACHE_MANAGER.updateCache();
        assertEquals("alice", TemplateOwnerCache.getOwner("logs_template").getUser());
    }
}
