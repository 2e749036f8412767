/*
 * Marker interface without members that narrows RequestAuthenticationConfig to the login app.
 */
package com.taldezo.iam.common.api.application.configuration.credential;

public interface RequestAuthenticationConfigForLoginapp extends RequestAuthenticationConfig {
}
