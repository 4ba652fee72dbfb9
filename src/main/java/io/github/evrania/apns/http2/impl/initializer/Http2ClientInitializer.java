/*
 * Builds the pipeline for each new client socket: an optional proxy handler first, then TLS, then
 * an ALPN handler that installs the HTTP/2 connection, settings, ping and response handlers once
 * h2 is agreed, plus a writer-idle timer that triggers pings. One HttpResponseHandler is shared by
 * every channel this initializer sets up, so the put and clean methods register waiters for all of
 * them. The settings handler is instead replaced on each initChannel, so awaitSettings refers to
 * the most recently initialized channel and can only be called after initChannel has run.
 */
package io.github.evrania.apns.http2.impl.initializer;

import io.github.evrania.apns.http2.config.ProxyConfig;
import io.github.evrania.apns.http2.impl.NettyHelper;
import io.github.evrania.apns.http2.impl.handler.Http2PingHandler;
import io.github.evrania.apns.http2.impl.handler.Http2SettingsHandler;
import io.github.evrania.apns.http2.impl.handler.HttpResponseHandler;
import io.github.evrania.apns.http2.impl.model.ResponseFuture;
import io.github.evrania.apns.http2.impl.model.ResponseFutureCallback;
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

public class Http2ClientInitializer extends ChannelInitializer<SocketChannel> {

    private SslContext sslContext;
    private ProxyConfig proxyConfig;

    /**
     * Created once and marked sharable, so the same instance is added to every channel's pipeline.
     */
    private HttpResponseHandler responseHandler = new HttpResponseHandler();
    /**
     * Null until initChannel runs, so awaitSettings before that throws NullPointerException.
     */
    private Http2SettingsHandler settingsHandler;

    public Http2ClientInitializer(SslContext sslContext, ProxyConfig proxyConfig) {
        if (sslContext == null) {
            throw new IllegalArgumentException("sslContext can not be null!");
        }
        this.sslContext = sslContext;
        this.proxyConfig = proxyConfig;
    }

    public ResponseFuture putResponseFuture(String apnsId, ResponseFuture responseFuture) {
        return responseHandler.putResponseFuture(apnsId, responseFuture);
    }

    public ResponseFutureCallback putResponseFutureCallback(String apnsId, ResponseFutureCallback responseFutureCallback) {
        return responseHandler.putResponseFutureCallback(apnsId, responseFutureCallback);
    }

    public Object cleanApns(String apnsId) {
        return responseHandler.cleanApns(apnsId);
    }

    public void awaitSettings(long timeout, TimeUnit unit) {
        settingsHandler.awaitSettings(timeout, unit);
    }

    @Override
    public void initChannel(SocketChannel channel) throws Exception {
        // Without a ProxyConfig no proxy handler is added and the channel connects directly.
        ProxyHandler proxyHandler = null;
        if (proxyConfig != null) {
            proxyHandler = NettyHelper.getProxyHandler(proxyConfig);
        }
        // A new handler built on a promise from this channel overwrites the field, tying
        // awaitSettings to this channel.
        settingsHandler = new Http2SettingsHandler(channel.newPromise());
        // The false argument makes this the client side of the HTTP/2 connection.
        Http2Connection connection = new DefaultHttp2Connection(false);
        // The adapter turns inbound HTTP/2 frames into full HTTP responses for the response
        // handler; the maximum content length lifts the aggregation cap, and propagateSettings
        // passes received SETTINGS up the pipeline where the settings handler can see them.
        InboundHttp2ToHttpAdapter adapter = new InboundHttp2ToHttpAdapterBuilder(connection)
                .maxContentLength(Integer.MAX_VALUE)
                .propagateSettings(true)
                .build();
        HttpToHttp2ConnectionHandlerBuilder builder = new HttpToHttp2ConnectionHandlerBuilder();
        // Wrapping the adapter inflates compressed response bodies before they are aggregated.
        builder.frameListener(new DelegatingDecompressorFrameListener(connection, adapter));
        // Frames are logged at TRACE, so they appear only when that level is enabled.
        builder.frameLogger(new Http2FrameLogger(LogLevel.TRACE, "Apns Http2 Logger"));
        HttpToHttp2ConnectionHandler connectionHandler = builder.connection(connection).build();
        // The ping handler writes through the same encoder as the connection handler, so its PING
        // frames belong to this connection's HTTP/2 session.
        Http2PingHandler pingHandler = new Http2PingHandler(connectionHandler.encoder());
        // configure SSL
        configureSSL(sslContext, channel, proxyHandler, connectionHandler, settingsHandler, pingHandler, responseHandler);
    }

