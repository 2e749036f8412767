/*
 * Stores the UI tenant id in the user session as a UiTenantId, written under the key "uiTenantId"
 * as the plain string from uiTenantId(). It can be rebuilt from MapifiedValues or from a raw
 * string map. Merging replaces it with the newer value, and copyAttribute wraps the same
 * UiTenantId in a new attribute.
 */
package com.taldezo.iam.flow.shared.domain.model.attributes;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantId;

import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class UiTenantIdAttribute implements UserSessionScopedFlowAttribute<UiTenantIdAttribute> {

    private static final String TENANT_KEY = "uiTenantId";

    UiTenantId tenantId;

    public static UiTenantIdAttribute uiTenantIdAttribute(UiTenantId uiTenantId) {
        return new UiTenantIdAttribute(uiTenantId);
    }

    @Override
    public UiTenantIdAttribute mergeWith(UiTenantIdAttribute newAttribute) {
        return newAttribute;
    }

    @Override
    public UiTenantIdAttribute copyAttribute() {
        return uiTenantIdAttribute(tenantId);
    }

    public MapifiedValues mapify() {
        return mapifiedValues()
            .put(TENANT_KEY, tenantId.uiTenantId())
            .build();
    }

    public static UiTenantIdAttribute demapify(MapifiedValues values) {
        // simpleValue reads the stored string and hands it to UiTenantId::new, the reverse of the
        // string that mapify writes.
        return new UiTenantIdAttribute(values.simpleValue(TENANT_KEY, UiTenantId::new));
    }

    /**
     * A missing or null entry raises FailureException instead of producing an attribute with no
     * tenant. Any string that is present, even an empty one, is passed to UiTenantId's
     * constructor.
     */
    public static UiTenantIdAttribute deserializeSessionAttribute(Map<String, String> rawValues) {
        return new UiTenantIdAttribute(
            Optional.ofNullable(rawValues.get(TENANT_KEY))
                .map(UiTenantId::new)
                .orElseThrow(() -> new FailureException("Failed to deserialize uiTenantId"))
        );
    }
}
