/*
 * Re-checks during a running flow that an already authenticated user still meets the public
 * self-service restrictions, and fails the current step if not. Each of the four hooks (before and
 * after step initialization, and before and after a step method) delegates to ensureFlowIsAllowed
 * with the current step's result factory. That method acts only once the principal has a known
 * identity and the flow attributes record at least one successful authentication factor. It then
 * obtains the user from PublicSelfServiceUserFactory. For a disallowed user, it logs to the
 * helpdesk logger and replaces the result with a failure carrying the violation code.
 */
package com.taldezo.iam.publicselfservice.domain.model.processor;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultFactory;
import com.taldezo.iam.flow.domain.model.step.DynamicStepError;
import com.taldezo.iam.flow.shared.domain.model.session.SuccessfullAuthenticationFactors;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;
import com.taldezo.iam.publicselfservice.application.configuration.processors.PublicSelfServiceAllowedProcessorConfig;
import com.taldezo.iam.publicselfservice.domain.service.PublicSelfServiceUserFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;

/**
 * The processor that makes sure that a public self-service flow stops if the user is no longer allowed to use it.
 */
@LogicForConfig(PublicSelfServiceAllowedProcessorConfig.class)
public final class PublicSelfServiceAllowedProcessor implements FlowProcessor {
    /**
     * The principal info and flow attributes are held as providers and read with get() inside each
     * check rather than in the constructor.
     */
    private final Provider<PrincipalInfo> principalInfo;
    private final Provider<FlowAttributeRepository> attributes;
    private final PublicSelfServiceUserFactory userFactory;
    private final HelpdeskLogger logger;

    /**
     * Constructor.
     *
     * @param principalInfo the principal info in the session
     * @param attributes    the session attributes
     * @param userFactory   the factory to create users
     * @param logger        the logger
     */
    @Inject
    public PublicSelfServiceAllowedProcessor(Provider<PrincipalInfo> principalInfo,
                                             Provider<FlowAttributeRepository> attributes,
                                             PublicSelfServiceUserFactory userFactory,
                                             HelpdeskLogger logger) {
        this.principalInfo = principalInfo;
        this.attributes = attributes;
        this.userFactory = userFactory;
        this.logger = logger;
    }

    @Override
    public FlowProcessorResult preInitializeStep(FlowStep currentStep) {
        return ensureFlowIsAllowed(currentStep.stepResultFactory());
    }

    @Override
    public FlowProcessorResult postProcessInitializeStepResult(StepResult initResult, FlowStep currentStep) {
        return ensureFlowIsAllowed(currentStep.stepResultFactory());
    }

    @Override
    public FlowProcessorResult preStepMethod(FlowStep currentStep, String methodName, Collection<Object> arguments) {
        return ensureFlowIsAllowed(currentStep.stepResultFactory());
    }

    @Override
    public FlowProcessorResult postProcessStepResult(StepResult result, FlowStep currentStep) {
        return ensureFlowIsAllowed(currentStep.stepResultFactory());
    }

    private FlowProcessorResult ensureFlowIsAllowed(StepResultFactory stepResultFactory) {
        // Before identification, or while no factor has succeeded, there is no user to judge, so
        // the step result passes through unchanged.
        if (principalInfo.get().getKnownIdentity().isEmpty() || !hasSuccessfulFactorCheck()) {
            return FlowProcessorResult.unchangedResult();
        }
        UserIdentity identity = principalInfo.get().getKnownIdentity().get();
        // The factory is called again at every hook, so a restriction that stops holding mid-flow
        // is caught at the next step boundary or method call.
        PublicSelfServiceUser user = userFactory.createPublicSelfServiceUser(identity);
        if (user.isPublicSelfServiceAllowed()) {
            return FlowProcessorResult.unchangedResult();
        }

        logger.log(identity.id(), "Aborting public self-service flow because a restriction is no longer fulfilled.");
        // The error code is the violation's enum name. If the user is disallowed but reports no
        // violation, orElseThrow throws NoSuchElementException instead of producing a result.
        StepError error = user.getViolationIfPresent().map(PublicSelfServiceRestriction.ViolationCode::name).map(DynamicStepError::dynamicStepError).orElseThrow();
        return FlowProcessorResult.changedResult(stepResultFactory.fail(error).build());
    }

    /**
     * Returns false when the SuccessfullAuthenticationFactors attribute is missing or holds an
     * empty factor list, and true only when at least one factor is recorded.
     */
    private boolean hasSuccessfulFactorCheck() {
        return attributes.get()
            .tryGetAttribute(SuccessfullAuthenticationFactors.class)
            .map(methods -> !methods.getFactors().isEmpty())
            .orElse(false);
    }
}
