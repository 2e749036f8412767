/*
 * Builds the UI settings for user-data edit steps in authentication. The constructor wires the
 * shared user-data settings service with the item definition loader, one dotted string, a base
 * path and the global UI attributes. Each call checks that the config is a common data-edit config
 * and then delegates to the service's general createUiSettings. The nested definition, named in
 * the DefaultUiCreator annotation, lists two screen configs, UserDataEditStepConfig and
 * MtanTokenRegistrationStepConfig.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.application.configuration.step.CommonDataEditStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.UserDataEditStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.mtan.MtanTokenRegistrationStepConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.UserDataItemDefinitionLoader;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.CreatableScreenConfigsDefinition;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.ScreenConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.StepUiSettingsCreator;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.UserDataStepUiSettingCreatorService;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.DefaultUiCreator;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.util.Set;

/**
 * Creates {@link StepUiSettings} for a {@link UserDataEditStepConfig}.
 *
 * @see UserDataEditStepConfig
 */
@DefaultUiCreator(
    UserDataAuthenticationStepUiSettingsCreator
        .UserDataEditStepUiSettingsCreatorScreenConfigsDefinition
        .class)
public class UserDataAuthenticationStepUiSettingsCreator implements StepUiSettingsCreator {

  private final UserDataStepUiSettingCreatorService service;

  @Inject
  public UserDataAuthenticationStepUiSettingsCreator(
      UserDataItemDefinitionLoader itemDefinitionLoader, GlobalUiAttributes globalUiAttributes) {
    // Uses the service constructor that takes a single dotted string, whereas the identifying
    // creator passes two strings to a different constructor.
    this.service =
        new UserDataStepUiSettingCreatorService(
            itemDefinitionLoader,
            "authentication.data.",
            "/public/authentication",
            globalUiAttributes);
  }

  @Override
  public StepUiSettings createUiSettings(FlowStepConfig stepConfig, StepAction action) {
    // Rejects other config types with IllegalArgumentException, which guards the cast below. The
    // action argument is not used.
    Preconditions.checkArgument(stepConfig instanceof CommonDataEditStepConfig);

    return service.createUiSettings((CommonDataEditStepConfig) stepConfig);
  }

  public static class UserDataEditStepUiSettingsCreatorScreenConfigsDefinition
      implements CreatableScreenConfigsDefinition {

    @Override
    public Set<ScreenConfig> creatableScreenConfigs() {
      // Lists two entries, so a config of either type is routed to this creator. It still has to
      // pass the CommonDataEditStepConfig check in createUiSettings.
      return Set.of(
          ScreenConfig.screenConfigOf(UserDataEditStepConfig.class),
          ScreenConfig.screenConfigOf(MtanTokenRegistrationStepConfig.class));
    }
  }
}
