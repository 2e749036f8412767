package com.taldezo.iam.core.misc.authen.credential;

/** User name, password, token (e.g., one time password) and user's client address credential. */
public interface UserPasswordTokenClientAddressCredential extends UserPasswordTokenCredential,
    ClientAddressCredential {
}
