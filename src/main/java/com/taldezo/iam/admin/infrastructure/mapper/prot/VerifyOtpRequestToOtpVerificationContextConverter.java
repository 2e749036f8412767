/*
 * Reverses the mTAN OTP string format. It splits the request's verification value at the first
 * pipe into a Base64 hash and an epoch-millisecond expiration, then builds a verification context
 * from them.
 */
package com.taldezo.iam.admin.infrastructure.mapper.prot;

import com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens.MtanTokenVerifyOtpRequest;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordVerificationContext;

import java.util.Date;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

import org.apache.commons.codec.binary.Base64;

class VerifyOtpRequestToOtpVerificationContextConverter extends
		CustomConverter<MtanTokenVerifyOtpRequest, OneTimePasswordVerificationContext> {

	@Override
	public OneTimePasswordVerificationContext convert(MtanTokenVerifyOtpRequest source,
			Type<? extends OneTimePasswordVerificationContext> destinationType, MappingContext mappingContext) {
		String verificationValue = source.getVerificationValue();

		int separatorIndex = verificationValue.indexOf('|');
		// A value without a pipe gets the latest date a Date can hold as its expiration.
		Date expirationDate = new Date(Long.MAX_VALUE);
		String hash;

		if (separatorIndex != -1) {
			// H|1000 gives hash H and expiration at 1000 ms. A non-numeric suffix makes
			// Long.parseLong throw NumberFormatException.
			expirationDate = new Date(Long.parseLong(verificationValue.substring(separatorIndex + 1)));
			hash = verificationValue.substring(0, separatorIndex);
		} else {
			hash = verificationValue;
		}

		return OneTimePasswordVerificationContext.builder()
				.hash(Base64.decodeBase64(hash))
				.expirationTime(expirationDate)
				.build();
	}
}
