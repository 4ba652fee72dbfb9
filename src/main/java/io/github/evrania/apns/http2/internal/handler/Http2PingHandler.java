/*
 * Turns a Ping object written on the channel into an HTTP/2 PING frame through the connection
 * encoder and passes every other message on unchanged. The idle interval it stores is read by the
 * pipeline setup to decide when such pings are written.
 */
package io.github.evrania.apns.http2.internal.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http2.Http2CodecUtil;
import io.netty.handler.codec.http2.Http2ConnectionEncoder;

import java.io.Serializable;

/**
 * 将写出的PING对象转换为HTTP/2 PING帧发送。
 *
 */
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
        if (!(msg instanceof Ping)) {
            ctx.write(msg, promise);
            return;
        }
        // Sends a non-ack PING and then flushes the channel, so the frame goes out even though the
        // caller only wrote without flushing.
        encoder.writePing(ctx, false, Http2CodecUtil.emptyPingBuf(), promise);
        ctx.channel().flush();
    }

    public static final Ping PING = new Ping();
    public static class Ping implements Serializable {}
}
