/*
 * Supplies the default screen for authentication-related flow steps. A fixed table keys each step
 * configuration type, sometimes narrowed to one step action, to a builder that yields
 * StepUiSettings for a known UI path, sometimes with extra attributes. When asked for the UI of a
 * step, createUiSettings fetches the current GlobalUiAttributes from its provider. It passes the
 * step config, those attributes, the requested action and the whole table to
 * StepUiSettingsFactory, and returns what the factory produces. The nested definition class
 * publishes that same table's keys as the screen configs this creator covers, so both views change
 * together whenever an entry is added or removed.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FAAdditionalActivationStepConfig;
import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FAUserFactorAuthenticationStepConfig;
import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FAUsernamelessQrCodeAuthenticationStepConfig;
import com.taldezo.iam.authentication.application.configuration.cronto.CrontoAuthStepConfig;
import com.taldezo.iam.authentication.application.configuration.emailotp.EmailOtpAuthenticationStepConfig;
import com.taldezo.iam.authentication.application.configuration.emailotp.LegacyEmailOtpAuthenticationStepConfig;
import com.taldezo.iam.authentication.application.configuration.fido.FidoAuthenticationStepConfig;
import com.taldezo.iam.authentication.application.configuration.fido.FidoPasswordlessAuthenticationStepConfig;
import com.taldezo.iam.authentication.application.configuration.identification.UserIdentifyingFidoStepConfig;
import com.taldezo.iam.authentication.application.configuration.kerberos.KerberosAuthStepConfig;
import com.taldezo.iam.authentication.application.configuration.migration.MigrationSelectionStepConfig;
import com.taldezo.iam.authentication.application.configuration.mtan.MtanAuthStepConfig;
import com.taldezo.iam.authentication.application.configuration.password.HttpBasicAuthenticationStepConfig;
import com.taldezo.iam.authentication.application.configuration.password.MandatoryPasswordChangeStepConfig;
import com.taldezo.iam.authentication.application.configuration.password.PasswordAuthenticationStepConfig;
import com.taldezo.iam.authentication.application.configuration.password.UsernamePasswordAuthenticationStepConfig;
import com.taldezo.iam.authentication.application.configuration.password.UsernamePasswordFidoStepConfig;
import com.taldezo.iam.authentication.application.configuration.password.VoluntaryPasswordChangeStepConfig;
import com.taldezo.iam.authentication.application.configuration.secretquestions.SecretQuestionsProvisioningStepConfig;
import com.taldezo.iam.authentication.application.configuration.vasco.VascoOtpAuthStepConfig;
import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAAuthenticationStep.Airlock2FAAuthenticationStepAction;
import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUserFactorAuthenticationStep.Airlock2FAUserFactorAuthenticationStepAction;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FAActivationStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FADeviceEditStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoActivationStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoPushActivationStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.identification.UserIdentifyingStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.matrix.MatrixAuthStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.oath.OathOtpActivationStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.oath.OathOtpAuthStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.radiusotp.RadiusOtpAuthStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.selection.SelectionStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.FidoCredentialDisplayNameChangeStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.FidoRegistrationStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.MtanVerificationStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.email.EmailChangeVerificationStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.termsofservice.TermsOfServiceStepConfig;
import com.taldezo.iam.flow.ui.api.domain.model.step.KnownStepUiPath;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.CreatableScreenConfigsDefinition;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.ScreenConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiSettingsCreator;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiSettingsFactory;
import com.taldezo.iam.flow.ui.infrastructure.settings.SimpleDefaultUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.DefaultUiCreator;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentStepConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2SsoStepConfig;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2UserIdentifyingStepConfig;
import com.taldezo.iam.ssi.application.configuration.step.SsiAuthenticationStepConfig;
import com.taldezo.iam.ssi.application.configuration.step.SsiPasswordlessAuthenticationStepConfig;
import com.taldezo.iam.ssi.application.configuration.step.SsiPersistedIssuanceStepConfig;
import com.taldezo.iam.ssi.application.configuration.step.SsiVerificationStepConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import static com.taldezo.iam.flow.api.domain.model.step.GenericStepAction.NAVIGATION_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.cronto.CrontoActivationStep.CrontoActivationStepActions.CRONTO_ACTIVATION_COMPLETE_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.cronto.CrontoActivationStep.CrontoActivationStepActions.CRONTO_ACTIVATION_START_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.cronto.CrontoActivationStep.CrontoActivationStepActions.CRONTO_ACTIVATION_START_WITHOUT_LETTER_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.cronto.CrontoCheckingStep.CrontoAuthStepActions.CRONTO_DEVICE_CHOICE_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.cronto.CrontoPushActivationStep.CrontoPushActivationStepActions.CRONTO_PUSH_ACTIVATION_POSSIBLE;
import static com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep.MtanAuthStepActions.MTAN_OTP_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep.MtanAuthStepActions.MTAN_TOKEN_CHOICE_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.step.access.AccessFlowStep.AccessStepActions.ACCESS_CALL_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.step.acknowledgemessage.AcknowledgeMessageStep.AcknowledgeMessageStepActions.MESSAGE_ACKNOWLEDGMENT_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.step.mtan.MtanVerificationStep.MtanVerificationStepActions.MTAN_REGISTRATION_IAK_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.step.mtan.MtanVerificationStep.MtanVerificationStepActions.MTAN_REGISTRATION_OTP_REQUIRED;
import static com.taldezo.iam.flow.ui.infrastructure.service.ui.ScreenConfig.screenConfigOf;
import static com.taldezo.iam.flow.ui.infrastructure.settings.SimpleDefaultUiSettings.defaultFlowUiWithPath;
import static com.taldezo.iam.oauth2.domain.model.provider.OAuth2ConsentStep.OAuth2ConsentStepActions.OAUTH2_AUTHORIZATION_SERVER_LOCAL_CONSENT_REQUIRED;
import static com.taldezo.iam.oauth2.domain.model.provider.OAuth2ConsentStep.OAuth2ConsentStepActions.OAUTH2_AUTHORIZATION_SERVER_REMOTE_CONSENT_REQUIRED;
import static com.taldezo.iam.ssi.domain.model.step.SsiIssuanceStep.SsiIssuanceActions.SSI_CREDENTIAL_ACCEPTANCE_REQUIRED;
import static com.taldezo.iam.ssi.domain.model.step.SsiVerificationStep.SsiVerificationActions.SSI_PROOF_VERIFICATION_REQUIRED;
import static java.util.Map.entry;

/**
 * Provides the default UI (set of screens) for all known {@link FlowStep}s using
 * {@link StepUiSettingsFactory#createStepUiSettings(FlowStepConfig, GlobalUiAttributes, StepAction, Map)} utility method.
 * <p>
 * In case of a new flow step implementation, a new UI type needs to be registered.
 *
 * @see KnownStepUiPath
 */
