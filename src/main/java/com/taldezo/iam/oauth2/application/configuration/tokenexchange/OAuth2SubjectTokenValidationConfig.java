package com.taldezo.iam.oauth2.application.configuration.tokenexchange;

// Interface for the different subject token validation methods
// used in the OAuth 2.0 Token Exchange grant.
@SuppressWarnings("PMD.EmptyMethodInAbstractClassShouldBeAbstract")
public interface OAuth2SubjectTokenValidationConfig {
}
