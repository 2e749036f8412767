/*
 * Declares the screens a UI creator handles; DefaultStepUiConfigRepository instantiates it
 * reflectively from the creator's annotation.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import java.util.Set;

/**
 * Lists the screens a UI creator serves. Implementations need a public no-args constructor.
 */
public interface CreatableScreenConfigsDefinition {

    Set<ScreenConfig> creatableScreenConfigs();
}
