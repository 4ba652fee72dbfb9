/*
 * Holds one Netty channel to the push host and turns each Notification into a POST request written
 * on it. With a TLS client certificate, init makes the key store's first identity the default
 * topic and puts the certificate into the SSL context; with JWT, it builds and timestamps a bearer
 * token and trusts only a CA file. Each request carries a random UUID header, and a future or
 * callback is registered under that UUID in the Http2ClientInitializer, which is also the
 * channel's handler. Before each send, an expired token or a dead channel triggers reActive, which
 * rebuilds the token and the whole connection.
 */
package io.github.evrania.apns.http2.impl;

import io.github.evrania.apns.http2.ApnsConstant;
import io.github.evrania.apns.http2.ApnsHttp2Connection;
import io.github.evrania.apns.http2.Notification;
import io.github.evrania.apns.http2.NotificationResponse;
import io.github.evrania.apns.http2.concurrent.FutureCallback;
import io.github.evrania.apns.http2.config.AuthConfig;
import io.github.evrania.apns.http2.config.ProxyConfig;
import io.github.evrania.apns.http2.config.auth.JWTAuthConfig;
import io.github.evrania.apns.http2.config.auth.TLSAuthConfig;
import io.github.evrania.apns.http2.enums.auth.AuthMode;
import io.github.evrania.apns.http2.exceptions.AuthenticationException;
import io.github.evrania.apns.http2.exceptions.ConnectionException;
import io.github.evrania.apns.http2.impl.initializer.Http2ClientInitializer;
import io.github.evrania.apns.http2.impl.model.ResponseFuture;
import io.github.evrania.apns.http2.impl.model.ResponseFutureCallback;
import io.github.evrania.apns.http2.utils.JWTUtils;
import io.github.evrania.apns.http2.utils.P12Utils;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http2.Http2SecurityUtil;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.OpenSsl;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

public class NettyApnsHttp2Connection implements ApnsHttp2Connection {

    private String host;
    private int port;

    /**
     * Default topic taken from the certificate in TLS mode; it stays null in JWT mode, where only
     * a per-notification topic is sent.
     */
    private String topic;
    private String jwt;
    /**
     * Token lifetime before a reconnect is forced: 30 * 60 * 1000 = 1,800,000 ms, that is 30
     * minutes, counted from scopeBegin.
     */
    private long scopeExpiration = 30 * 60 * 1000L;
    /**
     * Time the current token was created; it stays 0 in TLS mode, where isActive does not look at
     * it.
     */
    private long scopeBegin = 0;

    private AuthConfig authConfig;
    private Http2ClientInitializer http2ClientInitializer;

    /**
     * Both fields are replaced by each doConnect and cleared by disConnect.
     */
    private Channel channel;
    private EventLoopGroup workerGroup;

    @Override
    public void init(String host, int port, AuthConfig authConfig, ProxyConfig proxyConfig) throws AuthenticationException, ConnectionException {
        this.host = host;
        this.port = port;
        this.authConfig = authConfig;

        try {
            // TLS and JWT are the only modes handled; any other mode, and any failure while
            // loading keys or building the SSL context, comes out as AuthenticationException
            // because the catch below rewraps it.
            if (authConfig.getAuthMode() == AuthMode.TLS) {
                TLSAuthConfig tlsAuthConfig = (TLSAuthConfig)authConfig;
                KeyStore keyStore = P12Utils.loadKeyStoreFromPKCS12File(tlsAuthConfig.getLicenceFile(), tlsAuthConfig.getPassword());
                List<String> identities = P12Utils.getIdentitiesFromKeyStore(keyStore);
                // The first identity from the key store becomes the topic; an empty list throws
                // here and is reported as an authentication error.
                this.topic = identities.get(0);

                //SSL
                http2ClientInitializer = new Http2ClientInitializer(createSslContext(tlsAuthConfig.isJdkDefault(), keyStore, tlsAuthConfig.getPassword()), proxyConfig);
            } else if (authConfig.getAuthMode() == AuthMode.JWT) {
                JWTAuthConfig jwtAuthConfig = (JWTAuthConfig)authConfig;
                this.jwt = JWTUtils.createJWT(jwtAuthConfig.getPrivateKeyFile(), jwtAuthConfig.getKeyId(), jwtAuthConfig.getTeamId());
                // Starting the clock here lets isActive expire the token once scopeExpiration has
                // passed.
                this.scopeBegin = System.currentTimeMillis();

                //SSL
                http2ClientInitializer = new Http2ClientInitializer(createSslContext(jwtAuthConfig.isJdkDefault(), jwtAuthConfig.getCaFile()), proxyConfig);
            } else {
                throw new AuthenticationException("AuthConfig can't get AuthMode!");
            }
        } catch (Exception e) {
            throw new AuthenticationException("Init authentication error!", e);
        }

        // Connect failures are reported as ConnectionException, separate from the setup errors
        // above.
        try {
            doConnect(this.host, this.port);
        } catch (Exception e) {
            throw new ConnectionException("Connect error!", e);
        }
    }

