/*
 * An empty account-license import-result payload whose only content is the Jackson type name that
 * identifies it in responses.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Data;

@Data
@JsonTypeName(VascoCrontoLicenseImportResult.VASCO_CRONTO_LICENSE_IMPORT_TYPE)
public class VascoCrontoLicenseImportResult {

	public static final String VASCO_CRONTO_LICENSE_IMPORT_TYPE = "token.vasco-cronto.license.import";
	
}
