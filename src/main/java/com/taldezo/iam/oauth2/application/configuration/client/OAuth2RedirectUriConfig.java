/*
 * Marker interface with no methods; implementations are told apart by type alone.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

public interface OAuth2RedirectUriConfig {

}
