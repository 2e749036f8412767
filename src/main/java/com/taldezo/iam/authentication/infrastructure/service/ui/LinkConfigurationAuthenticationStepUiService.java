/*
 * Turns a link-configured authentication step into UI settings for the current step action. The
 * action name picks a page id from a fixed table, defaulting to the password page. Three helpers
 * then add entries to the page settings of those same settings: the optional self-registration and
 * public self-service links, resolved through PluginConfigToLogic, and the additional
 * authentication buttons, each pointing at the application access path of another application.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.authentication.api.domain.model.password.UsernamePasswordAuthenticationStep;
import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.authentication.application.configuration.fido.FidoAuthenticationStepActions;
import com.taldezo.iam.authentication.application.configuration.ui.LinkConfigurationAuthenticationStepUiConfig;
import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUsernamelessQrCodeAuthenticationStep;
import com.taldezo.iam.authentication.domain.model.identification.UserIdentifyingFidoStep;
import com.taldezo.iam.authentication.domain.model.password.PasswordAuthenticationStep;
import com.taldezo.iam.authentication.domain.model.password.UsernamePasswordFidoStep;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.ui.application.configuration.PublicSelfServiceLinkConfig;
import com.taldezo.iam.flow.ui.application.configuration.UserSelfRegLinkConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.LinkTarget;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiService;
import com.taldezo.iam.flow.ui.infrastructure.settings.AdditionalAuthenticationTargetSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.AdditionalAuthenticationTargetsSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.SimpleDefaultUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@LogicForConfig(LinkConfigurationAuthenticationStepUiConfig.class)
public class LinkConfigurationAuthenticationStepUiService implements StepUiService {

    /**
     * The "{{SPA}}" placeholder is kept unresolved and is the same prefix used by the
     * authentication redirect targets.
     */
    private static final String APPLICATION_ACCESS_PATH = "{{SPA}}/auth/application/access";

    /**
     * the static mapping from step actions to the corresponding page ids.
     */
    private static final Map<String, String> STEP_ACTIONS_TO_PAGE_ID = Map.of(
        // Action name, in flow step config -> page id
        UsernamePasswordAuthenticationStep.UsernamePasswordStepActions.PASSWORD_REQUIRED.name(), "password",
        PasswordAuthenticationStep.PasswordStepActions.PASSWORD_ONLY_REQUIRED.name(), "password-only",
        UsernamePasswordFidoStep.UsernamePasswordFidoStepActions.PASSWORD_OR_FIDO_REQUIRED.name(), "password/fido",
        UserIdentifyingStep.UserIdentifyingStepAction.USERNAME_REQUIRED.name(), "username",
        UserIdentifyingFidoStep.UserIdentifyingFidoStepAction.USERNAME_OR_FIDO_REQUIRED.name(), "username/fido",
        FidoAuthenticationStepActions.Action.FIDO_AUTHENTICATION_CHALLENGE_RETRIEVAL_REQUIRED.name(), "fido/passwordless",
        FidoAuthenticationStepActions.Action.FIDO_AUTHENTICATION_ASSERTION_RESPONSE_REQUIRED.name(), "fido/passwordless",
        Airlock2FAUsernamelessQrCodeAuthenticationStep.Airlock2FAUsernamelessQrCodeStepActions.AIRLOCK_2FA_USERNAMELESS_POLLING_REQUIRED.name(), "airlock-2fa/usernameless");

    private final LinkConfigurationAuthenticationStepUiConfig config;
    private final PluginConfigToLogic toLogic;
    private final Provider<GlobalUiAttributes> globalUiAttributes;

    @Inject
    public LinkConfigurationAuthenticationStepUiService(
            LinkConfigurationAuthenticationStepUiConfig config,
            PluginConfigToLogic toLogic,
            Provider<GlobalUiAttributes> globalUiAttributes) {
        this.config = config;
        this.toLogic = toLogic;
        this.globalUiAttributes = globalUiAttributes;
    }

    @Override
    public StepUiSettings toSettings(StepAction currentStepAction) {

        // Looks up by the action's toString, so it must match the enum names used as keys; any
        // action not in the table, for example one from another step type, falls back to
        // "password".
        String pageId = STEP_ACTIONS_TO_PAGE_ID.getOrDefault(currentStepAction.toString(), "password");
        SimpleDefaultUiSettings settings = SimpleDefaultUiSettings.builder()
                .pageId(pageId)
                .stepId(config.getStepId())
                .uiTenantId(globalUiAttributes.get().uiTenantId())
                .build();

        // Each helper writes a distinct page settings key, so their order does not change the
        // result.
        setUserSelfRegistrationLink(settings);
        setPublicSelfServiceLink(settings);
        setAdditionalAuthenticationButtons(settings);
        return settings;
    }

    private void setUserSelfRegistrationLink(SimpleDefaultUiSettings settings) {
        UserSelfRegLinkConfig linkConfig = config.getUserSelfRegistrationLink();
        // With no link configured the key is left out of the page settings entirely rather than
        // set to null.
        if (linkConfig != null) {
            LinkTarget selfRegRegistrationLink = toLogic.getLogic(linkConfig);
            settings.getPageSettings().put("userSelfRegistrationLink", selfRegRegistrationLink.getLinkUrl());
        }
    }

    private void setPublicSelfServiceLink(SimpleDefaultUiSettings settings) {
        PublicSelfServiceLinkConfig linkConfig = config.getPublicSelfServiceLink();
        // Same rule as the self-registration link: the key appears only when the link is
        // configured.
        if (linkConfig != null) {
            LinkTarget publicSelfServiceLink = toLogic.getLogic(linkConfig);
            settings.getPageSettings().put("publicSelfServiceLink", publicSelfServiceLink.getLinkUrl());
        }
    }

    private void setAdditionalAuthenticationButtons(SimpleDefaultUiSettings settings) {
        List<AdditionalAuthenticationTargetSettings> linkTargets = config.getAdditionalAuthenticationButtons().stream()
                .map(link -> {
                    // For a button whose id is "login", the entry becomes ("login",
                    // "{{SPA}}/auth/application/access/login").
                    String applicationId = link.getId().getApplicationId();
                    String redirectTargetUrl = APPLICATION_ACCESS_PATH + "/" + UrlUtils.urlEncodePathSegment(applicationId);
                    return new AdditionalAuthenticationTargetSettings(applicationId, redirectTargetUrl);
                })
                .collect(Collectors.toList());

        // This key is always written; with no configured buttons it holds an empty list.
        settings.getPageSettings().put("additionalAuthenticationButtons", new AdditionalAuthenticationTargetsSettings(linkTargets));
    }
}
