package com.taldezo.iam.core.misc.authen.credential;

/** User name, password and user's client address credential. */
public interface UserPasswordClientAddressCredential extends UserPasswordCredential, ClientAddressCredential {
}
