/*
 * Holds an audit token bound to the user session that cannot be changed once set, because
 * mergeWith always throws FailureException. The blank check sits in the constructor, so every way
 * in (the factory, copyAttribute, demapify and deserializeSessionAttribute) rejects a blank token
 * the same way. Values are stored under the key "auditToken" for both MapifiedValues and the raw
 * session map.
 */
package com.taldezo.iam.flow.shared.domain.model.attributes;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;

import java.util.Map;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
public class AuthenticationAuditTokenUserSessionFlowAttribute
    implements UserSessionScopedFlowAttribute<AuthenticationAuditTokenUserSessionFlowAttribute> {

    private static final String AUDIT_TOKEN_KEY = "auditToken";

    String auditToken;

    public static AuthenticationAuditTokenUserSessionFlowAttribute authenticationAuditTokenUserSessionFlowAttribute(String rawAuditToken) {
        return new AuthenticationAuditTokenUserSessionFlowAttribute(rawAuditToken);
    }

    /**
     * Validation lives here rather than in the factory, so no creation path can skip it. isBlank
     * is true for null, "" and "   ".
     */
    private AuthenticationAuditTokenUserSessionFlowAttribute(String rawAuditToken) {
        if (StringUtils.isBlank(rawAuditToken)) {
            throw new ViolationException("Audit token cannot be blank!");
        }

        this.auditToken = rawAuditToken;
    }

    /**
     * Any merge fails, even when the incoming token equals the current one. Callers cannot use
     * merging to refresh this attribute.
     */
    @Override
    public AuthenticationAuditTokenUserSessionFlowAttribute mergeWith(AuthenticationAuditTokenUserSessionFlowAttribute newAuditToken) {
        throw new FailureException("Cannot change audit token.");
    }

    @Override
    public AuthenticationAuditTokenUserSessionFlowAttribute copyAttribute() {
        return authenticationAuditTokenUserSessionFlowAttribute(auditToken);
    }

    public MapifiedValues mapify() {
        return mapifiedValues()
            .put(AUDIT_TOKEN_KEY, auditToken)
            .build();
    }

    public static AuthenticationAuditTokenUserSessionFlowAttribute demapify(MapifiedValues values) {
        return new AuthenticationAuditTokenUserSessionFlowAttribute(values.get(AUDIT_TOKEN_KEY));
    }

    /**
     * A missing key yields null, which the constructor turns into ViolationException.
     */
    public static AuthenticationAuditTokenUserSessionFlowAttribute deserializeSessionAttribute(Map<String, String> rawValues) {
        return authenticationAuditTokenUserSessionFlowAttribute(rawValues.get(AUDIT_TOKEN_KEY));
    }
}
