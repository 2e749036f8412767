package com.taldezo.iam.core.misc.authen.credential;

/**
 * Used to abort an on-going authentication process.
 */
public interface CancelAuthenticationCredential extends ActionCredential {
}
