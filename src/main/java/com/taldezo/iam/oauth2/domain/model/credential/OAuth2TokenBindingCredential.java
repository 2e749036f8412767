package com.taldezo.iam.oauth2.domain.model.credential;

/**
 * Base type for all credential types used to perform OAuth2 token binding.
 */
public interface OAuth2TokenBindingCredential
{
}
