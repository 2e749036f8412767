package com.taldezo.iam.factor.domain.model.fido;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.Validate;

/**
 * Public key for FIDO.
 *
 * <p>The public key is not parsed nor transformed, only its length is limited.</p>
 */
@EqualsAndHashCode
@FieldDefaults(level = PRIVATE, makeFinal = true)
public final class FidoPublicKey {

    /**
     * The bound is inclusive and counted in raw bytes, not in Base64URL characters.
     */
    private static final int MAXIMAL_LENGTH_IN_BYTES = 1024;

    private @NonNull ByteSequence publicKey;


    private FidoPublicKey(byte[] publicKey) {
        // A null array fails with NullPointerException, not with the length message.
        Objects.requireNonNull(publicKey);
        // 1024 bytes pass, 1025 throw IllegalArgumentException; an empty array is accepted.
        Validate.isTrue(publicKey.length <= MAXIMAL_LENGTH_IN_BYTES, "The given public key is too"
                + " long. Keys up to %d bytes are supported.", MAXIMAL_LENGTH_IN_BYTES);

        // No parsing or format check happens here; only the length has been validated.
        this.publicKey = ByteSequence.byteSequence(publicKey);
    }

    /**
     * Creates a public key from the given binary representation.
     *
     * @param publicKey the public key as bytes, not {@code null}
     *
     * @return the newly created FIDO public key
     */
    public static FidoPublicKey publicKey(byte[] publicKey) {
        return new FidoPublicKey(publicKey);
    }

    /**
     * Access to the bytes of this public key.
     *
     * @return the bytes of this public key.
     */
    public byte[] bytes() {
        return this.publicKey.bytes();
    }

    /**
     * @return the bytes of this public key in Base64URL encoding
     */
    public String base64Url() {
        return this.publicKey.base64Url();
    }
}
