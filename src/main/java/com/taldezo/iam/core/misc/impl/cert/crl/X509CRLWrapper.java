/*
 * Wraps an X509CRL together with a grace period and a clock to answer revocation, refresh and
 * expiry questions for the multi-issuer CRL checker. isRevoked matches a certificate against each
 * entry by serial number and issuer, taking the issuer from the entry itself for indirect CRLs.
 * isUpdateAvailable and isExpired compare the CRL's next-update time, or the wrapper's creation
 * time when none is set, against the clock. Custom serialization writes the grace period, creation
 * date and DER-encoded CRL, and installs a real clock on reading.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.time.DateUtils;

public class X509CRLWrapper implements MultiIssuerCRLChecker.MedusaX509CRL {

	private static final ELogger LOG = ELoggerFactory.getLogger(X509CRLWrapper.class);
	private int gracePeriodInMinutes;
	private X509CRL crl;
	/**
	 * Source of the current time for the update and expiry checks; the two-argument constructor
	 * uses RealClock.
	 */
	private Clock clock;
	/**
	 * Captured once at construction; it is the expiry base when the CRL has no next-update time
	 * and is part of equals and hashCode, so two wrappers of the same CRL made at different
	 * moments are unequal.
	 */
	private Date creationDate;

	public X509CRLWrapper(X509CRL crl, int gracePeriodInMinutes) {
		this(new RealClock(), crl, gracePeriodInMinutes);
	}

	public X509CRLWrapper(Clock clock, X509CRL crl, int gracePeriodInMinutes) {
		this.crl = Preconditions.checkNotNull(crl);
		this.clock = Preconditions.checkNotNull(clock);
		this.gracePeriodInMinutes = gracePeriodInMinutes;
		this.creationDate = clock.now();
	}

	public boolean isRevoked(MultiIssuerCRLChecker.MedusaX509Certificate cert) {
		Set<? extends X509CRLEntry> revokedCertificates = crl.getRevokedCertificates();
		// result is ignored, the entries are matched below
		crl.isRevoked(cert.toX509Cert());
		// A CRL without entries gives null here, which means nothing is revoked.
		if (revokedCertificates == null) {
			LOG.debug("There are not certificates on the revocation list");
			return false;
		}

		for (X509CRLEntry crlEntry : revokedCertificates) {
			if (matches(cert.toX509Cert(), crlEntry)) {
				LOG.debug("Certificate " + cert.toX509Cert() + " is on the revocation list");
				return  true;
			}
		}
		LOG.debug("Certificate is not on revocation list");
		return false;
	}

	private boolean matches(X509Certificate certificate, X509CRLEntry crlEntry) {
		// Both serial number and issuer must match, because serial numbers are only unique per
		// issuer.
		return Objects.equals(certificate.getSerialNumber(), crlEntry.getSerialNumber()) &&
				Objects.equals(certificate.getIssuerX500Principal(), issuerOfCRLEntry(crl, crlEntry));
	}

	/**
	 * Determine the issuer of a CRL entry. This is the issuer of the CRL if this is not a indirect CRL, otherwise
	 * this is the issuer determined from the CRL entry itself.
	 */
	private X500Principal issuerOfCRLEntry(X509CRL myCrl, X509CRLEntry crlEntry) {
		if (crlEntry.getCertificateIssuer() != null) {
			return crlEntry.getCertificateIssuer();
		} else {
			return myCrl.getIssuerX500Principal();
		}
	}

	public boolean isUpdateAvailable() {
		// Without a next-update time there is no schedule, so a refresh is always reported as
		// available.
		if (crl.getNextUpdate() == null) {
			return true;
		}
		return crl.getNextUpdate().before(clock.now());
	}

	public boolean isExpired() {
		// Example: next update at T and a grace period of 10 minutes gives an expiry of T plus 10
		// minutes; the CRL counts as expired only once the clock is strictly past that moment.
		Date expiryBase = (crl.getNextUpdate() == null) ? creationDate : crl.getNextUpdate();
		Date expiryDate = DateUtils.addMinutes(expiryBase, gracePeriodInMinutes);
		return expiryDate.before(clock.now());
	}

	public X509CRL toX509CRL() {
		return this.crl;
	}

	@Override
	public int hashCode() {
		return com.google.common.base.Objects.hashCode(creationDate, crl, gracePeriodInMinutes);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		X509CRLWrapper other = (X509CRLWrapper) obj;
		return com.google.common.base.Objects.equal(this.creationDate, other.creationDate) &&
				com.google.common.base.Objects.equal(this.gracePeriodInMinutes, other.gracePeriodInMinutes) &&
				com.google.common.base.Objects.equal(this.crl, other.crl);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(gracePeriodInMinutes);
		out.writeObject(creationDate);
		out.writeObject(new CRLHolder(crl));
	}

	@SuppressFBWarnings("MC_OVERRIDABLE_METHOD_CALL_IN_READ_OBJECT")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		gracePeriodInMinutes = in.readInt();
		creationDate = (Date) in.readObject();
		crl = ((CRLHolder) in.readObject()).getCRL();
		// The clock is not written out, so a deserialized wrapper always uses the real clock.
		clock = new RealClock();
	}

	private static final class CRLHolder implements Serializable {

		private final byte[] bytes;

		private CRLHolder(X509CRL crl) throws IOException {
			try {
				bytes = crl.getEncoded();
			} catch (CRLException e) {
				throw new IOException(e);
			}
		}

		private X509CRL getCRL() {
			// Re-parses the stored DER bytes; Optional.get throws if no CRL is found in them.
			return CRLUtils.findFirstX509CRLInStream(new ByteArrayInputStream(bytes)).get();
		}

	}

	public interface Clock {
		Date now();
	}

	public static class RealClock implements Clock, Serializable {

		@Override
		public Date now() {
			return new Date();
		}

	}

}
