/*
 * Registers one Orika class map that turns a FIDO user credential into its response data, entirely
 * through a custom mapper with no name-based copying. The mapper unwraps value wrappers on the
 * credential down to plain strings. It copies optional timestamps and sub-objects only when they
 * are present. Three helper methods build the nested data for the attestation certificate, the
 * authenticator and the passwordless capability.
 */
package com.taldezo.iam.admin.infrastructure.mapper.prot;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.FidoAttestationCertificateData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.FidoAuthenticatorData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.FidoPasswordlessCapabilityData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.FidoUserCredentialData;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorInfo;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorModel;
import com.taldezo.iam.factor.domain.model.fido.FidoPasswordlessCapability;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredential;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationCertificate;

import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;

/**
 * Defines the admin FIDO mappers.
 */
public class AdminFidoMapper {

    /**
     * Creates a new instance and registers the mappings in the provided {@link MapperFactory}.
     *
     * @param mapperFactory the factory to register the mappings in
     */
    public AdminFidoMapper(MapperFactory mapperFactory) {
        configure(mapperFactory);
    }

    private void configure(MapperFactory mapperFactory) {
        mapperFactory.classMap(FidoUserCredential.class, FidoUserCredentialData.class)
            .customize(new FidoUserCredentialMapper())
            .register();
    }

    /**
     * Each optional part of the credential (attestation certificate, authenticator info, first and
     * last use) is written only when present, so an absent one leaves the data field unchanged.
     * The name and display name are unwrapped through getName().
     */
    @SuppressWarnings("java:S1874")
    private static final class FidoUserCredentialMapper extends CustomMapper<FidoUserCredential, FidoUserCredentialData> {

        @Override
        public void mapAtoB(FidoUserCredential credential, FidoUserCredentialData credentialData, MappingContext context) {
            credentialData.setAccountDescriptor(credential.getName().getName());
            credential.getAttestationCertificate().ifPresent(attestationCertificate -> credentialData.setAttestationCertificate(mapAttestationCertificate(attestationCertificate)));
            credential.getAuthenticatorInfo().ifPresent(authenticatorInfo -> credentialData.setAuthenticator(mapAuthenticatorInfo(authenticatorInfo)));
            credentialData.setDisplayName(credential.getDisplayName().getName());
            credential.firstUsedAt().ifPresent(credentialData::setFirstUsedAt);
            credential.lastUsedAt().ifPresent(credentialData::setLastUsedAt);
            credentialData.setLocked(credential.isLocked());
            credentialData.setTotalUsages(credential.totalUsages());
            credentialData.setPasswordless(mapPasswordlessCapability(credential.getPasswordless()));
            credentialData.setRegisteredAt(credential.getRegisteredAt());
            credentialData.setRelyingPartyId(credential.getRelyingPartyId().getId());
            // Only a truncated form of the public key credential id is exposed.
            credentialData.setTruncatedPublicKeyCredentialId(credential.getPublicKeyCredentialId().asTruncatedString());
        }

        /**
         * The certificate is given in base64url form. The subject common name and organization
         * become null when the certificate lacks them.
         */
        private FidoAttestationCertificateData mapAttestationCertificate(FidoAttestationCertificate certificate) {
            return FidoAttestationCertificateData.builder()
                .certificate(certificate.base64Url())
                .subjectCommonName(certificate.subjectCommonName().orElse(null))
                .subjectOrganization(certificate.subjectOrganization().orElse(null))
                .build();
        }

        /**
         * The AAGUID is given as a string, and the model name becomes null when the authenticator
         * model is unknown.
         */
        private FidoAuthenticatorData mapAuthenticatorInfo(FidoAuthenticatorInfo authenticatorInfo) {
            return new FidoAuthenticatorData(
                authenticatorInfo.getAaguid().toString(),
                authenticatorInfo.getModel().map(FidoAuthenticatorModel::getModel).orElse(null)
            );
        }

        /**
         * POSSIBLE stays POSSIBLE, and any other capability value becomes UNKNOWN. The equals call
         * requires a non-null argument.
         */
        private FidoPasswordlessCapabilityData mapPasswordlessCapability(FidoPasswordlessCapability residentKey) {
            return residentKey.equals(FidoPasswordlessCapability.POSSIBLE) ?
                FidoPasswordlessCapabilityData.POSSIBLE :
                FidoPasswordlessCapabilityData.UNKNOWN;
        }

    }
}
