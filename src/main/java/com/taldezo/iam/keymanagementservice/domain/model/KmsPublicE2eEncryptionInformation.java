/*
 * Immutable pair of the nonce and the Base64 public key that a client needs to encrypt its
 * password. It is built by KmsE2eEncryptionSession and converted to and from MapifiedValues.
 */
package com.taldezo.iam.keymanagementservice.domain.model;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.e2ee.PublicE2eEncryptionInformation;

import lombok.Value;

/**
 * Public part of an end-to-end encryption session whose key is held by a key management service:
 * the nonce the client must include and the public key it encrypts the password with, as the key
 * management service hands it out (Base64).
 */
@Value
public class KmsPublicE2eEncryptionInformation implements PublicE2eEncryptionInformation
{
    private static final String NONCE_KEY = "nonce";
    private static final String PUBLIC_KEY = "publicKey";

    String nonce;
    String publicKey;

    public MapifiedValues mapify()
    {
        return MapifiedValuesBuilder.mapifiedValues().put(NONCE_KEY, nonce).put(PUBLIC_KEY, publicKey).build();
    }

    /**
     * Inverse of mapify.
     */
    public static KmsPublicE2eEncryptionInformation demapify(MapifiedValues values)
    {
        // A stored value that is not a String makes the cast throw ClassCastException.
        return new KmsPublicE2eEncryptionInformation((String) values.get(NONCE_KEY), (String) values.get(PUBLIC_KEY));
    }
}