    @Override
    public void destroy() {
        disConnect();
    }

    @Override
    public Future<NotificationResponse> sendNotification(Notification notification) throws ConnectionException {
        // The connection is repaired before the request is built, so a renewed jwt is the one
        // placed in the header.
        if (!isActive()) {
            reActive();
        }

        // The UUID is both the notification id header and the key for the registered future, which
        // lets the response be matched to this request.
        String uuid = UUID.randomUUID().toString();

        FullHttpRequest request = buildRequest(notification, uuid);

        ResponseFuture responseFuture = new ResponseFuture();
        // Registering before the write means a reply that arrives at once still finds its future.
        http2ClientInitializer.putResponseFuture(uuid, responseFuture);

        // writeAndFlush is asynchronous, so only exceptions thrown during the call reach the
        // catch, which removes the registration before failing.
        try {
            channel.writeAndFlush(request);
            return responseFuture;
        } catch (Exception e) {
            http2ClientInitializer.cleanApns(uuid);
            throw new ConnectionException("Channel is not active!");
        }
    }

    @Override
    public void sendNotification(Notification notification, FutureCallback callback) throws ConnectionException {
        if (!isActive()) {
            reActive();
        }

        String uuid = UUID.randomUUID().toString();

        FullHttpRequest request = buildRequest(notification, uuid);

        // ResponseFutureCallback pairs the notification with the caller's callback and is
        // registered under the UUID in the same way as the future above.
        ResponseFutureCallback responseFutureCallback = new ResponseFutureCallback(notification, callback);
        http2ClientInitializer.putResponseFutureCallback(uuid, responseFutureCallback);

        try {
            channel.writeAndFlush(request);
        } catch (Exception e) {
            http2ClientInitializer.cleanApns(uuid);
            throw new ConnectionException("Channel is not active!");
        }
    }

    @Override
    public boolean isActive() {
        // In JWT mode, a token older than scopeExpiration makes the connection inactive even with
        // a live channel; for example, 31 minutes after scopeBegin this returns false. The pool's
        // validateObject relies on this result.
        if (authConfig.getAuthMode() == AuthMode.JWT && (System.currentTimeMillis() - scopeBegin) > scopeExpiration) {
            return false;
        }

        if (channel != null) {
            return channel.isActive();
        }

        return false;
    }

    @Override
    public synchronized void reActive() throws ConnectionException {
        if (authConfig.getAuthMode() == AuthMode.JWT) {
            try {
                JWTAuthConfig jwtAuthConfig = (JWTAuthConfig)authConfig;
                this.jwt = JWTUtils.createJWT(jwtAuthConfig.getPrivateKeyFile(), jwtAuthConfig.getKeyId(), jwtAuthConfig.getTeamId());
                this.scopeBegin = System.currentTimeMillis();
            } catch (Exception e) {
                throw new ConnectionException("Create a JWT error!", e);
            }
        }

        // The old event loop group and channel are torn down before doConnect creates a new pair.
        disConnect();

        try {
            doConnect(this.host, this.port);
        } catch (Exception e) {
            throw new ConnectionException("Re connect error!", e);
        }
    }

    private FullHttpRequest buildRequest(Notification notification, String uuid) {

        // Spaces are stripped from the device token, so a token "ab cd" gives the path
        // /3/device/abcd.
        String uri = "https://" + host + "/3/device/" + notification.getToken().replace(" ", "");

        // The payload's toString is encoded as UTF-8 and copied into a new buffer that becomes the
        // request body.
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri, Unpooled.copiedBuffer(notification.getPayload().toString().getBytes(CharsetUtil.UTF_8)));

        HttpHeaders headers = request.headers();
        headers.add(ApnsConstant.APNS_NOTIFICATION_ID, uuid);

        if (authConfig.getAuthMode() == AuthMode.JWT) {
            headers.add(ApnsConstant.APNS_AUTHORIZATION_HEADER, "bearer " + jwt);
        }

        // A topic on the notification overrides the certificate's default topic; if neither is
        // set, no topic header is sent.
        if (notification.getTopic() != null) {
            headers.add(ApnsConstant.APNS_NOTIFICATION_TOPIC, notification.getTopic());
        } else if (topic != null) {
            headers.add(ApnsConstant.APNS_NOTIFICATION_TOPIC, topic);
        }

