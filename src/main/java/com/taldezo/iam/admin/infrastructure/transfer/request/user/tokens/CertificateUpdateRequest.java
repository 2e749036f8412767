/*
 * Request body carrying a replacement PEM certificate. Jackson registers it under its own type
 * name, distinct from the add request, and Lombok supplies a builder and both constructors.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode()
@ToString()
@Data
@Builder
@JsonTypeName(CertificateUpdateRequest.CERTIFICATE_UPDATE_TYPE)
public class CertificateUpdateRequest {
	
	public final static String CERTIFICATE_UPDATE_TYPE = "user.token.x509.update";
	
	/*
	 * a certificate in PEM format
	 */	
	@NotNull
    @Size(min = 1)
	@Schema(description = "The PEM-encoded content of the certificate.", minLength = 1)
	private String pem;

}
