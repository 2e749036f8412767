/*
 * Fetches the latest certificate revocation list from one configured URL, using the inherited
 * fetchCRL to do the download with the connection settings held by the superclass. fetchLatestCrl
 * turns an empty result into a CrlFetcherException, so a caller gets either a CRL or an exception,
 * never null. The builder constructor forwards the authentication, proxy, trust store, hostname
 * check and timeout settings to the superclass and then stores the URL.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.certificate.crl.CrlFetcher;
import com.taldezo.iam.security.certificate.crl.CrlFetcherException;

import java.io.File;
import java.security.cert.X509CRL;
import java.util.Optional;

import lombok.NoArgsConstructor;

/**
 * CRL fetcher pulling the CRL from an URL by a simple HTTP(S) GET request.
 */
@Plugin(displayName = "URL CRL Fetcher",
		description = "CRL (certificate revocation list) fetcher that reads the latest CRL from a URL by performing a HTTP GET request. " +
				"If more than one X509 objects are encoded in returned data, only the first X509 CRL is returned.")
@SuppressWarnings("UnusedDeclaration")
@NoArgsConstructor
public class UrlCrlFetcher extends AbstractURLCrlReader implements CrlFetcher {

	@StringProperty(
			displayName = "URL",
			description = "The URL to get the CRL from.",
			optional = false,
			exampleValues = {"https://localhost:8080/mypki/clients.crl", "http://crl.verisign.com/Class3InternationalServer.crl"}
	)
	private String url;

	@Override
	public X509CRL fetchLatestCrl() throws CrlFetcherException {
		// fetchCRL signals failure as an empty Optional rather than by throwing, so the exception
		// below carries no cause and only points to the log.
		Optional<X509CRL> fetched = fetchCRL(url);
		if (fetched.isPresent()) {
			return fetched.get();
		}
		throw new CrlFetcherException("No CRL found. Consult log to determine the underlying reason");
	}

	@SuppressWarnings("common-java:InsufficientCommentDensity")
	@lombok.Builder
	public UrlCrlFetcher(String basicAuthUsername,
						 String basicAuthPassword,
						 String proxyHost,
						 Integer proxyPort,
						 String proxyLoginUser,
						 String proxyLoginPassword,
						 boolean allowOnlyTrustedCerts,
						 boolean verifyServerHostname,
						 String correlationIdHeaderName,
						 File trustStorePath,
						 String trustStoreType,
						 String trustStorePassword,
						 int connectTimeout,
						 String url) {
		// Java requires the super call to come before any field assignment; the URL is the only
		// state this class adds on top of the inherited connection settings.
		super(basicAuthUsername, basicAuthPassword, proxyHost, proxyPort, proxyLoginUser, proxyLoginPassword,
				allowOnlyTrustedCerts, verifyServerHostname, correlationIdHeaderName, trustStorePath, trustStoreType,
				trustStorePassword, connectTimeout);
		this.url = url;
	}

}
