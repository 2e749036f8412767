/*
 * Carries a login hint into a flow as a single-flow-scoped attribute and converts it to and from a
 * map, so mapify and demapify must agree on the key "hint".
 */
package com.taldezo.iam.oauth2.domain.model.authentication;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * A flow attribute carrying the {@link OpenIdConnectLoginHint} as input for the flow.
 */
@AllArgsConstructor @Getter @EqualsAndHashCode @ToString
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class OpenIdConnectSsoTicketLoginHintFlowAttribute
        implements SingleFlowScopedFlowAttribute<OpenIdConnectSsoTicketLoginHintFlowAttribute> {

    OpenIdConnectLoginHint loginHint;

    @Override
    public OpenIdConnectSsoTicketLoginHintFlowAttribute mergeWith(OpenIdConnectSsoTicketLoginHintFlowAttribute newAttribute) {
        // Merging keeps only the newer attribute, so putting a second hint replaces the first
        // instead of combining them.
        return newAttribute;
    }

    public MapifiedValues mapify() {
        return MapifiedValuesBuilder
                .mapifiedValues()
                .put("hint", loginHint.getLoginHint())
                .build();
    }

    /**
     * Reads the value stored under "hint" back with a cast, so a non-string value there makes the
     * cast throw ClassCastException.
     */
    public static OpenIdConnectSsoTicketLoginHintFlowAttribute demapify(MapifiedValues values) {
        return new OpenIdConnectSsoTicketLoginHintFlowAttribute(new OpenIdConnectLoginHint((String) values.get("hint")));
    }
}
