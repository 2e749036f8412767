/*
 * Lombok value class with one field and a getter for a page's authentication target buttons.
 */
package com.taldezo.iam.flow.ui.infrastructure.settings;

import lombok.Value;

import java.util.List;

/**
 * The additional authentication buttons of a page.
 */
@Value
public class AdditionalAuthenticationTargetsSettings {

    List<AdditionalAuthenticationTargetSettings> targets;
}
