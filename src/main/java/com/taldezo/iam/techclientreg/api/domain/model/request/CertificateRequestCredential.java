/*
 * Keeps only the issuer and subject distinguished names of an X.509 certificate used as a
 * registration request credential. mapify nests each name as a map under the issuer and subject
 * keys. demapify rebuilds both names through the same mapification helper, so the keys and the
 * helper pair must change together.
 */
package com.taldezo.iam.techclientreg.api.domain.model.request;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.certificate.CertificateX500Name;
import com.taldezo.iam.techclientreg.impl.domain.model.request.CertificateX500NameMapificationUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.cert.X509Certificate;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressFBWarnings(justification = "generated code")
public class CertificateRequestCredential implements RequestCredential {

    CertificateX500Name issuer;
    CertificateX500Name subject;

    private static final String ISSUER_KEY = "issuer";
    private static final String SUBJECT_KEY = "subject";

    /**
     * Reads both names from the certificate's X500 principals; the private all-args constructor is
     * used only by demapify.
     */
    public CertificateRequestCredential(final X509Certificate certificate) {
        this.issuer = new CertificateX500Name(certificate.getIssuerX500Principal());
        this.subject = new CertificateX500Name(certificate.getSubjectX500Principal());
    }

    @Override
    public MapifiedValues mapify() {
        // Map.of yields an immutable map and throws on null values, so both converted names must
        // be present.
        return new MapifiedValues(Map.of(
            ISSUER_KEY, CertificateX500NameMapificationUtil.mapifyCertificateX500Name(issuer).asMap(),
            SUBJECT_KEY, CertificateX500NameMapificationUtil.mapifyCertificateX500Name(subject).asMap()
        ));
    }

    public static CertificateRequestCredential demapify(final MapifiedValues values) {
        return new CertificateRequestCredential(
            values.demapifyValue(ISSUER_KEY, CertificateX500NameMapificationUtil::demapifyCertificateX500Name),
            values.demapifyValue(SUBJECT_KEY, CertificateX500NameMapificationUtil::demapifyCertificateX500Name)
        );
    }
}
