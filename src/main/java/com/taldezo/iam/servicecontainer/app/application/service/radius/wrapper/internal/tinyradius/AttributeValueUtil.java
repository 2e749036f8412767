/*
 * Holds a fixed table of symbolic names for enumerated RADIUS attribute values, plus two helpers
 * that turn strings and longs into attribute bytes. NAMED_VALUE_MAPS is keyed by attribute number,
 * and each inner map gives the numeric value for a name. The same name can mean different values
 * under different attributes: "Telnet" is 0 under 15 but 23 under 16, and "PPP" is 1 under 7 but 6
 * under 163. So a lookup must choose the inner map by attribute number before it looks up the
 * name. Both levels are Guava ImmutableMaps, so they iterate in insertion order, reject changes
 * with UnsupportedOperationException, and return null from get for an attribute number or name
 * that is not listed. Adding the same name twice to one inner builder, or the same attribute
 * number twice to the outer builder, makes build() throw while the class initializes. After that
 * the class cannot be used at all.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.internal.tinyradius;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.BaseEncoding;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Locale;
import java.util.Map;

/**
 * Utility classes for attribute values.
 */
@VisibleForTesting
public final class AttributeValueUtil {

    /**
     * Mapping from attribute number to a map of names to values.
     */
    @VisibleForTesting
    public static final Map<Integer, Map<String, Long>> NAMED_VALUE_MAPS
            = ImmutableMap.<Integer, Map<String, Long>>builder()
            .put(6, ImmutableMap.<String, Long>builder()
                         .put("Login-User", 1L) // Login-User (1)
                         .put("Framed-User", 2L) // Framed-User (2)
                         .put("Callback-Login-User", 3L) // Callback-Login-User (3)
                         .put("Callback-Framed-User", 4L) // Callback-Framed-User (4)
                         .put("Outbound-User", 5L) // Outbound-User (5)
                         .put("Administrative-User", 6L) // Administrative-User (6)
                         .put("NAS-Prompt-User", 7L) // NAS-Prompt-User (7)
                         .put("Authenticate-Only", 8L) // Authenticate-Only (8)
                         .put("Callback-NAS-Prompt", 9L) // Callback-NAS-Prompt (9)
                         .put("Call-Check", 10L) // Call-Check (10)
                         .put("Callback-Administrative", 11L) // Callback-Administrative (11)
                         .put("Voice", 12L) // Voice (12)
                         .put("Fax", 13L) // Fax (13)
                         .put("Modem-Relay", 14L) // Modem-Relay (14)
                         .put("IAPP-Register", 15L) // IAPP-Register (15)
                         .put("IAPP-AP-Check", 16L) // IAPP-AP-Check (16)
                         .put("Authorize-Only", 17L) // Authorize-Only (17)
                         .put("Framed-Management", 18L) // Framed-Management (18)
                         .put("HP-Oper", 252L) // HP-Oper (252)
                         .put("HP-User", 255L) // HP-User (255)
                         .put("Annex-Authorize-Only", 103809025L) // Annex-Authorize-Only (103809025)
                         .put("Annex-Framed-Tunnel", 103809026L) // Annex-Framed-Tunnel (103809026)
                         .put("ChilliSpot-Authorize-Only", 954138625L) // ChilliSpot-Authorize-Only (954138625)
                         .build())
            .put(7, ImmutableMap.<String, Long>builder()
                         .put("PPP", 1L) // PPP (1)
                         .put("SLIP", 2L) // SLIP (2)
                         .put("ARAP", 3L) // ARAP (3)
                         .put("Gandalf-SLML", 4L) // Gandalf-SLML (4)
                         .put("Xylogics-IPX-SLIP", 5L) // Xylogics-IPX-SLIP (5)
                         .put("X.75-Synchronous", 6L) // X.75-Synchronous (6)
                         .put("GPRS-PDP-Context", 7L) // GPRS-PDP-Context (7)
                         .put("PPTP", 9L) // PPTP (9)
                         .put("Ascend-ARA", 255L) // Ascend-ARA (255)
                         .put("Ascend-MPP", 256L) // Ascend-MPP (256)
                         .put("Ascend-EURAW", 257L) // Ascend-EURAW (257)
                         .put("Ascend-EUUI", 258L) // Ascend-EUUI (258)
                         .put("Ascend-X25", 259L) // Ascend-X25 (259)
                         .put("Ascend-COMB", 260L) // Ascend-COMB (260)
                         .put("Ascend-FR", 261L) // Ascend-FR (261)
                         .put("Ascend-MP", 262L) // Ascend-MP (262)
                         .put("Ascend-FR-CIR", 263L) // Ascend-FR-CIR (263)
                         .put("Bintec-X25", 17825794L) // Bintec-X25 (17825794)
                         .put("Bintec-X25-PPP", 17825795L) // Bintec-X25-PPP (17825795)
                         .put("Bintec-IP-LAPB", 17825796L) // Bintec-IP-LAPB (17825796)
                         .put("Bintec-IP-HDLC", 17825798L) // Bintec-IP-HDLC (17825798)
                         .put("Bintec-MPR-LAPB", 17825799L) // Bintec-MPR-LAPB (17825799)
                         .put("Bintec-MPR-HDLC", 17825800L) // Bintec-MPR-HDLC (17825800)
                         .put("Bintec-FRAME-RELAY", 17825801L) // Bintec-FRAME-RELAY (17825801)
                         .put("Bintec-X31-BCHAN", 17825802L) // Bintec-X31-BCHAN (17825802)
                         .put("Bintec-X75-PPP", 17825803L) // Bintec-X75-PPP (17825803)
                         .put("Bintec-X75BTX-PPP", 17825804L) // Bintec-X75BTX-PPP (17825804)
                         .put("Bintec-X25-NOSIG", 17825805L) // Bintec-X25-NOSIG (17825805)
                         .put("Bintec-X25-PPP-OPT", 17825806L) // Bintec-X25-PPP-OPT (17825806)
                         .build())
            .put(10, ImmutableMap.<String, Long>builder()
                         .put("None", 0L) // None (0)
                         .put("Broadcast", 1L) // Broadcast (1)
                         .put("Listen", 2L) // Listen (2)
                         .put("Broadcast-Listen", 3L) // Broadcast-Listen (3)
                         .build())
            .put(13, ImmutableMap.<String, Long>builder()
                         .put("None", 0L) // None (0)
                         .put("Van-Jacobson-TCP-IP", 1L) // Van-Jacobson-TCP-IP (1)
                         .put("IPX-Header-Compression", 2L) // IPX-Header-Compression (2)
                         .put("Stac-LZS", 3L) // Stac-LZS (3)
                         .build())
            .put(15, ImmutableMap.<String, Long>builder()
                         .put("Telnet", 0L) // Telnet (0)
                         .put("Rlogin", 1L) // Rlogin (1)
                         .put("TCP-Clear", 2L) // TCP-Clear (2)
                         .put("PortMaster", 3L) // PortMaster (3)
                         .put("LAT", 4L) // LAT (4)
                         .put("X25-PAD", 5L) // X25-PAD (5)
                         .put("X25-T3POS", 6L) // X25-T3POS (6)
                         .put("TCP-Clear-Quiet", 8L) // TCP-Clear-Quiet (8)
                         .build())
            .put(16, ImmutableMap.<String, Long>builder()
                         .put("Telnet", 23L) // Telnet (23)
                         .put("Rlogin", 513L) // Rlogin (513)
                         .put("Rsh", 514L) // Rsh (514)
                         .build())
            .put(29, ImmutableMap.<String, Long>builder()
                         .put("Default", 0L) // Default (0)
                         .put("RADIUS-Request", 1L) // RADIUS-Request (1)
                         .put("Manage-Resources", 2L) // Manage-Resources (2)
                         .build())
            .put(40, ImmutableMap.<String, Long>builder()
                         .put("Start", 1L) // Start (1)
                         .put("Stop", 2L) // Stop (2)
                         .put("Alive", 3L) // Alive (3)
                         .put("Modem-Start", 4L) // Modem-Start (4)
                         .put("Modem-Stop", 5L) // Modem-Stop (5)
                         .put("Cancel", 6L) // Cancel (6)
                         .put("Accounting-On", 7L) // Accounting-On (7)
                         .put("Accounting-Off", 8L) // Accounting-Off (8)
                         .put("Tunnel-Start", 9L) // Tunnel-Start (9)
                         .put("Tunnel-Stop", 10L) // Tunnel-Stop (10)
                         .put("Tunnel-Reject", 11L) // Tunnel-Reject (11)
                         .put("Tunnel-Link-Start", 12L) // Tunnel-Link-Start (12)
                         .put("Tunnel-Link-Stop", 13L) // Tunnel-Link-Stop (13)
                         .put("Tunnel-Link-Reject", 14L) // Tunnel-Link-Reject (14)
                         .put("Failed", 15L) // Failed (15)
                         .put("One-Time", 17L) // One-Time (17)
                         .put("WB-Login", 217L) // WB-Login (217)
                         .put("WB-Logout", 218L) // WB-Logout (218)
                         .put("WB-WRitelog", 219L) // WB-WRitelog (219)
                         .put("Annex-User-Reject", 103809025L) // Annex-User-Reject (103809025)
                         .put("Annex-Call-Reject", 103809026L) // Annex-Call-Reject (103809026)
                         .put("Annex-IPCP-Start", 103809027L) // Annex-IPCP-Start (103809027)
                         .put("Annex-IPXCP-Start", 103809028L) // Annex-IPXCP-Start (103809028)
                         .put("Annex-ATCP-Start", 103809029L) // Annex-ATCP-Start (103809029)
                         .put("Annex-Accounting-Restart", 103809030L) // Annex-Accounting-Restart (103809030)
                         .put("Annex-Accounting-Shutoff", 103809031L) // Annex-Accounting-Shutoff (103809031)
                         .put("Annex-Tunnel-Start", 103809032L) // Annex-Tunnel-Start (103809032)
                         .put("Annex-Tunnel-Stop", 103809033L) // Annex-Tunnel-Stop (103809033)
                         .put("Annex-Tunnel-Reject", 103809034L) // Annex-Tunnel-Reject (103809034)
                         .put("Annex-Tunnel-Link-Start", 103809035L) // Annex-Tunnel-Link-Start (103809035)
                         .put("Annex-Tunnel-Link-Stop", 103809036L) // Annex-Tunnel-Link-Stop (103809036)
                         .put("Annex-MP-Start", 103809037L) // Annex-MP-Start (103809037)
                         .put("Annex-MP-Stop", 103809038L) // Annex-MP-Stop (103809038)
                         .put("Annex-Line-Seizure", 103809039L) // Annex-Line-Seizure (103809039)
                         .put("Annex-Rlogin-Start", 103809040L) // Annex-Rlogin-Start (103809040)
                         .put("Annex-Rlogin-Stop", 103809041L) // Annex-Rlogin-Stop (103809041)
                         .build())
            .put(45, ImmutableMap.<String, Long>builder()
                         .put("RADIUS", 1L) // RADIUS (1)
                         .put("Local", 2L) // Local (2)
                         .put("Remote", 3L) // Remote (3)
                         .put("Diameter", 4L) // Diameter (4)
                         .build())
            .put(49, ImmutableMap.<String, Long>builder()
                         .put("User-Request", 1L) // User-Request (1)
                         .put("Lost-Carrier", 2L) // Lost-Carrier (2)
                         .put("Lost-Service", 3L) // Lost-Service (3)
                         .put("Idle-Timeout", 4L) // Idle-Timeout (4)
                         .put("Session-Timeout", 5L) // Session-Timeout (5)
                         .put("Admin-Reset", 6L) // Admin-Reset (6)
                         .put("Admin-Reboot", 7L) // Admin-Reboot (7)
                         .put("Port-Error", 8L) // Port-Error (8)
                         .put("NAS-Error", 9L) // NAS-Error (9)
                         .put("NAS-Request", 10L) // NAS-Request (10)
                         .put("NAS-Reboot", 11L) // NAS-Reboot (11)
                         .put("Port-Unneeded", 12L) // Port-Unneeded (12)
                         .put("Port-Preempted", 13L) // Port-Preempted (13)
                         .put("Port-Suspended", 14L) // Port-Suspended (14)
                         .put("Service-Unavailable", 15L) // Service-Unavailable (15)
                         .put("Callback", 16L) // Callback (16)
                         .put("User-Error", 17L) // User-Error (17)
                         .put("Host-Request", 18L) // Host-Request (18)
                         .put("Supplicant-Restart", 19L) // SupplicantRestart (19)
                         .put("Reauthentication-Failure", 20L) // ReauthenticationFailure (20)
                         .put("Port-Reinit", 21L) // PortReinit (21)
                         .put("Port-Disabled", 22L) // PortDisabled (22)
                         .build())
            .put(57, ImmutableMap.<String, Long>builder()
                         .put("Enabled", 1L) // Enabled (1)
                         .put("Disabled", 2L) // Disabled (2)
                         .build())
            .put(61, ImmutableMap.<String, Long>builder()
                         .put("Async", 0L) // Async (0)
                         .put("Sync", 1L) // Sync (1)
                         .put("ISDN", 2L) // ISDN (2)
                         .put("ISDN-V120", 3L) // ISDN-V120 (3)
                         .put("ISDN-V110", 4L) // ISDN-V110 (4)
                         .put("Virtual", 5L) // Virtual (5)
                         .put("PIAFS", 6L) // PIAFS (6)
                         .put("HDLC-Clear-Channel", 7L) // HDLC-Clear-Channel (7)
                         .put("X.25", 8L) // X.25 (8)
                         .put("X.75", 9L) // X.75 (9)
                         .put("G.3-Fax", 10L) // G.3-Fax (10)
                         .put("SDSL", 11L) // SDSL (11)
                         .put("ADSL-CAP", 12L) // ADSL-CAP (12)
                         .put("ADSL-DMT", 13L) // ADSL-DMT (13)
                         .put("IDSL", 14L) // IDSL (14)
                         .put("Ethernet", 15L) // Ethernet (15)
                         .put("xDSL", 16L) // xDSL (16)
                         .put("Cable", 17L) // Cable (17)
                         .put("Wireless-Other", 18L) // Wireless-Other (18)
                         .put("Wireless-802.11", 19L) // Wireless-802.11 (19)
                         .put("Token-Ring", 20L) // Token-Ring (20)
                         .put("FDDI", 21L) // FDDI (21)
                         .put("Wireless-CDMA2000", 22L) // Wireless-CDMA2000 (22)
                         .put("Wireless-UMTS", 23L) // Wireless-UMTS (23)
                         .put("Wireless-1X-EV", 24L) // Wireless-1X-EV (24)
                         .put("IAPP", 25L) // IAPP (25)
                         .put("FTTP", 26L) // FTTP (26)
                         .put("Wireless-802.16", 27L) // Wireless-802.16 (27)
                         .put("Wireless-802.20", 28L) // Wireless-802.20 (28)
                         .put("Wireless-802.22", 29L) // Wireless-802.22 (29)
                         .put("PPPoA", 30L) // PPPoA (30)
                         .put("PPPoEoA", 31L) // PPPoEoA (31)
                         .put("PPPoEoE", 32L) // PPPoEoE (32)
                         .put("PPPoEoVLAN", 33L) // PPPoEoVLAN (33)
                         .put("PPPoEoQinQ", 34L) // PPPoEoQinQ (34)
                         .put("xPON", 35L) // xPON (35)
                         .put("Wireless-XGP", 36L) // Wireless-XGP (36)
                         .build())
            .put(64, ImmutableMap.<String, Long>builder()
                         .put("PPTP", 1L) // PPTP (1)
                         .put("L2F", 2L) // L2F (2)
                         .put("L2TP", 3L) // L2TP (3)
                         .put("ATMP", 4L) // ATMP (4)
                         .put("VTP", 5L) // VTP (5)
                         .put("AH", 6L) // AH (6)
                         .put("IP", 7L) // IP (7)
                         .put("MIN-IP", 8L) // MIN-IP (8)
                         .put("ESP", 9L) // ESP (9)
                         .put("GRE", 10L) // GRE (10)
                         .put("DVS", 11L) // DVS (11)
                         .put("IP-in-IP", 12L) // IP-in-IP (12)
                         .put("VLAN", 13L) // VLAN (13)
                         .build())
            .put(65, ImmutableMap.<String, Long>builder().put("IP", 1L) // IP (1)
                    .put("IPv6", 2L) // IPv6 (2)
                    .put("NSAP", 3L) // NSAP (3)
                    .put("HDLC", 4L) // HDLC (4)
                    .put("BBN-1822", 5L) // BBN-1822 (5)
                    .put("IEEE-802", 6L) // IEEE-802 (6)
                    .put("E.163", 7L) // E.163 (7)
                    .put("E.164", 8L) // E.164 (8)
                    .put("F.69", 9L) // F.69 (9)
                    .put("X.121", 10L) // X.121 (10)
                    .put("IPX", 11L) // IPX (11)
                    .put("Appletalk", 12L) // Appletalk (12)
                    .put("DecNet-IV", 13L) // DecNet-IV (13)
                    .put("Banyan-Vines", 14L) // Banyan-Vines (14)
                    .put("E.164-NSAP", 15L) // E.164-NSAP (15)
                    .build())
            .put(72, ImmutableMap.<String, Long>builder()
                         .put("Default-Zone", 1L) // Default-Zone (1)
                         .put("Zone-Filter-Inclusive", 2L) // Zone-Filter-Inclusive (2)
                         .put("Zone-Filter-Exclusive", 4L) // Zone-Filter-Exclusive (4)
                         .build())
            .put(76, ImmutableMap.<String, Long>builder()
                         .put("No-Echo", 0L) // No-Echo (0)
                         .put("Echo", 1L) // Echo (1)
                         .build())
            .put(101, ImmutableMap.<String, Long>builder()
                          .put("Residual-Context-Removed", 201L) // Residual-Context-Removed (201)
                          .put("Invalid-EAP-Packet", 202L) // Invalid-EAP-Packet (202)
                          .put("Unsupported-Attribute", 401L) // Unsupported-Attribute (401)
                          .put("Missing-Attribute", 402L) // Missing-Attribute (402)
                          .put("NAS-Identification-Mismatch", 403L) // NAS-Identification-Mismatch (403)
                          .put("Invalid-Request", 404L) // Invalid-Request (404)
                          .put("Unsupported-Service", 405L) // Unsupported-Service (405)
                          .put("Unsupported-Extension", 406L) // Unsupported-Extension (406)
                          .put("Invalid-Attribute-Value", 407L) // Invalid-Attribute-Value (407)
                          .put("Administratively-Prohibited", 501L) // Administratively-Prohibited (501)
                          .put("Proxy-Request-Not-Routable", 502L) // Proxy-Request-Not-Routable (502)
                          .put("Session-Context-Not-Found", 503L) // Session-Context-Not-Found (503)
                          .put("Session-Context-Not-Removable", 504L) // Session-Context-Not-Removable (504)
                          .put("Proxy-Processing-Error", 505L) // Proxy-Processing-Error (505)
                          .put("Resources-Unavailable", 506L) // Resources-Unavailable (506)
                          .put("Request-Initiated", 507L) // Request-Initiated (507)
                          .put("Multiple-Session-Selection-Unsupported", 508L) // Multiple-Session-Selection-Unsupported (508)
                          .build())
            .put(126, ImmutableMap.<String, Long>builder()
                          .put("False", 0L) // False (0)
                          .put("True", 1L) // True (1)
                          .build())
            .put(131, ImmutableMap.<String, Long>builder()
                          .put("Civix-Location", 1L) // Civix-Location (1)
                          .put("Geo-Location", 2L) // Geo-Location (2)
                          .put("Users-Location", 4L) // Users-Location (4)
                          .put("NAS-Location", 8L) // NAS-Location (8)
                          .build())
            .put(132, ImmutableMap.<String, Long>builder()
                          .put("Civix-Location", 1L) // Civix-Location (1)
                          .put("Geo-Location", 2L) // Geo-Location (2)
                          .put("Users-Location", 4L) // Users-Location (4)
                          .put("NAS-Location", 8L) // NAS-Location (8)
                          .put("Future-Requests", 16L) // Future-Requests (16)
                          .put("None", 32L) // None (32)
                          .build())
            .put(133, ImmutableMap.<String, Long>builder()
                          .put("SNMP", 1L) // SNMP (1)
                          .put("Web-Based", 2L) // Web-Based (2)
                          .put("Netconf", 3L) // Netconf (3)
                          .put("FTP", 4L) // FTP (4)
                          .put("TFTP", 5L) // TFTP (5)
                          .put("SFTP", 6L) // SFTP (6)
                          .put("RCP", 7L) // RCP (7)
                          .put("SCP", 8L) // SCP (8)
                          .build())
            .put(134, ImmutableMap.<String, Long>builder()
                          .put("No-Protection", 1L) // No-Protection (1)
                          .put("Integrity-Protection", 2L) // Integrity-Protection (2)
                          .put("Integrity-Confidentiality-Protection", 3L) // Integrity-Confidentiality-Protection (3)
                          .build())
            .put(163, ImmutableMap.<String, Long>builder()
                          .put("Wired-IEEE-802.1X", 1L) // Wired-IEEE-802.1X (1)
                          .put("IEEE-802.1X-No-Preauth", 2L) // IEEE-802.1X-No-Preauth (2)
                          .put("IEEE-802.1X-Preauth", 3L) // IEEE-802.1X-Preauth (3)
                          .put("IEEE-802.16e", 4L) // IEEE-802.16e (4)
                          .put("IKEv2", 5L) // IKEv2 (5)
                          .put("PPP", 6L) // PPP (6)
                          .put("PANA-No-Preauth", 7L) // PANA-No-Preauth (7)
                          .put("GSS-API", 8L) // GSS-API (8)
                          .put("PANA-Preauth", 9L) // PANA-Preauth (9)
                          .build())
            .build();

