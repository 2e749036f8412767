/*
 * Holds the field names, display labels and HTML help texts for the settings in the "Short-Lived
 * Online QR Code Settings" group. Each of the four settings comes as a triple of field name,
 * display name and description. The class only holds string constants and cannot be instantiated.
 * The help texts tie the settings together: the validity includes the overlap, and the validity,
 * overlap and session timeout only take effect when the enable flag is on.
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa;

/**
 * Constants for the short-lived Online QR Code settings of the Airlock 2FA plugins.
 */
public class Airlock2FAShortLivedOnlineQrCodePluginConstants {

    // Short-Lived Online QR Codes
    public static final String SHORT_LIVED_QR_CODE_SETTINGS_GROUP = "Short-Lived Online QR Code Settings";

    /**
     * Switch for the feature. The descriptions of the validity and session timeout settings both
     * state that they depend on this flag being on.
     */
    public static final String ENABLE_SHORT_LIVED_ONLINE_QR_CODES_FIELD_NAME = "enableShortLivedOnlineQrCodes";
    public static final String ENABLE_SHORT_LIVED_ONLINE_QR_CODES_DISPLAY_NAME = "Enable Short-Lived Online QR Codes";
    /**
     * The empty string followed by + lets every text line start with a + for even layout. The text
     * is made of HTML paragraphs, with an embedded \n between them.
     */
    public static final String ENABLE_SHORT_LIVED_ONLINE_QR_CODES_DESCRIPTION = "" +
                    "<p>Whether to enable short-lived Online QR Codes."
                    + " Unlike regular Online QR Codes, these are refreshed regularly, allowing for shorter individual validities.</p>\n"
                    + "<p>Shorter validities enhance security, since forwarding a QR code to victims"
                    + " and tricking them to scan the QR code becomes more difficult if the available time window is small.</p>";

    /**
     * Validity in seconds, counted from when a code is first shown. The overlap is part of this
     * span, not added on top of it.
     */
    public static final String SHORT_LIVED_QR_CODE_VALIDITY_FIELD_NAME = "shortLivedQrCodeValidity";
    public static final String SHORT_LIVED_QR_CODE_VALIDITY_DISPLAY_NAME = "QR Code Validity [s]";
    public static final String SHORT_LIVED_QR_CODE_VALIDITY_DESCRIPTION = "" +
                    "<p>The maximum amount of time in seconds for which an Online QR Code is valid after it is first displayed to\n"
                    + "the end user (ignoring latency). This duration includes the time defined for the validity overlap.\n"
                    + "It only limits the time for scanning the QR code, not for the confirmation or approval afterwards.</p>\n"
                    + "<p><strong> Security Notice: The validity duration represents the attack window. Choosing a small validity makes\n"
                    + "attacks more difficult, in cases where an attacker attempts to forward a QR code to a victim for scanning.</strong></p>\n"
                    + "<p>This setting is only active if short-lived Online QR Codes are enabled.</p>";

    /**
     * The description requires the overlap to be under half the validity and above the 1 s polling
     * interval plus latency. For example, a 10 s validity allows an overlap above roughly 1 s but
     * under 5 s.
     */
    public static final String SHORT_LIVED_QR_CODE_VALIDITY_OVERLAP_FIELD_NAME = "shortLivedQrCodeValidityOverlap";
    public static final String SHORT_LIVED_QR_CODE_VALIDITY_OVERLAP_DISPLAY_NAME = "QR Code Validity Overlap [s]";
    /**
     * Description texts are HTML fragments, so literal angle brackets or ampersands in them must
     * be escaped, as with &rarr; here.
     */
    public static final String SHORT_LIVED_QR_CODE_VALIDITY_OVERLAP_DESCRIPTION = "" +
                    "<p>Defines the duration in seconds during which the previously displayed QR Code is still valid after being\n"
                    + "replaced by the next QR code in sequence.</p>\n"
                    + "<p>This provides time for pending requests to complete and ensures that a valid QR code is displayed at every\n"
                    + "moment in time, provided that there are no network or performance issues.</p>\n"
                    + "<p>The validity overlap must meet the following criteria:</p>\n"
                    + "<ul>\n"
                    + "<li>It must be smaller than half the overall validity of the QR code.</li>\n"
                    + "<li>It must be larger than the Loginapp UI polling interval (1s) plus the network latency (IAM backend &rarr;\n"
                    + "Loginapp UI plus Mobile Device &rarr; Futurae Backend).<br/>\n"
                    + "Note that the polling interval may differ for custom user interfaces.</li>\n"
                    + "</ul>\n"
                    + "<p>This setting is only active if short-lived Online QR Codes are enabled.</p>";

    /**
     * Unlike the per-code validity, this limits how long the sequence of refreshed codes keeps
     * being shown before a session timeout.
     */
    public static final String SHORT_LIVED_SESSION_TIMEOUT_FIELD_NAME = "shortLivedSessionTimeout";
    public static final String SHORT_LIVED_SESSION_TIMEOUT_DISPLAY_NAME = "Session Timeout [s]";
    public static final String SHORT_LIVED_SESSION_TIMEOUT_DESCRIPTION = "<p>Maximum duration in seconds during which short-lived Online QR Codes are displayed until a session timeout occurs.</p>\n" +
                    "<p>This setting is used exclusively for short-lived Online QR Codes. It has no effect if short-lived Online QR Codes are disabled.</p>";

    /**
     * Blocks instantiation, even through reflection, since the class only holds constants.
     */
    private Airlock2FAShortLivedOnlineQrCodePluginConstants() {
        throw new AssertionError();
    }
}
