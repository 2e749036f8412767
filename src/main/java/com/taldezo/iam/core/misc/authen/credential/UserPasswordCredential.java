package com.taldezo.iam.core.misc.authen.credential;

/** Credential which collects user name and password. */
public interface UserPasswordCredential extends UserCredential, PasswordCredential {
}
