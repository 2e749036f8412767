/*
 * Contract exposing one boolean setting: whether consent storage is enabled.
 */
package com.taldezo.iam.oauth2.application.configuration;

public interface OAuth2ConsentConfig {

    boolean isEnableConsentStorage();
}
