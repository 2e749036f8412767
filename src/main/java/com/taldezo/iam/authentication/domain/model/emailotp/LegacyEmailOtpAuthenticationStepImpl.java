/*
 * Backs an email OTP authentication step by handing session creation, initialization and OTP
 * checking to the adapter from an injected provider. It then writes the user's email address into
 * the result's additional attributes, masked when a masking is present. The address is read from
 * the adapter's current step session, so that session must already hold an
 * EmailOtpAuthenticatorSession when initialize or checkOtp runs.
 */
package com.taldezo.iam.authentication.domain.model.emailotp;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.application.configuration.emailotp.LegacyEmailOtpAuthenticationStepConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.common.domain.model.masking.StringMasking;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.misc.impl.authen.EmailOtpAuthenticator;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.otp.GenericOtpCheckingStep;
import com.taldezo.iam.flow.shared.domain.model.otp.OtpCheckingAdapter;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.Builder;

@LogicForConfig(LegacyEmailOtpAuthenticationStepConfig.class)
@Builder
public class LegacyEmailOtpAuthenticationStepImpl implements GenericOtpCheckingStep {

    /**
     * Each method calls get() on these providers, so the instance used is whatever the provider
     * yields at that call rather than one captured at construction.
     */
    private final Provider<OtpCheckingAdapter> otpAuthentication;
    private final Provider<AuthenticationMethod> authMethod;
    private final Provider<Optional<StringMasking>> masking;

    @Inject
    public LegacyEmailOtpAuthenticationStepImpl(Provider<OtpCheckingAdapter> otpAuthentication, Provider<AuthenticationMethod> authMethod, Provider<Optional<StringMasking>> masking) {
        this.otpAuthentication = otpAuthentication;
        this.authMethod = authMethod;
        this.masking = masking;
    }

    @Override
    public Optional<StepSession> createSession() {
        return otpAuthentication.get().createSession();
    }

    @Override
    public AuthenticationStepResult initialize() {
        // After initialization the email address is always added, whatever the result type.
        var result = otpAuthentication.get().initialize(stepResultFactory());
        addAdditionalAttributes(result);
        return result;
    }

    @Override
    public AuthenticationStepResult checkOtp(UnverifiedOtp unverifiedOtp) {
        AuthenticationStepResult result = otpAuthentication.get().checkOtp(unverifiedOtp, stepResultFactory());
        // Only a FAIL_RETRY result gets the email address; any other result type is returned
        // exactly as the adapter built it.
        if (result.hasType(StepResult.StepResultType.FAIL_RETRY)) {
            addAdditionalAttributes(result);
        }
        return result;
    }

    private void addAdditionalAttributes(AuthenticationStepResult result) {
        // The attribute is put into the map of the result passed in, so the caller's own result
        // object carries it. Without a masking the raw address is stored.
        var address = emailAddressFromSession();
        // the address is masked if a masking is configured
        result.additionalAttributes().put("emailAddress", masking.get().map(m -> m.mask(address)).orElse(address));
    }

    private String emailAddressFromSession() {
        // The cast throws ClassCastException if the adapter's authentication session is of any
        // other type.
        return ((EmailOtpAuthenticator.EmailOtpAuthenticatorSession) otpAuthentication.get().getStepSession().get().getAuthenticationSession()).getEmailAddressAsString();
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    @Override
    public String getDescription() {
        return "Legacy Email OTP Authentication Step";
    }


    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // Both initialize and checkOtp pass this factory to the adapter, so their results are
        // tagged with the OTP_EMAIL factor detail.
        return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.OTP_EMAIL);
    }
}
