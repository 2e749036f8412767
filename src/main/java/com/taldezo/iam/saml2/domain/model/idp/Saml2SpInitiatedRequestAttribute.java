/*
 * Carries the request ID and SP entity ID of an SP-initiated request as a flow attribute scoped
 * across multiple flows. It converts to and from a flat map under two fixed keys, so mapify and
 * demapify depend on the same key names. A second attribute of this type can never be merged in.
 */
package com.taldezo.iam.saml2.domain.model.idp;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.session.MultiFlowScopedFlowAttribute;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;

import lombok.Getter;

/**
 * Attribute containing the attributes which are contained in an SP-initiated request.
 */
public final class Saml2SpInitiatedRequestAttribute
        implements MultiFlowScopedFlowAttribute<Saml2SpInitiatedRequestAttribute> {

    /**
     * If either key changes, demapify no longer finds values that mapify wrote under the old name.
     */
    public static final String REQUEST_ID_KEY = "requestId";
    public static final String ENTITY_ID_KEY = "entityId";

    @Getter
    private final Saml2RequestId requestId;

    @Getter
    private final Saml2SpEntityId spEntityId;

    public Saml2SpInitiatedRequestAttribute(Saml2RequestId requestId, Saml2SpEntityId spEntityId) {
        this.requestId = requestId;
        this.spEntityId = spEntityId;
    }

    @Override
    public Saml2SpInitiatedRequestAttribute mergeWith(Saml2SpInitiatedRequestAttribute newAttribute) {
        // Merging always fails: once a request ID is set, any later attribute of this type is
        // rejected, even one carrying the same ID.
        throw new FailureException(String.format(
                "A request ID (%s) was already defined. Cannot be overridden with %s",
                requestId,
                newAttribute.getRequestId()));
    }

    @Override
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(REQUEST_ID_KEY, requestId.value())
                .put(ENTITY_ID_KEY, spEntityId.value())
                .build();
    }

    /**
     * Converts {@link MapifiedValues} to an {@link Saml2SpInitiatedRequestAttribute}.
     *
     * @param values The mapped request attributes.
     * @return domain representation.
     */
    public static Saml2SpInitiatedRequestAttribute demapify(MapifiedValues values) {
        // Rebuilding goes through the factories, so the request ID passes the same non-blank and
        // 1000-character checks as at creation. Entries that are not strings fail the cast.
        return new Saml2SpInitiatedRequestAttribute(
                Saml2RequestId.requestId((String) values.get(REQUEST_ID_KEY)),
                Saml2SpEntityId.spEntityId((String) values.get(ENTITY_ID_KEY)));
    }
}
