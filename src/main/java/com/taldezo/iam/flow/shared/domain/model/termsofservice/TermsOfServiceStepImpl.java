/*
 * Runs a terms-of-service flow step. initialize keeps the flow on this step while the service
 * reports open terms, and succeeds otherwise. retrieve loads all open terms, records their tags in
 * the step session and returns them with disclaimer text in the current language. acceptRetrieved
 * then accepts the recorded tags, and deny fails the step. The session's retrieveCalled flag makes
 * acceptRetrieved refuse to run unless retrieve has run first.
 */
package com.taldezo.iam.flow.shared.domain.model.termsofservice;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.application.configuration.termsofservice.TermsOfServiceConfig;
import com.taldezo.iam.common.domain.model.termsofservice.TermsOfServiceTag;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.application.configuration.termsofservice.TermsOfServiceStepConfig;
import com.taldezo.iam.flow.shared.domain.service.termsofservice.TermsOfServiceService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;

@LogicForConfig(TermsOfServiceStepConfig.class)
@Builder
public final class TermsOfServiceStepImpl implements TermsOfServiceStep {
    private static final ELogger LOG = ELoggerFactory.getLogger(TermsOfServiceStepImpl.class);

    private final Provider<TermsOfServiceService> termsOfServiceService;
    private final Provider<CurrentLocale> currentLocale;
    private final Provider<TermsOfServiceStepSession> stepSession;

    @Inject
    public TermsOfServiceStepImpl(Provider<TermsOfServiceService> termsOfServiceService,
        Provider<CurrentLocale> currentLocale, Provider<TermsOfServiceStepSession> stepSession) {
        this.termsOfServiceService = termsOfServiceService;
        this.currentLocale = currentLocale;
        this.stepSession = stepSession;
    }

    /**
     * Each call returns a new session with an empty tag set and retrieveCalled false.
     */
    public Optional<StepSession> createSession() {
        return Optional.of(new TermsOfServiceStepSession());
    }

    @Override
    public StepResult initialize() {
        // With no open terms the step succeeds at once, so the client never needs to call
        // retrieve.
        if (termsOfServiceService.get().hasOpen()) {
            return stepResultFactory()
                .stay(TermsOfServiceAction.TERMS_OF_SERVICES_RETRIEVAL_REQUIRED)
                .build();
        }
        return stepResultFactory().success().build();
    }

    @Override
    public String getDescription() {
        return "Terms of Services Flow Step";
    }

    @Override
    public StepResult retrieve() {
        // Calling retrieve when nothing is open, for example after initialize already succeeded,
        // is answered with UNEXPECTED_CALL.
        if (!termsOfServiceService.get().hasOpen()) {
            return stepResultFactory().fail(GenericStepError.UNEXPECTED_CALL).build();
        }
        // acceptRetrieved checks this flag, so it must be set here before the result is returned.
        stepSession.get().setRetrieveCalled(true);
        var allOpen = termsOfServiceService.get().getAllOpen();
        // Tags are added to the set the session already holds, so a repeated retrieve adds to
        // earlier tags rather than replacing them.
        addTagsToSession(allOpen);
        return stepResultFactory()
            .stay(TermsOfServiceAction.TERMS_OF_SERVICES_ACCEPT_REQUIRED)
            .resultData(new TermsOfServiceEntries(toEntries(allOpen)))
            .build();
    }

    @Override
    public StepResult deny() {
        return stepResultFactory()
            .fail(TermsOfServiceStep.TermsOfServiceError.TERMS_OF_SERVICES_DENIED)
            .build();
    }

    @Override
    public StepResult acceptRetrieved() {
        // Without an earlier retrieve no tags are recorded, so acceptance is refused rather than
        // accepting an empty set.
        if (!stepSession.get().isRetrieveCalled()) {
            return stepResultFactory().fail(GenericStepError.UNEXPECTED_CALL).build();
        }
        // Only the tags recorded at retrieve time are accepted, not a fresh query, so terms that
        // open after retrieve are not covered by this call.
        termsOfServiceService.get().accept(stepSession.get().getRetrievedTags());
        return stepResultFactory().success().build();
    }

    private void addTagsToSession(List<TermsOfServiceConfig> allOpen) {
        allOpen.stream()
            .map(TermsOfServiceConfig::getTag)
            .map(TermsOfServiceTag::new)
            .forEach(tag -> stepSession.get().getRetrievedTags().add(tag));
    }

    private List<TermsOfServiceEntry> toEntries(List<TermsOfServiceConfig> termsOfServices) {
        return termsOfServices.stream().map(this::toEntry).collect(Collectors.toList());
    }

    /**
     * The disclaimer is resolved in the language of the current locale at the moment of the call.
     */
    private TermsOfServiceEntry toEntry(TermsOfServiceConfig termsOfServices) {
        return new TermsOfServiceEntry(
            new TermsOfServiceTag(termsOfServices.getTag()),
            termsOfServices.getLogic().getDisclaimerText(currentLocale.get().getLanguage())
        );
    }
}
