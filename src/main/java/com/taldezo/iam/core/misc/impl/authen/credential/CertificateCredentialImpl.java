package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.credential.CertificateCredential;
import com.taldezo.iam.core.misc.authen.credential.CertificatePasswordCredential;
import com.taldezo.iam.core.misc.authen.credential.CertificateUserCredential;
import com.taldezo.iam.core.misc.authen.credential.CertificateUserPasswordCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.credential.PasswordCredential;
import com.taldezo.iam.core.misc.authen.credential.TokenCredential;
import com.taldezo.iam.core.misc.authen.credential.UserCredential;
import com.taldezo.iam.core.misc.authen.credential.UserPasswordCredential;

import java.security.cert.X509Certificate;
import java.util.Objects;

/**
 * Holds only a certificate, which is never null. The with methods and build return new combined
 * credentials that reuse this certificate and leave this object unchanged.
 */
public class CertificateCredentialImpl extends AbstractCredential implements CertificateCredential {

	/**
	 * Build an object implementing the {@link CertificateCredential} interface, or one of its sub-interfaces that adds
	 * credentials, based of the type of credential object passed.
	 *
	 * @param x509Certificate
	 *            the client certificate for which to build the credential. this must be an object of type
	 *            {@link X509Certificate}.
	 * @param otherCredential
	 *            the other credential that should be combined with the certificate credential, may be null.
	 * @return the built credential.
	 * @throws AuthenticatorException
	 *             in case of an unsupported combination of parameters, or if a certificate and another credential that
	 *             isn't supported is passed.
	 */
	public static Credential build(X509Certificate x509Certificate, Credential otherCredential)
			throws AuthenticatorException {
		if (x509Certificate == null && otherCredential == null) {
			// this is not supported, it is basically not possible to call the factory method with a null certificate and
			// also a null credential; if the the credential is null, the caller should avoid this call. Handle this here
			// anyway - cover the bases
			throw new AuthenticatorException(
					"Cannot build a credential without either a certificate or another credential.");
		}
		if (x509Certificate == null) {
			// and if there is no certificate, just return the other credential
			return otherCredential;
		}
		// at this point we know that a certificate was passed
		if (otherCredential instanceof TokenCredential) {
			// although it is possible to supply a token by itself, and to supply a certificate by itself, it is not
			// possible to supply both, as this is not supported by the model, check here if the caller tries to do that
			throw new AuthenticatorException(
					"Tokens cannot be combined with client certificates. This is not supported by this version of Airlock IAM.");
		}

		// at this point there are three supported combinations:
		// - a certificate and a user and/or password
		// - a certificate by itself
		// - null
		// if the other credential isn't null, but a type that isn't supported (e.g. future credential combination
		// support implemented in a future MSS version) throws an exception
		final CertificateCredentialImpl certForBuild = new CertificateCredentialImpl(x509Certificate);
		// UserPasswordCredential must be tested before UserCredential and PasswordCredential. A
		// UserPasswordCredentialImpl is also a UserCredential, so testing in another order would
		// drop its password.
		if (otherCredential instanceof UserPasswordCredential) {
			return certForBuild.withUserAndPassword((UserPasswordCredential) otherCredential);
		}
		// Reached only for a credential that carries a user name but is not a
		// UserPasswordCredential.
		if (otherCredential instanceof UserCredential) {
			return certForBuild.withUser((UserCredential) otherCredential);
		}
		// Reached only for a password credential without a user name, since both combined cases
		// were handled above.
		if (otherCredential instanceof PasswordCredential) {
			return certForBuild.withPassword((PasswordCredential) otherCredential);
		}
		if (otherCredential != null) {
			// again, just as a safety belt - this shouldn't happen anyway, and will only normally trigger if model
			// classes are added, but this code has not been updated to support them
			throw new AuthenticatorException("The combination of client certificate credentials and credentials of type "
					+ otherCredential.getClass().getCanonicalName() + " is not supported by this version of Airlock IAM.");
		}
		// if there is a certificate credential, and no other credential return just the certificate
		return certForBuild;
	}


	/**
	 * Never null; the constructor rejects null.
	 */
	private final X509Certificate cert;

	/**
	 * Instantiate a new credential. The certificate parameter must not be null (an {@link IllegalArgumentException} will
	 * be thrown if it is).
	 *
	 * @param certificate
	 *            the client certificate, must not be null.
	 */
	public CertificateCredentialImpl(X509Certificate certificate) {
		// Throws IllegalArgumentException, while the combined certificate credentials throw
		// NullPointerException for a null certificate.
		if (certificate == null) {
			throw new IllegalArgumentException("certificate null");
		}
		this.cert = certificate;
	}

	@Override
	public X509Certificate getCertificate() { return cert; }

	/**
	 * Copies only the user name into a new CertificateUserCredentialImpl. A null argument throws
	 * NullPointerException; a null user name inside it throws IllegalArgumentException in
	 * UserCredentialImpl.
	 */
	public CertificateUserCredential withUser(UserCredential userCred) {
		Objects.requireNonNull(userCred, "user credential null");
		return new CertificateUserCredentialImpl(userCred.getUserName(), cert);
	}

	/**
	 * Copies only the password into a new CertificatePasswordCredentialImpl. Both a null argument
	 * and a null password throw NullPointerException.
	 */
	public CertificatePasswordCredential withPassword(PasswordCredential passwordCred) {
		Objects.requireNonNull(passwordCred, "password credential null");
		return new CertificatePasswordCredentialImpl(passwordCred.getPassword(), cert);
	}

	/**
	 * Takes the user name and the password from one credential. A null for either value throws
	 * IllegalArgumentException in UserPasswordCredentialImpl.
	 */
	public CertificateUserPasswordCredential withUserAndPassword(UserPasswordCredential userPasswordCred) {
		Objects.requireNonNull(userPasswordCred, "user-password credential null");
		return new CertificateUserPasswordCredentialImpl(userPasswordCred.getUserName(), userPasswordCred.getPassword(),
				cert);
	}

}
