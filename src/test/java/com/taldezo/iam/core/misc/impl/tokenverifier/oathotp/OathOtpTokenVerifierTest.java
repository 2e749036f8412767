/*
 * Checks the OATH OTP token verifier in TOTP and HOTP mode against codes computed in the test from
 * the same secret, and separately checks the replay list ConsumedTimestampsList. The verifier
 * helper loads the plugin with the chosen token-type class and an H2-backed credential persister,
 * then stores alice's credential data in medusa_user; bob never gets a row. Every verifyToken call
 * uses a fresh session, so each outcome depends only on the stored state.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier.oathotp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;
import com.taldezo.iam.core.misc.util.oathotp.OathOtpCredentialGenerator;
import com.taldezo.iam.plugin.framework.PluginConfigs;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.sql.DriverManager;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OATH one-time passwords of a user's token in the H2 user table, checked by the OATH OTP token verifier plugin. */
class OathOtpTokenVerifierTest {

	/**
	 * The HMAC key that both builds alice's stored credential and computes the expected codes.
	 */
	private static final byte[] SECRET = "12345678901234567890".getBytes();

	@TempDir
	Path dir;

	@Test
	void acceptsTheCurrentTotpOnceAndRefusesAWrongOne() throws Exception {
		OathOtpTokenVerifier verifier = verifier("TotpChallengeHandler");
		// The number of 30-second steps since the epoch, so otp(slot) is the current TOTP.
		long slot = System.currentTimeMillis() / 30_000;
		String otp = otp(slot);
		// Five steps, or 150 seconds, ahead, and the verifier denies it.
		String wrong = otp(slot + 5);

		assertEquals(TokenVerifierResponse.TOKEN_DENIED, verifier.verifyToken(verifier.createNewSession(), "alice", wrong));
		assertEquals(TokenVerifierResponse.TOKEN_ACCEPTED, verifier.verifyToken(verifier.createNewSession(), "alice", otp));
		// The same code a second time within its step is refused as already used.
		assertEquals(TokenVerifierResponse.NEXT_TOKEN_REQUIRED, verifier.verifyToken(verifier.createNewSession(), "alice", otp),
				"an OTP is used once");
		assertEquals(TokenVerifierResponse.TOKEN_DENIED, verifier.verifyToken(verifier.createNewSession(), "bob", otp));
	}

	@Test
	void acceptsAHotpAheadOfTheStoredCounterAndNoEarlierOneAfterIt() throws Exception {
		OathOtpTokenVerifier verifier = verifier("HotpChallengeHandler");

		// Counter 3 is accepted although it is ahead of the stored counter.
		assertEquals(TokenVerifierResponse.TOKEN_ACCEPTED, verifier.verifyToken(verifier.createNewSession(), "alice", otp(3)));
		assertEquals(TokenVerifierResponse.TOKEN_DENIED, verifier.verifyToken(verifier.createNewSession(), "alice", otp(2)),
				"the stored counter moved to 3");
		// 3 again repeats the stored value, while 4 is the next fresh one.
		assertEquals(TokenVerifierResponse.TOKEN_DENIED, verifier.verifyToken(verifier.createNewSession(), "alice", otp(3)));
		assertEquals(TokenVerifierResponse.TOKEN_ACCEPTED, verifier.verifyToken(verifier.createNewSession(), "alice", otp(4)));
	}

	@Test
	void theCleanUpOfAFullListKeepsAHeadThatARenewedSecretMarkedDeleted() {
		ConsumedTimestampsList consumed = new ConsumedTimestampsList(4);
		assertTrue(consumed.ensureFreshness("alice", 100, "111111", null, 0));
		assertTrue(consumed.ensureFreshness("alice", 100, "222222", null, 0), "another OTP in the same slot means a new secret");
		assertTrue(consumed.ensureFreshness("bob", 99, "333333", null, 0));
		assertTrue(consumed.ensureFreshness("carol", 98, "444444", null, 0), "the list is full and cleaned up");
		// The second alice code in slot 100 is still in the list after the clean-up that carol's
		// entry set off, so repeating it is refused.
		assertFalse(consumed.ensureFreshness("alice", 100, "222222", null, 0));
	}

	private OathOtpTokenVerifier verifier(String handler) throws Exception {
		OathOtpTokenVerifier verifier = PluginConfigs.load(dir, PluginConfigs.h2Database(dir) + """
				  - id: verifier
				    displayName: Verifier
				    type: com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpTokenVerifier
				    properties:
				      oathOtpSettings:
				        type: com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings
				        properties:
				          password: db-secret
				          tokenType: {type: com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.%s}
				          credentialPersister:
				            type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseCredentialPersister
				            properties: {sqlDataSource: {ref: database}, credentialTableName: medusa_user, colUserName: username,
				              colStringCredentialData: oathotp_data, colCredentialSerial: oathotp_serial}
				""".formatted(handler), "verifier");
		// Connects to the same H2 database the plugin uses; the credential data is built with
		// db-secret, the password the OathOtpSettings carry, so the verifier can read the secret
		// back.
		try (var connection = DriverManager.getConnection(PluginConfigs.h2Url(dir), "sa", "sa");
				var insert = connection.prepareStatement("INSERT INTO medusa_user (username, oathotp_data) VALUES ('alice', ?)")) {
			insert.setString(1, OathOtpCredentialGenerator.constructCredData("db-secret", SECRET).get());
			insert.executeUpdate();
		}
		return verifier;
	}

	/** RFC 4226: HMAC-SHA1 of the counter, dynamic truncation, 6 digits. */
	private static String otp(long counter) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
		// The counter as 8 bytes, big-endian because that is ByteBuffer's default byte order.
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
		// The low 4 bits of the last of the 20 SHA-1 bytes give an offset from 0 to 15, so the 4
		// bytes read always lie inside the hash.
		int offset = hash[19] & 0xf;
		// Clearing the sign bit leaves a 31-bit value, modulo 1,000,000 keeps 6 digits, and %06d
		// pads short codes, turning 1234 into 001234.
		int code = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1_000_000;
		return "%06d".formatted(code);
	}
}
