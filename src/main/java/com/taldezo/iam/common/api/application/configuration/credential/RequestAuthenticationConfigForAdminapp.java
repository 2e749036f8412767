/*
 * Marker interface without members that narrows RequestAuthenticationConfig to the admin app.
 */
package com.taldezo.iam.common.api.application.configuration.credential;

public interface RequestAuthenticationConfigForAdminapp extends RequestAuthenticationConfig {
}
