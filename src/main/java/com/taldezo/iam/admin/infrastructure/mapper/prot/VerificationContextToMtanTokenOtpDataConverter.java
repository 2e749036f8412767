/*
 * Converts an OTP verification context into the single string handed out as MtanTokenOtpData. The
 * string is the Base64 hash, followed by a pipe and the expiration time in epoch milliseconds when
 * one is set.
 */
package com.taldezo.iam.admin.infrastructure.mapper.prot;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.MtanTokenOtpData;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordVerificationContext;

import java.util.Date;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

import org.apache.commons.codec.binary.Base64;

class VerificationContextToMtanTokenOtpDataConverter extends CustomConverter<OneTimePasswordVerificationContext, MtanTokenOtpData> {

	@Override
	public MtanTokenOtpData convert(OneTimePasswordVerificationContext source,
			Type<? extends MtanTokenOtpData> destinationType, MappingContext mappingContext) {
		String base64Hash = Base64.encodeBase64String(source.getHash());

		Date expirationDate = source.getExpirationTime();

		// '|' is the separator between hash and expiration time millis
		return new MtanTokenOtpData(base64Hash + (expirationDate == null ? "" : "|" + expirationDate.getTime()));
	}
}
