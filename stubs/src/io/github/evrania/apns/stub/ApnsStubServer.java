/*
 * A stand-in for the Apple Push Notification service, which can't be reached from here: an HTTP/2
 * server with TLS on 127.0.0.1:443 that checks each push as the service does and answers with its
 * status and reason. It is for the tests and the example only, and is not part of the library.
 */
package io.github.evrania.apns.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http2.DefaultHttp2Connection;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2Exception;
import io.netty.handler.codec.http2.Http2FrameListenerDecorator;
import io.netty.handler.codec.http2.Http2SecurityUtil;
import io.netty.handler.codec.http2.HttpConversionUtil;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandlerBuilder;
import io.netty.handler.codec.http2.InboundHttp2ToHttpAdapterBuilder;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;

public class ApnsStubServer {

    /**
     * The key id of the test signing key stubs/certs/AuthKey_ABC123DEFG.p8.
     */
    public static final String KEY_ID = "ABC123DEFG";
    public static final File CERTS = new File("stubs/certs");

    private static final Map<String, Integer> STATUS = new HashMap<>();

    static {
        STATUS.put("BadDeviceToken", 400);
        STATUS.put("MissingTopic", 400);
        STATUS.put("TopicDisallowed", 400);
        STATUS.put("MissingProviderToken", 403);
        STATUS.put("InvalidProviderToken", 403);
        STATUS.put("ExpiredProviderToken", 403);
        STATUS.put("Unregistered", 410);
        STATUS.put("PayloadTooLarge", 413);
    }

    private final String keyId;
    private final Set<String> unregisteredTokens;
    private final PublicKey tokenKey;
    private final SslContext sslContext;

    /**
     * A line for each request and each PING received, as printed.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();

    private EventLoopGroup group;
    private Channel serverChannel;

    public ApnsStubServer(String keyId, Collection<String> unregisteredTokens) throws Exception {
        this.keyId = keyId;
        this.unregisteredTokens = new HashSet<>(unregisteredTokens);
        String pem = new String(Files.readAllBytes(new File(CERTS, "AuthKey_" + KEY_ID + ".pub").toPath()), CharsetUtil.US_ASCII);
        byte[] der = Base64.getDecoder().decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""));
        this.tokenKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        this.sslContext = SslContextBuilder.forServer(new File(CERTS, "server.pem"), new File(CERTS, "server.key"))
                .trustManager(new File(CERTS, "ca.pem"))
                .clientAuth(ClientAuth.OPTIONAL)
                .sslProvider(SslProvider.JDK)
                .ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)
                .applicationProtocolConfig(new ApplicationProtocolConfig(
                        ApplicationProtocolConfig.Protocol.ALPN,
                        ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                        ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
                        ApplicationProtocolNames.HTTP_2))
                .build();
    }

    /**
     * Arguments: device tokens to answer as unregistered.
     */
    public static void main(String[] args) throws Exception {
        ApnsStubServer server = new ApnsStubServer(KEY_ID, Arrays.asList(args));
        server.start();
        System.out.println("APNs stand-in listening on 127.0.0.1:443, key id " + KEY_ID);
        server.serverChannel.closeFuture().sync();
    }

