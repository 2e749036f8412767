// Stand-in for the unserved library com.vasco (push notification server SDK): only the members that this project calls.
package com.vasco.digipass.sdk.utils.notification.server;

import com.vasco.digipass.sdk.utils.notification.server.constants.NotificationSDKServerProxyTypes;
import com.vasco.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingException;
import com.google.firebase.messaging.Message;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Sends push notifications in the background: to Android devices through Firebase Cloud Messaging
 * (firebase-admin, as the default Firebase app), to iOS devices through the Apple push service over
 * HTTP/2 with the client certificate. The outcome of each goes to the callbacks.
 */
public class NotificationSDKServer {

    private final NotificationSDKServerSettings settings;
    private final NotificationSDKServerCallbacks callbacks;
    private final ExecutorService executor;
    private final FirebaseMessaging firebase;
    private final HttpClient apple;
    private final String appleUrl;

    public NotificationSDKServer(NotificationSDKServerCredentials credentials, NotificationSDKServerSettings settings,
            NotificationSDKServerCallbacks callbacks) throws NotificationSDKServerException {
        this.settings = settings;
        this.callbacks = callbacks;
        try {
            firebase = credentials.getAndroidFirebaseServiceAccountJson() == null ? null : startFirebase(credentials);
            apple = credentials.getIOSCertificatePath() == null ? null : startApple(credentials);
        } catch (Exception e) {
            throw new NotificationSDKServerException(0, "Cannot set up the push services: " + e.getMessage(), e);
        }
        appleUrl = credentials.isIOSSandbox() ? "https://api.sandbox.push.apple.com/3/device/" : "https://api.push.apple.com/3/device/";
        executor = Executors.newFixedThreadPool(Math.max(1, settings.getThreadMaxNumber()));
    }

    private FirebaseMessaging startFirebase(NotificationSDKServerCredentials credentials) throws Exception {
        try (InputStream in = new FileInputStream(credentials.getAndroidFirebaseServiceAccountJson())) {
            NetHttpTransport.Builder transport = new NetHttpTransport.Builder();
            if (settings.getProxyHost() != null) {
                java.net.Proxy.Type type = settings.getProxyType() == NotificationSDKServerProxyTypes.HTTP ? java.net.Proxy.Type.HTTP : java.net.Proxy.Type.SOCKS;
                transport.setProxy(new java.net.Proxy(type, new InetSocketAddress(settings.getProxyHost(), settings.getProxyPort())));
            }
            FirebaseOptions options = FirebaseOptions.builder()
                    .setCredentials(GoogleCredentials.fromStream(in))
                    .setHttpTransport(transport.build())
                    .setConnectTimeout(settings.getConnectionTimeout())
                    .setReadTimeout(settings.getConnectionTimeout())
                    .build();
            return FirebaseMessaging.getInstance(FirebaseApp.initializeApp(options));
        }
    }

    private HttpClient startApple(NotificationSDKServerCredentials credentials) throws Exception {
        char[] password = credentials.getIOSCertificatePassword() == null ? new char[0] : credentials.getIOSCertificatePassword().toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(credentials.getIOSCertificatePath())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpClient.Builder client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).sslContext(tls)
                .connectTimeout(Duration.ofMillis(Math.max(1, settings.getConnectionTimeout())));
        if (settings.getProxyHost() != null && settings.getProxyType() == NotificationSDKServerProxyTypes.HTTP) {
            client.proxy(ProxySelector.of(new InetSocketAddress(settings.getProxyHost(), settings.getProxyPort())));
        }
        return client.build();
    }

    /**
     * Queues the notification for the device with the given push ID; fails at once when the service
     * for the notification's platform has no credentials.
     */
    public void sendNotification(String pushId, Notification notification) throws NotificationSDKServerException {
        boolean ios = notification.getiOSBundleId() != null;
        if ((ios ? apple : firebase) == null) {
            throw new NotificationSDKServerException(0, "No credentials for " + (ios ? "iOS" : "Android") + " push notifications", null);
        }
        executor.execute(() -> {
            try {
                String id = ios ? sendToApple(pushId, notification) : sendToFirebase(pushId, notification);
                callbacks.onSendNotificationSuccess(notification.getTrackingIdentifier(), id);
            } catch (NotificationSDKServerException e) {
                callbacks.onSendNotificationError(notification.getTrackingIdentifier(), null, e);
            }
        });
    }

    private String sendToFirebase(String pushId, Notification notification) throws NotificationSDKServerException {
        Message message = Message.builder().setToken(pushId)
                .setNotification(com.google.firebase.messaging.Notification.builder()
                        .setTitle(notification.getTitle()).setBody(notification.getSubject()).build())
                .putData("content", notification.getContent())
                .build();
        try {
            return firebase.send(message);
        } catch (FirebaseMessagingException e) {
            int status = e.getHttpResponse() == null ? 0 : e.getHttpResponse().getStatusCode();
            throw new NotificationSDKServerException(status, "Firebase refused the notification: " + e.getMessage(), e);
        }
    }

    private String sendToApple(String pushId, Notification notification) throws NotificationSDKServerException {
        Map<String, Object> aps = new LinkedHashMap<>();
        aps.put("alert", Map.of("title", String.valueOf(notification.getTitle()), "body", String.valueOf(notification.getSubject())));
        if (notification.getIOSBadge() != null) {
            aps.put("badge", notification.getIOSBadge());
        }
        try {
            String body = new ObjectMapper().writeValueAsString(Map.of("aps", aps, "content", String.valueOf(notification.getContent())));
            HttpRequest request = HttpRequest.newBuilder(URI.create(appleUrl + pushId))
                    .timeout(Duration.ofMillis(Math.max(1, settings.getConnectionTimeout())))
                    .header("apns-topic", notification.getiOSBundleId())
                    .header("apns-push-type", "alert")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> response = apple.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new NotificationSDKServerException(response.statusCode(), "Apple refused the notification: " + response.body(), null);
            }
            return response.headers().firstValue("apns-id").orElse(null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NotificationSDKServerException(0, "Interrupted while sending to Apple", e);
        } catch (java.io.IOException e) {
            throw new NotificationSDKServerException(0, "Cannot reach Apple: " + e.getMessage(), e);
        }
    }

    /**
     * Lets queued notifications finish, waiting at most the termination timeout, and stops.
     */
    public void awaitSendTerminationAndFinish() throws NotificationSDKServerException, InterruptedException {
        executor.shutdown();
        if (!executor.awaitTermination(settings.getTerminateTimeout(), TimeUnit.MILLISECONDS)) {
            executor.shutdownNow();
            throw new NotificationSDKServerException(0, "Notifications still pending after the termination timeout", null);
        }
    }
}
