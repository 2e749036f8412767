/*
 * Wraps a non-blank audit token as a flow attribute that spans multiple flows, storing it under
 * the key "token" in MapifiedValues. The public factory enforces the non-blank rule, while
 * demapify rebuilds through the private constructor. On merge, the newer attribute replaces this
 * one and both values are logged at info level.
 */
package com.taldezo.iam.flow.shared.domain.model.attributes;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.MultiFlowScopedFlowAttribute;

import java.util.Map;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
public final class AuthenticationAuditTokenFlowAttribute
    implements MultiFlowScopedFlowAttribute<AuthenticationAuditTokenFlowAttribute> {

    private static final ELogger LOG = ELoggerFactory.getLogger(AuthenticationAuditTokenFlowAttribute.class);

    private static final String AUDIT_TOKEN_KEY = "token";

    private final String auditToken;

    /**
     * Rejects null, empty and whitespace-only input with ViolationException, since
     * StringUtils.isBlank is true for all three. For example, "  " fails, while " a " passes and
     * is stored unchanged.
     */
    public static AuthenticationAuditTokenFlowAttribute authenticationAuditTokenMultiFlowSessionFlowAttribute(String rawAuditToken) {
        if (StringUtils.isBlank(rawAuditToken)) {
            throw new ViolationException("Audit token cannot be blank!");
        }

        return new AuthenticationAuditTokenFlowAttribute(rawAuditToken);
    }

    private AuthenticationAuditTokenFlowAttribute(String rawAuditToken) {
        this.auditToken = rawAuditToken;
    }

    @Override
    public AuthenticationAuditTokenFlowAttribute mergeWith(AuthenticationAuditTokenFlowAttribute newAuditToken) {
        LOG.info(String.format("Attribute value %s overwritten with %s", LogUtil.logSafeQuote(auditToken),
                LogUtil.logSafeQuote(newAuditToken)));
        return newAuditToken;
    }

    public MapifiedValues mapify() {
        // Map.of rejects null values, so an instance holding a null token fails here with
        // NullPointerException.
        return new MapifiedValues(Map.of(AUDIT_TOKEN_KEY, auditToken));
    }

    public static AuthenticationAuditTokenFlowAttribute demapify(MapifiedValues values) {
        return new AuthenticationAuditTokenFlowAttribute(values.get(AUDIT_TOKEN_KEY));
    }
}