    private void configureSSL(SslContext sslContext, SocketChannel channel, ProxyHandler proxyHandler, HttpToHttp2ConnectionHandler connectionHandler,
                              Http2SettingsHandler settingsHandler, Http2PingHandler pingHandler, HttpResponseHandler responseHandler) {
        ChannelPipeline pipeline = channel.pipeline();
        if (proxyHandler != null) {
            // addFirst keeps the proxy ahead of TLS, so the tunnel exists before the TLS handshake
            // passes through it.
            pipeline.addFirst(proxyHandler);
        }
        pipeline.addLast(sslContext.newHandler(channel.alloc()));
        // With an empty fallback protocol, a connection where ALPN does not select h2 is closed in
        // configurePipeline.
        pipeline.addLast(new ProtocolNegotiationHandler("", connectionHandler, settingsHandler, pingHandler, responseHandler));

        // Writer-idle only, measured in seconds by this int constructor, with the ping handler's
        // limit of 30 by default.
        pipeline.addLast(new IdleStateHandler(0, pingHandler.getMaxIdle(), 0));
        // Placed after the IdleStateHandler so the idle events it fires reach this handler.
        pipeline.addLast(new IdleUserHandler());
    }

    /**
     * Completes the pipeline once TLS has settled on an application protocol.
     */
    private final class ProtocolNegotiationHandler extends ApplicationProtocolNegotiationHandler {

        private final HttpToHttp2ConnectionHandler connectionHandler;
        private final Http2SettingsHandler settingsHandler;
        private final Http2PingHandler pingHandler;
        private final HttpResponseHandler responseHandler;

        public ProtocolNegotiationHandler(String fallbackProtocol, HttpToHttp2ConnectionHandler connectionHandler, Http2SettingsHandler settingsHandler,
                                          Http2PingHandler pingHandler, HttpResponseHandler responseHandler) {
            super(fallbackProtocol);
            this.connectionHandler = connectionHandler;
            this.settingsHandler = settingsHandler;
            this.pingHandler = pingHandler;
            this.responseHandler = responseHandler;
        }

        @Override
        protected void configurePipeline(ChannelHandlerContext ctx, String protocol) throws Exception {
            if (ApplicationProtocolNames.HTTP_2.equals(protocol)) {
                ChannelPipeline pipeline = ctx.pipeline();
                pipeline.addLast(connectionHandler);
                // addLast puts these after the idle handlers, so a channel write starting at the
                // tail meets the ping handler before the connection handler, while inbound bytes
                // are decoded by the connection handler before the settings and response handlers
                // see them.
                pipeline.addLast(settingsHandler, pingHandler, responseHandler);
                return;
            }
            // Any other protocol, the empty fallback included, closes the channel and is reported
            // by throwing.
            ctx.close();
            throw new IllegalStateException("Unknown protocol: " + protocol);
        }
    }

    // Sends a ping when the channel has been idle for writing
    private final class IdleUserHandler extends ChannelInboundHandlerAdapter {

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // The event is forwarded first so later handlers still receive it.
            super.userEventTriggered(ctx, evt);
            if (IdleStateEvent.class.isAssignableFrom(evt.getClass())) {
                IdleStateEvent idleStateEvent = (IdleStateEvent) evt;
                if (idleStateEvent.state() == IdleState.WRITER_IDLE) {
                    // Writing on the channel starts at the pipeline tail, so the marker passes
                    // through the ping handler, which encodes and flushes it; a ctx write would
                    // start here, ahead of the ping handler, and skip it.
                    ctx.channel().write(Http2PingHandler.PING);
                }
            }

        }
    }

}
