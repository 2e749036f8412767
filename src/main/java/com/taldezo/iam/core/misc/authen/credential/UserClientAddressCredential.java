package com.taldezo.iam.core.misc.authen.credential;

/** User name and user's client address credential. */
public interface UserClientAddressCredential extends UserCredential, ClientAddressCredential {
}
