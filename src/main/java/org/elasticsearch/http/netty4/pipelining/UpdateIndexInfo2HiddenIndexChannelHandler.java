package org.elasticsearch.http.netty4.pipelining;

import com.huawei.es.security.auth.server.KerberosHandler;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.index.SecurityIndexManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.Map;

import org.elasticsearch.http.HttpPipelinedResponse;
import org.elasticsearch.http.netty4.Netty4HttpResponse;

/**
 * Get indexes info from request, and then write the info to the security index.
 *
 */
public class UpdateIndexInfo2HiddenIndexChannelHandler extends ChannelOutboundHandlerAdapter {
    private final SecurityIndexManager securityIndexManager;

    private String userName;

    private Map<String, OpType> index2Type;

    private Map<String, OpType> template2Type;

    private Map<String, OpType> pipeline2Type;

    private Map<String, OpType> rollup2Type;

    /**
     * constructor.
     *
     * @param securityIndexManager security index manager.
     * @param userName             user name.
     * @param index2Type           affected indexes.
     * @param template2Type        affected template list.
     * @param pipeline2Type        affected pipeline list.
     * @param rollup2Type          affected rollup job list.
     */
    public UpdateIndexInfo2HiddenIndexChannelHandler(SecurityIndexManager securityIndexManager,
                                                     String userName,
                                                     Map<String, OpType> index2Type,
                                                     Map<String, OpType> template2Type,
                                                     Map<String, OpType> pipeline2Type,
                                                     Map<String, OpType> rollup2Type) {
        this.userName = userName;
        this.index2Type = index2Type;
        this.template2Type = template2Type;
        this.pipeline2Type = pipeline2Type;
        this.securityIndexManager = securityIndexManager;
        this.rollup2Type = rollup2Type;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {

        // When there is nothing to record, the message passes straight through.
        if (!KerberosHandler.needUpdateIndexInfo(index2Type, template2Type, pipeline2Type, rollup2Type)) {
            ctx.write(msg, promise);
            return;
        }

        // The records are written before the response is forwarded, and, as by the ZooKeeper
        // handler, only on 200 or 201: a refused creation must not record an owner. Each category
        // is written separately under the same user name.
        if (msg instanceof HttpPipelinedResponse) {
            int code = ((Netty4HttpResponse) ((HttpPipelinedResponse) msg).getDelegateRequest()).status().code();
            if (code < 200 || code > 201) {
                ctx.write(msg, promise);
                return;
            }
            // Null or empty maps are skipped one by one, so any subset of categories can be
            // recorded.
            if (index2Type != null && !index2Type.isEmpty()) {
                securityIndexManager.write2SecurityIndex(userName, index2Type);
            }
            if (template2Type != null && !template2Type.isEmpty()) {
                securityIndexManager.write2SecurityIndex(userName, template2Type);
            }
            if (pipeline2Type != null && !pipeline2Type.isEmpty()) {
                securityIndexManager.write2SecurityIndex(userName, pipeline2Type);
            }
            if (rollup2Type != null && !rollup2Type.isEmpty()) {
                securityIndexManager.write2SecurityIndex(userName, rollup2Type);
            }
        }
        // Non-pipelined messages are forwarded without recording anything.
        ctx.write(msg, promise);
    }
}
