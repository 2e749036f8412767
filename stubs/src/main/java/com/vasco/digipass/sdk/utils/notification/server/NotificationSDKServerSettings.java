// Stand-in for the unserved library com.vasco (push notification server SDK): only the members that this project calls.
package com.vasco.digipass.sdk.utils.notification.server;

import com.vasco.digipass.sdk.utils.notification.server.constants.NotificationSDKServerProxyTypes;

/**
 * Sending settings: thread count, timeouts in milliseconds and an optional proxy.
 */
public class NotificationSDKServerSettings {

    private int threadMaxNumber = 20;
    private int connectionTimeout = 20000;
    private int terminateTimeout = 60000;
    private NotificationSDKServerProxyTypes proxyType;
    private String proxyHost;
    private int proxyPort;

    public void setThreadMaxNumber(int threadMaxNumber) {
        this.threadMaxNumber = threadMaxNumber;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setTerminateTimeout(int terminateTimeout) {
        this.terminateTimeout = terminateTimeout;
    }

    public void setProxy(NotificationSDKServerProxyTypes type, String host, int port, String user, String password) {
        this.proxyType = type;
        this.proxyHost = host;
        this.proxyPort = port;
    }

    int getThreadMaxNumber() {
        return threadMaxNumber;
    }

    int getConnectionTimeout() {
        return connectionTimeout;
    }

    int getTerminateTimeout() {
        return terminateTimeout;
    }

    NotificationSDKServerProxyTypes getProxyType() {
        return proxyType;
    }

    String getProxyHost() {
        return proxyHost;
    }

    int getProxyPort() {
        return proxyPort;
    }
}
