package com.taldezo.iam.common.api.domain.model.authentication.factor;

/**
 * This model definition represents a concrete instance of an {@link AuthenticationFactor}. The instance {@link
 * #getFactor()} will describe which {@link AuthenticationFactor} it is, while the string attribute
 * {@link #getIdentifier()} gives more details of the individual factor. The following table shows valid combinations:
 * <p>
 * | AuthenticationFactor     | identifier
 * |-------------------------------------
 * | login_password           | not present
 * | bhr_password             | not present
 * | bhr_security_question    | The concrete question text (not the key)
 * | bhr_otp_email            | the OTP that was sent to the user
 * | bhr_otp_sms              | the OTP that was sent to the user
 * | key_pad                  | not present
 * | all other Bhr factors    | not present
 * | user_verification        | not present
 * | active_directory         | not present
 * | totp                     | the TOTP value
 * | hotp                     | the HOTP value
 * | fido2enterpriseAttestation  | not present
 */
public interface AuthenticationFactorDetail {

	/**
	 * Not the factor's own identifier: it holds instance details such as a question text or OTP,
	 * and is not present for many factors per the table above.
	 */
	String getIdentifier();

	AuthenticationFactor getFactor();

}
