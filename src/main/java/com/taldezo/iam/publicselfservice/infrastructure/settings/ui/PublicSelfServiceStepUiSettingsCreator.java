/*
 * Chooses the default UI for steps used in public self-service flows by looking up the step's
 * config class, and for some steps also its current action, in a fixed table of screen configs to
 * UI settings factories. createUiSettings hands the step config, the global UI attributes fetched
 * at call time, the action and that table to the shared createStepUiSettings factory, which picks
 * the matching entry. The nested definition class exposes the same table's keys, so the set of
 * screens reported as creatable always matches the screens this creator can build.
 */
package com.taldezo.iam.publicselfservice.infrastructure.settings.ui;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.DefaultAirlock2FAApprovalStepActions.Actions;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoCheckingStep.CrontoAuthStepActions;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep.MtanAuthStepActions;
import com.taldezo.iam.flow.ui.api.domain.model.step.KnownStepUiPath;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.CreatableScreenConfigsDefinition;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.ScreenConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiSettingsCreator;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.DefaultUiCreator;
import com.taldezo.iam.publicselfservice.application.configuration.steps.CrontoPublicSelfServiceApprovalStealthStepConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.CrontoPublicSelfServiceApprovalStepConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.EmailIdentityVerificationStepConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.MatrixCardPublicSelfServiceApprovalStepConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.MtanPublicSelfServiceApprovalStepConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PasswordResetStepConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceFidoApprovalStepConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceOathOtpApprovalStepConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceUserIdentifyingStepConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceVascoOtpApprovalStepConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.SecretQuestionsIdentityVerificationStepConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.SelectionStepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.publicselfservice.application.configuration.steps.SmsIdentityVerificationStepConfig;
import com.taldezo.iam.ssi.application.configuration.step.SsiVerificationStepConfig;
import com.taldezo.iam.ssi.domain.model.step.SsiVerificationStep.SsiVerificationActions;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import static com.taldezo.iam.flow.ui.infrastructure.service.ui.ScreenConfig.screenConfigOf;
import static com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiSettingsFactory.createStepUiSettings;
import static com.taldezo.iam.flow.ui.infrastructure.settings.SimpleDefaultUiSettings.defaultFlowUiWithPath;
import static java.util.Map.entry;

/**
 * Step UI Presentation settings Builder for flow steps that may be used in public self-service flows only.
 */
@DefaultUiCreator(PublicSelfServiceStepUiSettingsCreator.PublicSelfServiceStepUiSettingsCreatorScreenConfigsDefinition.class)
public final class PublicSelfServiceStepUiSettingsCreator implements StepUiSettingsCreator {

    /**
     * Resolved through get() on every createUiSettings call instead of being captured once at
     * construction.
     */
    private final Provider<GlobalUiAttributes> globalUiAttributes;

    /**
     * Only the attributes provider is injected; the screen table is static and shared by every
     * instance.
     */
    @Inject
    public PublicSelfServiceStepUiSettingsCreator(Provider<GlobalUiAttributes> globalUiAttributes) {
        this.globalUiAttributes = globalUiAttributes;
    }

