/*
 * Answers terms-of-service questions for the current user and records their acceptance. Every
 * method reads the user's stored context data through the principal provider and the context data
 * factory, and hands the decisions to the common terms-of-service service. Accepting writes each
 * collected config's result back into that same user context data, then writes a signed log entry.
 */
package com.taldezo.iam.login.domain.service.termsofservice;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.application.configuration.termsofservice.TermsOfServiceConfig;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataFactory;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.termsofservice.TermsOfServiceTag;
import com.taldezo.iam.common.domain.service.termsofservice.CommonTermsOfServiceService;
import com.taldezo.iam.flow.shared.domain.service.termsofservice.TermsOfServiceService;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;

public class AuthenticationTermsOfServiceServiceImpl implements TermsOfServiceService {

    private final SigningLogger signingLogger;
    private final CommonTermsOfServiceService commonService;
    /**
     * The provider is resolved on each use, so every call works on the principal it yields at that
     * moment rather than one fixed at construction.
     */
    private final Provider<UserPrincipal> principal;
    private final ContextDataFactory contextDataFactory;

    /**
     * Lombok also generates a builder taking these same four collaborators, which are only
     * assigned here.
     */
    @Inject
    @Builder
    public AuthenticationTermsOfServiceServiceImpl(
            SigningLogger signingLogger,
            CommonTermsOfServiceService commonService,
            Provider<UserPrincipal> principal,
            ContextDataFactory contextDataFactory) {
        this.signingLogger = signingLogger;
        this.commonService = commonService;
        this.principal = principal;
        this.contextDataFactory = contextDataFactory;
    }

    @Override
    public boolean hasOpen() {
        // Open terms are judged from the user's persisted context data through the injected
        // factory.
        return commonService.hasOpen(getContextData());
    }

    /**
     * Uses the same freshly built context data view as hasOpen.
     */
    @Override
    public List<TermsOfServiceConfig> getAllOpen() {
        return commonService.getAllOpen(getContextData());
    }

    @Override
    public void accept(Set<TermsOfServiceTag> tags) {
        List<TermsOfServiceConfig> termsOfServicesToAccept = commonService.collectTermsOfServicesToAccept(tags);
        // Each entry reads the user's context data anew and merges its result back, so later
        // entries see values stored by earlier ones.
        termsOfServicesToAccept.forEach(this::storeAcceptedTos);

        // Logs the tags of the collected configs, not the requested tags.
        Set<String> acceptedTags =
                termsOfServicesToAccept.stream().map(TermsOfServiceConfig::getTag).collect(Collectors.toSet());
        // The logged name comes from the principal resolved at this point, after all configs have
        // been stored.
        signingLogger.log(
                "User \"%s\" accepted the following terms of services: %s", principal.get().getName(), acceptedTags);
    }

    /**
     * The config's own logic turns the current context data into the values that mark it accepted.
     * Those values are merged into the user's context data as a key-value map.
     */
    private void storeAcceptedTos(TermsOfServiceConfig tos) {
        principal.get()
                .user()
                .putAllContextData(tos.getLogic()
                        .storeAcceptedToS(contextDataFactory
                                .fromPersistency(principal.get().user().getContextData()))
                        .asKeyValueMap());
    }

    /**
     * No view is cached, so the result reflects anything storeAcceptedTos has already merged.
     */
    private ContextData getContextData() {
        return contextDataFactory.fromPersistency(principal.get().user().getContextData());
    }
}
