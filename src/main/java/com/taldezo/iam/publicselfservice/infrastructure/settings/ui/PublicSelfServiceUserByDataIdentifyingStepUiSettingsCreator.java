/*
 * Builds UI settings for the public self-service step that identifies a user by user data, by
 * delegating to a shared user-data settings service set up once in the constructor with the item
 * definition loader, the global UI attributes and three fixed string prefixes. createUiSettings
 * only accepts step configs that are CommonUserDataStepConfig and ignores the action. The nested
 * definition reports a single screen config, keyed by the identifying step's config class without
 * any action.
 */
package com.taldezo.iam.publicselfservice.infrastructure.settings.ui;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.application.configuration.userdata.CommonUserDataStepConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.UserDataItemDefinitionLoader;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.CreatableScreenConfigsDefinition;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.ScreenConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiSettingsCreator;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.UserDataStepUiSettingCreatorService;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.DefaultUiCreator;
import com.taldezo.iam.flow.ui.infrastructure.settings.configurable.ConfigurableStepUiSettings;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceUserByDataIdentifyingStepConfig;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.util.Set;

/**
 * Step UI Presentation settings Builder for steps that may be used in public self-service flows only and identify
 * the user by user data.
 */
@DefaultUiCreator(PublicSelfServiceUserByDataIdentifyingStepUiSettingsCreator.PublicSelfServiceUserByDataIdentifyingStepUiSettingsCreatorScreensConfigDefinition.class)
public final class PublicSelfServiceUserByDataIdentifyingStepUiSettingsCreator implements StepUiSettingsCreator {

    /**
     * Created per instance in the constructor and reused by every createUiSettings call, so its
     * prefixes and attributes stay fixed for this creator's lifetime.
     */
    private final UserDataStepUiSettingCreatorService service;

    /**
     * GlobalUiAttributes is injected directly, not through a Provider, so the instance obtained at
     * construction is the one the service keeps using.
     */
    @Inject
    public PublicSelfServiceUserByDataIdentifyingStepUiSettingsCreator(UserDataItemDefinitionLoader itemDefinitionLoader,
                                                                       GlobalUiAttributes globalUiAttributes) {
        // The two key prefixes and the path are passed as literal strings; changing them changes
        // what the shared service generates for this step.
        service = new UserDataStepUiSettingCreatorService(
                itemDefinitionLoader,
                "data.",
                "public-self-service.userdata.",
                "/public/self-service",
                globalUiAttributes);
    }

    @Override
    public ConfigurableStepUiSettings createUiSettings(FlowStepConfig stepConfig, StepAction action) {
        // Throws IllegalArgumentException for a config of any other type and for null, since
        // instanceof is false for null, which makes the cast below safe to perform.
        Preconditions.checkArgument(stepConfig instanceof CommonUserDataStepConfig);
        // Only the identification-by-user-data variant of the shared service is used here, and the
        // action parameter plays no part in choosing the screen.
        return service.createUiSettingsForIdentificationByUserData((CommonUserDataStepConfig) stepConfig);
    }

    /**
     * This is used to UI trigger collect all the predefined UIs.
     */
    public static class PublicSelfServiceUserByDataIdentifyingStepUiSettingsCreatorScreensConfigDefinition
            implements CreatableScreenConfigsDefinition {

        @Override
        public Set<ScreenConfig> creatableScreenConfigs() {
            // A class-only key with no action, matching that createUiSettings produces one screen
            // whatever action the step is in.
            return Set.of(ScreenConfig.screenConfigOf(PublicSelfServiceUserByDataIdentifyingStepConfig.class));
        }
    }

}
