/*
 * Classifies a federation session by whether it is in use by this system acting as IdP, as SP, as
 * both, or by neither. IdP use means an IdP-side SLO is in progress, or the session index is still
 * cached by the SAML library's IdP cache. SP use means an SP-side SLO is in progress, or the first
 * NameID info key value is not blank. The result is empty when neither applies.
 */
package com.taldezo.iam.saml2.infrastructure.session;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionUsage;
import com.taldezo.iam.saml2.domain.service.Saml2LibraryIdpCacheService;
import com.sun.identity.saml2.common.AccountUtils;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * An implementation of {@link FlowFederationSessionUsage}.
 */
public final class FlowFederationSessionUsageImpl implements FlowFederationSessionUsage {
    private static final ELogger LOG = ELoggerFactory.getLogger(FlowFederationSessionUsageImpl.class);

    private final Provider<Saml2LibraryIdpCacheService> libraryCache;

    @Inject
    FlowFederationSessionUsageImpl(Provider<Saml2LibraryIdpCacheService> libraryCache) {
        this.libraryCache = libraryCache;
    }

    @Override
    public Optional<FlowFederationSessionType> usageOf(FlowFederationSession session) {
        boolean usedByIdp = session.isSingleLogoutInProgressOnIdp() ||
                session.getSessionIndex().map(index -> libraryCache.get().isSessionIndexCached(index)).orElse(false);
        boolean usedBySp = session.isSingleLogoutInProgressOnSp() ||
                session.getValues(AccountUtils.getNameIDInfoKeyAttribute())
                        .map(List::getFirst)
                        .filter(StringUtils::isNotBlank)
                        .isPresent();

        if (usedByIdp && usedBySp) {
            // Only the mixed case is logged; the single-role results return silently.
            LOG.info("SAML 2.0 flow federation session is used both by IAM acting as SP and IAM acting as IdP");
            return Optional.of(FlowFederationSessionType.IDP_AND_SP);
        }
        if (usedByIdp) {
            return Optional.of(FlowFederationSessionType.IDP_ONLY);
        }
        if (usedBySp) {
            return Optional.of(FlowFederationSessionType.SP_ONLY);
        }
        return Optional.empty();
    }
}
