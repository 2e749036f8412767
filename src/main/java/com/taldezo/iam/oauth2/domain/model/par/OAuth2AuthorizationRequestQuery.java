package com.taldezo.iam.oauth2.domain.model.par;

/**
 * string representation of the original parameters of a OAuth2AuthorizationRequest
 */
public record OAuth2AuthorizationRequestQuery(String queryString) {
}
