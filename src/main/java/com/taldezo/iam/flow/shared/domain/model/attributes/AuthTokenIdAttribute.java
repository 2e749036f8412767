/*
 * Holds one auth token id as a flow attribute scoped to a single flow. It converts to and from
 * MapifiedValues under the key "id", so mapify and demapify round-trip the same string, and a
 * merge keeps only the newer value.
 */
package com.taldezo.iam.flow.shared.domain.model.attributes;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;

import lombok.Value;

@Value
public class AuthTokenIdAttribute implements SingleFlowScopedFlowAttribute<AuthTokenIdAttribute> {
    /**
     * Shared by mapify and demapify. Changing it breaks reading values stored under the old key.
     */
    private static final String AUTH_TOKEN_ID_KEY = "id";

    private static final ELogger LOG = ELoggerFactory.getLogger(AuthTokenIdAttribute.class);

    String authTokenId;

    public static AuthTokenIdAttribute authTokenIdAttribute(String rawAuthTokenId) {
        return new AuthTokenIdAttribute(rawAuthTokenId);
    }

    private AuthTokenIdAttribute(String rawAuthTokenId) {
        authTokenId = rawAuthTokenId;
    }

    /**
     * The incoming value wins outright: the current token is discarded, not combined, and only a
     * debug line records the swap.
     */
    @Override
    public AuthTokenIdAttribute mergeWith(AuthTokenIdAttribute newAuthTokenId) {
        LOG.debug("Replacing authTokenId");
        return newAuthTokenId;
    }

    public MapifiedValues mapify() {
        return mapifiedValues()
            .put(AUTH_TOKEN_ID_KEY, authTokenId)
            .build();
    }

    public static AuthTokenIdAttribute demapify(MapifiedValues values) {
        return authTokenIdAttribute(values.get(AUTH_TOKEN_ID_KEY));
    }
}
