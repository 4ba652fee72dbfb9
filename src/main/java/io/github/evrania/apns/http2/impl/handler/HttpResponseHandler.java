/*
 * Matches each aggregated HTTP response to the waiter registered under its notification id header,
 * builds a NotificationResponse from the status code and any JSON error body, and hands it to that
 * waiter. Callers register a ResponseFuture or a ResponseFutureCallback before sending and can
 * drop it with cleanApns. The concurrent map lets one sharable instance serve many channels and
 * threads. A response whose id has no entry is reported on stderr and dropped.
 */
package io.github.evrania.apns.http2.impl.handler;

import com.alibaba.fastjson.JSON;

import io.github.evrania.apns.http2.ApnsConstant;
import io.github.evrania.apns.http2.NotificationResponse;
import io.github.evrania.apns.http2.impl.model.ErrorResponse;
import io.github.evrania.apns.http2.impl.model.ResponseFuture;
import io.github.evrania.apns.http2.impl.model.ResponseFutureCallback;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;
import io.netty.util.internal.PlatformDependent;

import java.util.Map;

@ChannelHandler.Sharable
public class HttpResponseHandler extends SimpleChannelInboundHandler<FullHttpResponse> {

    /**
     * Values are either ResponseFuture or ResponseFutureCallback keyed by notification id; a
     * second put under the same id replaces the first and returns it.
     */
    private final Map<String, Object> apnsRespMap = PlatformDependent.newConcurrentHashMap();

    public ResponseFuture putResponseFuture(String apnsId, ResponseFuture responseFuture) {
        return (ResponseFuture) apnsRespMap.put(apnsId, responseFuture);
    }

    public ResponseFutureCallback putResponseFutureCallback(String apnsId, ResponseFutureCallback responseFutureCallback) {
        return (ResponseFutureCallback) apnsRespMap.put(apnsId, responseFutureCallback);
    }

    public Object cleanApns(String apnsId) {
        return apnsRespMap.remove(apnsId);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse msg) throws Exception {
        String apnsId = msg.headers().get(ApnsConstant.APNS_NOTIFICATION_ID);
        // Removing rather than reading the entry completes each id at most once; a repeated
        // response for the same id falls into the unknown-id branch.
        Object future = apnsRespMap.remove(apnsId);
        if (future == null) {
            System.err.println("Message received for unknown apnsId " + apnsId);
            return;
        }
        // build response...
        NotificationResponse response = new NotificationResponse();
        // fill status code
        response.setCode(msg.status().code());
        ByteBuf content = msg.content();
        // An empty body leaves reason and timestamp unset, so only the status code is reported.
        if (content.isReadable()) {
            int len = content.readableBytes();
            byte[] data = new byte[len];
            content.readBytes(data);
            // parse error
            try {
                // The body is decoded as UTF-8 JSON into ErrorResponse; a parse failure is only
                // logged, so the waiter still receives the status code.
                ErrorResponse error = JSON.parseObject(new String(data, 0, len, CharsetUtil.UTF_8), ErrorResponse.class);
                if (error != null) {
                    // fill error data
                    response.setReason(error.getReason());
                    response.setTimestamp(error.getTimestamp());
                }
            } catch (Exception e) {
                System.err.println("Json parse error! " + e.getMessage());
            }
        }
        // The entry is completed by kind: a future releases its blocked getter, a callback is
        // invoked directly on this event-loop thread.
        if (future instanceof ResponseFuture) {
            ResponseFuture responseFuture = (ResponseFuture) future;
            responseFuture.setResponse(response);
            return;
        }
        if (future instanceof ResponseFutureCallback) {
            ResponseFutureCallback responseFutureCallback = (ResponseFutureCallback) future;
            responseFutureCallback.completed(response);
            return;
        }
    }

}
