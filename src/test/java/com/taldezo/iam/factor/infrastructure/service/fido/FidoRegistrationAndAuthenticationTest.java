/*
 * Runs one full FIDO registration and authentication in process, against a FIDO plugin
 * configuration whose repository uses the H2 database. The test builds the repositories, relying
 * party, registration settings and authentication settings by hand from the loaded settings. It
 * passes them to the registration and authentication services as suppliers. It then plays the
 * authenticator itself, using a freshly generated P-256 key to build a "none" attestation object
 * and signed assertions byte by byte. Registration has to finish before authentication, because
 * each assertion is checked against the credential that register stored, and the user alice and
 * her credential ID carry through every step.
 */
package com.taldezo.iam.factor.infrastructure.service.fido;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.core.infrastructure.IamSigningLogger;
import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorMetadataRegistryImpl;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAttestationResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialAuthenticationSettings;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialDisplayName;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialName;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialRegistrationSettings;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialCreationOptions;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.factor.domain.model.fido.FidoRandomChallengeGenerator;
import com.taldezo.iam.factor.domain.model.fido.FidoRegisteredCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingParty.FidoAuthenticationVerificationErrorCode;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingPartyName;
import com.taldezo.iam.factor.domain.model.fido.FidoTimeout;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoNewAttestationObjectFactoryImpl;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoJooqConfigFactory;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoRepositorySettings;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.flow.shared.infrastructure.service.fido.FidoRegistrationServiceImpl;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.plugin.framework.PluginConfigs;
import com.taldezo.iam.security.util.crypto.nonce.SecureRandomNonceGenerator;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FIDO registration and authentication through the program's registration and authentication
 * services, Yubico relying party and H2 repositories, with an EC P-256 credential of the test.
 */
class FidoRegistrationAndAuthenticationTest {

	/**
	 * Relying party ID used in three places: the configuration, the hashed prefix of every
	 * authenticator data block, and the origin of the client data. All three are built from this
	 * one value, so they always agree.
	 */
	private static final String RP = "login.test";
	/**
	 * URL-safe Base64 without padding; every binary field handed to the services is encoded with
	 * it.
	 */
	private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

	/**
	 * Fresh per run; PluginConfigs uses it for both the configuration and the H2 database
	 * definition.
	 */
	@TempDir
	Path dir;

