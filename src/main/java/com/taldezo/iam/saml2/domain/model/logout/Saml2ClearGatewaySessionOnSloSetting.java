package com.taldezo.iam.saml2.domain.model.logout;

/**
 * Whether the gateway session is cleared on successful SAML single logout.
 */
public record Saml2ClearGatewaySessionOnSloSetting(boolean isClearSession) {

}