        // Expiration and priority headers are added only when the notification sets them.
        if (notification.getExpiration() != null) {
            headers.addInt(ApnsConstant.APNS_NOTIFICATION_EXPIRATION, notification.getExpiration());
        }

        if (notification.getPriority() != null) {
            headers.addInt(ApnsConstant.APNS_NOTIFICATION_PRIORITY, notification.getPriority());
        }

        return request;
    }

    /**
     * Each connect creates its own event loop group with twice the available processors (16
     * threads on 8 cores), blocks without honoring interrupts until the socket connects, and then
     * waits up to 30 seconds in awaitSettings for the HTTP/2 setup.
     */
    private void doConnect(String host, int port) throws SSLException {
        //创建EventLoopGroup
        workerGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors() * 2);

        //创建Bootstrap对象用来引导启动客户端
        Bootstrap bootstrap = new Bootstrap();
        //设置EventLoopGroup，提供处理IO的线程组
        bootstrap.group(workerGroup);
        //指明使用NIO进行网络通信
        bootstrap.channel(NioSocketChannel.class);
        //保持连接
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        // TCP_NODELAY turns off Nagle's algorithm so small request frames go out without batching
        // delay.
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        //指定要连接服务器的host和端口
        bootstrap.remoteAddress(host, port);
        //设置处理网络读写操作的ChannelHandler
        bootstrap.handler(http2ClientInitializer);
        //连接服务端
        channel = bootstrap.connect().syncUninterruptibly().channel();

        // Wait for the HTTP/2 upgrade to occur.
        http2ClientInitializer.awaitSettings(30, TimeUnit.SECONDS);
    }

    /**
     * The group is shut down first because shutting it down closes its channels; only then does
     * the wait on the close future complete. A second call does nothing, since both fields are
     * nulled.
     */
    private void disConnect() {
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
            workerGroup = null;
        }

        if (channel != null) {
            channel.closeFuture().syncUninterruptibly();
            channel = null;
        }
    }

    /**
     * Used for JWT mode: no client certificate is presented, and only the certificates in the CA
     * file are trusted for the server. The stream is closed once build returns.
     */
    private SslContext createSslContext(boolean jdkDefault, File caFile) throws IOException {
        final SslContextBuilder sslContextBuilder = createSslContextBuilder(jdkDefault);

        try (FileInputStream caStream = new FileInputStream(caFile)) {
            return sslContextBuilder.trustManager(caStream).build();
        }
    }

    /**
     * Used for TLS mode: the first private key entry supplies the client key and certificate. A
     * non-X.509 certificate or a key store error is rethrown as SSLException, which init reports
     * as an authentication error.
     */
    private SslContext createSslContext(boolean jdkDefault, KeyStore keyStore, String password) throws SSLException {
        final SslContextBuilder sslContextBuilder = createSslContextBuilder(jdkDefault);

        final PrivateKey privateKey;
        final X509Certificate certificate;

        try {
            final KeyStore.PrivateKeyEntry privateKeyEntry = P12Utils.getFirstPrivateKeyEntryFromKeyStore(keyStore, password);
            final Certificate certificateEntry = privateKeyEntry.getCertificate();

            if (!(certificateEntry instanceof X509Certificate)) {
                throw new KeyStoreException("Found a certificate in the provided PKCS#12 file, but it was not an X.509 certificate.");
            }

            certificate = (X509Certificate) certificateEntry;
            privateKey = privateKeyEntry.getPrivateKey();
        } catch (final KeyStoreException | IOException e) {
            throw new SSLException(e);
        }

        return sslContextBuilder.keyManager(privateKey, certificate).build();
    }

    /**
     * jdkDefault forces the JDK provider; otherwise OpenSSL is used only when it is loaded and
     * supports ALPN, which the protocol negotiation below needs.
     */
    private SslContextBuilder createSslContextBuilder(final boolean jdkDefault) {

        final SslProvider provider;
        if (jdkDefault) {
            provider = SslProvider.JDK;
        } else {
            provider = OpenSsl.isAvailable() && OpenSsl.isAlpnSupported() ? SslProvider.OPENSSL : SslProvider.JDK;
        }

        // ALPN offers h2 first and http/1.1 second; ACCEPT keeps the handshake going even if the
        // server selects a protocol that is not listed.
        return SslContextBuilder.forClient().sslProvider(provider)

                // Cipher suites allowed by the HTTP/2 spec
                .ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)

                .applicationProtocolConfig(new ApplicationProtocolConfig(
                        ApplicationProtocolConfig.Protocol.ALPN,
                        ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                        ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
                        ApplicationProtocolNames.HTTP_2,
                        ApplicationProtocolNames.HTTP_1_1));
    }
}
