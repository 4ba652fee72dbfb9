package io.github.evrania.apns.example;

import io.github.evrania.apns.http2.ApnsConfig;
import io.github.evrania.apns.http2.ApnsHttp2Client;
import io.github.evrania.apns.http2.Notification;
import io.github.evrania.apns.http2.NotificationResponse;
import io.github.evrania.apns.http2.PayloadBuilder;
import io.github.evrania.apns.http2.config.auth.JWTAuthConfig;
import io.github.evrania.apns.http2.impl.NettyApnsHttp2Client;

import java.io.File;

/**
 * Sends the alert text given first on the command line to each device token given after it, on the
 * sandbox host with token authentication, and prints each reply. The keys are the test ones of the
 * push service stand-in in stubs/.
 */
public class SendExample {

    /**
     * Passing a null proxy config is left to the defaults, so the connection goes straight to the
     * sandbox host.
     */
    public static void main(String[] args) throws Exception {
        ApnsConfig config = new ApnsConfig()
                .setSandbox(true)
                .setAuthConfig(new JWTAuthConfig(new File("stubs/certs/ca.pem"), new File("stubs/certs/AuthKey_ABC123DEFG.p8"), "ABC123DEFG", "TEAM123456"));

        ApnsHttp2Client client = new NettyApnsHttp2Client();
        client.init(config);
        try {
            // Starts at 1 because args[0] is the alert text, so with fewer than two arguments
            // nothing is sent.
            for (int i = 1; i < args.length; i++) {
                Notification notification = new Notification()
                        .setToken(args[i])
                        .setTopic("com.example.stub")
                        .setPayload(new PayloadBuilder().alertBody(args[0]));
                // Blocks until the reply arrives, so tokens are sent one at a time, in argument
                // order.
                NotificationResponse response = client.sendNotificationSync(notification);
                System.out.println(args[i] + ": code=" + response.getCode() + " reason=" + response.getReason() + " timestamp=" + response.getTimestamp());
            }
        } finally {
            // Runs even when a send throws, so the client is always destroyed.
            client.destroy();
        }
    }
}
