/*
 * An empty device-license import-result payload; only its Jackson type name tells it apart from
 * the account-license counterpart.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Data;

@Data
@JsonTypeName(VascoOtpLicenseImportResult.VASCO_OTP_LICENSE_IMPORT_TYPE)
public class VascoOtpLicenseImportResult {

	public static final String VASCO_OTP_LICENSE_IMPORT_TYPE = "token.vasco-otp.license.import";

}