@DefaultUiCreator(DefaultAuthenticationStepUiSettingsCreator.AuthenticationStepUiSettingsCreatorScreenConfigDefinition.class)
public final class DefaultAuthenticationStepUiSettingsCreator implements StepUiSettingsCreator {

    public static final class AuthenticationStepUiSettingsCreatorScreenConfigDefinition implements
            CreatableScreenConfigsDefinition {

        /**
         * Each element is one table key. For example, OAuth2SsoStepConfig appears twice, once bare
         * and once paired with MESSAGE_ACKNOWLEDGMENT_REQUIRED. Both end up as separate elements,
         * because the table could only be built if ScreenConfig treats those two keys as unequal.
         */
        @Override
        public Set<ScreenConfig> creatableScreenConfigs() {
            // The key set of a Map.ofEntries map is unmodifiable, so callers cannot add or drop
            // screens through it. Its iteration order is unspecified, so consumers must not rely
            // on the order in which the entries are written below.
            return DEFAULT_UIS.keySet();
        }
    }

    /**
     * Attribute key whose value is read from the password change config each time the builder
     * runs. For a MandatoryPasswordChangeStepConfig whose isOldPasswordRequired() returns false,
     * the PASSWORD_CHANGE screen gets the extra map {oldPasswordRequired=false}; the voluntary
     * change config uses the same key and path. Both producing lambdas cast their argument to
     * their own config class, so handing one any other config type throws ClassCastException, and
     * each must stay under the key for its own class.
     */
    private static final String OLD_PASSWORD_REQUIRED_KEY = "oldPasswordRequired";
    /**
     * Attribute key set to the constant true for both 2FA activation configs, the plain and the
     * additional one. Its value never depends on the config, because the lambdas producing it
     * ignore their argument.
     */
    private static final String SHOW_APP_DEVICE_ACTIVATION_LINK = "showAppDeviceActivationLink";
    /**
     * Attribute key set to true only for the two polling actions of the 2FA user factor config.
     * The passcode, device choice and QR code actions of that same config get their screens with
     * no extra attributes.
     */
    private static final String SHOW_APP_APPROVAL_LINK = "showAppApprovalLink";

