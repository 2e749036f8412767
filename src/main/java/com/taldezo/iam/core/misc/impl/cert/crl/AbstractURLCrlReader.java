/*
 * Downloads a CRL with an HTTP GET over the client prepared by AbstractHTTPConnectionOptions and
 * parses the response body with CRLUtils. Inside the response handler, a status other than 200
 * becomes a failed Result and anything else becomes the parse result. Afterwards the Result is
 * either returned or turned into a thrown CrlFetcherException. Transport and protocol errors are
 * rethrown as CrlFetcherException with the URL in the message.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import static com.taldezo.iam.base.misc.result.Result.failure;
import static com.taldezo.iam.base.misc.result.Result.result;
import static com.taldezo.iam.core.misc.impl.cert.crl.CRLUtils.findFirstX509CRLInStream;
import static java.lang.String.format;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.certificate.crl.CrlFetcherException;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509CRL;
import java.util.Optional;

import lombok.NoArgsConstructor;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.HttpStatus;

/**
 * This abstract base class fetches a CRL from a URL.
 */
@NoArgsConstructor
public abstract class AbstractURLCrlReader extends AbstractHTTPConnectionOptions {

    private static final ELogger LOG = ELoggerFactory.getLogger(AbstractURLCrlReader.class);

    /**
     * Fetches a CRL from the given URL.
     *
     * @return An {@link Optional} CRL. {@link Optional#empty()} means the data was fetched successfully, but no CRL
     *         was found in it. A {@link CrlFetcherException} is thrown in case the CRL could not be fetched successfully.
     * @throws CrlFetcherException if the fetching of a CRL was not successful.
     */
    protected final Optional<X509CRL> fetchCRL(String url) throws CrlFetcherException {
        try {
            LOG.info("Fetching CRL at " + url);
            final HttpGet request = new HttpGet(url);
            // The handler runs while the response is still open, so the body stream is read before
            // the client releases the connection. It returns a Result rather than throwing, so the
            // CrlFetcherException is carried out of the lambda.
            Result<Optional<X509CRL>, CrlFetcherException> result = getHttpClient().execute(request, response -> {
                int statusCode = response.getCode();
                LOG.debug(format("Server responded with code %s", statusCode));
                // Only exactly 200 is accepted. Redirect codes that reach this handler, such as
                // 302, or 204, are treated as failures.
                if (statusCode != HttpStatus.SC_OK) {
                    return failure(new CrlFetcherException("Could not fetch CRL from URL \"" + url + "\" because server responded with"
                            + " HTTP status code " + statusCode));
                }
                // An unparsable body or one without a CRL gives Optional.empty here, not an
                // exception.
                return result(findFirstX509CRLInStream(response.getEntity().getContent()));
            });
            // A successful Result yields its Optional. A failure is converted through the
            // CrlFetcherException constructor reference and thrown.
            return result.orElseThrow(CrlFetcherException::new);
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so it has to be caught first
            // to get its own log message.
            LOG.debug("Client protocol error " + e.getMessage());
            throw new CrlFetcherException("Error fetching CRL from URL \"" + url + "\": " +
                    e.getMessage(), e);
        } catch (IOException e) {
            // Covers connection failures, timeouts and read errors.
            LOG.debug("IO error while fetching " + e.getMessage());
            throw new CrlFetcherException("Error fetching CRL from URL \"" + url + "\": " + e.getMessage(), e);
        }
    }

    /**
     * Passes every setting unchanged to AbstractHTTPConnectionOptions, which builds the client on
     * activation.
     */
    protected AbstractURLCrlReader(String basicAuthUsername, String basicAuthPassword, String proxyHost, Integer proxyPort,
            String proxyLoginUser, String proxyLoginPassword, boolean allowOnlyTrustedCerts, boolean verifyServerHostname,
            String correlationIdHeaderName, File trustStorePath, String trustStoreType, String trustStorePassword, int connectTimeout) {

        super(basicAuthUsername, basicAuthPassword, proxyHost, proxyPort, proxyLoginUser, proxyLoginPassword,
                allowOnlyTrustedCerts, verifyServerHostname, correlationIdHeaderName, trustStorePath, trustStoreType,
                trustStorePassword, connectTimeout);
    }
}
