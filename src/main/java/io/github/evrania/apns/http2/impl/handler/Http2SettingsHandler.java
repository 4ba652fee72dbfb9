package io.github.evrania.apns.http2.impl.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http2.Http2Settings;

import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeUnit;

/**
 * Completes the channel's promise when the server's first SETTINGS frame arrives, so a connect can
 * wait until the HTTP/2 connection is ready.
 */
public class Http2SettingsHandler extends SimpleChannelInboundHandler<Http2Settings> {

    private final ChannelPromise promise;

    public Http2SettingsHandler(ChannelPromise promise) {
        this.promise = promise;
        // A channel closed before the settings arrive (a refused proxy or handshake) fails the wait
        // at once.
        promise.channel().closeFuture().addListener(future -> promise.tryFailure(new ClosedChannelException()));
    }

    /**
     * Throws IllegalStateException when the settings do not arrive in time or the promise failed.
     */
    public void awaitSettings(long timeout, TimeUnit unit) {
        // Waits uninterruptibly, so an interrupt does not cut the wait short. False means the
        // timeout passed with the promise still open.
        if (!promise.awaitUninterruptibly(timeout, unit)) {
            throw new IllegalStateException("Timed out waiting for settings");
        }
        // The promise is done but failed, for example because the channel closed before SETTINGS
        // arrived.
        if (!promise.isSuccess()) {
            throw new IllegalStateException("Settings failed", promise.cause());
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Http2Settings msg) throws Exception {
        // Uses trySuccess because only the first outcome counts. A later SETTINGS frame, or one
        // arriving after the close listener failed the promise, changes nothing.
        promise.trySuccess();
    }
}
