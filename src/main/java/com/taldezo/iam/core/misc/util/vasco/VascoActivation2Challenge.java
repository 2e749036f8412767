/*
 * Holds what generating the second activation message yields: the message, the secure channel
 * blob, an optional OTP blob, a sequence number and a growing list of reserve blobs. The
 * constructor sets the fixed parts. addReserveBlob appends one blob per additional crypto
 * application, and Lombok getters expose everything.
 */
package com.taldezo.iam.core.misc.util.vasco;

import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Value;

/**
 * The second activation message for a device, with the blobs the library generated for it: the
 * secure channel blob, the optional OTP blob and the reserve blobs of additional crypto applications.
 */
@Getter
public class VascoActivation2Challenge {

    /**
     * The data of one crypto application of a device.
     */
    @Value
    public static class VascoBlob {
        /**
         * Stored as passed, without copying.
         */
        byte[] dpData;
        /** The serial number followed by the application name. */
        String serialAppl;
        /** 1-based. */
        int cryptoApplIndex;
    }

    private final SecureChannelMessage message;
    private final VascoBlob secureChannelBlob;
    private final Optional<VascoBlob> otpBlob;
    private final int seqNum;
    /**
     * Starts empty. The Lombok getter returns this list itself, so changes through it are seen by
     * this object.
     */
    private final List<VascoBlob> reserveBlobs = new ArrayList<>();

    public VascoActivation2Challenge(SecureChannelMessage message, VascoBlob secureChannelBlob, Optional<VascoBlob> otpBlob,
            int seqNum) {
        this.message = message;
        this.secureChannelBlob = secureChannelBlob;
        this.otpBlob = otpBlob;
        this.seqNum = seqNum;
    }

    public void addReserveBlob(byte[] dpData, String serialAppl, int cryptoApplIndex) {
        // Blobs are kept in the order they are added.
        reserveBlobs.add(new VascoBlob(dpData, serialAppl, cryptoApplIndex));
    }
}
