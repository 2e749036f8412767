/*
 * Reads the payment service provider roles from the QCStatements extension of an X.509
 * certificate. extract unwraps the extension bytes twice to reach the statement sequence and wraps
 * each element as a Psd2QcStatement. It then picks the statement whose identifier equals
 * IETF_PSD2_OID and walks its statement info down to the UTF-8 names of the role entries. The
 * names are mapped to enum roles. A missing extension, a missing statement, an unknown name or an
 * empty role list ends in Psd2CertificateRoleExtractorException. The nested classes are positional
 * views over ASN.1 sequences and hold nothing beyond the object they wrap.
 */
package com.taldezo.iam.oauth2.domain.service.psd2;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;
import com.taldezo.iam.login.api.domain.model.psd2.Psd2PaymentServiceProviderRole;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

public final class Psd2CertificateRoleExtractor {

    private static final String IETF_PSD2_OID = "0.4.0.19495.2";

    /**
     * Wraps the decoded extension value, a sequence with one element per statement; toList
     * converts every element before any filtering starts, so each one must parse as a QCStatement.
     */
    private static final class Psd2QcStatements {

        private final ASN1Sequence sequence;

        private Psd2QcStatements(ASN1Sequence sequence) {
            this.sequence = sequence;
        }

        private List<Psd2QcStatement> toList() {
            return StreamSupport.stream(sequence.spliterator(), false)
                .map(Psd2QcStatement::new)
                .collect(Collectors.toList());
        }
    }

    private static final class Psd2QcStatement {

        private static final int PSD2_QC_TYPE_INDEX = 1;

        private final QCStatement qcStatement;

        private Psd2QcStatement(ASN1Encodable encodable) {
            this.qcStatement = QCStatement.getInstance(encodable);
        }

        private String getId() {
            return qcStatement.getStatementId().getId();
        }

        /**
         * Reads the statement as its raw sequence of identifier then statement info; index 1 is
         * the statement info, so the selected statement must carry one and it must itself be a
         * sequence.
         */
        private Psd2QcType psd2QcType() {
            ASN1Sequence sequence = ASN1Sequence.getInstance(qcStatement.toASN1Primitive());
            ASN1Encodable qcType = sequence.getObjectAt(PSD2_QC_TYPE_INDEX);
            return new Psd2QcType(qcType);
        }
    }

    private static final class Psd2QcType {

        private static final int ROLES_OF_PSP_INDEX = 0;

        private final ASN1Sequence sequence;

        private Psd2QcType(ASN1Encodable encodable) {
            this.sequence = ASN1Sequence.getInstance(encodable);
        }

        /**
         * The first element of the statement info is the sequence of role entries. An empty roles
         * sequence yields an empty list, which toRoles later rejects.
         */
        private List<Psd2RoleOfPSP> rolesOfPSP() {
            ASN1Sequence roles = ASN1Sequence.getInstance(sequence.getObjectAt(ROLES_OF_PSP_INDEX));

            return StreamSupport.stream(roles.spliterator(), false)
                .map(Psd2RoleOfPSP::new)
                .collect(Collectors.toList());
        }
    }

    private static final class Psd2RoleOfPSP {

        private static final int ROLE_OF_PSP_NAME_INDEX = 1;

        private final ASN1Sequence sequence;

        private Psd2RoleOfPSP(ASN1Encodable encodable) {
            this.sequence = ASN1Sequence.getInstance(encodable);
        }

        /**
         * Each role entry is a sequence whose second element is read as the role's UTF-8 name; the
         * first element is not inspected.
         */
        private String roleOfPspName() {
            ASN1Encodable role = sequence.getObjectAt(ROLE_OF_PSP_NAME_INDEX);
            return ASN1UTF8String.getInstance(role).getString();
        }
    }

    public static final class Psd2CertificateRoleExtractorException extends Exception {

        public Psd2CertificateRoleExtractorException(final String message, final Throwable cause) {
            super(message, cause);
        }

