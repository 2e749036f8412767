package com.taldezo.iam.common.domain.service.termsofservice;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.application.configuration.termsofservice.TermsOfServiceConfig;
import com.taldezo.iam.common.domain.model.termsofservice.TermsOfServiceTag;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class CommonTermsOfServiceService {

    private final Provider<List<TermsOfServiceConfig>> termsOfServiceConfigs;

    @Inject
    public CommonTermsOfServiceService(Provider<List<TermsOfServiceConfig>> termsOfServiceConfigs) {
        this.termsOfServiceConfigs = termsOfServiceConfigs;
    }

    /**
     * @return {@code true} if the given contextData has open, i.e not yet accepted, terms of services.
     */
    public boolean hasOpen(ContextData contextData) {
        return !getAllOpen(contextData).isEmpty();
    }

    /**
     * @return all {@link TermsOfServiceConfig}s from {@link #termsOfServiceConfigs} which haven't been
     *         accepted yet.
     */
    public List<TermsOfServiceConfig> getAllOpen(ContextData contextData) {
        // Configs are fetched from the provider on every call, and the configured order is kept.
        return termsOfServiceConfigs.get().stream()
                .filter(tos -> !hasAccepted(contextData, tos))
                .collect(Collectors.toList());
    }

    /**
     * @param tags all tags of Terms of Services, which need to be accepted
     * @return all Terms of Services, which need to be accepted
     */
    public List<TermsOfServiceConfig> collectTermsOfServicesToAccept(Set<TermsOfServiceTag> tags) {
        // Selects by tag only, ignoring acceptance. Matching relies on TermsOfServiceTag equality.
        return termsOfServiceConfigs.get().stream()
                .filter(tos -> tags.contains(new TermsOfServiceTag(tos.getTag())))
                .collect(Collectors.toList());
    }

    /**
     * A missing context data item counts as not accepted, so every terms of service without a
     * stored value stays open. A stored value is passed to the config's logic, which decides
     * whether acceptance is still due.
     */
    private boolean hasAccepted(ContextData contextData, TermsOfServiceConfig tosConfig) {
        return contextData.find(tosConfig.getUserPropertyName())
                .map(ContextDataItem::getValue)
                .map(tag -> !tosConfig.getLogic().doesUserHaveToAcceptDisclaimer(tag))
                .orElse(false);
    }

}
