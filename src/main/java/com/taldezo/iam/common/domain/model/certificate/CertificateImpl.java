/*
 * Wraps an X.509 certificate and reads the organizationIdentifier attribute from its subject name
 * with Bouncy Castle. The lookup is a chain of Optionals: parse the subject, require exactly one
 * RDN of that type, require that RDN to hold a single value, then wrap that value's string form. A
 * parse or shape problem at any step gives empty and is logged only at debug level.
 */
package com.taldezo.iam.common.domain.model.certificate;

import com.taldezo.iam.common.api.domain.model.certificate.Certificate;
import com.taldezo.iam.common.api.domain.model.certificate.OrganizationIdentifier;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Wrapper around an {@link X509Certificate} to add some business logic.
 */
@AllArgsConstructor
@Getter
public final class CertificateImpl implements Certificate {

    private static final ELogger LOG = ELoggerFactory.getLogger(CertificateImpl.class);

    private final X509Certificate certificate;

    @Override
    public Optional<OrganizationIdentifier> getSubjectOrganizationIdentifier() {
        return getSubjectName()
                .flatMap(CertificateImpl::extractOrganizationIdentifier);
    }

    private Optional<X500Name> getSubjectName() {
        try {
            // Re-encodes the certificate into a Bouncy Castle holder so the subject can be read as
            // an X500Name; an encoding failure gives empty.
            return Optional.of(new JcaX509CertificateHolder(certificate).getSubject());
        } catch (CertificateEncodingException e) {
            LOG.debug("The certificate X500Name could not be parsed.");
            return Optional.empty();
        }
    }

    private static Optional<OrganizationIdentifier> extractOrganizationIdentifier(final X500Name subjectName) {
        final RDN[] rdns = subjectName.getRDNs(X509ObjectIdentifiers.id_at_organizationIdentifier);
        // Zero or several matches both give empty; for example, a subject with two
        // organizationIdentifier entries is treated as having none.
        if (rdns.length != 1) {
            LOG.debug("The organization identifier is either not present or there are multiple organization identifiers.");
            return Optional.empty();
        }
        return toSingleStringValue(rdns[0])
                .map(OrganizationIdentifier::new);
    }

    private static Optional<String> toSingleStringValue(final RDN rnd) {
        // A multi-valued RDN, with several type/value pairs joined by +, is rejected, so only a
        // plain single-value RDN yields text.
        if (rnd.isMultiValued()) {
            return Optional.empty();
        }
        final AttributeTypeAndValue typeAndValue = rnd.getFirst();
        if (typeAndValue == null) {
            return Optional.empty();
        }
        // The ASN.1 value's toString output becomes the identifier text.
        final ASN1Encodable value = typeAndValue.getValue();
        return Optional.of(value.toString());
    }
}
