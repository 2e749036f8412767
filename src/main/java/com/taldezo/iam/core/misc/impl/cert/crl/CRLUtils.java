/*
 * Parses a stream with Bouncy Castle's X509CRLParser and returns the first X509CRL it yields, or
 * Optional.empty. Parse errors and streams without CRLs are logged as warnings and never thrown,
 * so callers only need to handle the empty case.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.collect.ImmutableList;

import java.io.InputStream;
import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.Optional;

import org.bouncycastle.jce.provider.X509CRLParser;
import org.bouncycastle.x509.util.StreamParsingException;

public final class CRLUtils {

    private static final ELogger LOG = ELoggerFactory.getLogger(CRLUtils.class);

    private CRLUtils() {
        super();
    }

    /**
     * Finds and parses the first X.509 CRL object in the input stream.
     *
     * @param input      The InputStream to read the CRL data from.
     *
     * @return An Optional containing the first {@link X509CRL} found, or an empty Optional if none are found.
     */
    public static Optional<X509CRL> findFirstX509CRLInStream(InputStream input) {
        // The stream is neither closed here nor by the helpers below, so closing stays with the
        // caller.
        return findX509CRLObject(readX509ObjectsFromStream(input));
    }

    private static Optional<X509CRL> findX509CRLObject(Collection<?> x509Objs) {
        // A parse error arrives here as an empty list, so it logs this warning after the error
        // that parse already logged.
        if (x509Objs == null || x509Objs.isEmpty()) {
            LOG.warn(CRLLogTypes.CRL_WARN, "No CRL objects could be parsed");
            return Optional.empty();
        }
        // Objects that are not CRLs are skipped, and only the first CRL is returned. With two CRLs
        // in the stream, the second is ignored.
        for (Object crlCandidate : x509Objs) {
            if (crlCandidate instanceof X509CRL) {
                LOG.debug("CRL found: " + ((X509CRL) crlCandidate).getIssuerDN());
                return Optional.of((X509CRL) crlCandidate);
            }
        }
        LOG.warn(CRLLogTypes.CRL_WARN, "No X509 CRL found in data fetched");
        return Optional.empty();
    }

    private static Collection<?> readX509ObjectsFromStream(InputStream is) {
        X509CRLParser crlParser = new X509CRLParser();
        // engineInit only attaches the stream, and parsing happens in engineReadAll.
        crlParser.engineInit(is);
        return parse(crlParser);
    }

    private static Collection<?> parse(X509CRLParser crlParser) {
        try {
            return crlParser.engineReadAll();
        } catch (StreamParsingException e) {
            LOG.warn(CRLLogTypes.CRL_ERR, "Error parsing the CRL data fetched from URL");
            // Returning an empty list instead of throwing means a malformed CRL ends up as
            // Optional.empty from findFirstX509CRLInStream.
            return ImmutableList.of();
        }
    }
}
