/*
 * Gets the latest CRL by trying a list of CrlFetchers in order and returning the first non-null
 * CRL. A fetcher that returns null or throws CrlFetcherException is skipped. When none yields a
 * CRL, including when the list is empty, a CrlFetcherException is thrown.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.security.certificate.crl.CrlFetcher;
import com.taldezo.iam.security.certificate.crl.CrlFetcherException;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;

import java.security.cert.X509CRL;
import java.util.List;

@Plugin(
		displayName = "Fallback CRL Fetcher",
		description = "This fallback CRL checker uses multiple CRL checkers to obtain the CRL. It calls the CRLCheckers in the order and returns the CRL "
				+ "of the first fetcher that works (composite pattern).")
public class FallbackCrlFetcher implements CrlFetcher {
	private static final ELogger LOG = ELoggerFactory.getLogger(FallbackCrlFetcher.class);

	/**
	 * Order matters: earlier entries are preferred and later ones only serve as fallbacks.
	 */
	@PluginListProperty(description = "The fetchers to use. They are called in order and the result of the first matching is returned.",
			optional = false,
			minElements = 1)
	private List<CrlFetcher> fetchers;

	@VisibleForTesting
	void setFetchers(List<CrlFetcher> fetchers) {
		this.fetchers = fetchers;
	}

	@Override
	public X509CRL fetchLatestCrl() throws CrlFetcherException {
		// Example: with [A, B, C], if A throws CrlFetcherException and B returns null, C's CRL is
		// returned. Exception types other than CrlFetcherException are not caught and end the
		// loop.
		for (CrlFetcher fetcher : fetchers) {
			try {
				X509CRL crl = fetcher.fetchLatestCrl();
				if (crl == null) {
					continue;
				}
				return crl;
			} catch (CrlFetcherException e) {
				// Only the fetcher is logged, at debug level, without the exception, and the loop
				// then tries the next one.
				LOG.debug("Error while fetching from " + fetcher);
			}
		}
		throw new CrlFetcherException("all configured CRL fetchers failed");
	}

	@SuppressFBWarnings(justification = "generated code")
	@Builder
	public FallbackCrlFetcher(List<CrlFetcher> fetchers) {
		this.fetchers = fetchers;
	}

	@SuppressFBWarnings(justification = "generated code")
	public FallbackCrlFetcher() {
	}
}