        public Psd2CertificateRoleExtractorException(final String message) {
            super(message);
        }
    }

    private Psd2CertificateRoleExtractor() {}

    /**
     * Each step needs the previous result, and any failure aborts before role mapping. Collecting
     * names into a set drops duplicates, so a certificate that lists a role twice yields it once.
     */
    public static Set<Psd2PaymentServiceProviderRole> extract(final X509Certificate certificate)
        throws Psd2CertificateRoleExtractorException {

        Psd2QcStatements qcStatements = findQcStatements(certificate);
        Psd2QcStatement qcStatement = findQcStatement(qcStatements, IETF_PSD2_OID);

        Set<String> roleNames = qcStatement.psd2QcType().rolesOfPSP().stream()
            .map(Psd2RoleOfPSP::roleOfPspName)
            .collect(Collectors.toSet());

        return toRoles(roleNames);
    }

    private static Set<Psd2PaymentServiceProviderRole> toRoles(final Set<String> roleNames)
        throws Psd2CertificateRoleExtractorException {

        Set<Psd2PaymentServiceProviderRole> result = new HashSet<>();

        for (String roleName : roleNames) {
            // Every name must parse; a single unknown name fails the whole certificate rather than
            // being skipped.
            Psd2PaymentServiceProviderRole role = Psd2PaymentServiceProviderRole.parse(roleName)
                .orElseThrow(() ->
                    new Psd2CertificateRoleExtractorException("Unknown PSP role: " + roleName));

            result.add(role);
        }

        // Besides rejecting certificates without roles, this guards EnumSet.copyOf, which throws
        // IllegalArgumentException when given an empty collection that is not an EnumSet.
        if (result.isEmpty()) {
            throw new Psd2CertificateRoleExtractorException("No PSP role present.");
        }

        return EnumSet.copyOf(result);
    }

    private static Psd2QcStatements findQcStatements(final X509Certificate certificate)
        throws Psd2CertificateRoleExtractorException {

        // getExtensionValue returns the value still wrapped in a DER OCTET STRING, which is why
        // two decoding steps follow.
        final byte[] extensionValue = certificate.getExtensionValue(CertUtils.QCSTATEMENTS);
        if (extensionValue == null) {
            throw new Psd2CertificateRoleExtractorException("Certificate does not have a QCStatements extension");
        }

        final DEROctetString octetString = extractDerOctetString(extensionValue);

        final ASN1Sequence sequence = extractAsn1Sequence(octetString.getOctets());

        return new Psd2QcStatements(sequence);
    }

    private static DEROctetString extractDerOctetString(final byte[] extensionValue)
        throws Psd2CertificateRoleExtractorException {

        // The stream is closed on exit, and an IOException from a malformed encoding is rethrown
        // as the checked exception with its cause kept.
        try (ASN1InputStream inputStream = new ASN1InputStream(extensionValue)) {
            return (DEROctetString) inputStream.readObject();
        } catch (IOException e) {
            throw new Psd2CertificateRoleExtractorException("Error reading DEROctetString", e);
        }
    }

    private static ASN1Sequence extractAsn1Sequence(final byte[] octets) throws Psd2CertificateRoleExtractorException {
        try (ASN1InputStream inputStream = new ASN1InputStream(octets)) {
            return (ASN1Sequence) inputStream.readObject();
        } catch (IOException e) {
            throw new Psd2CertificateRoleExtractorException("Error reading ASN1Sequence", e);
        }
    }

    private static Psd2QcStatement findQcStatement(final Psd2QcStatements qcStatements, final String statementId)
        throws Psd2CertificateRoleExtractorException {

        // If several statements share the identifier, only the first in certificate order is used.
        return qcStatements.toList().stream()
            .filter(qcStatement -> statementId.equals(qcStatement.getId()))
            .findFirst()
            .orElseThrow(() ->
                new Psd2CertificateRoleExtractorException(
                    "Cannot find a QCStatement with ID " + LogUtil.quote(statementId)));
    }

}
