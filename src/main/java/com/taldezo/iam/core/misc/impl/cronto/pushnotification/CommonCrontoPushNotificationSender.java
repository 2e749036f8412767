/*
 * Sends push notifications to Cronto devices on Android and iOS through the notification SDK
 * server, configured by plugin properties for Firebase credentials, an iOS certificate, a proxy,
 * threads and timeouts. The SDK server is held in a static ResourcePool shared by all instances;
 * this class is the pool's supplier, building the server in createResource from its current fields
 * and releasing it in closeResource. Config activation and plugin deactivation register and
 * unregister the instance with that pool. sendPushNotification validates the device, converts the
 * notification and hands it to the pooled server. Per-notification outcomes reach the callback
 * handler.
 */
package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.infrastructure.resourcepool.ResourcePool;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.cronto.CrontoPushNotificationSender;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.firebase.FirebaseApp;
import com.vasco.digipass.sdk.utils.notification.server.Notification;
import com.vasco.digipass.sdk.utils.notification.server.NotificationSDKServer;
import com.vasco.digipass.sdk.utils.notification.server.NotificationSDKServerCallbacks;
import com.vasco.digipass.sdk.utils.notification.server.NotificationSDKServerCredentials;
import com.vasco.digipass.sdk.utils.notification.server.NotificationSDKServerSettings;
import com.vasco.digipass.sdk.utils.notification.server.constants.NotificationSDKServerProxyTypes;
import com.vasco.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Property groups appear in the order Android, iOS, Advanced, with the first two expanded. The
 * Android and iOS settings are each optional, and createResource adds credentials only for a
 * platform whose file is set.
 */
