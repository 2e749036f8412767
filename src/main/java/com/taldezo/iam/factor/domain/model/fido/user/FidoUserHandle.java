/*
 * Wraps a FIDO user handle as a fixed-length ByteSequence, either freshly generated from a shared
 * SecureRandom or rebuilt from raw bytes or base64url text. Every path except random generation
 * goes through the validating constructor, and the base64url text returned by toString is the form
 * the base64url factory accepts back.
 */
package com.taldezo.iam.factor.domain.model.fido.user;

import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;
import com.taldezo.iam.fido.api.domain.model.FidoBinaryValue;
import com.taldezo.iam.security.util.SeededSecureRandom;

import java.security.SecureRandom;

import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.Validate;

@Value
public class FidoUserHandle implements FidoBinaryValue {

    /**
     * Every handle has exactly this many bytes; 27 is a multiple of 3, so its base64url text is
     * always 36 characters with no padding.
     */
    private static final int NUMBER_OF_BYTES = 27;

    private static final SecureRandom PRNG = SeededSecureRandom.getInstance();

    @NonNull
    private ByteSequence handle;

    private FidoUserHandle(final ByteSequence bytes) {
        // Rejects any other length with IllegalArgumentException, so a wrong-size decoded or
        // supplied array fails here.
        Validate.isTrue(bytes.length() == NUMBER_OF_BYTES,
                "Expected '%d' bytes but got '%d'",
                NUMBER_OF_BYTES,
                bytes.length()
        );
        this.handle = bytes;
    }

    private FidoUserHandle() {
        byte[] nextHandle = new byte[NUMBER_OF_BYTES];
        PRNG.nextBytes(nextHandle);
        this.handle = ByteSequence.byteSequence(nextHandle);
    }

    public static FidoUserHandle newUserHandle() {
        return new FidoUserHandle();
    }

    public static FidoUserHandle userHandleFromBase64Url(String base64UrlUserHandle) {
        return ByteSequence.fromBase64Url(base64UrlUserHandle)
                .map(FidoUserHandle::new)
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format("String %s is not a valid not a proper Base64Url encoded String",
                                base64UrlUserHandle)));
    }

    public static FidoUserHandle userHandle(byte[] id) {
        return new FidoUserHandle(ByteSequence.byteSequence(id));
    }

    @Override
    public String toString() {
        return handle.base64Url();
    }

    public String valueAsString(){
        return toString();
    }

    @Override
    public byte[] bytes() {
        return handle.bytes();
    }

}
