package io.github.evrania.apns.http2.impl;

import io.github.evrania.apns.http2.ApnsConfig;
import io.github.evrania.apns.http2.ApnsHttp2Client;
import io.github.evrania.apns.http2.ApnsHttp2ConnectionPool;
import io.github.evrania.apns.http2.Notification;
import io.github.evrania.apns.http2.NotificationResponse;
import io.github.evrania.apns.http2.PayloadBuilder;
import io.github.evrania.apns.http2.concurrent.FutureCallback;
import io.github.evrania.apns.http2.config.AuthConfig;
import io.github.evrania.apns.http2.config.ProxyConfig;
import io.github.evrania.apns.http2.config.auth.JWTAuthConfig;
import io.github.evrania.apns.http2.config.auth.TLSAuthConfig;
import io.github.evrania.apns.http2.config.proxy.HttpProxyConfig;
import io.github.evrania.apns.http2.config.proxy.Socks4ProxyConfig;
import io.github.evrania.apns.http2.config.proxy.Socks5ProxyConfig;
import io.github.evrania.apns.http2.enums.notification.DeliveryPriority;
import io.github.evrania.apns.http2.enums.response.ResponseError;
import io.github.evrania.apns.http2.exceptions.AuthenticationException;
import io.github.evrania.apns.http2.exceptions.ConnectionException;
import io.github.evrania.apns.http2.impl.model.ResponseFuture;
import io.github.evrania.apns.stub.ApnsStubServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NettyApnsHttp2ClientTest {

    /**
     * Sixty-four hex digits pass the stub's format check and get 200; UNREGISTERED has the same
     * shape but is handed to the stub as unregistered, so it gets 410.
     */
    static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    static final String UNREGISTERED = "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";
    /**
     * The certificate test expects the bundle id inside client.p12 to equal this value.
     */
    static final String TOPIC = "com.example.stub";

    static ApnsStubServer stub;
    ApnsHttp2Client client;

    @BeforeAll
    static void startStub() throws Exception {
        stub = new ApnsStubServer(ApnsStubServer.KEY_ID, Collections.singletonList(UNREGISTERED));
        stub.start();
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    @AfterEach
    void destroyClient() {
        // Null for tests such as unansweredOrFailedFuturesDoNotLookAnswered, which never build a
        // client.
        if (client != null) {
            client.destroy();
        }
    }

    /**
     * The ABC123DEFG key file always does the signing and only the kid varies, so
     * tokenAuth("WRONGKEYID") yields a correctly signed token that the stub still refuses as
     * InvalidProviderToken.
     */
    static JWTAuthConfig tokenAuth(String keyId) {
        return new JWTAuthConfig(new File(ApnsStubServer.CERTS, "ca.pem"), new File(ApnsStubServer.CERTS, "AuthKey_ABC123DEFG.p8"), keyId, "TEAM123456");
    }

    ApnsHttp2Client client(AuthConfig authConfig) throws Exception {
        return client(authConfig, null);
    }

    ApnsHttp2Client client(AuthConfig authConfig, ProxyConfig proxyConfig) throws Exception {
        // Overwrites the field, so any earlier client from the same test is no longer reached by
        // destroyClient and must be destroyed first.
        client = new NettyApnsHttp2Client();
        client.init(new ApnsConfig().setSandbox(true).setAuthConfig(authConfig).setProxyConfig(proxyConfig));
        return client;
    }

    static Notification notification(String token) {
        return new Notification().setToken(token).setTopic(TOPIC).setPayload(new PayloadBuilder().alertBody("hello"));
    }

    String lastLine() {
        // The stub logs PING frames as well as requests; on an empty log this throws
        // IndexOutOfBoundsException.
        return stub.lines.get(stub.lines.size() - 1);
    }

    @Test
    void tokenModeSendsPayloadAndHeaders() throws Exception {
        // Non-ASCII text checks that the body arrives byte for byte: the stub decodes it as UTF-8,
        // and the logged line must equal payload.build().
        PayloadBuilder payload = new PayloadBuilder().alertBody("héllo 你好").badge(2);
        Notification notification = new Notification().setToken(TOKEN).setTopic(TOPIC).setPayload(payload)
                .setPriority(DeliveryPriority.CONSERVE_POWER).setExpiration(1900000000);

        NotificationResponse response = client(tokenAuth(ApnsStubServer.KEY_ID)).sendNotificationSync(notification);

        assertEquals(200, response.getCode());
        // CONSERVE_POWER must arrive as apns-priority 5, and the expiration must arrive as the
        // same seconds value, 1900000000.
        assertEquals("token=" + TOKEN + " topic=" + TOPIC + " priority=5 expiration=1900000000 payload=" + payload.build() + " -> 200", lastLine());
    }

    @Test
    void certificateModeSendsTheCertificatesBundleIdAsTopic() throws Exception {
        // The stub answers MissingTopic to a request without apns-topic, so a 200 shows that the
        // client took the topic from the certificate.
        Notification notification = notification(TOKEN).setTopic(null);

        NotificationResponse response = client(new TLSAuthConfig(new File(ApnsStubServer.CERTS, "client.p12"), "stubpass")).sendNotificationSync(notification);

        assertEquals(200, response.getCode());
        assertTrue(lastLine().contains(" topic=" + TOPIC + " "), lastLine());
    }

    @Test
    void wrongPkcs12PasswordThrowsAuthenticationException() throws Exception {
        // Building the client with the wrong password does not fail; the error only comes out of
        // the first send.
        ApnsHttp2Client tls = client(new TLSAuthConfig(new File(ApnsStubServer.CERTS, "client.p12"), "wrong"));
        assertThrows(AuthenticationException.class, () -> tls.sendNotificationSync(notification(TOKEN)));
    }

    @Test
    void asyncSendsGetTheirReplies() throws Exception {
        client(tokenAuth(ApnsStubServer.KEY_ID));
        assertEquals(200, client.sendNotificationAsync(notification(TOKEN)).get(10, TimeUnit.SECONDS).getCode());

        Notification notification = notification(TOKEN);
        CompletableFuture<Notification> request = new CompletableFuture<>();
        CompletableFuture<NotificationResponse> reply = new CompletableFuture<>();
        // Every branch completes reply, so a failure or a cancel ends reply.get with an exception
        // instead of a 10-second wait; request records which Notification the callback received.
        client.sendNotificationAsync(notification, new FutureCallback() {
            @Override
            public void completed(Notification n, NotificationResponse response) {
                request.complete(n);
                reply.complete(response);
            }

            @Override
            public void failed(Notification n, Exception ex) {
                reply.completeExceptionally(ex);
            }

            @Override
            public void cancelled(Notification n) {
                reply.cancel(false);
            }
        });
        assertEquals(200, reply.get(10, TimeUnit.SECONDS).getCode());
        // No timeout is needed: completed() fills request before reply, and this line runs only
        // after reply succeeded.
        assertSame(notification, request.get());
    }

    @Test
    void unansweredOrFailedFuturesDoNotLookAnswered() {
        // A future built from an exception counts as done, yet get() is expected to throw
        // InterruptedException, and a future that is never answered must time out on a timed get.
        ResponseFuture failed = new ResponseFuture(new ConnectionException("down"));
        assertTrue(failed.isDone());
        assertThrows(InterruptedException.class, failed::get);
        assertThrows(TimeoutException.class, () -> new ResponseFuture().get(10, TimeUnit.MILLISECONDS));
    }

    @Test
    void errorRepliesCarryTheirReason() throws Exception {
        client(tokenAuth(ApnsStubServer.KEY_ID));

        // A token that is not 64 hex digits gets 400 BadDeviceToken, which ResponseError maps back
        // from the code and the reason.
        NotificationResponse badToken = client.sendNotificationSync(notification("not-a-token"));
        assertEquals(400, badToken.getCode());
        assertEquals(ResponseError.BadDeviceToken, ResponseError.getResponseError(badToken.getCode(), badToken.getReason()));

        NotificationResponse unregistered = client.sendNotificationSync(notification(UNREGISTERED));
        assertEquals(410, unregistered.getCode());
        assertEquals("Unregistered", unregistered.getReason());
        assertNotNull(unregistered.getTimestamp());

        // Destroyed here because the next client(...) call replaces the field.
        client.destroy();
        NotificationResponse wrongKey = client(tokenAuth("WRONGKEYID")).sendNotificationSync(notification(TOKEN));
        assertEquals(403, wrongKey.getCode());
        assertEquals("InvalidProviderToken", wrongKey.getReason());
    }

    @Test
    void reconnectsAfterTheServerRestarts() throws Exception {
        client(tokenAuth(ApnsStubServer.KEY_ID));
        assertEquals(200, client.sendNotificationSync(notification(TOKEN)).getCode());

        // Restarting on the same port drops the client's open connection, so the next send has to
        // notice this and connect again.
        stub.stop();
        stub.start();

        assertEquals(200, client.sendNotificationSync(notification(TOKEN)).getCode());
        // Reads the private pool by reflection: one idle and no active connection after the
        // restart means the send returned its connection and the dropped one is not still counted.
        Field poolField = NettyApnsHttp2Client.class.getDeclaredField("apnsHttp2ConnectionPool");
        poolField.setAccessible(true);
        ApnsHttp2ConnectionPool pool = (ApnsHttp2ConnectionPool) poolField.get(client);
        assertEquals(1, pool.getNumIdle());
        assertEquals(0, pool.getNumActive());
    }

    /**
     * Real proxies from Debian's packages, tinyproxy (HTTP) and danted (SOCKS4 and SOCKS5), started
     * from their settings in stubs/ in front of the stand-in.
     */
    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    class ThroughProxies {

        final List<Process> proxies = new ArrayList<>();

        @BeforeAll
        void startProxies() throws Exception {
            // The ports waited on must match the conf files; one danted on 11080 serves both
            // SOCKS4 and SOCKS5.
            proxies.add(start(18888, "/usr/bin/tinyproxy", "-d", "-c", "stubs/tinyproxy.conf"));
            proxies.add(start(11080, "/usr/sbin/danted", "-f", "stubs/danted.conf"));
        }

        /**
         * Merges stderr into target/<program>.log, then tries to connect to the port every 100 ms,
         * up to 100 times (about 10 seconds), returning on the first connect that succeeds and
         * throwing if none does.
         */
        Process start(int port, String... command) throws Exception {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File("target", new File(command[0]).getName() + ".log")).start();
            for (int i = 0; i < 100; i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    return process;
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException(command[0] + " did not start");
        }

        @AfterAll
        void stopProxies() {
            proxies.forEach(Process::destroy);
        }

        @Test
        void sendsThroughEachProxy() throws Exception {
            ProxyConfig[] proxyConfigs = {
                    new HttpProxyConfig("127.0.0.1", 18888, "apns", "proxypass"),
                    new Socks4ProxyConfig("127.0.0.1", 11080, "apns"),
                    new Socks5ProxyConfig("127.0.0.1", 11080)
            };
            for (ProxyConfig proxyConfig : proxyConfigs) {
                NotificationResponse response = client(tokenAuth(ApnsStubServer.KEY_ID), proxyConfig).sendNotificationSync(notification(TOKEN));
                assertEquals(200, response.getCode(), proxyConfig.getProxyMode().name());
                // Each client is destroyed before client(...) replaces it on the next pass.
                client.destroy();
            }
        }

        @Test
        void wrongProxyPasswordThrowsConnectionException() throws Exception {
            // Building the client succeeds; the refused proxy login only surfaces on the first
            // send.
            ApnsHttp2Client proxied = client(tokenAuth(ApnsStubServer.KEY_ID), new HttpProxyConfig("127.0.0.1", 18888, "apns", "wrong"));
            assertThrows(ConnectionException.class, () -> proxied.sendNotificationSync(notification(TOKEN)));
        }
    }
}
