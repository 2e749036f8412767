/*
 * Looks up the stored certificate token that corresponds to a presented X.509 certificate. The
 * token provider is queried for certificate-type tokens whose serial id equals the certificate's
 * serial number. Only candidates whose stored subject DN and issuer DN both equal the
 * certificate's are kept, compared either as case-insensitive strings or through the multi-format
 * DN comparison. No candidates or no match gives null, two or more matches throw
 * NotUniqueException, and exactly one is returned. updateTokenStatistics stamps the current time
 * on a token and writes it back through the same provider.
 */
package com.taldezo.iam.core.misc.impl.authen.certificate;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.impl.token.CertificateToken;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.naming.InvalidNameException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Strings;

/**
 * Try to match the certificate in the token table of the DB based on serial number, subject DN and issuer DN (all must
 * match). This should be sufficient for most cases.
 */
@Plugin(description = "Default implementation for certificate token lookup. This plugin tries to match the "
        + "certificate in the token table of the persistency layer based on serial number, subject DN and "
        + "issuer DN (all must match). This should be sufficient for most cases.",
        displayName = "Token Data Certificate Matcher"
)
@PluginLicenseRestriction(
        moduleAffiliation = "ClientCertificate"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DefaultCertificateMatcher implements CertificateMatcher {

    /**
     * Used both for the lookup and for writing back usage statistics.
     */
    @PluginProperty(description = "Connection to the token data persistency layer.",
            globalPluginReference = "globalTokenDataProvider",
            optional = false)
    private TokenDataProvider tokenDataProvider;

    /**
     * Selects which of the two comparisons dnEquals performs; the Java field starts false when no
     * value is configured.
     */
    @BooleanProperty(
            description = "If set to true, comparison of distinguished names (DNs) supports various formats. "
                    + "Specifically, the following DNs are considered to be equal:"
                    + "<ul>"
                    + " <li>a=A,b=B,c=C</li>"
                    + " <li>c=C,b=B,a=A (backwards)</li>"
                    + " <li>/a=A/b=B/c=C (slash notation)</li>"
                    + " <li>/c=C/b=B/a=A (slash notation backwards)</li>"
                    + " <li>a=A,b=B,x.y.z=C (where x.y.z is the OID for attribute c)</li>"
                    + "</ul>"
                    + "This is used if the tokens in the database are written by a different system than "
                    + "Airlock IAM which might use a different DB format.",
            optional = true,
            defaultValue = "false")
    private boolean multiFormatDnComparison;

    private static final ELogger LOG = ELoggerFactory.getLogger(DefaultCertificateMatcher.class);

    @Override
    public CertificateToken retrieveCertificateToken(X509Certificate certificate) throws PersisterException,
            NotUniqueException {
        Objects.requireNonNull(certificate);

        // BigInteger.toString gives the decimal form, so the filter compares against that string;
        // for example, serial 0x1F is looked up as "31".
        String ser = certificate.getSerialNumber().toString();

        com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter filter =
                new com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter();
        filter.filterType(KnownTokenTypes.CERTIFICATE.name()).filterSerialId(ser);
        List<TokenBean> tokens = tokenDataProvider.get(filter);
        LOG.debug("Found " + tokens.size() + " tokens with serial no " + ser);
        // Returns null rather than throwing, so callers must treat null as "no token for this
        // certificate".
        if (tokens.isEmpty()) {
            return null;
        }

        List<CertificateToken> matchingTokens = new ArrayList<>();

        String subjectDn = certificate.getSubjectDN().getName();
        String issuerDn = certificate.getIssuerDN().getName();
        // Each stored token is wrapped as a CertificateToken so its DNs can be read, and both DNs
        // must match for the candidate to count.
        for (TokenBean token : tokens) {
            CertificateToken cand = new CertificateToken(token);
            if (dnEquals(subjectDn, cand.getSubjectDn()) && dnEquals(issuerDn, cand.getIssuerDn())) {
                matchingTokens.add(cand);
            }
        }

        if (matchingTokens.isEmpty()) {
            LOG.debug("No token matched subject and issuer DN");
            return null;
        }

        // Ambiguity is reported as an error instead of choosing one of the tokens.
        if (matchingTokens.size() > 1) {
            throw new NotUniqueException("More than one matching certificate found in token table.");
        }

        LOG.info("Found a token matching the certificate.");
        return matchingTokens.getFirst();
    }

    /**
     * With multi-format comparison on, a DN that cannot be parsed only logs a warning and counts
     * as unequal, so that candidate is dropped. Otherwise Strings.CI.equals is null-safe: two
     * nulls are equal, and one null against a value is not.
     */
    private boolean dnEquals(String dn1, String dn2) {
        if (multiFormatDnComparison) {
            try {
                return CertUtils.multiFormatPrincipalEquals(dn1, dn2);
            } catch (InvalidNameException e) {
                LOG.warn(LogTypes.CHECK_CREDENTIAL_SAT, "Cannot compare DN \"" + dn1
                        + "\" to DN \"" + dn2 + "\" because one of them is not a valid DN: " + e.getMessage(), e);
                return false;
            }
        }
        return Strings.CI.equals(dn1, dn2);
    }

    @Override
    public boolean updateTokenStatistics(CertificateToken token) throws PersisterException {
        // The usage timestamp is set on the in-memory token before the write, so it stays changed
        // even if the update fails.
        token.handleLatestUsage(new Date());

        try {
            tokenDataProvider.updateToken(token.getDelegate());
            return true;
        } catch (NotFoundException e) {
            LOG.info("Failed to update token statistics because token not found.", e);
            return false;
        }
    }
}
