package com.taldezo.iam.core.misc.authen.credential;

/**
 * Action credential used to fall back to another authentication method.
 */
public interface FallbackAuthenticationCredential extends ActionCredential {
}
