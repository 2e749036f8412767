/*
 * Obtains a CRL from a URL for the multi-issuer CRL checker and wraps it as a MedusaX509CRL.
 * obtain first picks the URL, preferring the configured override over the one passed in. It then
 * hands that URL to the inherited fetchCRL and passes any result to the configured factory. The
 * HTTP client settings (basic auth, proxy, trust store, timeout) are only passed to the superclass
 * constructor and are not read here. Fetch failures are logged and turned into an empty result
 * rather than thrown.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.core.misc.impl.cert.crl.MultiIssuerCRLChecker.CRLObtainer;
import com.taldezo.iam.core.misc.impl.cert.crl.MultiIssuerCRLChecker.MedusaX509CRL;
import com.taldezo.iam.core.misc.impl.cert.crl.MultiIssuerCRLChecker.MedusaX509Factory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.certificate.crl.CrlFetcherException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;

import java.io.File;
import java.security.cert.X509CRL;
import java.util.Optional;

@Plugin(
		displayName = "CRL HTTP Obtainer",
		description = "Fetches the CRL from the specified URL. Alternatively the URL can be overwritten and various other HTTP client settings can be "
				+ "used.")
public class CrlHTTPObtainer extends AbstractURLCrlReader implements CRLObtainer {
	private static final ELogger LOG = ELoggerFactory.getLogger(CrlHTTPObtainer.class);

	/**
	 * When set, this replaces every URL passed to obtain; when null, the caller's URL is used
	 * unchanged.
	 */
	@StringProperty(description = "The URL to use instead of the default URL in the certificate.",
			exampleValues = {"https://localhost:8080/mypki/clients.crl", "http://crl.verisign.com/Class3InternationalServer.crl"},
			optional = true)
	private String overwriteURL;

	/**
	 * Converts the fetched X509CRL into a MedusaX509CRL and is only called after a fetch returned
	 * something.
	 */
	@PluginProperty(description = "Creates a friendly representation of the X509 CRL.", defaultValue = X509FactoryConfig.class, optional = true)
	private MedusaX509Factory factory;

	@Override
	public Optional<MedusaX509CRL> obtain(String urlStr) {
		try {
			final String url = determineURL(urlStr);
			final Optional<X509CRL> crl = fetchCRL(url);
			// An empty fetch result skips the factory and falls through to the empty return below.
			if (crl.isPresent()) {
				return Optional.of(factory.createCRL(crl.get()));
			}
		} catch (CrlFetcherException e) {
			// Swallowing the exception here means callers such as FallbackCrlObtainer just see an
			// empty result and can move on to their next source.
			LOG.error(CRLLogTypes.CRL_ERR, "Error fetching CRL", e);
		}
		return Optional.empty();
	}

	/**
	 * @return the overwriteURL or if that is not set, the given param.
	 */
	private String determineURL(String param) {
		if (overwriteURL == null) {
			return param;
		} else {
			return overwriteURL;
		}
	}

	/**
	 * Builder entry point: the first thirteen arguments go to AbstractURLCrlReader in the same
	 * order, and the last two set this class's own fields.
	 */
	@Builder
	public CrlHTTPObtainer(String basicAuthUsername, String basicAuthPassword, String proxyHost, Integer proxyPort,
			String proxyLoginUser, String proxyLoginPassword, boolean allowOnlyTrustedCerts, boolean verifyServerHostname,
			String correlationIdHeaderName, File trustStorePath, String trustStoreType, String trustStorePassword,
			int connectTimeout, String overwriteURL, MedusaX509Factory factory) {
		super(basicAuthUsername, basicAuthPassword, proxyHost, proxyPort, proxyLoginUser, proxyLoginPassword, allowOnlyTrustedCerts,
				verifyServerHostname, correlationIdHeaderName, trustStorePath, trustStoreType, trustStorePassword, connectTimeout);
		this.overwriteURL = overwriteURL;
		this.factory = factory;
	}

	/**
	 * Leaves overwriteURL and factory null; a null overwriteURL makes obtain use the caller's URL.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public CrlHTTPObtainer() {
	}

}
