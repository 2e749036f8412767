package com.taldezo.iam.core.misc.authen.credential;

/** User name, token (e.g., pre-defined, one time password, ...) and user's client address credential. */
public interface UserTokenClientAddressCredential extends UserClientAddressCredential, UserTokenCredential {
}