	@Test
	void registersACredentialAuthenticatesWithItAndRefusesAWrongSignature() throws Exception {
		// The YAML appends a fido plugin to the database definition, and its repository points at
		// that database through the ref "database". The "fido" argument names the plugin whose
		// settings come back.
		FidoSettingsConfig settings = PluginConfigs.load(dir, PluginConfigs.h2Database(dir) + """
				  - id: fido
				    displayName: FIDO
				    type: com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig
				    properties:
				      relyingPartyId: %s
				      repository: {type: com.taldezo.iam.factor.application.configuration.fido.FidoRepositoryConfig, properties: {sqlDataSource: {ref: database}}}
				      attestationVerifier: {type: com.taldezo.iam.factor.application.configuration.fido.FidoNoAttestationVerificationConfig}
				""".formatted(RP), "fido");
		FidoRepositorySettings repo = new FidoRepositorySettings(FidoJooqConfigFactory.createJooqConfig(settings.getRepository()), true);
		FidoUserRepositoryImpl users = new FidoUserRepositoryImpl(repo);
		FidoCredentialRepositoryImpl credentials = new FidoCredentialRepositoryImpl(repo);
		FidoRelyingPartyId rpId = FidoRelyingPartyId.relyingPartyId(RP);
		// A HelpdeskLogger whose every method does nothing and returns null; the relying party and
		// the authentication service share this one instance.
		HelpdeskLogger helpdesk = (HelpdeskLogger) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HelpdeskLogger.class}, (proxy, method, args) -> null);
		// The credential repository adapter wraps the same users and credentials repositories that
		// the services write to, so a credential stored by register is the one that assertion
		// verification finds.
		YubicoRelyingParty relyingParty = new YubicoRelyingParty(rpId, new YubicoCredentialRepository(users, credentials, rpId),
				FidoRelyingPartyName.relyingPartyName(settings.getRelyingPartyName()), settings.getAllOrigins(),
				FidoNewAttestationObjectFactoryImpl.fidoNewAttestationObjectFactory(settings.getMaximumAttestationObjectSizeInBytes()),
				new IamSigningLogger(), helpdesk);
		FidoCredentialRegistrationSettings registrationSettings = FidoCredentialRegistrationSettings.builder()
				.relyingPartyName(FidoRelyingPartyName.relyingPartyName(settings.getRelyingPartyName()))
				.credentialName(FidoCredentialName.credentialName("alice")).preferredAlgorithms(settings.getAllowedAlgorithms())
				.registrationTimeout(FidoTimeout.timeout(settings.getRegistrationTimeout()))
				.authenticatorType(settings.getAllowedAuthenticatorType()).residentKey(settings.getResidentKey())
				.userVerification(settings.getRegistrationUserVerificationPreference()).attestationType(settings.getAttestationType())
				.autoGenerateDisplayName(false).preventDoubleRegistration(true).build();
		FidoCredentialAuthenticationSettings authenticationSettings = FidoCredentialAuthenticationSettings.builder()
				.authenticationTimeout(FidoTimeout.timeout(settings.getAuthenticationTimeout()))
				.userVerification(settings.getAuthenticationUserVerificationPreference())
				.transports(settings.getAllowedAuthenticationTransports()).build();
		// One generator serves both services; each generateChallenge call yields a new challenge,
		// and the matching verify call must see it echoed in the client data.
		FidoRandomChallengeGenerator challenges = new FidoRandomChallengeGenerator(new SecureRandomNonceGenerator());
		// Every collaborator is wrapped in a supplier returning the single instance built above;
		// attestation -> true is a predicate that answers true for any input.
		FidoRegistrationServiceImpl registration = new FidoRegistrationServiceImpl(() -> users, () -> credentials,
				() -> registrationSettings, () -> relyingParty, challenges, attestation -> true, new RealTimeProvider(),
				() -> FidoAuthenticatorMetadataRegistryImpl.builder().build());
		FidoAuthenticationServiceImpl authentication = new FidoAuthenticationServiceImpl(() -> users, () -> credentials,
				() -> authenticationSettings, rpId, () -> relyingParty, challenges, new RealTimeProvider(), new IamSigningLogger(), helpdesk);

		// registration: attestation "none" with the new key in the authenticator data
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		// secp256r1 is the P-256 curve, whose affine coordinates are 32 bytes each, the size the
		// key encoding below writes.
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair key = generator.generateKeyPair();
		// The credential ID is 19 bytes long and is written as the low byte of a two-byte length
		// field, so it must stay under 256 bytes.
		byte[] credentialId = "credential-of-alice".getBytes(StandardCharsets.UTF_8);
		ECPublicKey pub = (ECPublicKey) key.getPublic();
		// The key encoding is a fixed header, then the 32-byte X coordinate, a second fixed header
		// and the 32-byte Y coordinate, 77 bytes in all; coordinate() makes both coordinates
		// exactly 32 bytes whatever BigInteger returns.
		byte[] cose = concat(new byte[] {(byte) 0xA5, 1, 2, 3, 0x26, 0x20, 1, 0x21, 0x58, 32}, coordinate(pub.getW().getAffineX()),
				new byte[] {0x22, 0x58, 32}, coordinate(pub.getW().getAffineY()));
		// Registration authenticator data, in order: SHA-256 of the RP ID, a five-byte block
		// ending in four zero counter bytes, sixteen zero bytes, the two-byte credential ID
		// length, the credential ID, then the key. That is 32+5+16+2+19+77 = 151 bytes.
		byte[] authData = concat(sha256(RP.getBytes(StandardCharsets.UTF_8)), new byte[] {0x45, 0, 0, 0, 0}, new byte[16],
				new byte[] {0, (byte) credentialId.length}, credentialId, cose);
		// The object carries the keys fmt, attStmt and authData. The authData length follows 0x59
		// as a high byte then a low byte, so 151 is written as 0x00 0x97, and authData must stay
		// below 65536 bytes.
		byte[] attestationObject = concat(new byte[] {(byte) 0xA3}, text("fmt"), text("none"), text("attStmt"), new byte[] {(byte) 0xA0},
				text("authData"), new byte[] {0x59, (byte) (authData.length >> 8), (byte) authData.length}, authData);

		// The returned creation options must be passed back to verifyAuthenticatorAttestation,
		// since their challenge is what the client data has to echo.
		FidoPublicKeyCredentialCreationOptions creation = registration.generateChallenge(rpId, UserId.userId("alice"),
				FidoCredentialDisplayName.credentialDisplayName("My Key"));
		var verified = registration.verifyAuthenticatorAttestation(creation, FidoAuthenticatorUnverifiedAttestationResponse.builder()
				.publicKeyCredentialId(B64.encodeToString(credentialId)).attestationObject(B64.encodeToString(attestationObject))
				.clientDataJson(clientData("webauthn.create", creation.getChallenge().base64Url())).transports(Set.of("usb")).build());
		// The message supplier only runs when the assertion fails, and then shows the failure
		// code.
		assertTrue(verified.isPresent(), () -> "registration refused: " + verified.getFailure());
		// register persists the verified credential; the lookup that follows throws if no FIDO
		// user for alice exists under rpId.
		registration.register(verified.get());
		var alice = users.findBy(rpId, UserId.userId("alice")).orElseThrow();
		assertTrue(authentication.hasEligibleFidoCredentials(UserId.userId("alice")));

		// authentication: assertion signed by the key, counter 1
		FidoPublicKeyCredentialRequestOptions request = authentication.generateChallenge(alice);
		// This exact string is both sent and hashed into the signed data, so the two copies must
		// not differ.
		String clientData = clientData("webauthn.get", request.getChallenge().base64Url());
		// Assertion authenticator data has only the RP ID hash and the five-byte block; its last
		// four bytes carry the counter 1 that is checked below.
		byte[] assertionData = concat(sha256(RP.getBytes(StandardCharsets.UTF_8)), new byte[] {0x05, 0, 0, 0, 1});
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(key.getPrivate());
		// The signed message is the authenticator data followed by the SHA-256 of the client data
		// bytes.
		signer.update(concat(assertionData, sha256(clientData.getBytes(StandardCharsets.UTF_8))));
		byte[] signature = signer.sign();
		var result = authentication.verifyFidoResponse(request, alice, assertion(credentialId, assertionData, signature, clientData));
		assertTrue(result.isPresent(), () -> "authentication refused: " + result.getFailure());
		FidoRegisteredCredential used = result.get();
		// The returned credential carries the counter taken from the assertion, 1, not the 0 sent
		// at registration.
		assertEquals(1, used.getSignatureCounter().getCount());

		// bob, another user of the same tenant, does not find alice's credential by its ID
		registration.generateChallenge(rpId, UserId.userId("bob"), FidoCredentialDisplayName.credentialDisplayName("Key"));
		// Credentials are looked up by user as well as by ID, so alice's credential ID under bob
		// finds nothing.
		assertTrue(credentials.findBy(users.findBy(rpId, UserId.userId("bob")).orElseThrow(), used.getId()).isEmpty());

		// a signature over other data is refused
		FidoPublicKeyCredentialRequestOptions again = authentication.generateChallenge(alice);
		String otherClientData = clientData("webauthn.get", again.getChallenge().base64Url());
		byte[] laterData = concat(sha256(RP.getBytes(StandardCharsets.UTF_8)), new byte[] {0x05, 0, 0, 0, 2});
		var refused = authentication.verifyFidoResponse(again, alice, assertion(credentialId, laterData, signature, otherClientData));
		assertEquals(FidoAuthenticationVerificationErrorCode.AUTHENTICATION_FAILED, refused.getFailure());
	}

	/**
	 * Binary fields go in as URL-safe Base64; the client data JSON goes in as plain text.
	 */
	private static FidoAuthenticatorUnverifiedAssertionResponse assertion(byte[] id, byte[] data, byte[] signature, String clientData) {
		return FidoAuthenticatorUnverifiedAssertionResponse.builder().publicKeyCredentialId(B64.encodeToString(id))
				.authenticatorData(B64.encodeToString(data)).signature(B64.encodeToString(signature)).clientDataJson(clientData).build();
	}

	private static String clientData(String type, String challenge) {
		return "{\"type\":\"%s\",\"challenge\":\"%s\",\"origin\":\"https://%s\"}".formatted(type, challenge, RP);
	}

	/**
	 * Writes 0x60 with the string length ORed in, then the UTF-8 bytes, so "fmt" starts with 0x63.
	 * The length has to stay inside the low bits left free by 0x60; the longest string here,
	 * "authData", has 8 characters.
	 */
	private static byte[] text(String s) {
		return concat(new byte[] {(byte) (0x60 | s.length())}, s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * toByteArray gives the minimal signed big-endian form. A coordinate with its top bit set
	 * comes back as 33 bytes with a leading zero, which the copy drops. One with leading zero
	 * bytes comes back shorter; for example, 31 bytes gets one zero byte in front.
	 */
	private static byte[] coordinate(BigInteger value) {
		byte[] raw = value.toByteArray();
		return raw.length >= 32 ? Arrays.copyOfRange(raw, raw.length - 32, raw.length) : concat(new byte[32 - raw.length], raw);
	}

	private static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	/**
	 * Joins the arrays in argument order; no arguments give an empty array.
	 */
	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}
}
