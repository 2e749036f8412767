/*
 * Runs a device token challenge-response check. `initialize` asks the client for a device token
 * response, `getChallenge` creates a challenge for a device id and stores it in the step session,
 * and `checkResponseJwt` takes that challenge and checks a signed response JWT against it. When
 * the principal already has a known identity, the JWT is checked for that user. Otherwise the user
 * is looked up through the challenge's device token id, turned into a public self-service user
 * and, on success, handed back to the flow as an identification result. A user with a public
 * self-service restriction is rejected before the JWT is checked. `getChallenge` must come before
 * `checkResponseJwt`, and a second `getChallenge` while a challenge is pending fails as an
 * unexpected call.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.domain.model.step.DynamicStepError;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.CheckDeviceTokenJwtRequest;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenAuthStepSession;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenChallenge;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenVerificationStep;
import com.taldezo.iam.flow.shared.domain.service.devicetoken.DeviceTokenAuthenticationService;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;
import com.taldezo.iam.publicselfservice.application.configuration.steps.DeviceTokenIdentityVerificationStepConfig;
import com.taldezo.iam.publicselfservice.domain.service.PublicSelfServiceUserFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Optional;

/**
 * Verify identity with a device token, either for an already identified user or by identifying the user
 * from the device token.
 */
@LogicForConfig(DeviceTokenIdentityVerificationStepConfig.class)
public final class DeviceTokenIdentityVerificationStep implements DeviceTokenVerificationStep, IdentityProvidingFlowStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(DeviceTokenIdentityVerificationStep.class);

    /**
     * Every dependency is held as a provider and resolved with `get()` at the point of use, not at
     * construction.
     */
    private final Provider<PrincipalInfo> principalInfo;
    private final Provider<PublicSelfServiceUser> user;
    private final Provider<PublicSelfServiceUserFactory> userFactory;
    private final Provider<DeviceTokenAuthStepSession> stepSession;
    private final Provider<IdentityProvidingService> identificationService;
    private final Provider<DeviceTokenAuthenticationService> deviceTokenAuthenticationService;
    private final Provider<AuthenticationMethod> authMethod;

    @Inject
    @Builder
    public DeviceTokenIdentityVerificationStep(Provider<PublicSelfServiceUser> user,
                                               Provider<PublicSelfServiceUserFactory> userFactory,
                                               Provider<DeviceTokenAuthStepSession> stepSession,
                                               Provider<PrincipalInfo> principalInfo,
                                               Provider<IdentityProvidingService> identificationService,
                                               Provider<DeviceTokenAuthenticationService> deviceTokenAuthenticationService,
                                               Provider<AuthenticationMethod> authMethod) {
        this.user = user;
        this.userFactory = userFactory;
        this.stepSession = stepSession;
        this.principalInfo = principalInfo;
        this.identificationService = identificationService;
        this.deviceTokenAuthenticationService = deviceTokenAuthenticationService;
        this.authMethod = authMethod;
    }

    /**
     * The session holds the challenge between `getChallenge` and `checkResponseJwt`, and that
     * challenge is what lets both guards tell which call is allowed.
     */
    public Optional<StepSession> createSession() {
        return Optional.of(new DeviceTokenAuthStepSession());
    }

    @Override
    public AuthenticationStepResult initialize() {
        // No challenge is created here, so the client still has to call `getChallenge` before it
        // can send a response.
        return stepResultFactory()
            .stay(DeviceTokenVerificationStepActions.DEVICE_TOKEN_RESPONSE_REQUIRED)
            .build();
    }

    @Override
    public AuthenticationStepResult getChallenge(String deviceId) {
        // A pending challenge blocks a new one, so the challenge stored in the session is not
        // replaced before it is checked.
        if (stepSession.get().isExpectingVerification()) {
            return stepResultFactory()
                .failDueToUnexpectedCall("Already created a challenge for device token step session.")
                .build();
        }
        // The challenge is kept in the session for `checkResponseJwt`, and only its value and
        // validity end go back to the client as result data.
        DeviceTokenChallenge challenge = deviceTokenAuthenticationService.get().createChallenge(deviceId);
        stepSession.get().setChallenge(challenge);
        return stepResultFactory()
            .stay(DeviceTokenVerificationStepActions.DEVICE_TOKEN_RESPONSE_REQUIRED)
            .resultData(DeviceTokenStepChallenge.deviceTokenChallenge(challenge.getChallenge(), challenge.getValidTo()))
            .build();
    }

    @Override
    public AuthenticationStepResult checkResponseJwt(String responseJwt) {
        // Without a stored challenge there is nothing to verify the JWT against, so the call is
        // rejected as out of order.
        if (!stepSession.get().isExpectingVerification()) {
            return stepResultFactory()
                .failDueToUnexpectedCall("No device token challenge in session. Get a challenge first.")
                .build();
        }
        DeviceTokenChallenge challenge = stepSession.get().retrieveChallenge();

        // A known identity picks the path that checks the JWT for that user; otherwise the device
        // token itself has to identify the user.
        if (principalInfo.get().getKnownIdentity().isPresent()) {
            return checkResponseForIdentifiedUser(responseJwt, challenge);
        }
        return identifyUserAndCheckResponse(responseJwt, challenge);
    }

    private AuthenticationStepResult checkResponseForIdentifiedUser(String responseJwt, DeviceTokenChallenge challenge) {
        // The restriction is checked first, so a restricted user gets the restriction error even
        // when the JWT would be valid.
        if (user.get().isPublicSelfServiceAllowed()) {
            String username = user.get().getIdentity().id().getValue();

            if (!isResponseCorrect(responseJwt, username, challenge)) {
                LOG.info("Device token verification for user %s failed.".formatted(LogUtil.logSafeQuote(username)));
                return stepResultFactory()
                    .fail(DeviceTokenVerificationStepErrors.DEVICE_TOKEN_VERIFICATION_FAILED)
                    .build();
            }
            // Plain success without identity data, because the flow already knows who the user is.
            return stepResultFactory().success().build();
        }
        return stepErrorForRestrictedUser(user.get());
    }

    private AuthenticationStepResult identifyUserAndCheckResponse(String responseJwt, DeviceTokenChallenge challenge) {
        // The user comes from the device token id stored in the challenge, not from anything the
        // client sends with the JWT.
        Optional<UserIdentity> identifyResult = identifyUserWithDeviceId(challenge.getDeviceTokenId());

        // An unknown or disabled token gives the same error as a wrong signature, so the response
        // does not show which of the two happened.
        if (identifyResult.isEmpty()) {
            return stepResultFactory()
                .fail(DeviceTokenVerificationStepErrors.DEVICE_TOKEN_VERIFICATION_FAILED)
                .build();
        }

        // The factory works out the public self-service restrictions for the identified user
        // before the JWT is checked.
        PublicSelfServiceUser createdPublicSelfServiceUser = userFactory.get().createPublicSelfServiceUser(identifyResult.get());
        if (!createdPublicSelfServiceUser.isPublicSelfServiceAllowed()) {
            return stepErrorForRestrictedUser(createdPublicSelfServiceUser);
        }
        // The JWT is checked against the identified user's id, not against the username that the
        // token lookup returned.
        String username = identifyResult.get().id().getValue();
        if (!isResponseCorrect(responseJwt, username, challenge)) {
            LOG.info("Device token verification for user %s failed.".formatted(LogUtil.logSafeQuote(username)));
            return stepResultFactory()
                .fail(DeviceTokenVerificationStepErrors.DEVICE_TOKEN_VERIFICATION_FAILED)
                .build();
        }

        // Wrapping the identification result lets the flow take over the identity that this step
        // found.
        return stepResultFactory()
            .asAuthenticationStepResult(userIdentifiedSuccessResult(identifyResult.get()))
            .build();
    }

    /**
     * Goes from device token id to username to user identity. A token without a user gives an
     * empty result, while a username that the identification service cannot resolve throws a
     * `FailureException` naming the failure's error.
     */
    private Optional<UserIdentity> identifyUserWithDeviceId(String deviceTokenId) {
        Optional<String> username = deviceTokenAuthenticationService.get().findUserWithDeviceToken(deviceTokenId);
        if (username.isEmpty()) {
            LOG.info("No valid and enabled token found for device token %s.".formatted(deviceTokenId));
            return Optional.empty();
        }

        IdentificationResult identifyResult = identificationService.get().tryIdentify(ProvidedUsername.providedUsernameOf(username.get()));
        UserIdentity userIdentity = identifyResult.getUserIdentity()
            .orElseThrow(() -> new FailureException("The user named %s which was retrieved for device token %s could not be identified. Reason: %s."
                    .formatted(username.get(), deviceTokenId, identifyResult.getFailure().orElseThrow().error().name())));

        return Optional.of(userIdentity);
    }

    /**
     * A user who is refused public self-service but has no violation breaks the model's own rule,
     * so this throws instead of returning an error.
     */
    private PublicSelfServiceRestriction.ViolationCode getViolationCode(PublicSelfServiceUser publicSelfServiceUser) {
        return publicSelfServiceUser.getViolationIfPresent()
            .orElseThrow(() -> new FailureException("Public self-service not allowed but no violation found."));
    }

    /**
     * The violation code is always logged, but it is shown to the client only when
     * `getViolationToReport` yields one; otherwise the generic verification error is returned.
     * Both results set `isFailedFactor(false)`, unlike a wrong JWT.
     */
    private AuthenticationStepResult stepErrorForRestrictedUser(PublicSelfServiceUser publicSelfServiceUser) {
        LOG.info("Rejecting user identification because of a public self-service restriction violation: " + getViolationCode(publicSelfServiceUser));
        Optional<PublicSelfServiceRestriction.ViolationCode> violationToReport = publicSelfServiceUser.getViolationToReport();
        if (violationToReport.isPresent()) {
            return stepResultFactory().fail(DynamicStepError.dynamicStepError(violationToReport.get().name()))
                .isFailedFactor(false)
                .build();
        }
        return stepResultFactory()
            .fail(DeviceTokenVerificationStepErrors.DEVICE_TOKEN_VERIFICATION_FAILED)
            .isFailedFactor(false)
            .build();
    }

    /**
     * The username and the response JWT travel together in one request, and the service checks
     * them against the stored challenge.
     */
    private boolean isResponseCorrect(String responseJwt, String username, DeviceTokenChallenge challenge) {
        CheckDeviceTokenJwtRequest signedChallengeWithUsername =
            new CheckDeviceTokenJwtRequest(username, responseJwt);
        return deviceTokenAuthenticationService.get().isDeviceTokenJwtCorrect(signedChallengeWithUsername, challenge);
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    public String getDescription() {
        return "Device Token Identity Verification Step";
    }

    /**
     * Each call builds a new factory, and every result of this step is tagged with the
     * `CRAM_DEVICE` factor detail.
     */
    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.CRAM_DEVICE);
    }
}
