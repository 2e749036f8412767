/*
 * Supplies the current audit token's value as a SAML2 attribute whose name and name format come
 * from the configuration. The returned Optional is never empty; a missing token is reported by
 * throwing instead.
 */
package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.login.domain.model.session.AuditToken;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.AuditTokenAttributeConfig;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Base implementation for {@link Saml2AttributeProvider}. Adds the audit token as SAML2 attribute for the
 * SP to use.
 *
 * @see AuditTokenAttributeConfig
 */
@LogicForConfig(AuditTokenAttributeConfig.class)
public class Saml2AuditTokenAttributeImpl implements Saml2AttributeProvider {

    private final AuditTokenAttributeConfig config;
    private final Provider<Optional<AuditToken>> auditToken;

    @Inject
    public Saml2AuditTokenAttributeImpl(
            AuditTokenAttributeConfig config,
            Provider<Optional<AuditToken>> auditToken) {
        this.config = config;
        this.auditToken = auditToken;
    }

    @Override
    public Optional<FlowSaml2Attribute> getAttribute() {
        // The audit token is resolved through the Provider on every call, and FailureException
        // propagates out of getAttribute when none exists, so callers cannot treat a missing token
        // as nothing to add.
        return Optional.of(new FlowSaml2Attribute(
                config.getSamlAttributeName(),
                auditToken.get().orElseThrow(() -> new FailureException("No AuditToken available")).getValue(),
                config.getNameFormat()));
    }
}
