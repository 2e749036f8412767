/*
 * Immutable six-byte hardware address with value equality, used to compare the host's addresses
 * with those a license is bound to. The factory copies the input array, so later changes to the
 * caller's array cannot alter an address or its hash while it sits in a set.
 */
package com.taldezo.iam.license.domain.model.mac;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * A MAC-48 (EUI-48) hardware address of six bytes, written as "00:1a:2b:3c:4d:5e".
 */
public final class Mac48Address {

    private static final int LENGTH = 6;

    private final byte[] bytes;

    private Mac48Address(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @throws IllegalArgumentException if the address does not have exactly six bytes
     */
    public static Mac48Address fromBytes(byte[] address) {
        if (address == null || address.length != LENGTH) {
            throw new IllegalArgumentException("A MAC-48 address has " + LENGTH + " bytes");
        }
        return new Mac48Address(address.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Mac48Address other && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        // Bytes print as lowercase hex pairs separated by colons, the form that appears in
        // violation messages.
        return HexFormat.ofDelimiter(":").formatHex(bytes);
    }
}
