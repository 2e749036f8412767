/*
 * Groups the CORS settings, the CSRF protection switch and a fixed response duration into one
 * immutable value for the security filters.
 */
package com.taldezo.iam.common.infrastructure.filter.security;

import com.taldezo.iam.common.application.configuration.CorsSettings;

import java.time.Duration;

public record SecuritySettings(CorsSettings corsSettings, boolean csrfProtection,
                               Duration fixedResponseDuration) {
}