    /**
     * The constructor is private and always throws, so the class can never be instantiated. Even a
     * reflective call to the constructor fails with an AssertionError, which keeps every caller on
     * the static members and the shared constant table.
     */
    private AttributeValueUtil() {
        throw new AssertionError();
    }

    /**
     * Convert string value to bytes. If the string starts with 0x, it's a hex representation of the bytes.
     *
     * @param string the string to convert
     * @return bytes array
     */
    @SuppressFBWarnings("DM_DEFAULT_ENCODING")
    static byte[] bytesFromStringOrHex(String string) {
        // The prefix check is case-sensitive. "0xab01" is decoded as hex, but "0XAB01" and "ab01"
        // are not, and those are returned as their own character bytes. A null argument throws a
        // NullPointerException here, before either branch runs.
        if (string.startsWith("0x")) {
            // The two prefix characters are removed and the rest is uppercased with Locale.US,
            // because Guava's base16 encoding accepts only uppercase digits. Locale.US keeps the
            // case mapping the same whatever the default locale is. Worked example: "0xab01"
            // becomes "AB01" and decodes to the two bytes 0xAB and 0x01. An odd number of hex
            // digits, or any character that is not a hex digit, makes decode throw an
            // IllegalArgumentException, which reaches the caller unchanged.
            return BaseEncoding.base16().decode(string.substring(2).toUpperCase(Locale.US));
        } else {
            // The string is encoded with the platform default charset, which is why the findbugs
            // default-encoding warning is suppressed on this method. The same text can therefore
            // give different bytes on machines with different default charsets. For example, any
            // character outside ASCII may take one byte or several.
            return string.getBytes();
        }
    }

