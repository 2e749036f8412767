/*
 * Chooses which Airlock 2FA page the UI shows for the current step action and builds the settings
 * for it. The action's name is looked up in a fixed map of supported names to KnownStepUiPath
 * values, and an unknown name fails with a FailureException that carries it. The step id comes
 * from configuration, the UI tenant id from the global UI attributes at call time, and the page
 * settings get the configured flag for the app approval link.
 */
package com.taldezo.iam.login.rest.infrastructure.service.ui.authentication;

import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAAuthenticationStep;
import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUserFactorAuthenticationStep;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.DefaultAirlock2FAApprovalStepActions;
import com.taldezo.iam.flow.ui.api.domain.model.step.KnownStepUiPath;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiService;
import com.taldezo.iam.flow.ui.infrastructure.settings.SimpleDefaultUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;
import com.taldezo.iam.login.rest.application.configuration.ui.authentication.Airlock2FAUserFactorAuthenticationStepUiConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Optional;

/**
 * UI service for steps of the {@link Airlock2FAUserFactorAuthenticationStep}.
 */
@LogicForConfig(Airlock2FAUserFactorAuthenticationStepUiConfig.class)
public final class Airlock2FAUserFactorAuthenticationStepUiService implements StepUiService {

    private static final String SHOW_APP_APPROVAL_LINK = "showAppApprovalLink";
    /**
     * Keys are enum constant names drawn from three different action enums, so matching goes by
     * name, not by enum type. Two names share the AIRLOCK_2FA_PASSCODE page: passcode-only and
     * passcode-or-QR-code both show it. Map.of rejects duplicate keys, so adding a name already
     * present would fail when the class is initialized.
     */
    private static final Map<String, KnownStepUiPath> SUPPORTED_STEP_ACTIONS = Map.of(
            Airlock2FAAuthenticationStep.Airlock2FAAuthenticationStepAction.AIRLOCK_2FA_POLLING_REQUIRED.name(),
            KnownStepUiPath.AIRLOCK_2FA_CHALLENGE_ONLY,
            Airlock2FAUserFactorAuthenticationStep.Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED.name(),
            KnownStepUiPath.AIRLOCK_2FA_CHALLENGE,
            Airlock2FAUserFactorAuthenticationStep.Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_PASSCODE_REQUIRED.name(),
            KnownStepUiPath.AIRLOCK_2FA_PASSCODE,
            Airlock2FAUserFactorAuthenticationStep.Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED.name(),
            KnownStepUiPath.AIRLOCK_2FA_DEVICE_SELECTION,
            DefaultAirlock2FAApprovalStepActions.Actions.AIRLOCK_2FA_QR_CODE_OTP_REQUIRED.name(),
            KnownStepUiPath.AIRLOCK_2FA_QRCODE_ONLY,
            Airlock2FAUserFactorAuthenticationStep.Airlock2FAUserFactorAuthenticationStepAction.AIRLOCK_2FA_PASSCODE_OR_QR_CODE_OTP_REQUIRED.name(),
            KnownStepUiPath.AIRLOCK_2FA_PASSCODE);

    private final Airlock2FAUserFactorAuthenticationStepUiConfig config;
    private final Provider<GlobalUiAttributes> globalUiAttributes;

    @Inject
    Airlock2FAUserFactorAuthenticationStepUiService(Airlock2FAUserFactorAuthenticationStepUiConfig config,
                                                    Provider<GlobalUiAttributes> globalUiAttributes) {
        this.config = config;
        this.globalUiAttributes = globalUiAttributes;
    }

    @Override
    public StepUiSettings toSettings(StepAction currentStepAction) {
        // pageId is evaluated before the other builder calls, so an unsupported action throws
        // before the tenant id is read.
        SimpleDefaultUiSettings settings = SimpleDefaultUiSettings
                .builder()
                .pageId(pageId(currentStepAction))
                .stepId(config.getStepId())
                .uiTenantId(globalUiAttributes.get().uiTenantId())
                .build();
        settings.getPageSettings().put(SHOW_APP_APPROVAL_LINK, config.isShowAppApprovalLink());
        return settings;
    }

    /**
     * For example, an action named AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED resolves to the
     * AIRLOCK_2FA_DEVICE_SELECTION path. A name missing from the map gives an empty Optional and
     * so the exception.
     */
    private static String pageId(StepAction currentStepAction) {
        return Optional.ofNullable(SUPPORTED_STEP_ACTIONS.get(currentStepAction.name()))
                .map(KnownStepUiPath::getPath)
                .orElseThrow(() -> new FailureException(
                        "Unsupported step action for Airlock 2FA authentication step: " + currentStepAction.name()));
    }
}
