package com.taldezo.iam.core.misc.authen.credential;

/**
 * Action credential used to query an authentication.
 */
public interface QueryAuthenticationCredential extends ActionCredential {
}
