/*
 * Models the JSON options sent to a client so that it can create and register a new FIDO
 * public-key credential. The outer class is assembled through its Lombok builder from the nested
 * relying-party, user, algorithm-parameter and authenticator-selection types. The enums serialise
 * to fixed lowercase strings. Swagger annotations document each field for the API schema. Nothing
 * here generates values: callers supply the challenge, identifiers and algorithm numbers.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Singular;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * NON_EMPTY leaves out of the JSON every null field and every empty list, so an absent
 * authenticatorSelection or attestation is omitted rather than written as null.
 */
@Getter
@ToString
@EqualsAndHashCode
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Builder
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public final class FidoPublicKeyCreationOptionsData {

	@NotNull
	@Schema(
		description = "Information about the relying party for which this FIDO credential should be registered.")
	FidoPublicKeyCredentialRpEntityData rp;

	@NotNull
	@Schema(
		description = "Information about the user owning the future FIDO credential.")
	FidoPublicKeyCredentialUserEntityData user;

	/**
	 * Stored exactly as supplied, so the caller must already have base64url-encoded it.
	 */
	@NotNull
	@Schema(
		description = "Base64url-encoded challenge intended to be used for generating the newly created credential's attestation object.")
	String challenge;

	@ArraySchema(
		arraySchema =
		@Schema(
			description = "Preferences relevant to the creation of FIDO credentials. The list is ordered from most preferred to least preferred."))
	@NotNull
	@Singular
	List<FidoPublicKeyCredentialParametersData> pubKeyCredParams;

	/**
	 * Boxed and in milliseconds, so a value of 60000 means the client waits one minute.
	 */
	@NotNull
	@Schema(
		description = "Time in milliseconds, that the relying party is willing to wait for the verification to complete. Afterwards the verification will always fail.")
	Long timeout;

	/**
	 * If the builder never adds to this list, it is built empty and NON_EMPTY drops it from the
	 * output.
	 */
	@ArraySchema(
		arraySchema =
		@Schema(
			description = "Specifies a list of FIDO credentials that were already registered for this user and relying party (identified by its relying party ID). "
				+ "This ensures that a user will not be able to register an additional FIDO credential for this relying party on the <em>same</em> FIDO authenticator that was previously used to register one of the "
				+ "specified credentials. Users can register several credentials for the same relying party on <em>different</em> FIDO authenticators (this is recommended for back-up reasons)."))
	@Singular
	@Nullable
	List<PublicKeyCredentialDescriptorData> excludeCredentials;

	@Schema(
		description = "Specifies properties of a FIDO authenticator required to be used for registration.")
	@Nullable
	FidoAuthenticatorSelectionCriteriaData authenticatorSelection;

	@Schema(
		description = "Preference for the conveyance of a FIDO attestation.")
	@Nullable
	FidoAttestationConveyancePreferenceData attestation;

	/**
	 * The name is held in the superclass via super(name), and callSuper = true makes equality
	 * compare it as well as id.
	 */
	@Getter
	@ToString
	@EqualsAndHashCode(callSuper = true)
	@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
	public static final class FidoPublicKeyCredentialRpEntityData extends FidoPublicKeyCredentialEntityData {

		@NotNull
		@Schema(
			description = "Relying party ID configured in IAM. This is a valid domain string that identifies the relying party on whose behalf the registration is being performed. "
				+ "A public-key credential can only be used for authentication with the same relying party (as identified by its ID) it was registered with.")
		String id;

		@Builder
		public FidoPublicKeyCredentialRpEntityData(@NonNull final String name, @NonNull final String id) {
			super(name);
			this.id = id;
		}
	}

	@Getter
	@ToString
	@EqualsAndHashCode(callSuper = true)
	@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
	public static final class FidoPublicKeyCredentialUserEntityData extends FidoPublicKeyCredentialEntityData {

		/**
		 * Must identify the account consistently across registrations, because it maps a stored
		 * credential back to the account.
		 */
		@NotNull
		@Schema(
			description = "User handle used to map a specific public key credential to a specific IAM user account.")
		String id;

		@NotNull
		@Schema(
			description = "Name of the credential to be registered given by the user in the request. Intended only for display to help the user choose between several credentials.")
		String displayName;

		/**
		 * Parameter order is id, name, displayName, which differs from the relying-party
		 * constructor's name, id, so positional calls need care.
		 */
		@Builder
		public FidoPublicKeyCredentialUserEntityData(@NonNull final String id,
													 @NonNull final String name,
													 @NonNull final String displayName) {
			super(name);
			this.id = id;
			this.displayName = displayName;
		}
	}

	/**
	 * The constructor is private, so instances can only come from the static factory.
	 */
	@Getter
	@ToString
	@EqualsAndHashCode
	@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
	@AllArgsConstructor(access = AccessLevel.PRIVATE)
	public static final class FidoPublicKeyCredentialParametersData {

		@NotNull
		@Schema(
			description = "Type of credential to be created.")
		FidoPublicKeyCredentialTypeData type;

		@NotNull
		@Schema(
			description = "Number specifying the cryptographic signature algorithm with which the newly generated credential will be used, and "
				+ "thus also the type of asymmetric key pair to be generated, e.g., RSA or Elliptic Curve. "
				+ "The number used is specified by the COSE algorithms registry "
				+ "(see https://www.iana.org/assignments/cose/cose.xhtml#algorithms).")
		@JsonProperty(value = "alg")
		Long algorithmIdentifier;

		/**
		 * Always pairs the given algorithm number with PUBLIC_KEY, so passing a value v yields an
		 * entry whose type is PUBLIC_KEY and whose alg is v.
		 */
		public static FidoPublicKeyCredentialParametersData publicKeyCredentialParametersData(
			@NotNull final Long algorithmIdentifier) {
			return new FidoPublicKeyCredentialParametersData(FidoPublicKeyCredentialTypeData.PUBLIC_KEY, algorithmIdentifier);
		}
	}

	@Getter
	@ToString
	@EqualsAndHashCode
	@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
	@Builder
	public static final class FidoAuthenticatorSelectionCriteriaData {

		@Nullable
		@Schema(
			description = "Specifies which type of FIDO authenticator can be used for registration."
		)
		FidoAuthenticatorAttachmentData authenticatorAttachment;

		@NotNull
		@Schema(
			description = """
				If true, the authenticator must create a client-side-resident public key credential source when creating a public-key credential.
				This ensures that the registered credential may also be used for passwordless login. Otherwise, passwordless login may not be
				possible depending on the authenticator."""
		)
		Boolean requireResidentKey;

		@Nullable
		@Schema(
			description = """
				Describes the Relying Party's requirements for client-side discoverable credentials.
				For passwordless login, this settings must be "required"."""
		)
		FidoResidentKeyRequirementData residentKey;

		@NotNull
		@Schema(
			description = """
				Specifies whether the FIDO authenticator should perform user verification to ensure that only the intended user authorizes the creation of a new FIDO credential (see <a href="https://www.w3.org/TR/webauthn/#user-verification">Web Authentication - User Verification</a>). Note that how user verification is performed (user presence, pin code, biometric recognition, ...) is not specified and depends on the authenticator."""
		)
		FidoUserVerificationRequirementData userVerification;
	}

	@RequiredArgsConstructor
	public enum FidoAuthenticatorAttachmentData {
		PLATFORM("platform"),
		CROSS_PLATFORM("cross-platform");

		private final String attachment;

		@JsonValue
		public String getAttachment() {
			return attachment;
		}
	}

	@RequiredArgsConstructor
	public enum FidoUserVerificationRequirementData {
		REQUIRED("required"),
		PREFERRED("preferred"),
		DISCOURAGED("discouraged");

		private final String value;

		@JsonValue
		public String getValue() {
			return value;
		}
	}

	/**
	 * Has the same three values and lowercase serialisation as the user-verification enum, but it
	 * is a separate type, so the two cannot be swapped.
	 */
	@RequiredArgsConstructor
	public enum FidoResidentKeyRequirementData {
		REQUIRED("required"),
		PREFERRED("preferred"),
		DISCOURAGED("discouraged");

		private final String value;

		@JsonValue
		public String getValue() {
			return value;
		}
	}

	@RequiredArgsConstructor
	public enum FidoAttestationConveyancePreferenceData {
		NONE("none"),
		INDIRECT("indirect"),
		DIRECT("direct");

		private final String value;

		@JsonValue
		public String getValue() {
			return value;
		}
	}
}
