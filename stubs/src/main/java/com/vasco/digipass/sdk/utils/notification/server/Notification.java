// Stand-in for the unserved library com.vasco (push notification server SDK): only the members that this project calls.
package com.vasco.digipass.sdk.utils.notification.server;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One push notification. It goes to Apple when an iOS bundle ID is set, else to Firebase.
 */
public class Notification {

    private static final AtomicInteger TRACKING_IDS = new AtomicInteger();

    private final int trackingIdentifier = TRACKING_IDS.incrementAndGet();
    private final String title;
    private final String subject;
    private final String content;
    private String iOSBundleId;
    private Integer iOSBadge;

    public Notification(String title, String subject, String content) {
        this.title = title;
        this.subject = subject;
        this.content = content;
    }

    public int getTrackingIdentifier() {
        return trackingIdentifier;
    }

    public String getTitle() {
        return title;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public String getiOSBundleId() {
        return iOSBundleId;
    }

    public void setiOSBundleId(String iOSBundleId) {
        this.iOSBundleId = iOSBundleId;
    }

    public Integer getIOSBadge() {
        return iOSBadge;
    }

    public void setIOSBadge(Integer iOSBadge) {
        this.iOSBadge = iOSBadge;
    }
}
