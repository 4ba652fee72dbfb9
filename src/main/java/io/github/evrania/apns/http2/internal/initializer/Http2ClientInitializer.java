/*
 * Builds each client channel's pipeline for APNs over TLS: an optional proxy handler, the TLS
 * handler, an ALPN handler that appends the HTTP/2 handlers once h2 is agreed, and an idle timer
 * that triggers keepalive pings. Outgoing HTTP requests become HTTP/2 frames, and incoming frames
 * are aggregated back into full responses that the shared response handler matches to pending
 * futures. The response handler lasts as long as the initializer, but the settings handler is
 * recreated on every initChannel. awaitSettings therefore refers to the most recently initialized
 * channel and needs initChannel to have run first.
 */
package io.github.evrania.apns.http2.internal.initializer;

import io.github.evrania.apns.http2.NotificationResponse;
import io.github.evrania.apns.http2.config.ProxyConfig;
import io.github.evrania.apns.http2.internal.NettyHelper;
import io.github.evrania.apns.http2.internal.handler.Http2PingHandler;
import io.github.evrania.apns.http2.internal.handler.Http2SettingsHandler;
import io.github.evrania.apns.http2.internal.handler.HttpResponseHandler;
import io.github.evrania.apns.http2.internal.model.ResponseFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http2.DefaultHttp2Connection;
import io.netty.handler.codec.http2.DelegatingDecompressorFrameListener;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2FrameLogger;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandler;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandlerBuilder;
import io.netty.handler.codec.http2.InboundHttp2ToHttpAdapter;
import io.netty.handler.codec.http2.InboundHttp2ToHttpAdapterBuilder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.proxy.ProxyHandler;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

/**
 * Http2 Client ChannelHandler and PipelineConfigure
 */
public class Http2ClientInitializer extends ChannelInitializer<SocketChannel> {
    private SslContext sslContext;
    private ProxyConfig proxyConfig;
    /**
     * One instance serves every channel this initializer sets up, which its Sharable annotation
     * allows. Futures registered through putResponseFuture are found whichever of these channels
     * the response arrives on.
     */
    private HttpResponseHandler responseHandler = new HttpResponseHandler();
    private Http2SettingsHandler settingsHandler;

    public Http2ClientInitializer(SslContext sslContext, ProxyConfig proxyConfig) {
        if (sslContext == null) {
            throw new IllegalArgumentException("sslContext can not be null!");
        }
        this.sslContext = sslContext;
        this.proxyConfig = proxyConfig;
    }

    public ResponseFuture putResponseFuture(String apnsId, ResponseFuture<NotificationResponse> responseFuture) {
        return responseHandler.putResponseFuture(apnsId, responseFuture);
    }

    public void awaitSettings(long timeout, TimeUnit unit) {
        settingsHandler.awaitSettings(timeout, unit);
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        // 配置代理
        ProxyHandler proxyHandler = null;
        if (proxyConfig != null) {
            proxyHandler = NettyHelper.getProxyHandler(proxyConfig);
        }

        // 配置settings监听
        settingsHandler = new Http2SettingsHandler(ch.newPromise());

        // 配置客户端处理逻辑
        final Http2Connection connection = new DefaultHttp2Connection(false);
        // Aggregates frames into FullHttpResponse objects with no practical size cap and forwards
        // SETTINGS frames as messages, so handlers after it in the pipeline can see them. The
        // connection built just above is the client side, because of the false argument.
        InboundHttp2ToHttpAdapter listener = new InboundHttp2ToHttpAdapterBuilder(connection)
                .maxContentLength(Integer.MAX_VALUE)
                .propagateSettings(true).build();

        HttpToHttp2ConnectionHandlerBuilder connectionHandlerBuilder = new HttpToHttp2ConnectionHandlerBuilder();
        // Wraps the listener so that gzip- or deflate-encoded response bodies are decompressed
        // before aggregation.
        connectionHandlerBuilder.frameListener(new DelegatingDecompressorFrameListener(connection, listener));
        connectionHandlerBuilder.frameLogger(new Http2FrameLogger(LogLevel.INFO, "Apns Http2 Logger"));

        final HttpToHttp2ConnectionHandler connectionHandler = connectionHandlerBuilder.connection(connection).build();
        // The ping handler writes through this connection handler's encoder, so PING frames go out
        // on the same HTTP/2 connection as the requests.
        Http2PingHandler pingHandler = new Http2PingHandler(connectionHandler.encoder());

        // HTTP/2 on SSL
        configureSSL(sslContext, ch, proxyHandler, connectionHandler, settingsHandler, pingHandler, responseHandler);
    }

