/*
 * Obtains a CRL for a URL by asking a list of CRLObtainers in order and returning the first
 * non-empty result. Every delegate receives the same URL, and an empty list or all-empty answers
 * give an empty Optional.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.core.misc.impl.cert.crl.MultiIssuerCRLChecker.CRLObtainer;
import com.taldezo.iam.core.misc.impl.cert.crl.MultiIssuerCRLChecker.MedusaX509CRL;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;

import java.util.List;
import java.util.Optional;

@Plugin(
		description = "An CRL obtainer that is a composite of multiple other CRL Obtainers. "
				+ "It tries one after the other (in order) and returns the result of the first that obtains something. "
				+ "When all don't obtain anything, nothing is returned.")
public class FallbackCrlObtainer implements CRLObtainer {

	/**
	 * Delegates are tried in list order, so earlier ones take priority.
	 */
	@PluginListProperty(description = "The CRL obtainers to use (in this order).", optional = false)
	@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
	private List<CRLObtainer> delegates;

	@Override
	public Optional<MedusaX509CRL> obtain(String url) {
		for (CRLObtainer delegate : delegates) {
			final Optional<MedusaX509CRL> result = delegate.obtain(url);
			// The loop stops at the first present result, and the remaining delegates are not
			// called. Example: with [DoNothingObtainer, CrlHTTPObtainer], the first always answers
			// empty, so the HTTP obtainer's result is returned.
			if (result.isPresent()) {
				return result;
			}
		}
		return Optional.empty();
	}

	@VisibleForTesting
	void setDelegates(List<CRLObtainer> delegates) {
		this.delegates = delegates;
	}

	@SuppressFBWarnings(justification = "generated code")
	@Builder
	public FallbackCrlObtainer(List<CRLObtainer> delegates) {
		this.delegates = delegates;
	}

	@SuppressFBWarnings(justification = "generated code")
	public FallbackCrlObtainer() {
	}

}
