/*
 * Converts Saml2SpAssertionAttributes into flat MapifiedValues with three keys (SP entity id,
 * provided user id, attribute map) and back again. Both the IdP-initiated SSO flow attribute and
 * other callers use it, so the key strings must not change.
 */
package com.taldezo.iam.saml2.domain.model.sp.step;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.saml2.domain.model.sp.Saml2Attributes;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpAssertionAttributes;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;

import java.util.Map;

public final class Saml2SpAssertionAttributesMapificationUtil {

    private static final String ATTRIBUTES_KEY = "attr";
    private static final String SP_ENTITY_ID_KEY = "entityId";
    private static final String PROVIDED_USER_ID_KEY = "userId";

    public static MapifiedValues mapifySaml2SpAssertionAttributes(Saml2SpAssertionAttributes attributes) {

        // The entity id and username are stored as plain strings and the attribute map as returned
        // by getMap. For example, entity id "sp-1" and user "u1" become {"entityId": "sp-1",
        // "userId": "u1", "attr": {...}}.
        return MapifiedValuesBuilder.mapifiedValues()
                .put(SP_ENTITY_ID_KEY, attributes.spEntityId().value())
                .put(PROVIDED_USER_ID_KEY, attributes.providedUserIdFromNameID().getValue())
                .put(ATTRIBUTES_KEY, attributes.attributes().getMap())
                .build();
    }

    public static Saml2SpAssertionAttributes demapifySaml2SpAssertionAttributes(MapifiedValues mapifiedValues) {

        // Each value is cast back to the type mapify wrote; a stored value of another type throws
        // ClassCastException.
        return new Saml2SpAssertionAttributes(
                Saml2SpEntityId.spEntityId((String) mapifiedValues.get(SP_ENTITY_ID_KEY)),
                ProvidedUsername.providedUsernameOf((String) mapifiedValues.get(PROVIDED_USER_ID_KEY)),
                new Saml2Attributes((Map) mapifiedValues.get(ATTRIBUTES_KEY))
        );
    }
}
