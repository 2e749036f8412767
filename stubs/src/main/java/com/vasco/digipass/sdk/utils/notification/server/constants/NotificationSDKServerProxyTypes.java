// Stand-in for the unserved library com.vasco (push notification server SDK): only the members that this project calls.
package com.vasco.digipass.sdk.utils.notification.server.constants;

public enum NotificationSDKServerProxyTypes {
    SOCKS,
    HTTP
}
