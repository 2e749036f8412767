/*
 * Immutable value carrying a nonce and a public key as a JSON-style map. mapify and demapify
 * convert it to and from mapified values under the entries nonce and publicKey.
 */
package com.taldezo.iam.common.domain.model.e2ee;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.e2ee.PublicE2eEncryptionInformation;

import java.util.Map;

import lombok.Value;

@Value
public class JwePublicE2eEncryptionInformation implements PublicE2eEncryptionInformation
{
    private static final String NONCE_KEY = "nonce";
    private static final String PUBLIC_KEY = "publicKey";

    String nonce;
    Map<String, Object> publicKey;

    public MapifiedValues mapify()
    {
        return MapifiedValuesBuilder.mapifiedValues().put(NONCE_KEY, nonce).put(PUBLIC_KEY, publicKey).build();
    }

    public static JwePublicE2eEncryptionInformation demapify(MapifiedValues values)
    {
        // Mirror of mapify: the nonce entry is cast to String, and the publicKey section is turned
        // back into a plain map.
        return new JwePublicE2eEncryptionInformation((String) values.get(NONCE_KEY), values.getValues(PUBLIC_KEY).asMap());
    }
}
