package com.taldezo.iam.core.misc.authen.credential;

/**
 * A placeholder interface for any credential that represents a user action. This interface is needed in order to help the
 * developer, distinguishing the actual authentication credentials from the credentials for actions, which may be
 * authenticated with any type of authentication.
 */
public interface ActionCredential extends UserCredential {
}
