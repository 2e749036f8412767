package com.taldezo.iam.core.misc.authen.credential;

/**
 * Interface for TokenCredential which can ask for a new token generation.
 */
public interface NewTokenRequestCredential extends TokenCredential {
}
