/*
 * Checks the matrix card flow end to end, with an H2 database, a TAN service that stores lists
 * through a database persister, a text renderer and the matrix authenticator all loaded by id from
 * one YAML text. The TAN service generates a card for one user row, and the rendered text is
 * parsed back into a map from coordinate to token. Two sessions then each send a username and
 * answer the challenge: once with the tokens at the challenged coordinates, and once with every
 * token altered, which must fail with no further step.
 */
package com.taldezo.iam.core.misc.impl.authen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedChallenge;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.MatrixChallengeCoordinate;
import com.taldezo.iam.core.misc.impl.authen.credential.ChallengeResponseCredentialImpl;
import com.taldezo.iam.core.misc.impl.authen.credential.UserCredentialImpl;
import com.taldezo.iam.core.misc.impl.renderer.TextFileTokenListRenderer;
import com.taldezo.iam.core.misc.impl.tanserver.DefaultTanService;
import com.taldezo.iam.plugin.framework.PluginConfigs;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A matrix card generated into the H2 user table by the TAN service and checked by the matrix card authenticator. */
class MatrixcardAuthenticatorTest {

	@TempDir
	Path dir;

	@Test
	void acceptsTheTokensAtTheChallengedCoordinatesAndRefusesOthers() throws Exception {
		// With 20 tokens per list rendered 5 per line, the card has four rows of five. maxRetries
		// 0 makes the first wrong answer final, which the last assertion checks.
		String config = PluginConfigs.h2Database(dir) + """
				  - id: matrix
				    displayName: Matrix
				    type: com.taldezo.iam.core.misc.impl.authen.MatrixcardAuthenticator
				    properties:
				      tanListType: MATRIX_CARD
				      maxRetries: 0
				      tokenListRenderer: {ref: renderer}
				      tanService: {ref: tan}
				  - id: tan
				    displayName: TAN Service
				    type: com.taldezo.iam.core.misc.impl.tanserver.DefaultTanService
				    properties:
				      tokenAlphabet: DIGITS
				      tokenLength: 4
				      tokensPerList: 20
				      indexPositionsPerChallenge: 2
				      lowOnTokensThreshold: -1
				      hashFunction: {type: com.taldezo.iam.core.misc.util.password.hash.Argon2idPasswordHash}
				      tokenListPersister:
				        type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseTokenListPersister
				        properties: {sqlDataSource: {ref: database}, tokenListTableName: medusa_user, colUserName: username,
				          colTokenList: matrix_current_list, colNewTokenList: matrix_next_list, colListActive: matrix_active,
				          colGenerationTimeStamp: matrix_gen_date, colDeliveryTimeStamp: matrix_del_date,
				          colNewListOrdered: matrix_order_new, colNewListOrderedUser: matrix_order_user, colNewListOrderedDate: matrix_order_date}
				  - id: renderer
				    displayName: Renderer
				    type: com.taldezo.iam.core.misc.impl.renderer.TextFileTokenListRenderer
				    properties: {listMode: MATRIX, tokensPerLine: 5}
				""";
		MatrixcardAuthenticator authenticator = PluginConfigs.load(dir, config, "matrix");
		try (var connection = DriverManager.getConnection(PluginConfigs.h2Url(dir), "sa", "sa")) {
			// Creates the user's row in the table whose columns the persister is configured to
			// hold the lists in.
			connection.createStatement().executeUpdate("INSERT INTO medusa_user (username) VALUES ('alice')");
		}
		ByteArrayOutputStream card = new ByteArrayOutputStream();
		ByteArrayOutputStream auditLog = new ByteArrayOutputStream();
		// The handler is attached only around generation. It is flushed because a StreamHandler
		// buffers its output, and it is removed so the shared logger stops writing into this
		// stream.
		StreamHandler audit = new StreamHandler(auditLog, new SimpleFormatter());
		Logger tanServiceLog = Logger.getLogger(DefaultTanService.class.getName());
		tanServiceLog.addHandler(audit);
		PluginConfigs.<DefaultTanService>load(dir, config, "tan").generateNewList("alice",
				PluginConfigs.<TextFileTokenListRenderer>load(dir, config, "renderer"), "en", new HashMap<>(), card);
		audit.flush();
		tanServiceLog.removeHandler(audit);
		// the audit entry carries its log type SAT
		assertTrue(auditLog.toString().contains("[SAT-0702] generated new token list"), auditLog::toString);
		// rows "A   1234  5678 ..." under a header of column numbers 1..5
		Map<String, String> tokens = new HashMap<>();
		// After trimming, only card rows match: one capital letter, then three spaces. The header
		// of column numbers does not match. A row starting with A yields the keys A1 to A5, so
		// four rows give the 20 entries.
		card.toString().lines().map(String::trim).filter(line -> line.matches("[A-Z]   .*")).forEach(line -> {
			String[] cells = line.split("\\s+");
			for (int column = 1; column < cells.length; column++) {
				tokens.put(cells[0] + column, cells[column]);
			}
		});
		assertEquals(20, tokens.size(), card::toString);

		var session = authenticator.getAuthenticationSession();
		MatrixChallengeCoordinate[] challenge = coordinates(authenticator.authenticate(session, new UserCredentialImpl("alice")));
		// The column identifier is parsed to an int so the key matches the map's, which was built
		// from an int column. Row B, column 3 reads the token under B3, and the tokens are joined
		// with single spaces in challenge order.
		String answer = Arrays.stream(challenge).map(c -> tokens.get(c.getRowIdentifier() + Integer.parseInt(c.getColumnIdentifier())))
				.collect(Collectors.joining(" "));
		assertTrue(authenticator.authenticate(session, new ChallengeResponseCredentialImpl(answer)).authenticationSucceeded());

		session = authenticator.getAuthenticationSession();
		challenge = coordinates(authenticator.authenticate(session, new UserCredentialImpl("alice")));
		// Each first digit is raised by one modulo 10, so 1234 becomes 2234 and 9876 becomes 0876.
		// Every answer token keeps its length but differs from the card.
		String wrong = Arrays.stream(challenge).map(c -> tokens.get(c.getRowIdentifier() + Integer.parseInt(c.getColumnIdentifier())))
				.map(token -> (char) ('0' + (token.charAt(0) - '0' + 1) % 10) + token.substring(1)).collect(Collectors.joining(" "));
		AuthenticationResult refused = authenticator.authenticate(session, new ChallengeResponseCredentialImpl(wrong));
		assertFalse(refused.authenticationSucceeded());
		assertFalse(refused.requiresMoreSteps(), "no retry is configured");
	}

	/**
	 * Asserts that the result is a matrix challenge and returns its coordinates. A result of
	 * another class ends the test with a ClassCastException at the cast.
	 */
	private static MatrixChallengeCoordinate[] coordinates(AuthenticationResult result) {
		assertEquals(AuthenticationFailedChallenge.MATRIX_CHALLENGE, ((AuthenticationFailedChallenge) result).getType(), result::toString);
		return AuthenticationFailedChallenge.MATRIX_CHALLENGE.getCoordinates((AuthenticationFailedChallenge) result);
	}
}