    /**
     * Keys are screen configs built from a step config class alone or from a class plus one
     * action, and each value is a factory that turns the step config and global attributes into
     * settings for one fixed UI path. Cronto approval has both a class-only key and a key for
     * CRONTO_DEVICE_CHOICE_REQUIRED, so the action passed in decides between the challenge and the
     * selection screen; Mtan and SSI have only action-specific keys. The five Airlock 2FA entries
     * pair the same actions with the same paths as the lookup in the Airlock 2FA UI service.
     * Map.ofEntries fails class initialization with IllegalArgumentException if two keys are
     * equal, so each class and action combination may appear only once, and the resulting map
     * cannot be changed at runtime.
     */
    private static final Map<ScreenConfig, BiFunction<FlowStepConfig, GlobalUiAttributes, StepUiSettings>> DEFAULT_UIS = Map.ofEntries(
            // User identification by login name only
            entry(screenConfigOf(PublicSelfServiceUserIdentifyingStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.USERNAME)),

            // Password reset
            entry(screenConfigOf(PasswordResetStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.PASSWORD)),
            // User data identifying
            entry(screenConfigOf(EmailIdentityVerificationStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.EMAIL)),
            entry(screenConfigOf(SmsIdentityVerificationStepConfig.class), defaultFlowUiWithPath(KnownStepUiPath.MTAN)),
            entry(screenConfigOf(SecretQuestionsIdentityVerificationStepConfig.class),
                    defaultFlowUiWithPath(KnownStepUiPath.SECRET_QUESTIONS)),
            entry(screenConfigOf(SelectionStepConfigForPublicSelfServiceFlows.class),
                    defaultFlowUiWithPath(KnownStepUiPath.SELECTION)),

            // Approvals
            entry(screenConfigOf(CrontoPublicSelfServiceApprovalStepConfig.class),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_CRONTO_CHALLENGE)),
            entry(screenConfigOf(CrontoPublicSelfServiceApprovalStepConfig.class,
                    CrontoAuthStepActions.CRONTO_DEVICE_CHOICE_REQUIRED),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_CRONTO_SELECTION)),
            entry(screenConfigOf(CrontoPublicSelfServiceApprovalStealthStepConfig.class),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_CRONTO_CHALLENGE)),
            entry(screenConfigOf(com.taldezo.iam.publicselfservice.application.configuration.steps
                            .Airlock2FAPublicSelfServiceApprovalStepConfig.class,
                    Actions.AIRLOCK_2FA_POLLING_REQUIRED),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_AIRLOCK_2FA_CHALLENGE_ONLY)),
            entry(screenConfigOf(com.taldezo.iam.publicselfservice.application.configuration.steps
                            .Airlock2FAPublicSelfServiceApprovalStepConfig.class,
                    Actions.AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_AIRLOCK_2FA_CHALLENGE)),
            entry(screenConfigOf(com.taldezo.iam.publicselfservice.application.configuration.steps
                            .Airlock2FAPublicSelfServiceApprovalStepConfig.class,
                    Actions.AIRLOCK_2FA_QR_CODE_OTP_REQUIRED),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_AIRLOCK_2FA_QRCODE)),
            entry(screenConfigOf(com.taldezo.iam.publicselfservice.application.configuration.steps
                            .Airlock2FAPublicSelfServiceApprovalStepConfig.class,
                    Actions.AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_AIRLOCK_2FA_SELECTION)),
            entry(screenConfigOf(com.taldezo.iam.publicselfservice.application.configuration.steps
                            .Airlock2FAPublicSelfServiceApprovalStepConfig.class,
                    Actions.AIRLOCK_2FA_PASSCODE_REQUIRED),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_AIRLOCK_2FA_PASSCODE)),
            entry(screenConfigOf(MatrixCardPublicSelfServiceApprovalStepConfig.class),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_MATRIX)),
            entry(screenConfigOf(MtanPublicSelfServiceApprovalStepConfig.class, MtanAuthStepActions.MTAN_OTP_REQUIRED),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_MTAN)),
            entry(screenConfigOf(MtanPublicSelfServiceApprovalStepConfig.class, MtanAuthStepActions.MTAN_TOKEN_CHOICE_REQUIRED),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_MTAN_SELECTION)),
            entry(screenConfigOf(PublicSelfServiceVascoOtpApprovalStepConfig.class),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_VASCO_OTP)),
            entry(screenConfigOf(PublicSelfServiceFidoApprovalStepConfig.class),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_FIDO)),
            entry(screenConfigOf(AcknowledgeMessageStepConfig.class),
                    defaultFlowUiWithPath(KnownStepUiPath.MESSAGE)),
            // SSI
            entry(screenConfigOf(SsiVerificationStepConfig.class, SsiVerificationActions.SSI_PROOF_VERIFICATION_REQUIRED),
                    defaultFlowUiWithPath(KnownStepUiPath.SSI_VERIFICATION)),
            // Oath Otp
            entry(screenConfigOf(PublicSelfServiceOathOtpApprovalStepConfig.class),
                    defaultFlowUiWithPath(KnownStepUiPath.APPROVAL_OATH_OTP))
    );

    /**
     * The action is forwarded unchanged so the factory can match action-specific keys, for example
     * MTAN_TOKEN_CHOICE_REQUIRED on the Mtan approval config selects APPROVAL_MTAN_SELECTION
     * instead of APPROVAL_MTAN.
     */
    @Override
    public StepUiSettings createUiSettings(FlowStepConfig stepConfig, StepAction action) {
        return createStepUiSettings(stepConfig, globalUiAttributes.get(), action, DEFAULT_UIS);
    }

    /**
     * This is used to UI trigger collect all the predefined UIs.
     */
    public static final class PublicSelfServiceStepUiSettingsCreatorScreenConfigsDefinition
            implements CreatableScreenConfigsDefinition {
        /**
         * Returns the key set of the immutable table itself, so it cannot be modified and any
         * entry added to or removed from the table is reflected here without further change.
         */
        @Override
        public Set<ScreenConfig> creatableScreenConfigs() {
            return DEFAULT_UIS.keySet();
        }
    }

}
