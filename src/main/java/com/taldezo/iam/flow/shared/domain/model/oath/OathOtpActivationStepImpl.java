/*
 * Implements the OATH OTP activation step as an authentication flow step. On initialize it asks
 * OathOtpActivationService for activation data. If that succeeds, the flow stays on this step with
 * action OATH_OTP_ACTIVATION_REQUIRED, and the QR image and shared secret are attached as extra
 * result attributes. If creation fails, the step ends with OATH_OTP_ACTIVATION_FAILED. complete
 * then verifies the submitted OTP through the same service and maps the verifier response to
 * success, a retry or a failure. Every result is built from a factory bound to the OTP_OATH factor
 * detail.
 */
package com.taldezo.iam.flow.shared.domain.model.oath;

import static com.taldezo.iam.flow.shared.domain.model.oath.OathOtpActivationStepImpl.OathOtpErrors.OATH_OTP_ACTIVATION_FAILED;
import static com.taldezo.iam.flow.shared.domain.model.oath.OathOtpActivationStepImpl.OathOtpErrors.OATH_OTP_WRONG;
import static com.taldezo.iam.flow.shared.domain.model.oath.OathOtpActivationStepImpl.OathOtpStepActions.OATH_OTP_ACTIVATION_REQUIRED;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.application.configuration.oath.OathOtpActivationStepConfig;
import com.taldezo.iam.flow.shared.domain.service.oath.OathOtpActivationService;
import com.taldezo.iam.flow.shared.domain.service.oath.OathOtpActivationService.ActivationError;
import com.taldezo.iam.flow.shared.domain.service.oath.OathOtpActivationService.OathActivationData;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(OathOtpActivationStepConfig.class)
public class OathOtpActivationStepImpl implements OathOtpActivationStep, AuthenticationFlowStep {

    // Keys for additional parameters of the step result
    private static final String IMAGE_ATTRIBUTE = "activationImage";
    private static final String CODE_ATTRIBUTE = "activationCode";

    private final Provider<AuthenticationMethod> authMethod;
    private final Provider<OathOtpActivationService> oathOtpService;

    @Inject
    public OathOtpActivationStepImpl(Provider<AuthenticationMethod> authMethod,
                                     Provider<OathOtpActivationService> oathOtpService) {
        this.authMethod = authMethod;
        this.oathOtpService = oathOtpService;
    }

    /**
     * Callback for the initalization of this flow step. Creates and attaches the activation code and the activation image to the
     * step result.
     *
     * @return the step result of this flow step
     */
    @Override
    public AuthenticationStepResult initialize() {
        Result<OathActivationData, ActivationError> result = oathOtpService.get().createActivationData();
        // The ActivationError is not inspected, so any kind of creation error gives the same
        // OATH_OTP_ACTIVATION_FAILED result with no attributes attached.
        if (result.isFailure()) {
            return stepResultFactory().fail(OATH_OTP_ACTIVATION_FAILED).build();
        }
        // stay keeps the flow on this step so that an OTP can later be submitted through complete.
        // The attributes are added to the builder before build produces the result.
        return addAdditionalAttributes(stepResultFactory().stay(OATH_OTP_ACTIVATION_REQUIRED), result.get()).build();
    }

    /**
     * Each flow starts with an empty activation session, and this class never puts credential data
     * into it.
     */
    public Optional<StepSession> createSession() {
        return Optional.of(new OathOtpActivationStepSession());
    }

    @Override
    public String getDescription() {
        return "Activates an OATH OTP token.";
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // A new factory is created on every call, so every result of this step carries the
        // OTP_OATH factor detail.
        return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.OTP_OATH);
    }

    @Override
    public AuthenticationStepResult complete(UnverifiedOtp unverifiedOtp) {
        // The OTP is passed on as its raw value, and the service's verifier alone decides whether
        // it is accepted.
        TokenVerifierResponse verifierResponse = oathOtpService.get().verifyToken(unverifiedOtp.rawValue());
        return switch (verifierResponse) {
            case TOKEN_ACCEPTED ->
                stepResultFactory().success().build();
            // A denied token can be retried: failRetry reports OATH_OTP_WRONG and asks for another
            // OTP with the same activation action.
            case TOKEN_DENIED -> stepResultFactory()
                    .failRetry(OATH_OTP_WRONG, OATH_OTP_ACTIVATION_REQUIRED)
                    .build();
            // Any verifier response other than accepted or denied ends the step as a failure
            // without a retry.
            default -> stepResultFactory().fail(OATH_OTP_ACTIVATION_FAILED).build();
        };
    }

    /**
     * These constants differ from the same-named ones in OathOtpAuthenticationStep because they
     * belong to a different enum type.
     */
    public enum OathOtpErrors implements StepError {
        OATH_OTP_ACTIVATION_FAILED,
        OATH_OTP_WRONG
    }

    public enum OathOtpStepActions implements StepAction {
        OATH_OTP_ACTIVATION_REQUIRED
    }

    /**
     * Writes the encoded QR code under activationImage and the shared secret under activationCode.
     * The builder is changed in place and returned, so the call can be chained into build.
     */
    private static AuthenticationStepResultBuilder addAdditionalAttributes(AuthenticationStepResultBuilder builder, OathActivationData result) {
        builder.addAdditionalAttribute(IMAGE_ATTRIBUTE, result.asEncodedQrCode());
        builder.addAdditionalAttribute(CODE_ATTRIBUTE, result.sharedSecret());
        return builder;
    }
}
