package com.taldezo.iam.techclient.auth.infrastructure.repository.certificate;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.certificate.CertificateX500Name;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

/**
 * Persistence representation of an X500 name, based on the underlying ASN.1 model and rendered in RFC 4519 style.
 * <p>
 * See also: {@link CertificateX500Name}.
 */
public final class PersistenceX500Name {
	/**
	 * Stored values and query values both pass through this one style. This is how a lookup string
	 * matches what was written.
	 */
	private static final X500NameStyle RFC4519_NAME_STYLE = RFC4519Style.INSTANCE;

	private final X500Name name;

	private PersistenceX500Name(X500Name name) {
		this.name = name;
	}

	/**
	 * Returns a persistence representation of the given name. This is constructed via the underlying ASN.1
	 * data.
	 *
	 * @param name the name to convert
	 * @return a {@linkplain PersistenceX500Name}
	 */
	public static PersistenceX500Name toPersistenceName(CertificateX500Name name) {
		// The name is built from the DER encoding rather than from a string, so the stored text
		// depends only on the ASN.1 content.
		return new PersistenceX500Name(X500Name.getInstance(RFC4519_NAME_STYLE, name.getEncoded()));
	}

	/**
	 * Parses a stored string with the same style and reverses getValue.
	 */
	public static PersistenceX500Name fromPersistedValue(String name) {
		return new PersistenceX500Name(new X500Name(RFC4519_NAME_STYLE.fromString(name)));
	}

	public CertificateX500Name toCertificateX500Name() {
		try {
			// The name is re-encoded to DER for X500Principal, and an IOException from encoding is
			// rethrown as FailureException.
			return new CertificateX500Name(new X500Principal(name.getEncoded()));
		} catch (IOException e) {
			throw new FailureException(e);
		}
	}

	public String getValue() {
		return RFC4519_NAME_STYLE.toString(name);
	}

	@Override
	@SuppressFBWarnings(justification = "generated code")
	public boolean equals(final Object o) {
		// Equality and hash rely only on the underlying X500Name.
		if (o == this)
			return true;
		if (!(o instanceof PersistenceX500Name))
			return false;
		final PersistenceX500Name other = (PersistenceX500Name) o;
		final Object this$name = this.name;
		final Object other$name = other.name;
		if (this$name == null ? other$name != null : !this$name.equals(other$name))
			return false;
		return true;
	}

	@Override
	@SuppressFBWarnings(justification = "generated code")
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $name = this.name;
		result = result * PRIME + ($name == null ? 43 : $name.hashCode());
		return result;
	}
}
