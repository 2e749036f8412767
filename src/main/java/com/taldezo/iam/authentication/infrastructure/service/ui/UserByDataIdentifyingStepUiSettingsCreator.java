/*
 * Builds the configurable UI settings for a step that identifies a user by entered data. The
 * constructor wires a shared user-data settings service with the item definition loader, two
 * dotted strings, a base path and the global UI attributes. Each call checks that the step config
 * is a common user-data config and then delegates to the service's identification variant. The
 * nested definition, named in the DefaultUiCreator annotation, declares one screen config, for
 * UserByDataIdentifyingStepConfig.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.authentication.application.configuration.identification.UserByDataIdentifyingStepConfig;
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
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.util.Set;

/**
 * Creates {@link ConfigurableStepUiSettings} for a {@link UserByDataIdentifyingStepConfig}.
 *
 * @see UserByDataIdentifyingStepConfig
 */
@DefaultUiCreator(
    UserByDataIdentifyingStepUiSettingsCreator
        .UserByDataIdentifyingStepUiSettingsCreatorScreensConfigDefinition
        .class)
public final class UserByDataIdentifyingStepUiSettingsCreator implements StepUiSettingsCreator {

  private final UserDataStepUiSettingCreatorService service;

  @Inject
  public UserByDataIdentifyingStepUiSettingsCreator(
      UserDataItemDefinitionLoader itemDefinitionLoader, GlobalUiAttributes globalUiAttributes) {
    // This call passes two dotted string arguments before the base path, unlike the edit-step
    // creator, which passes one. What each string means is fixed by the service's constructor.
    this.service =
        new UserDataStepUiSettingCreatorService(
            itemDefinitionLoader,
            "data.",
            "authentication.userdata.",
            "/public/authentication",
            globalUiAttributes);
  }

  @Override
  public ConfigurableStepUiSettings createUiSettings(FlowStepConfig stepConfig, StepAction action) {
    // Rejects any other config type with IllegalArgumentException before the cast below, so the
    // cast cannot fail. The action argument is not used.
    Preconditions.checkArgument(stepConfig instanceof CommonUserDataStepConfig);

    return service.createUiSettingsForIdentificationByUserData(
        (CommonUserDataStepConfig) stepConfig);
  }

  /**
   * Tells the DefaultUiCreator mechanism which screen configs this creator can produce settings
   * for.
   */
  public static class UserByDataIdentifyingStepUiSettingsCreatorScreensConfigDefinition
      implements CreatableScreenConfigsDefinition {
    @Override
    public Set<ScreenConfig> creatableScreenConfigs() {
      return Set.of(ScreenConfig.screenConfigOf(UserByDataIdentifyingStepConfig.class));
    }
  }
}
