/*
 * A CRL obtainer that never returns a CRL, whatever URL it is given, so any URL routed to it gets
 * no revocation list.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.core.misc.impl.cert.crl.MultiIssuerCRLChecker.CRLObtainer;
import com.taldezo.iam.core.misc.impl.cert.crl.MultiIssuerCRLChecker.MedusaX509CRL;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;

import java.util.Optional;

@PluginLicenseRestriction(moduleAffiliation = "ClientCertificate")
@Plugin(description = "A CRLObtainer that does nothing. This is used when some URL must be disabled.")
public class DoNothingObtainer implements CRLObtainer {

	/**
	 * The url is ignored; a FallbackCrlObtainer holding this instance simply moves on to its next
	 * delegate.
	 */
	@Override
	public Optional<MedusaX509CRL> obtain(String url) {
		return Optional.empty();
	}

	@SuppressFBWarnings(justification = "generated code")
	@Builder
	public DoNothingObtainer() {
	}
}
