// Stand-in for the unserved library com.vasco (push notification server SDK): only the members that this project calls.
package com.vasco.digipass.sdk.utils.notification.server;

/**
 * Credentials for the push services: the Firebase service account file for Android, the PKCS #12
 * client certificate for Apple.
 */
public class NotificationSDKServerCredentials {

    private String androidFirebaseServiceAccountJson;
    private boolean iOSSandbox;
    private String iOSCertificatePath;
    private String iOSCertificatePassword;

    public void setAndroidFirebaseServiceAccountJson(String path) {
        this.androidFirebaseServiceAccountJson = path;
    }

    public void setiOSPlatformCredentials(boolean sandbox, String certificatePath, String certificatePassword) {
        this.iOSSandbox = sandbox;
        this.iOSCertificatePath = certificatePath;
        this.iOSCertificatePassword = certificatePassword;
    }

    String getAndroidFirebaseServiceAccountJson() {
        return androidFirebaseServiceAccountJson;
    }

    boolean isIOSSandbox() {
        return iOSSandbox;
    }

    String getIOSCertificatePath() {
        return iOSCertificatePath;
    }

    String getIOSCertificatePassword() {
        return iOSCertificatePassword;
    }
}