    public void start() throws InterruptedException {
        group = new NioEventLoopGroup();
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(sslContext.newHandler(channel.alloc()), new ApplicationProtocolNegotiationHandler("") {
                            @Override
                            protected void configurePipeline(ChannelHandlerContext ctx, String protocol) {
                                configureHttp2(ctx);
                            }
                        });
                    }
                })
                .bind("127.0.0.1", 443).sync().channel();
    }

    public void stop() {
        serverChannel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    private void configureHttp2(ChannelHandlerContext ctx) {
        Http2Connection connection = new DefaultHttp2Connection(true);
        Http2FrameListenerDecorator listener = new Http2FrameListenerDecorator(
                new InboundHttp2ToHttpAdapterBuilder(connection).maxContentLength(1 << 16).build()) {
            @Override
            public void onPingRead(ChannelHandlerContext ctx, ByteBuf data) throws Http2Exception {
                log("PING from " + ctx.channel().remoteAddress());
                super.onPingRead(ctx, data);
            }
        };
        ctx.pipeline().addLast(new HttpToHttp2ConnectionHandlerBuilder().frameListener(listener).connection(connection).build(), new RequestHandler());
    }

    private void log(String line) {
        System.out.println(line);
        lines.add(line);
    }

    private class RequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            HttpHeaders headers = request.headers();
            String token = request.uri().substring(request.uri().lastIndexOf('/') + 1);
            String topic = headers.get("apns-topic");
            String payload = request.content().toString(CharsetUtil.UTF_8);

            String reason = check(ctx, token, topic, headers.get("authorization"), request.content().readableBytes());
            int status = reason == null ? 200 : STATUS.get(reason);
            // apns-priority and apns-expiration are only logged here, never checked, while the
            // push service rejects bad values with BadPriority or BadExpirationDate.
            log("token=" + token + " topic=" + topic + " priority=" + headers.get("apns-priority")
                    + " expiration=" + headers.get("apns-expiration") + " payload=" + payload + " -> " + status + (reason == null ? "" : " " + reason));

            ByteBuf body = Unpooled.EMPTY_BUFFER;
            if (reason != null) {
                JSONObject error = new JSONObject(true);
                error.put("reason", reason);
                if ("Unregistered".equals(reason)) {
                    // This stub writes the current time, while the push service gives the time the
                    // token stopped being valid.
                    error.put("timestamp", System.currentTimeMillis());
                }
                body = Unpooled.copiedBuffer(error.toJSONString(), CharsetUtil.UTF_8);
            }
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status), body);
            String streamId = HttpConversionUtil.ExtensionHeaderNames.STREAM_ID.text().toString();
            response.headers().set(streamId, headers.get(streamId));
            response.headers().set("apns-id", headers.get("apns-id"));
            ctx.writeAndFlush(response);
        }

        private String check(ChannelHandlerContext ctx, String token, String topic, String authorization, int payloadSize) {
            String certificateTopic = certificateTopic(ctx);
            // Only the shape is checked, so any 64-hex token not listed as unregistered gets 200;
            // the push service also refuses tokens it never issued or ones from the other
            // environment.
            if (!token.matches("[0-9a-fA-F]{64}")) {
                return "BadDeviceToken";
            }
            if (unregisteredTokens.contains(token)) {
                return "Unregistered";
            }
            // A missing topic is refused even on a certificate connection, unlike the push
            // service, which can fall back on the certificate's own topic.
            if (topic == null) {
                return "MissingTopic";
            }
            if (certificateTopic != null && !certificateTopic.equals(topic)) {
                return "TopicDisallowed";
            }
            if (certificateTopic == null) {
                String tokenError = checkProviderToken(authorization);
                if (tokenError != null) {
                    return tokenError;
                }
            }
            return payloadSize > 4096 ? "PayloadTooLarge" : null;
        }

        /**
         * The bundle id (UID) of the client certificate, or null for a connection without one.
         */
        private String certificateTopic(ChannelHandlerContext ctx) {
            try {
                X509Certificate certificate = (X509Certificate) ctx.pipeline().get(SslHandler.class).engine().getSession().getPeerCertificates()[0];
                Matcher uid = Pattern.compile("UID=([^,]+)").matcher(certificate.getSubjectX500Principal().getName());
                return uid.find() ? uid.group(1) : "";
            } catch (SSLPeerUnverifiedException e) {
                return null;
            }
        }

        private String checkProviderToken(String authorization) {
            if (authorization == null || !authorization.startsWith("bearer ")) {
                return "MissingProviderToken";
            }
            try {
                String[] parts = authorization.substring("bearer ".length()).split("\\.");
                Base64.Decoder decoder = Base64.getUrlDecoder();
                JSONObject header = JSON.parseObject(new String(decoder.decode(parts[0]), CharsetUtil.UTF_8));
                JSONObject claims = JSON.parseObject(new String(decoder.decode(parts[1]), CharsetUtil.UTF_8));
                Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
                verifier.initVerify(tokenKey);
                verifier.update((parts[0] + "." + parts[1]).getBytes(CharsetUtil.US_ASCII));
                if (!"ES256".equals(header.getString("alg")) || !keyId.equals(header.getString("kid")) || !verifier.verify(decoder.decode(parts[2]))) {
                    return "InvalidProviderToken";
                }
                return System.currentTimeMillis() / 1000 - claims.getLongValue("iat") >= 3600 ? "ExpiredProviderToken" : null;
            } catch (Exception e) {
                return "InvalidProviderToken";
            }
        }
    }
}