@Plugin(displayName = "Cronto Push Notification Sender",
        description = "<p>Configurations for sending Cronto push notifications.</p>" +
                "<p>Settings for Android and iOS are both optional and it is possible to configure only one of them" +
                ".</p>" +
                "<p>IAM must be able to connect to the push servers of Google (<code>fcm.googleapis.com</code>) and Apple (<code>gateway.push.apple.com</code> or <code>gateway.sandbox.push.apple.com</code>). To prevent direct communication of " +
                "IAM to the push servers, a proxy can be configured (see Advanced Settings).</p>")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@Groups(groupSequence = {
        CommonCrontoPushNotificationSender.ANDROID_GROUP,
        CommonCrontoPushNotificationSender.IOS_GROUP,
        "Advanced Settings"
}, openGroups = {
        CommonCrontoPushNotificationSender.ANDROID_GROUP,
        CommonCrontoPushNotificationSender.IOS_GROUP
})
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommonCrontoPushNotificationSender implements CrontoPushNotificationSender,
        ResourcePool.TrackableResourceSupplier<NotificationSDKServer> {
    static final String ANDROID_GROUP = "Android Settings";
    static final String IOS_GROUP = "iOS Settings";

    private static final ELogger LOG = ELoggerFactory.getLogger(CommonCrontoPushNotificationSender.class);
    // The only platform types accepted for sending. Any other type makes
    // ensurePlatformTypeSupportsPushNotifications throw FailureException.
    private static final Set<CrontoHandler.PlatformType> PUSH_ENABLED_PLATFORMS = Set.of(
            CrontoHandler.PlatformType.ANDROID,
            CrontoHandler.PlatformType.ROOTED_ANDROID,
            CrontoHandler.PlatformType.IOS,
            CrontoHandler.PlatformType.ROOTED_IOS
    );
    // Static, so one pool serves every sender instance. Each call passes this, so the server
    // returned belongs to the calling instance.
    private static final ResourcePool<CommonCrontoPushNotificationSender, NotificationSDKServer> POOL =
            new ResourcePool<>();

    @FileProperty(
            displayName = "Firebase Service Account JSON",
            description = "<p>Path to the JSON file used to authenticate communication with the Google servers.\n" +
                    "This file can be obtained from the Firebase Console, or, in case of third-party Cronto apps,\n" +
                    "from the app developer.</p>",
            assureExistence = true, assureReadable = true, optional = true, exampleValues = {})
    @GroupProperty(groupIdentifier = CommonCrontoPushNotificationSender.ANDROID_GROUP)
    private File firebaseServiceAccountJson;
    private static final String FIREBASE_SERVICE_ACCOUNT_JSON = "firebaseServiceAccountJson";


    @FileProperty(
            displayName = "iOS Authentication Certificate Path",
            isFile = true, assureExistence = true, assureReadable = true,
            optional = true, exampleValues = {"certificate.p12", "/etc/airlock/certificate.p12"},
            description = "Path of the PKCS #12 client certificate used for the communication with the server when " +
                    "sending push notifications to Apple iOS devices."
    )
    @GroupProperty(groupIdentifier = CommonCrontoPushNotificationSender.IOS_GROUP)
    private File iOsAuthenticationCertificatePath;

    @StringProperty(
            displayName = "iOS Authentication Certificate Password", optional = true,
            isSensitive = true,
            description = "Password of the PKCS #12 client certificate used for the communication with the server " +
                    "when sending push notifications to Apple iOS devices."
    )
    @GroupProperty(groupIdentifier = CommonCrontoPushNotificationSender.IOS_GROUP)
    private String iOsAuthenticationCertificatePassword;

    @StringProperty(
            displayName = "iOS Bundle ID",
            description = "The bundle ID for sending notifications to iOS. Typically the same as used for creating " +
                    "the iOS authentication certificate.",
            optional = true, defaultValue = "com.vasco.digipass.DIGIPASS",
            suggestedValues = {"com.vasco.digipass.DIGIPASS", "com.cronto.crontosign.swiss"})
    @GroupProperty(groupIdentifier = CommonCrontoPushNotificationSender.IOS_GROUP)
    private String iOsBundleId;

    @BooleanProperty(
            displayName = "Use iOS Sandbox Gateway",
            description = "Status of the gateway to be used. The sandbox gateway must be used for application " +
                    "development. This Boolean must be consistent with the issued PKCS #12 certificate.",
            optional = true, defaultValue = "false")
    @GroupProperty(groupIdentifier = CommonCrontoPushNotificationSender.IOS_GROUP)
    private boolean iOsUseSandboxGateway;

    @BooleanProperty(
            displayName = "Show iOS Badge",
            description = "If enabled, the badge number on iOS is set to the number of open transactions. " +
                    "Otherwise no badge number is displayed.",
            optional = true, defaultValue = "true")
    @GroupProperty(groupIdentifier = CommonCrontoPushNotificationSender.IOS_GROUP)
    private boolean showIosBadge;

    @StringProperty(
            description = "Name of the proxy host through which the push notifications are sent. " +
                    "Both HTTP and SOCKS proxy types are supported.",
            optional = true, exampleValues = "proxy.mycompany.com")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String proxyHost;

    // Read only when proxyHost is non-blank, and then mapped to the SDK type through vascoType.
    @EnumProperty(
            description = "Type of the proxy server.", optional = true,
            defaultValue = "SOCKS")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private ProxyTypes proxyType;

    @IntegerProperty(
            description = "Port of the proxy server.",
            defaultValue = 1080,
            exampleValues = {1080, 8080}, optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int proxyPort;

    @IntegerProperty(
            description = "Timeout (in milliseconds) after which a sending connection (HTTP or TCP connection) " +
                    "should be closed.",
            defaultValue = 20000,
            exampleValues = 20000, optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int connectionTimeout;

    // Passed unchanged to the SDK settings as the thread cap. connectionTimeout and
    // terminationTimeout are passed the same way.
    @IntegerProperty(
            description = "Maximum number of threads allowed for sending push messages.", defaultValue = 20,
            exampleValues = 20, optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int maxNumberOfThreads;

    @IntegerProperty(
            description = "Maximum time to wait (in milliseconds) when awaitSendTerminationAndFinish is called.",
            defaultValue = 60000, exampleValues = 60000, optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int terminationTimeout;

    // falls back to a logging handler when the server is created and none was set
    private NotificationSDKServerCallbacks callbackHandler;

    // Both validations run before anything is sent and throw FailureException rather than
    // returning false. false is returned only when the SDK throws while accepting the
    // notification. true means the hand-off succeeded, not that the device received it.
    @Override
    public boolean sendPushNotification(CrontoDeviceToken device, PushNotification notification) {
        ensureCrontoDeviceIsPushEnabled(device);
        ensurePlatformTypeSupportsPushNotifications(device);
        Notification vascoNotification = convertToVascoPushNotification(notification);
        // Cannot throw here, because ensureCrontoDeviceIsPushEnabled has already rejected devices
        // without a push ID.
        String pushId = device.getPushNotificationId().orElseThrow();
        UserId userId = device.getUserId();

        try {
            // The push ID is abbreviated in the log, while the full ID is used for sending.
            LOG.debug("Trying to send push notification of type " + notification.getType() +
                    " with tracking ID " + LogUtil.quote(vascoNotification.getTrackingIdentifier()) +
                    ", subject " + LogUtil.quote(vascoNotification.getSubject()) +
                    ", title " + LogUtil.quote(vascoNotification.getTitle()) +
                    ", and content " + LogUtil.quote(vascoNotification.getContent()) +
                    " to device with ID " + LogUtil.quote(device.getDeviceId().getDisplayId()) +
                    " and notification ID " + LogUtil.quote(abbreviatePushId(pushId)) +
                    " of user " + LogUtil.quote(userId));
            // Fetches the server that createResource built for this instance and passes it the
            // full push ID.
            POOL.getResource(this).sendNotification(pushId, vascoNotification);
            return true;
        } catch (NotificationSDKServerException e) {
            LOG.warn(LogTypes.SERVER_INFO_SYS,
                    "Error when sending push notification to device with ID " +
                            LogUtil.quote(device.getDeviceId().getDisplayId()) +
                            " of user " + LogUtil.quote(userId) +
                            " and notification ID " + LogUtil.quote(abbreviatePushId(pushId)) + ": " +
                            e.getMessage() + ". Notification SDK ErrorCode: " + e.getErrorCode(), e);
            return false;
        }
    }

    private String abbreviatePushId(String pushId) {
        // Keeps 9 characters, including the ellipsis. For example, "abcdefghijklmnopqrst" (20
        // characters) becomes "abc...rst", while IDs of 9 characters or fewer come back unchanged.
        return StringUtils.abbreviateMiddle(pushId, "...", 9);
    }

    // Copies title, subject and content into an SDK notification. For iOS notifications it always
    // sets the configured bundle ID, and it sets the badge only when showIosBadge is on and the
    // notification carries one.
    private Notification convertToVascoPushNotification(PushNotification pushNotification) {
        Notification vascoNotification =
                new Notification(pushNotification.getTitle(), pushNotification.getSubject(),
                        pushNotification.getContent());
        if (pushNotification instanceof IOSPushNotification iosPushNotification) {
            vascoNotification.setiOSBundleId(iOsBundleId);
            if (showIosBadge) {
                // With showIosBadge off, no badge is set even when the notification has one.
                iosPushNotification.getBadge().ifPresent(vascoNotification::setIOSBadge);
            }
        }
        return vascoNotification;
    }

    private static void ensureCrontoDeviceIsPushEnabled(CrontoDeviceToken device) {
        // A device with no registered push ID cannot be addressed, so it fails with
        // FailureException.
        if (device.getPushNotificationId().isEmpty()) {
            throw new FailureException("Cannot send push notification to device '" + device.getDeviceIdForDisplay()
                    + "' because it is not push-enabled (there is no push notification ID registered for it).");
        }
    }

    private static void ensurePlatformTypeSupportsPushNotifications(CrontoDeviceToken device) {
        // An unknown platform is rejected first, so the later get() always has a value.
        if (device.getPlatformType().isEmpty()) {
            throw new FailureException("Cannot send push notification to device '" + device.getDeviceIdForDisplay()
                    + "' because its platform type is unknown.");
        }
        CrontoHandler.PlatformType platformType = device.getPlatformType().get();
        // For example, a device whose platform is not one of the four Android/iOS types fails
        // here.
        if (!PUSH_ENABLED_PLATFORMS.contains(platformType)) {
            throw new FailureException("Push notifications cannot be sent to devices with platform '" +
                    platformType + "'.");
        }
    }

    @SuppressWarnings("unused") // annotation-based
    @AfterConfigActivation
    void initializeNotificationSender() {
        // Registers this configured instance with the shared pool once its configuration is
        // active.
        POOL.onActivation(this);
    }

    @SuppressWarnings("unused") // annotation-based
    @BeforePluginDeactivation
    public void cleanup() {
        // Unregisters this instance from the pool on deactivation.
        POOL.onDeactivation(this);
    }

    @Override
    public NotificationSDKServer createResource() throws FailureException {
        NotificationSDKServerCredentials credentials = new NotificationSDKServerCredentials();
        // Credentials are added only for the platforms configured, using absolute file paths.
        if (firebaseServiceAccountJson != null) {
            credentials.setAndroidFirebaseServiceAccountJson(firebaseServiceAccountJson.getAbsolutePath());
        }
        if (iOsAuthenticationCertificatePath != null) {
            // The sandbox flag is passed with the certificate; the password may be null because
            // its property is optional.
            credentials.setiOSPlatformCredentials(iOsUseSandboxGateway, iOsAuthenticationCertificatePath.
                    getAbsolutePath(), iOsAuthenticationCertificatePassword);
        }
        NotificationSDKServerSettings settings = new NotificationSDKServerSettings();
        settings.setThreadMaxNumber(maxNumberOfThreads);
        settings.setConnectionTimeout(connectionTimeout);
        settings.setTerminateTimeout(terminationTimeout);
        // A proxy is configured only for a non-blank host, with the last two arguments passed as
        // null.
        if (StringUtils.isNotBlank(proxyHost)) {
            settings.setProxy(proxyType.vascoType, proxyHost, proxyPort, null, null);
        }

        try {
            // Created lazily and kept in the field, so a server created again for this instance
            // reuses the same handler. A handler supplied through the builder takes precedence.
            if (callbackHandler == null) {
                callbackHandler = new LoggingNotificationSDKServerCallbacks();
            }
            NotificationSDKServer pushNotificationServer = new NotificationSDKServer(credentials, settings,
                    callbackHandler);
            LOG.info("Started Vasco push notification SDK server.");
            return pushNotificationServer;
        } catch (NotificationSDKServerException e) {
            // SDK construction errors surface as FailureException to the pool's caller.
            throw new FailureException(e);
        }
    }

    @Override
    public void closeResource(NotificationSDKServer pushNotificationServer) {
        try {
            // Blocks until pending sends finish, within the termination timeout per that
            // property's description. If this throws, the Firebase app is not deleted, and the
            // error is only logged at info level, never rethrown.
            pushNotificationServer.awaitSendTerminationAndFinish();
            manuallyShutdownFirebaseApp();
            LOG.info("Successfully shut down Vasco push notification SDK server.");
        } catch (NotificationSDKServerException e) {
            LOG.info("Error when shutting down the Vasco push notification SDK server: " + e.getMessage() +
                    ". Notification SDK ErrorCode: " + e.getErrorCode(), e);
        } catch (InterruptedException e) {
            LOG.info("Interruption while shutting down the Vasco push notification SDK server: " + e.getMessage() +
                    ".", e);
        }
    }

    /**
     * Deletes the default Firebase app after the SDK server has finished.
     */
    @SuppressFBWarnings("DE_MIGHT_IGNORE")
    private static void manuallyShutdownFirebaseApp() {
        try {
            // FirebaseApp.getInstance throws IllegalStateException when no default app exists.
            // Catching every exception lets shutdown complete in that case.
            FirebaseApp.getInstance().delete();
        } catch (Exception e) {
            // failures to delete the Firebase app are ignored
        }
    }

    // Default handler that only logs each delivery result by tracking ID and ignores the SDK's
    // notification ID.
    private static class LoggingNotificationSDKServerCallbacks implements NotificationSDKServerCallbacks {

        @Override
        public void onSendNotificationSuccess(int notificationTrackingId, String vascoNotificationId) {
            LOG.info("Successfully sent push notification with tracking ID '" + notificationTrackingId + "'");
        }

        @Override
        public void onSendNotificationError(int notificationTrackingId, String vascoNotificationId,
                NotificationSDKServerException e) {
            LOG.warn(LogTypes.SERVER_INFO_SYS,
                    "Failed to send push notification with tracking ID '" + notificationTrackingId + "': " +
                            e.getMessage() + ". Notification SDK ErrorCode: " + e.getErrorCode(), e);
        }
    }

    // Exposes the SDK proxy types as a plugin-configurable enum. createResource reads vascoType to
    // pass the matching SDK constant.
    public enum ProxyTypes {
        SOCKS(NotificationSDKServerProxyTypes.SOCKS),
        HTTP(NotificationSDKServerProxyTypes.HTTP);

        private final NotificationSDKServerProxyTypes vascoType;

        @SuppressFBWarnings(justification = "generated code")
        ProxyTypes(final NotificationSDKServerProxyTypes vascoType) {
            this.vascoType = vascoType;
        }
    }

}
