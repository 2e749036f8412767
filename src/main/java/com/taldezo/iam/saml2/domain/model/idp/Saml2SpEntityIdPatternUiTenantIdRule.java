/*
 * Derives a UI tenant ID from the entity ID of the SP behind the current SP-initiated request. It
 * reads that attribute from the flow attribute repository and matches the entity ID against the
 * configured pattern. On a full match, it builds the tenant ID from the configured replacement,
 * which may refer to capture groups. A missing attribute, a failed match or a bad group reference
 * each yield an empty result.
 */
package com.taldezo.iam.saml2.domain.model.idp;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantId;
import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantIdRule;
import com.taldezo.iam.saml2.application.configuration.idp.Saml2SpEntityIdPatternUiTenantIdRuleConfig;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.regex.Matcher;

/**
 * {@link UiTenantIdRule} based on a pattern for the SAML SP entity ID (the issuer).
 * <p>
 * If no issuer ID is provided, the resulting UI tenant ID will be undefined.
 */
@LogicForConfig(Saml2SpEntityIdPatternUiTenantIdRuleConfig.class)
public final class Saml2SpEntityIdPatternUiTenantIdRule implements UiTenantIdRule {

    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2SpEntityIdPatternUiTenantIdRule.class);

    private final Provider<FlowAttributeRepository> attributeRepository;
    private final Provider<Saml2SpEntityIdPatternUiTenantIdRuleSettings> settings;

    @Inject
    public Saml2SpEntityIdPatternUiTenantIdRule(
            Provider<FlowAttributeRepository> attributeRepository,
            Provider<Saml2SpEntityIdPatternUiTenantIdRuleSettings> settings) {
        this.attributeRepository = attributeRepository;
        this.settings = settings;
    }

    @Override
    public Optional<UiTenantId> getUiTenantId() {
        // Both providers are resolved on every call rather than once at construction.
        return attributeRepository.get()
                .tryGetAttribute(Saml2SpInitiatedRequestAttribute.class)
                .map(Saml2SpInitiatedRequestAttribute::getSpEntityId)
                .flatMap(this::uiTenantIdValue);
    }

    private Optional<UiTenantId> uiTenantIdValue(Saml2SpEntityId spEntityId) {
        // matches() requires the whole entity ID to fit the pattern, not just a substring. For
        // example, pattern urn:(.*) with replacement $1 turns urn:abc into abc.
        Matcher matcher = settings.get().spEntityIdPattern().matcher(spEntityId.value());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        try {
            // replaceFirst throws IndexOutOfBoundsException when the replacement names a group the
            // pattern lacks, such as $2 with only one group. That misconfiguration is logged and
            // treated as no tenant ID.
            return Optional.of(matcher.replaceFirst(settings.get().uiTenantIdValue())).map(UiTenantId::new);
        } catch (IndexOutOfBoundsException ex) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
                    "The configured UI tenant ID value contains a back-reference "
                            + "that is not consistent with the configured SP entity ID pattern.");
            return Optional.empty();
        }
    }

}
