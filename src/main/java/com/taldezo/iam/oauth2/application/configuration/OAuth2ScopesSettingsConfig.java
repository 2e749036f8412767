/*
 * Empty interface with no methods; it only supplies a type to implement.
 */
package com.taldezo.iam.oauth2.application.configuration;

public interface OAuth2ScopesSettingsConfig {
    //marker interface
}
