/*
 * Lombok value class pairing an application id with the URL the button redirects to.
 */
package com.taldezo.iam.flow.ui.infrastructure.settings;

import lombok.Value;

/**
 * A button starting the authentication at another target application.
 */
@Value
public class AdditionalAuthenticationTargetSettings {

    String applicationId;
    String redirectTargetUrl;
}