    /**
     * Converts long to unsigned 4 bytes big endian.
     *
     * @param value the long to convert
     * @return bytes array
     */
    static byte[] bytesFromLong(Long value) {
        // A RADIUS integer value is always four octets, so the array is fixed at four bytes
        // whatever the magnitude of the input. Only the low 32 bits of the long are used. Values
        // of 2^32 or more lose their higher bits without any error, and a negative long gives the
        // low four bytes of its two's-complement form. The parameter is a boxed Long, so passing
        // null throws a NullPointerException at the first shift, when the value is unboxed.
        byte[] data = new byte[4];
        // The shift binds tighter than the mask, so this reads as (value >> 24) & 0xFF, which is
        // bits 24 to 31. Those bits go into index 0, so the most significant byte comes first
        // (big-endian network order). The mask keeps exactly one byte before the cast to byte.
        data[0] = (byte) (value >> 24 & 0xFF);
        // Bits 16 to 23 go to index 1. Worked example for 513 (Rlogin under attribute 16): 513 >>
        // 16 is 0, so this byte is 0, and 513 >> 24 was also 0 in the line above.
        data[1] = (byte) (value >> 16 & 0xFF);
        // Bits 8 to 15 go to index 2. For 513, the value 513 >> 8 is 2, and 2 & 0xFF is 2, so
        // index 2 holds 2.
        data[2] = (byte) (value >> 8 & 0xFF);
        // The lowest byte needs no shift. For 513, 513 & 0xFF is 1, so the result is {0, 0, 2, 1}.
        // For 255, the result is {0, 0, 0, (byte) 0xFF}. Java bytes are signed, so that last byte
        // prints as -1, but its bit pattern is the unsigned octet 255.
        data[3] = (byte) (value & 0xFF);
        // A new array is created on each call, so callers can change the returned bytes without
        // affecting any other call.
        return data;
    }
}
