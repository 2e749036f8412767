/*
 * Carries a certificate's PEM text and its decoded fields as a response body. Lombok generates the
 * accessors and both constructors, and Jackson populates instances through the no-argument
 * constructor.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonTypeName(CertificateData.CERTIFICATE_TYPE)
public class CertificateData
{
    public static final String CERTIFICATE_TYPE = "user.token.x509";

    @Nullable
    @Schema(description = "The PEM-encoded content of the certificate.")
    private String pem;
    @Nullable
    @Schema(description = "The serial number of the certificate.")
    private String serialNumber;
    @Nullable
    @Schema(description = "The issuer of the certificate.")
    private String issuer;
    @Nullable
    @Schema(description = "The subject of the certificate.")
    private String subject;
    @ArraySchema(arraySchema = @Schema(description = "The subject alternative names."))
    private List<String> subjectAlternativeNames;
    @Nullable
    @Schema(description = "The date before which the certificate is not valid.")
    private Date notBefore;
    @Nullable
    @Schema(description = "The date after which the certificate is not valid.")
    private Date notAfter;
    @Schema(description = "The date when the certificate was imported into IAM.")
    private Date importedAt;
}
