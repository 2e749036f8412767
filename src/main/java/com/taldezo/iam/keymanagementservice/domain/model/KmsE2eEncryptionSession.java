/*
 * Server-side state of one KMS end-to-end encryption session: the current nonce and the Base64
 * public key. The decryption service compares the nonce with the one inside the decrypted payload,
 * and replaces it through resetNonce after a failed check. mapify and demapify convert the session
 * to and from MapifiedValues under the same two keys.
 */
package com.taldezo.iam.keymanagementservice.domain.model;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * End-to-end encryption session whose key pair is held by a key management service. Equality and
 * hash include the mutable nonce, so they change after resetNonce.
 */
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@EqualsAndHashCode
public final class KmsE2eEncryptionSession implements E2eEncryptionSession, Mapifiable
{
    /**
     * These keys must match between mapify and demapify, or a stored session reads back with
     * missing values.
     */
    private static final String NONCE_KEY = "nonce";
    private static final String PUBLIC_KEY = "publicKey";

    /**
     * Not final so resetNonce can replace it; the key itself never changes.
     */
    @Getter private String nonce;
    /**
     * The public key as handed out by the key management service (Base64).
     */
    @Getter private final String publicKey;

    /**
     * The returned value does not follow later resetNonce calls; callers must fetch it again.
     */
    @Override
    public KmsPublicE2eEncryptionInformation getPublicEncryptionInformation()
    {
        // Built on each call, so it reflects the current nonce.
        return new KmsPublicE2eEncryptionInformation(nonce, publicKey);
    }

    public void resetNonce(String newNonce)
    {
        this.nonce = newNonce;
    }

    @Override
    public MapifiedValues mapify()
    {
        // Both values are stored as strings, which demapify casts back.
        return MapifiedValuesBuilder.mapifiedValues().put(NONCE_KEY, nonce).put(PUBLIC_KEY, publicKey).build();
    }

    /**
     * Inverse of mapify.
     */
    public static KmsE2eEncryptionSession demapify(MapifiedValues values)
    {
        // The generated constructor takes the fields in declaration order, nonce then publicKey.
        // Swapping the field declarations would silently swap the arguments here and in the
        // decryption service.
        return new KmsE2eEncryptionSession((String) values.get(NONCE_KEY), (String) values.get(PUBLIC_KEY));
    }
}