    private void configureSSL(SslContext sslContext, SocketChannel ch, ProxyHandler proxyHandler, HttpToHttp2ConnectionHandler connectionHandler, Http2SettingsHandler settingsHandler, Http2PingHandler pingHandler, HttpResponseHandler responseHandler) {
        final ChannelPipeline pipeline = ch.pipeline();
        if (proxyHandler != null) {
            // Placed first so the proxy tunnel is established before any TLS bytes are sent
            // through it.
            pipeline.addFirst(proxyHandler);
        }
        pipeline.addLast(sslContext.newHandler(ch.alloc()));
        // We must wait for the handshake to finish and the protocol to be negotiated before configuring
        // the HTTP/2 components of the pipeline.
        pipeline.addLast(new ProtocolNegotiationHandler("", connectionHandler, settingsHandler, pingHandler, responseHandler));
        // Writer-idle time is maxIdle seconds (30 by default); the reader and all-idle checks are
        // off because those arguments are zero.
        pipeline.addLast(new IdleStateHandler(0, pingHandler.getMaxIdle(), 0));
        pipeline.addLast(new IdleUserHandler());
    }

    /**
     * Configures the pipeline based on the result of the ALPN negotiation.
     */
    private final class ProtocolNegotiationHandler extends ApplicationProtocolNegotiationHandler {
        private final HttpToHttp2ConnectionHandler connectionHandler;
        private final Http2SettingsHandler settingsHandler;
        private final Http2PingHandler pingHandler;
        private final HttpResponseHandler responseHandler;

        public ProtocolNegotiationHandler(String fallbackProtocol, HttpToHttp2ConnectionHandler connectionHandler, Http2SettingsHandler settingsHandler, Http2PingHandler pingHandler, HttpResponseHandler responseHandler) {
            // With an empty fallback, a peer that negotiates no ALPN protocol falls into the
            // non-h2 branch below, and the channel is closed.
            super(fallbackProtocol);
            this.connectionHandler = connectionHandler;
            this.settingsHandler = settingsHandler;
            this.pingHandler = pingHandler;
            this.responseHandler = responseHandler;
        }

        @Override
        protected void configurePipeline(ChannelHandlerContext ctx, String protocol) throws Exception {
            if (ApplicationProtocolNames.HTTP_2.equals(protocol)) {
                ChannelPipeline p = ctx.pipeline();
                // Appended after IdleUserHandler. A write started from the channel begins at the
                // tail, so the Ping written on idle reaches pingHandler first.
                // ApplicationProtocolNegotiationHandler removes itself once this method returns.
                p.addLast(connectionHandler);
                // These follow the connection handler so that settingsHandler and responseHandler
                // receive the settings and responses it decodes.
                p.addLast(settingsHandler, pingHandler, responseHandler);
                return;
            }

            // Any protocol other than h2 closes the channel, and the thrown exception then goes to
            // the negotiation handler's failure handling.
            ctx.close();
            throw new IllegalStateException("Unknown protocol: " + protocol);
        }
    }

    /**
     * Sends a PING when the channel has been idle for writing.
     */
    private final class IdleUserHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // The event is forwarded first so later handlers still see every idle event.
            super.userEventTriggered(ctx, evt);
            if (IdleStateEvent.class.isAssignableFrom(evt.getClass())) {
                IdleStateEvent idleStateEvent = (IdleStateEvent) evt;
                if (idleStateEvent.state() == IdleState.WRITER_IDLE) {
                    // Only writer idleness triggers a ping. The write is not flushed here because
                    // Http2PingHandler flushes after encoding.
                    ctx.channel().write(Http2PingHandler.PING);
                }
            }
        }
    }
}
