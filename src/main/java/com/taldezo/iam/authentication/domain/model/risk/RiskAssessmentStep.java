/*
 * Runs risk assessment as a flow step. On initialize it reads the current principal's known
 * identity and the request attributes, asks the risk extractor service for risk tags, and returns
 * a success result whose obtained tags are the flow tags attached to those risk tags. The three
 * dependencies are held as providers and resolved inside initialize, so each call uses the
 * principal and request current at that moment. initialize builds only success results, so an
 * empty extraction still succeeds, just with no obtained tags.
 */
package com.taldezo.iam.authentication.domain.model.risk;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskTag;
import com.taldezo.iam.authentication.application.configuration.risk.RiskAssessmentStepConfig;
import com.taldezo.iam.authentication.domain.service.risk.RiskExtractorService;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This flow step adds the {@link Tag}s of the extracted risk tags to the obtained tags of its step result.
 */
@LogicForConfig(RiskAssessmentStepConfig.class)
public final class RiskAssessmentStep implements FlowStep {
    
    private final Provider<RiskExtractorService> riskExtractorService;
    
    private final Provider<PrincipalInfo> user;
    private final Provider<RequestAttributes> requestAttributes;
    
    @Inject
    public RiskAssessmentStep(Provider<RiskExtractorService> riskExtractorService,
                              Provider<PrincipalInfo> user,
                              Provider<RequestAttributes> requestAttributes) {
        this.riskExtractorService = riskExtractorService;
        this.user = user;
        this.requestAttributes = requestAttributes;
    }

    /**
     * When the corresponding flow step is invoked, the method {@link #initialize()} is called
     * and thereby all registered risk tag extractors.
     */
    public StepResult initialize() {
        // An unknown principal yields an empty Optional, which is passed to the extractor rather
        // than stopping the step.
        Optional<UserId> userId = user.get().getKnownIdentity().map(UserIdentity::id);
        RiskTags riskTags = riskExtractorService.get().extractRiskTags(userId, requestAttributes.get());
        
        return stepResultFactory().success()
                                  .addObtainedTags(toTags(riskTags))
                                  .build();
    }

    public String getDescription() {
        return "Risk Assessment Step";
    }

    /**
     * Risk tags without a flow Tag are dropped, and duplicate Tags collapse into one set entry;
     * for example, tags A→X, B→none and C→X give {X}.
     */
    private static Set<Tag> toTags(RiskTags riskTags) {
        return riskTags.getRiskTags()
                       .stream()
                       .map(RiskTag::getTag)
                       .flatMap(Optional::stream)
                       .collect(Collectors.toSet());
    }
}
