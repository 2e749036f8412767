package com.taldezo.iam.core.misc.impl.authen.certificate;

import com.taldezo.iam.core.misc.authen.Authenticator;

/**
 * Marker interface for client certificate authenticators.
 */
public interface ClientCertificateAuthenticator extends Authenticator {

}
