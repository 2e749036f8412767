/*
 * Reads host facts for the license checks: Java and OS details from system properties, and the
 * MAC-48 addresses found on the network interfaces. It holds no state, so every instance the
 * Lombok builder makes behaves the same and each call reads the host anew.
 */
package com.taldezo.iam.license.application.service.system;

import com.taldezo.iam.license.domain.model.mac.Mac48Address;

import lombok.Builder;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Facts about the host the system runs on, as the license checks and the administration see them.
 */
@Builder
public class SystemService {

    public String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /**
     * For example "Linux 6.1.0 (amd64)".
     */
    public String getOsInfoString() {
        // A property that is not set appears as the text "null", since string concatenation
        // converts null.
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
            + System.getProperty("os.arch") + ")";
    }

    /**
     * The MAC-48 addresses of all network interfaces of this host; interfaces without a hardware
     * address (such as loopback) and the all-zero address are left out.
     */
    public Set<Mac48Address> getSystemMac48Addrs() {
        // LinkedHashSet keeps the order in which the interfaces were listed and drops repeated
        // addresses, since Mac48Address compares by its bytes.
        Set<Mac48Address> addresses = new LinkedHashSet<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                // Only six-byte addresses are kept, so addresses of other lengths are skipped here
                // instead of making fromBytes throw.
                if (hardwareAddress != null && hardwareAddress.length == 6 && !isAllZero(hardwareAddress)) {
                    addresses.add(Mac48Address.fromBytes(hardwareAddress));
                }
            }
        } catch (SocketException e) {
            // The failure is rethrown unchecked, so it reaches the caller of the license check
            // instead of yielding an empty set.
            throw new IllegalStateException("Cannot list the network interfaces of this host", e);
        }
        return addresses;
    }

    private static boolean isAllZero(byte[] address) {
        for (byte b : address) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }
}
