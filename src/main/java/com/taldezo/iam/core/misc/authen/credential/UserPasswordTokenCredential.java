package com.taldezo.iam.core.misc.authen.credential;

/** User name, password and token (e.g., one time password) type of credential */
public interface UserPasswordTokenCredential extends UserPasswordCredential, TokenCredential {
}