    /**
     * Held as a Provider rather than a GlobalUiAttributes instance, so the attributes are looked
     * up when a UI is built instead of being fixed when this creator is constructed.
     * createUiSettings calls get() once per invocation.
     */
    private final Provider<GlobalUiAttributes> globalUiAttributes;

    /**
     * Only stores the provider and never calls get(), so constructing the creator does not need
     * GlobalUiAttributes to be obtainable at that moment.
     */
    @Inject
    public DefaultAuthenticationStepUiSettingsCreator(final Provider<GlobalUiAttributes> globalUiAttributes) {
        this.globalUiAttributes = globalUiAttributes;
    }

    /**
     * Keys pair a step config class with an optional StepAction through screenConfigOf. Values
     * come from defaultFlowUiWithPath, given either a path alone or a path plus a function that
     * turns the step config into an extra attribute map. Several keys share one path:
     * SSI_VERIFICATION serves three SSI configs, and ACCESS serves both access-call configs.
     * Map.ofEntries throws IllegalArgumentException on a duplicate key and NullPointerException on
     * a null key or value, so any clash here makes class initialisation fail.
     */
    private static final Map<ScreenConfig, BiFunction<FlowStepConfig, GlobalUiAttributes, StepUiSettings>> DEFAULT_UIS = Map
            .ofEntries(entry(screenConfigOf(SelectionStepConfig.class),
                            defaultFlowUiWithPath(KnownStepUiPath.SELECTION)), entry(screenConfigOf(MigrationSelectionStepConfig.class),
                            defaultFlowUiWithPath(KnownStepUiPath.MIGRATION_SELECTION)), entry(
                            screenConfigOf(Airlock2FAActivationStepConfig.class),
                            SimpleDefaultUiSettings.defaultFlowUiWithPath(KnownStepUiPath.AIRLOCK_2FA_MIGRATION,
                                    u -> Map.of(SHOW_APP_DEVICE_ACTIVATION_LINK, true))), entry(
                            screenConfigOf(Airlock2FAAdditionalActivationStepConfig.class),
                    SimpleDefaultUiSettings.defaultFlowUiWithPath(KnownStepUiPath.AIRLOCK_2FA_ADDITIONAL_ACTIVATION,
                            u -> Map.of(SHOW_APP_DEVICE_ACTIVATION_LINK, true))), entry(
                    screenConfigOf(Airlock2FADeviceEditStepConfig.class),
                            defaultFlowUiWithPath(KnownStepUiPath.AIRLOCK_2FA_DEVICE_EDIT)),
                    entry(screenConfigOf(Airlock2FAUserFactorAuthenticationStepConfig.class,
                            Airlock2FAAuthenticationStepAction.AIRLOCK_2FA_POLLING_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.AIRLOCK_2FA_CHALLENGE_ONLY, u -> Map.of(SHOW_APP_APPROVAL_LINK, true))),
                    entry(screenConfigOf(Airlock2FAUserFactorAuthenticationStepConfig.class,
                            Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.AIRLOCK_2FA_CHALLENGE, u -> Map.of(SHOW_APP_APPROVAL_LINK, true))),
                    entry(screenConfigOf(Airlock2FAUserFactorAuthenticationStepConfig.class,
                            Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_PASSCODE_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.AIRLOCK_2FA_PASSCODE)),
                    entry(screenConfigOf(Airlock2FAUserFactorAuthenticationStepConfig.class,
                            Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.AIRLOCK_2FA_DEVICE_SELECTION)),
                    entry(screenConfigOf(Airlock2FAUserFactorAuthenticationStepConfig.class,
                            Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_QR_CODE_OTP_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.AIRLOCK_2FA_QRCODE_ONLY)),
                    entry(screenConfigOf(Airlock2FAUserFactorAuthenticationStepConfig.class,
                            Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_PASSCODE_OR_QR_CODE_OTP_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.AIRLOCK_2FA_PASSCODE)),
                    entry(screenConfigOf(Airlock2FAUsernamelessQrCodeAuthenticationStepConfig.class),
                            defaultFlowUiWithPath(KnownStepUiPath.AIRLOCK_2FA_USERNAMELESS)),

                    entry(screenConfigOf(CrontoActivationStepConfig.class, CRONTO_ACTIVATION_START_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.CRONTO_ACTIVATION)),
                    entry(screenConfigOf(CrontoActivationStepConfig.class, CRONTO_ACTIVATION_START_WITHOUT_LETTER_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.CRONTO_ACTIVATION_ON_SCREEN)),
                    entry(screenConfigOf(CrontoActivationStepConfig.class, CRONTO_ACTIVATION_COMPLETE_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.CRONTO_ACTIVATION_COMPLETE)),
                    entry(screenConfigOf(CrontoPushActivationStepConfig.class, CRONTO_PUSH_ACTIVATION_POSSIBLE),
                            defaultFlowUiWithPath(KnownStepUiPath.CRONTO_PUSH_ACTIVATION)),
                    entry(screenConfigOf(CrontoAuthStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.CRONTO_CHALLENGE)),
                    entry(screenConfigOf(CrontoAuthStepConfig.class, CRONTO_DEVICE_CHOICE_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.CRONTO_SELECTION)),

                    entry(screenConfigOf(LegacyEmailOtpAuthenticationStepConfig.class),
                            defaultFlowUiWithPath(KnownStepUiPath.OTP_EMAIL)),
                    entry(screenConfigOf(EmailOtpAuthenticationStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.EMAIL_OTP)),
                    entry(screenConfigOf(EmailChangeVerificationStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.EMAIL_VERIFICATION_OTP_CHECK)),
                    entry(screenConfigOf(RadiusOtpAuthStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.OTP)),

                    entry(screenConfigOf(MandatoryPasswordChangeStepConfig.class),
                            defaultFlowUiWithPath(KnownStepUiPath.PASSWORD_CHANGE,
                                    c -> Map.of(OLD_PASSWORD_REQUIRED_KEY, ((MandatoryPasswordChangeStepConfig) c).isOldPasswordRequired()))),
                    entry(screenConfigOf(VoluntaryPasswordChangeStepConfig.class),
                            defaultFlowUiWithPath(KnownStepUiPath.PASSWORD_CHANGE,
                                    c -> Map.of(OLD_PASSWORD_REQUIRED_KEY, ((VoluntaryPasswordChangeStepConfig) c).isOldPasswordRequired()))),

                    entry(screenConfigOf(TermsOfServiceStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.TERMS_OF_SERVICE)),

                    entry(screenConfigOf(MatrixAuthStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.MATRIX)),
                    entry(screenConfigOf(MtanAuthStepConfig.class, MTAN_OTP_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.MTAN)),
                    entry(screenConfigOf(MtanAuthStepConfig.class, MTAN_TOKEN_CHOICE_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.MTAN_SELECTION)),
                    entry(screenConfigOf(OathOtpAuthStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.OATH_OTP)),
                    entry(screenConfigOf(OathOtpActivationStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.OATH_OTP_ACTIVATION)),
                    entry(screenConfigOf(UsernamePasswordAuthenticationStepConfig.class),
                            defaultFlowUiWithPath(KnownStepUiPath.PASSWORD)),
                    entry(screenConfigOf(UsernamePasswordFidoStepConfig.class),
                            defaultFlowUiWithPath(KnownStepUiPath.PASSWORD_FIDO_CONDITIONAL)),
                    entry(screenConfigOf(SecretQuestionsProvisioningStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.SECRET_QUESTIONS)),

                    entry(screenConfigOf(MtanVerificationStepConfig.class, MTAN_REGISTRATION_OTP_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.MTAN_REGISTRATION_VERIFICATION_OTP)),
                    entry(screenConfigOf(MtanVerificationStepConfig.class, MTAN_REGISTRATION_IAK_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.MTAN_REGISTRATION_VERIFICATION_IAK)),

                    entry(screenConfigOf(VascoOtpAuthStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.VASCO_OTP)),

                    entry(screenConfigOf(FidoAuthenticationStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.FIDO)),
                    entry(screenConfigOf(FidoPasswordlessAuthenticationStepConfig.class),
                            defaultFlowUiWithPath(KnownStepUiPath.FIDO_PASSWORDLESS)),
                    entry(screenConfigOf(FidoRegistrationStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.FIDO_REGISTRATION)),
                    entry(screenConfigOf(FidoCredentialDisplayNameChangeStepConfig.class),
                            defaultFlowUiWithPath(KnownStepUiPath.FIDO_CREDENTIAL_EDIT)),

                    entry(screenConfigOf(AcknowledgeMessageStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.MESSAGE)),

                    entry(screenConfigOf(OAuth2SsoStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.OAUTH2_CLIENT_REDIRECT)),
                    entry(screenConfigOf(OAuth2SsoStepConfig.class, MESSAGE_ACKNOWLEDGMENT_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.MESSAGE)),
                    entry(screenConfigOf(OAuth2ConsentStepConfig.class, OAUTH2_AUTHORIZATION_SERVER_LOCAL_CONSENT_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.OAUTH2_CONSENT)),
                    entry(screenConfigOf(OAuth2ConsentStepConfig.class, OAUTH2_AUTHORIZATION_SERVER_REMOTE_CONSENT_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.OAUTH2_CONSENT_REDIRECT)),

                    entry(screenConfigOf(Saml2UserIdentifyingStepConfig.class, NAVIGATION_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.NAVIGATION_REDIRECT)),

                    entry(screenConfigOf(UserIdentifyingStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.USERNAME)),
                    entry(screenConfigOf(UserIdentifyingFidoStepConfig.class),
                            defaultFlowUiWithPath(KnownStepUiPath.USERNAME_FIDO_CONDITIONAL)),
                    entry(screenConfigOf(PasswordAuthenticationStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.PASSWORD_ONLY)),

                    entry(screenConfigOf(HttpBasicAuthenticationStepConfig.class, ACCESS_CALL_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.ACCESS)),
                    entry(screenConfigOf(KerberosAuthStepConfig.class, ACCESS_CALL_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.ACCESS)),

                    entry(screenConfigOf(SsiVerificationStepConfig.class, SSI_PROOF_VERIFICATION_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.SSI_VERIFICATION)),
                    entry(screenConfigOf(SsiAuthenticationStepConfig.class, SSI_PROOF_VERIFICATION_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.SSI_VERIFICATION)),
                    entry(screenConfigOf(SsiPasswordlessAuthenticationStepConfig.class, SSI_PROOF_VERIFICATION_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.SSI_VERIFICATION)),
                    entry(screenConfigOf(SsiPersistedIssuanceStepConfig.class, SSI_CREDENTIAL_ACCEPTANCE_REQUIRED),
                            defaultFlowUiWithPath(KnownStepUiPath.SSI_ISSUANCE))

            );

    /**
     * Builds the screen settings for one step config and the action the step currently requires.
     * The same config class can lead to different screens depending on the action. An
     * OAuth2ConsentStepConfig with OAUTH2_AUTHORIZATION_SERVER_LOCAL_CONSENT_REQUIRED maps to
     * OAUTH2_CONSENT, while the remote-consent action maps to OAUTH2_CONSENT_REDIRECT.
     */
    @Override
    public StepUiSettings createUiSettings(final FlowStepConfig stepConfig, final StepAction action) {
        // Resolves the global attributes afresh for this call and hands them to the shared
        // factory, together with the config, the action and the full static table. This method
        // adds no matching or fallback logic of its own, so the result when no key fits depends on
        // StepUiSettingsFactory alone.
        return StepUiSettingsFactory.createStepUiSettings(stepConfig, globalUiAttributes.get(), action, DEFAULT_UIS);
    }
}
