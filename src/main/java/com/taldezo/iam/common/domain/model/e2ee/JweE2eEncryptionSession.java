/*
 * End-to-end encryption session that pairs a nonce with a JWK key. It exposes the nonce and the
 * key's JSON form as public encryption information. It can also be flattened to mapified values
 * and rebuilt from them. The nonce is the only mutable field: resetNonce replaces it in place,
 * which also changes equals and hashCode, since Lombok includes the field in both.
 */
package com.taldezo.iam.common.domain.model.e2ee;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.nimbusds.jose.jwk.JWK;

import java.text.ParseException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
@EqualsAndHashCode
public final class JweE2eEncryptionSession implements E2eEncryptionSession, Mapifiable
{
    private static final String NONCE_KEY = "nonce";
    private static final String JWK_KEY = "jwk";

    @Getter(AccessLevel.PACKAGE) private String nonce;
    @Getter(AccessLevel.PACKAGE) private final JWK publicKey;

    @Override
    public JwePublicE2eEncryptionInformation getPublicEncryptionInformation()
    {
        // The key is handed over as the map produced by the JWK's toJSONObject, the form
        // JwePublicE2eEncryptionInformation stores.
        return new JwePublicE2eEncryptionInformation(nonce, publicKey.toJSONObject());
    }

    public void resetNonce(String newNonce)
    {
        this.nonce = newNonce;
    }

    @Override
    public MapifiedValues mapify()
    {
        // The key is stored as its JSON map under the jwk entry, so demapify can parse it back.
        return MapifiedValuesBuilder.mapifiedValues().put(NONCE_KEY, nonce)
            .put(JWK_KEY, publicKey.toJSONObject())
            .build();
    }

    public static JweE2eEncryptionSession demapify(MapifiedValues values)
    {
        // Reads the two entries written by mapify, casting the nonce back to String and parsing
        // the jwk section as a JWK.
        return new JweE2eEncryptionSession((String) values.get(NONCE_KEY), parseKey(values.getValues(JWK_KEY)));
    }

    private static JWK parseKey(MapifiedValues values)
    {
        try
        {
            return JWK.parse(values.asMap());
        }
        catch (ParseException e)
        {
            // A malformed key map surfaces as a FailureException wrapping the ParseException.
            throw new FailureException(e);
        }
    }
}
