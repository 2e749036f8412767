/*
 * Keeps the result of an SP-side SSO, its continuation id and its assertion data, as a
 * user-session-scoped attribute. mapify flattens the nested records into up to seven string keys,
 * and demapify rebuilds the same structure from those keys. The attribute cannot be merged, and
 * copyAttribute returns a new record that refers to the same components.
 */
package com.taldezo.iam.saml2.domain.model.sp.step;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.sp.Saml2Attributes;
import com.taldezo.iam.saml2.domain.model.sp.Saml2InResponseTo;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpAssertionAttributes;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpSsoAssertionData;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpSsoContinuationId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpSsoMetadata;

public record Saml2SpSsoSessionAttribute(
        Saml2SpSsoContinuationId continuationId,
        Saml2SpSsoAssertionData assertionData
) implements UserSessionScopedFlowAttribute<Saml2SpSsoSessionAttribute> {

    private static final String CONTINUATION_ID_KEY = "continuationId";
    private static final String IN_RESPONSE_TO_KEY = "inResponseTo";
    private static final String RELAY_STATE_KEY = "relayState";
    /**
     * The entity id is stored twice because the metadata and the assertion attributes each hold
     * their own, and the two are not assumed to be equal.
     */
    private static final String META_DATA_ENTITY_ID_KEY = "metaDataEntityId";
    private static final String ATTRIBUTES_ENTITY_ID_KEY = "attributesEntityId";
    private static final String PROVIDED_USER_ID_KEY = "providedUserId";
    /**
     * Despite the "Id" in its text, this key holds the attribute map. Renaming the string would
     * make stored values unreadable.
     */
    private static final String ATTRIBUTES_KEY = "attributesId";

    @Override
    public Saml2SpSsoSessionAttribute mergeWith(Saml2SpSsoSessionAttribute newAttribute) {
        // Always throws, so an existing SSO session attribute can never be replaced through a
        // merge.
        throw new FailureException("Cannot change SSO session.");
    }

    public MapifiedValues mapify() {

        // putIfPresent leaves a key out when its Optional is empty. With no relay state, for
        // example, no "relayState" entry is written.
        return MapifiedValuesBuilder.mapifiedValues()
                .put(CONTINUATION_ID_KEY, continuationId.value())
                .putIfPresent(IN_RESPONSE_TO_KEY, assertionData.ssoMetadata().inResponseTo().map(Saml2InResponseTo::value))
                .putIfPresent(RELAY_STATE_KEY, assertionData.ssoMetadata().relayState().map(Saml2RelayState::value))
                .put(META_DATA_ENTITY_ID_KEY, assertionData.ssoMetadata().spEntityId().value())
                .put(ATTRIBUTES_ENTITY_ID_KEY, assertionData.assertionAttributes().spEntityId().value())
                .put(PROVIDED_USER_ID_KEY, assertionData.assertionAttributes().providedUserIdFromNameID().getValue())
                .put(ATTRIBUTES_KEY, assertionData.assertionAttributes().attributes().getMap())
                .build();
    }

    @Override
    public Saml2SpSsoSessionAttribute copyAttribute() {
        // This is a shallow copy: the new record shares the same continuation id and assertion
        // data objects.
        return new Saml2SpSsoSessionAttribute(continuationId, assertionData);
    }

    public static Saml2SpSsoSessionAttribute demapify(MapifiedValues mapifiedValues) {

        // Each key is read back with the parser matching what mapify wrote. A missing optional key
        // yields an empty Optional, so a session stored without "relayState" gets back metadata
        // whose relayState() is empty.
        return new Saml2SpSsoSessionAttribute(
                mapifiedValues.simpleValue(CONTINUATION_ID_KEY, Saml2SpSsoContinuationId::parseSsoContinuationId),
                new Saml2SpSsoAssertionData(
                        new Saml2SpSsoMetadata(
                                mapifiedValues.<String>getOptional(IN_RESPONSE_TO_KEY).map(Saml2InResponseTo::new),
                                mapifiedValues.<String>getOptional(RELAY_STATE_KEY).map(Saml2RelayState::relayState),
                                mapifiedValues.simpleValue(META_DATA_ENTITY_ID_KEY, Saml2SpEntityId::spEntityId)
                        ),
                        new Saml2SpAssertionAttributes(
                                mapifiedValues.simpleValue(ATTRIBUTES_ENTITY_ID_KEY, Saml2SpEntityId::spEntityId),
                                mapifiedValues.simpleValue(PROVIDED_USER_ID_KEY, ProvidedUsername::providedUsernameOf),
                                mapifiedValues.simpleValue(ATTRIBUTES_KEY, Saml2Attributes::new))));
    }
}
