/*
 * Matches each aggregated HTTP response to the pending future registered under its apns-id header
 * and completes it with the status code and, when a JSON body is present, its reason and
 * timestamp. Callers register futures through putResponseFuture before the response arrives.
 * channelRead0 removes the entry, so each future is completed at most once.
 */
package io.github.evrania.apns.http2.internal.handler;

import com.alibaba.fastjson.JSON;

import io.github.evrania.apns.http2.NotificationResponse;
import io.github.evrania.apns.http2.internal.model.ErrorResponse;
import io.github.evrania.apns.http2.internal.model.ResponseFuture;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;
import io.netty.util.internal.PlatformDependent;

import java.util.Map;

/**
 * Process {@link FullHttpResponse} translated from HTTP/2 frames
 */
@ChannelHandler.Sharable
public class HttpResponseHandler extends SimpleChannelInboundHandler<FullHttpResponse> {

    /**
     * key: apns-id
     */
    private final Map<String, ResponseFuture<NotificationResponse>> apnsRespMap = PlatformDependent.newConcurrentHashMap();

    /**
     * Returns the future previously registered under the same apnsId, which this call replaces, or
     * null if there was none.
     */
    public ResponseFuture putResponseFuture(String apnsId, ResponseFuture<NotificationResponse> responseFuture) {
        return apnsRespMap.put(apnsId, responseFuture);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse msg) throws Exception {
        String apnsId = msg.headers().get("apns-id");
        // Removing rather than reading keeps the map from growing and stops a repeated response
        // from completing the same future twice.
        ResponseFuture<NotificationResponse> responseFuture = apnsRespMap.remove(apnsId);
        if (responseFuture == null) {
            System.err.println("Message received for unknown apnsId " + apnsId);
        } else {
            NotificationResponse notificationResponse = new NotificationResponse();
            notificationResponse.setCode(msg.status().code());
            ByteBuf content = msg.content();
            if (content.isReadable()) {
                int len = content.readableBytes();
                byte[] data = new byte[len];
                content.readBytes(data);
                // A body that fails to parse is only logged; the future still completes, carrying
                // just the status code.
                try {
                    ErrorResponse errorResponse = JSON.parseObject(new String(data, 0, len, CharsetUtil.UTF_8), ErrorResponse.class);
                    if (errorResponse != null) {
                        notificationResponse.setReason(errorResponse.getReason());
                        notificationResponse.setTimestamp(errorResponse.getTimestamp());
                    }
                } catch (Exception e) {
                    System.err.println("Json parse error! " + e.getMessage());
                }
            }
            responseFuture.setResponse(notificationResponse);
        }
    }
}
