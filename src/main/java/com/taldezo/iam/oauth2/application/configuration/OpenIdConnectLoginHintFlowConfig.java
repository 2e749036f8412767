/*
 * Common marker type for login_hint handling settings, with no members.
 */
package com.taldezo.iam.oauth2.application.configuration;

public interface OpenIdConnectLoginHintFlowConfig {

}
