/*
 * Immutable value built through Lombok from an issuer and a subject X.500 name; Lombok's NonNull
 * makes construction reject a null for either one.
 */
package com.taldezo.iam.techclient.api.domain.model.oauth2;

import com.taldezo.iam.common.api.domain.model.certificate.CertificateX500Name;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * The certificate, named by issuer and subject, with which an OAuth2 client authenticates over mutual TLS.
 */
@Value
@Builder
public class MtlsCertificate {
    @NonNull
    CertificateX500Name issuer;
    @NonNull
    CertificateX500Name subject;
}
