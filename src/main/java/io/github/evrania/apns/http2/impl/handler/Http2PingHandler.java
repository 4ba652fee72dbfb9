/*
 * Outbound handler that turns the Ping marker into an HTTP/2 PING frame, written through the
 * connection encoder and flushed at once, while every other outbound message passes through
 * unchanged. Its idle limit, 30 by default, is read by the initializer to size the writer-idle
 * timer that produces these pings.
 */
package io.github.evrania.apns.http2.impl.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http2.Http2CodecUtil;
import io.netty.handler.codec.http2.Http2ConnectionEncoder;

import java.io.Serializable;

public class Http2PingHandler extends ChannelOutboundHandlerAdapter {

    private final Integer maxIdle;
    private final Http2ConnectionEncoder encoder;

    public Http2PingHandler(Http2ConnectionEncoder encoder) {
        this(30, encoder);
    }

    public Http2PingHandler(Integer maxIdle, Http2ConnectionEncoder encoder) {
        this.maxIdle = maxIdle;
        this.encoder = encoder;
    }

    public Integer getMaxIdle() {
        return maxIdle;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Only the Ping type is matched, so any Ping instance triggers a frame, not just the
        // shared PING constant.
        if (!(msg instanceof Ping)) {
            ctx.write(msg, promise);
            return;
        }

        // ping
        encoder.writePing(ctx, false, Http2CodecUtil.emptyPingBuf(), promise);
        // The encoder only queues the frame, so the flush is needed to send the ping now.
        ctx.channel().flush();
    }

    public static final Ping PING = new Ping();

    public static class Ping implements Serializable {}
}
