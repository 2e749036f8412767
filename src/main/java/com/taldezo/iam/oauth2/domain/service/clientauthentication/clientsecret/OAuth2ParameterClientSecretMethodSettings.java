package com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret;

/**
 * Settings for {@link OAuth2ParameterClientSecretMethod}
 */
public record OAuth2ParameterClientSecretMethodSettings(
    String clientIdName,
    String parameterName) {

}
