/*
 * Maps the current Airlock 2FA step action to a UI page and builds the step's UI settings from
 * that page, the configured step id and the tenant taken from the global UI attributes. A lookup
 * table fixes which actions are supported, and any other action fails with a FailureException
 * before settings are built. The configured app-approval-link flag is then added to the page
 * settings, so the UI sees it for every supported action.
 */
package com.taldezo.iam.publicselfservice.infrastructure.settings.ui;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.DefaultAirlock2FAApprovalStepActions.Actions;
import com.taldezo.iam.flow.ui.api.domain.model.step.KnownStepUiPath;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiService;
import com.taldezo.iam.flow.ui.infrastructure.settings.SimpleDefaultUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;
import com.taldezo.iam.publicselfservice.application.configuration.ui.Airlock2FAPublicSelfServiceApprovalStepUiConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Optional;

/**
 * StepUiService for Airlock 2FA step.
 */
@LogicForConfig(Airlock2FAPublicSelfServiceApprovalStepUiConfig.class)
public final class Airlock2FAPublicSelfServiceApprovalStepUiService implements StepUiService {

    /**
     * Page-settings key under which the configured show-app-approval-link flag is published to the
     * UI.
     */
    private static final String SHOW_APP_APPROVAL_LINK = "showAppApprovalLink";
    /**
     * Keyed by action name rather than by the action object, so any StepAction whose name()
     * matches one of these five constants resolves; the immutable map has no default entry, which
     * is what makes unlisted actions unsupported.
     */
    private static final Map<String, KnownStepUiPath> SUPPORTED_STEP_ACTIONS = Map.of(
            Actions.AIRLOCK_2FA_POLLING_REQUIRED.name(), KnownStepUiPath.APPROVAL_AIRLOCK_2FA_CHALLENGE_ONLY,
            Actions.AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED.name(), KnownStepUiPath.APPROVAL_AIRLOCK_2FA_CHALLENGE,
            Actions.AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED.name(), KnownStepUiPath.APPROVAL_AIRLOCK_2FA_SELECTION,
            Actions.AIRLOCK_2FA_QR_CODE_OTP_REQUIRED.name(), KnownStepUiPath.APPROVAL_AIRLOCK_2FA_QRCODE,
            Actions.AIRLOCK_2FA_PASSCODE_REQUIRED.name(), KnownStepUiPath.APPROVAL_AIRLOCK_2FA_PASSCODE
    );

    private final Airlock2FAPublicSelfServiceApprovalStepUiConfig config;

    /**
     * Held as a Provider and resolved inside toSettings, so the tenant id is read when settings
     * are built, not when this service is created.
     */
    private final Provider<GlobalUiAttributes> globalUiAttributes;

    @Inject
    Airlock2FAPublicSelfServiceApprovalStepUiService(Airlock2FAPublicSelfServiceApprovalStepUiConfig config,
                                                     Provider<GlobalUiAttributes> globalUiAttributes) {
        this.config = config;
        this.globalUiAttributes = globalUiAttributes;
    }

    /**
     * The page id is resolved first, so an unsupported action throws before the tenant is looked
     * up or any settings exist; for AIRLOCK_2FA_PASSCODE_REQUIRED the page comes from the path of
     * APPROVAL_AIRLOCK_2FA_PASSCODE.
     */
    @Override
    public StepUiSettings toSettings(StepAction currentStepAction) {
        SimpleDefaultUiSettings settings = SimpleDefaultUiSettings.builder()
                .pageId(pageId(currentStepAction))
                .stepId(config.getStepId())
                .uiTenantId(globalUiAttributes.get().uiTenantId())
                .build();
        // Written after build() into the builder-created page settings map, so that map must
        // accept additions.
        settings.getPageSettings().put(SHOW_APP_APPROVAL_LINK, config.isShowAppApprovalLink());
        return settings;
    }

    private static String pageId(StepAction currentStepAction) {
        // A missing mapping yields null from Map.get, which Optional turns into the
        // FailureException naming the rejected action.
        return Optional.ofNullable(SUPPORTED_STEP_ACTIONS.get(currentStepAction.name()))
                .map(KnownStepUiPath::getPath)
                .orElseThrow(() -> new FailureException("Unsupported step action for Airlock 2FA approval step: " + currentStepAction.name()));
    }

}
