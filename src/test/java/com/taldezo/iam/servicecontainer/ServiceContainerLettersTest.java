/*
 * Runs the service container's credential-letter and e-mail tasks end to end against one shared
 * server. start() creates the output directories and input files, starts the harness with the
 * configuration built by config() and the SMTP receiver's port, seeds the H2 tables with users and
 * tokens, and only then licenses the modules so the scheduler service starts. Every schedule has
 * interval never, so a task runs only when a test starts it over HTTP by its schedule name. Each
 * test then polls the database, the file system or the received mail through await until the
 * task's effect shows.
 */
package com.taldezo.iam.servicecontainer;

import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.IN_MEMORY_SSO_TICKETS;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.PASSWORD_HASH;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.TOKENS;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.contextData;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.database;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.schedule;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.scheduler;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.server;
import static com.taldezo.iam.servicecontainer.ServiceContainerHarness.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OtpCredBeanData;
import com.taldezo.iam.core.misc.util.oathotp.OathOtpUtilities;
import com.taldezo.iam.core.misc.util.password.hash.SHA256PasswordHash;
import com.taldezo.iam.testsupport.TestServer;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Credential letters and e-mail of the service container (SC-5, SC-6): the password batch, the
 * TAN batch, the OATH OTP letter task and the mTAN and Cronto letter strategies render letters for
 * ordered credentials (plain text renderers), the report exec task runs a command on them, the
 * report mailer mails rendered files, the e-mail notification writes to every user with an
 * address and the self-registration reminder to users that never logged in, through a local SMTP
 * receiver.
 */
class ServiceContainerLettersTest {

	/**
	 * JUnit fills this static field once for the class, so every test shares one config root, and
	 * the directories and files created below stay there until all tests end.
	 */
	@TempDir
	static Path configRoot;

	/**
	 * Created once in start() and shared by all tests. No data is reset between tests, so each
	 * task's fixtures are kept apart by user, token and file prefix.
	 */
	private static ServiceContainerHarness server;
	/**
	 * One SMTP receiver serves the whole class, and received() tells the tasks' mails apart by
	 * subject only, so the subjects set in config() must stay distinct.
	 */
	private static GreenMail smtp;
	/**
	 * These seven directories go to config() as format arguments %2$s, %3$s and %5$s to %9$s, in
	 * the order of the fields; %4$s is the SMTP port.
	 */
	private static Path letters;
	/**
	 * Input of the report mailer: only names starting with grid- are mailed and then deleted.
	 */
	private static Path reports;
	private static Path oathLetters;
	/**
	 * Shared by two report exec tasks that are told apart by their prefixes pwd-letter- and big-,
	 * so the big file never reaches the grep command.
	 */
	private static Path print;
	private static Path iakLetters;
	private static Path tanLetters;
	/**
	 * Output of the cronto letter strategy, whose deleteOldReports setting removes a user's
	 * earlier letter for the same token.
	 */
	private static Path crontoLetters;

	@BeforeAll
	static void start() throws Exception {
		// The directories must exist before the server starts, because config() writes their paths
		// into the task configuration.
		letters = Files.createDirectories(configRoot.resolve("letters"));
		reports = Files.createDirectories(configRoot.resolve("reports"));
		oathLetters = Files.createDirectories(configRoot.resolve("oath-letters"));
		print = Files.createDirectories(configRoot.resolve("print"));
		iakLetters = Files.createDirectories(configRoot.resolve("iak-letters"));
		tanLetters = Files.createDirectories(configRoot.resolve("tan-letters"));
		crontoLetters = Files.createDirectories(configRoot.resolve("cronto-letters"));
		// pwd-letter-1 and pwd-letter-3 copy contain print, so grep -q exits 0 for them.
		// pwd-letter-2 holds only blank, so grep exits 1 and the task keeps that file.
		Files.writeString(print.resolve("pwd-letter-1.txt"), "print me");
		Files.writeString(print.resolve("pwd-letter-2.txt"), "blank");
		// The space in this name checks that ${FILE} reaches the command as one argument. Split at
		// the space, grep would look for two missing files and fail, and the file would stay.
		Files.writeString(print.resolve("pwd-letter-3 copy.txt"), "print me");
		// Nine bytes per line times 20,000 lines gives 180,000 bytes for the cat command of Print
		// Verbose to write.
		Files.writeString(print.resolve("big-letter.txt"), "print me\n".repeat(20_000));
		// The receiver starts first because its port is part of the configuration handed to the
		// harness.
		smtp = TestServer.smtp();
		// The lambda receives the H2 JDBC URL from the harness. The constructor returns once an
		// activation state file reports FAILED; licensed() activates the configuration later.
		server = new ServiceContainerHarness(configRoot, jdbcUrl -> config(jdbcUrl, smtp.getSmtp().getPort()));
		// The notified column takes the date that the e-mail notification task stores through the
		// notified context data item mapped in config().
		server.update("ALTER TABLE medusa_user ADD COLUMN notified TIMESTAMP");
		// Subject and body of the self-registration reminder come from this text file in the
		// instance directory. The reminder test compares its mail with exactly these two values.
		Files.writeString(Files.createDirectories(configRoot.resolve("instances/test/servicecontainerapp-texts"))
				.resolve("strings.properties"), "selfregistration.reminder-email-subject = Your new account\n"
				+ "selfregistration.reminder-email-body = Please log in once.\n");
		// Sally registered two days, or 2,880 minutes, ago, far beyond neverLoggedInMinutes 30.
		// She has no first login, so the reminder picks her.
		server.update("INSERT INTO medusa_user (username, email, self_registered, self_registration_date) VALUES "
				+ "('sally', 'sally@example.com', 1, ?)", Timestamp.from(Instant.now().minus(2, ChronoUnit.DAYS)));
		// Only paula has a password ordered; otto's hash must survive the password batch
		// untouched.
		server.update("INSERT INTO medusa_user (username, givenname, pwd_order_new) VALUES ('paula', 'Paula', 1)");
		server.update("INSERT INTO medusa_user (username, givenname, pwd_hash) VALUES ('otto', 'Otto', 'unchanged')");
		// olga's ordered OATH OTP credential gets a new secret and a letter from the OATH Letters
		// task.
		server.update("INSERT INTO medusa_user (username, oathotp_order_new) VALUES ('olga', 1)");
		// max orders nothing himself; his ordered MTAN token 7, assigned below, is what the IAK
		// Letters task handles.
		server.update("INSERT INTO medusa_user (username, givenname) VALUES ('max', 'Max')");
		// tina's ordered TAN list drives the TAN batch test. Every other user has no list yet and
		// gets one in the same run.
		server.update("INSERT INTO medusa_user (username, matrix_order_new) VALUES ('tina', 1)");
		server.update("INSERT INTO medusa_user (username, givenname) VALUES ('carl', 'Carl')");
		// Two ordered tokens for carl, 8 and 9, must give two letters, which the cronto test
		// counts.
		server.update("INSERT INTO token (token_id, type, active, generic_data_element_1, generic_data_element_2, "
				+ "generic_data_element_3, generic_data_element_6) VALUES (8, 'CRONTO', 1, 'LETTER', ?, '0123456789ABCDEF', '00112233')",
				HexFormat.of().formatHex(new byte[32]));
		server.update("INSERT INTO token_assignment (ta_token_id, ta_user, ta_order_new) VALUES (8, 'carl', 1)");
		server.update("INSERT INTO token (token_id, type, active, generic_data_element_1, generic_data_element_2, "
				+ "generic_data_element_3, generic_data_element_6) VALUES (9, 'CRONTO', 1, 'LETTER', ?, '0123456789ABCDEF', '00112233')",
				HexFormat.of().formatHex(new byte[32]));
		server.update("INSERT INTO token_assignment (ta_token_id, ta_user, ta_order_new) VALUES (9, 'carl', 1)");
		// The cronto test expects the dot in ada.b to appear as an underscore in letter names,
		// since the old letter named with ada_b for token 10 must be deleted.
		server.update("INSERT INTO medusa_user (username) VALUES ('ada.b')");
		server.update("INSERT INTO token (token_id, type, active, generic_data_element_1, generic_data_element_2, "
				+ "generic_data_element_3, generic_data_element_6) VALUES (10, 'CRONTO', 1, 'LETTER', ?, '0123456789ABCDEF', '00112233')",
				HexFormat.of().formatHex(new byte[32]));
		server.update("INSERT INTO token_assignment (ta_token_id, ta_user, ta_order_new) VALUES (10, 'ada.b', 1)");
		// The MTAN token carries a serial and a phone number. The letter strategy stores the
		// activation key's hash in generic_data_element_3, where the test reads it back.
		server.update("INSERT INTO token (token_id, type, serial_id, token_data) VALUES (7, 'MTAN', 'm-7', '+41790000007')");
		server.update("INSERT INTO token_assignment (ta_token_id, ta_user, ta_order_new) VALUES (7, 'max', 1)");
		// The names sort so that ivan, with a malformed address, falls between erin and zoe. Once
		// zoe is notified, both earlier users have been handled.
		server.update("INSERT INTO medusa_user (username, givenname, email) VALUES ('erin', 'Erin', 'erin@example.com')");
		server.update("INSERT INTO medusa_user (username, givenname, email) VALUES ('ivan', 'Ivan', 'ivan@@example')");
		server.update("INSERT INTO medusa_user (username, givenname, email) VALUES ('zoe', 'Zoe', 'zoe@example.com')");
		// Only grid-erin.txt matches the mailer's grid- prefix. other.txt stays behind to show
		// that the prefix filters.
		Files.writeString(reports.resolve("grid-erin.txt"), "grid card");
		Files.writeString(reports.resolve("other.txt"), "not mailed");
		// Licensing comes last so that the scheduler, the one running service awaited here, starts
		// with all data and files in place. The harness licenses only once.
		server.licensed(Set.of("AirlockIAM", "OathOtp", "SelfRegistration", "Matrixcard", "Cronto"), 1);
	}

	@AfterAll
	static void stop() {
		// Stops the container and its H2 server through the harness, which rethrows any failure as
		// IllegalStateException.
		server.close();
		smtp.stop();
	}

	@Test
	void thePasswordBatchRendersALetterWithTheNewPasswordForAnOrderedOneOnly() throws Exception {
		// startTask returns the HTTP status of the start request while the task runs afterwards,
		// so every result below is polled.
		assertEquals(200, server.startTask("Passwords"));
		// paula's order flag dropping to 0 marks her as processed; the letter file is read only
		// after that.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'paula' "
				+ "AND pwd_order_new = 0") == 1);
		String letter;
		try (Stream<Path> files = Files.list(letters)) {
			List<Path> rendered = files.toList();
			assertEquals(1, rendered.size());
			letter = Files.readString(rendered.get(0));
		}
		// The template ${givenname};${password} makes the letter read Paula;<password>, so index 0
		// holds the name and index 1 the password, trimmed of any line end.
		String[] line = letter.split(";");
		assertEquals("Paula", line[0]);
		// The password-hash plugin encodes the SHA-256 hash as hex, so the column is parsed back
		// to bytes before the check.
		byte[] hash = HexFormat.of().parseHex(server.value("SELECT pwd_hash FROM medusa_user WHERE username = 'paula'"));
		assertTrue(new SHA256PasswordHash().checkPasswordHash(line[1].trim(), hash));
		// otto had no order, so his hash keeps its value.
		assertEquals(1, server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'otto' AND pwd_hash = 'unchanged'"));
	}

	/**
	 * The letter carries the new shared secret in the form that authenticator apps read; the stored
	 * credential holds the same secret, encrypted.
	 */
	@Test
	void theOathLetterTaskGeneratesASecretForAnOrderedTokenAndRendersItsLetter() throws Exception {
		// The wait needs both the cleared order flag and stored credential data, so the letter
		// exists when it is read.
		assertEquals(200, server.startTask("OATH Letters"));
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'olga' "
				+ "AND oathotp_order_new = 0 AND oathotp_data IS NOT NULL") == 1);
		String letter;
		try (Stream<Path> files = Files.list(oathLetters)) {
			List<Path> rendered = files.toList();
			assertEquals(1, rendered.size());
			letter = Files.readString(rendered.get(0));
		}
		// The secret is decrypted with oath-secret, the password of the OATH settings in config(),
		// then base32-encoded the way the letter's gbase32 field must show it.
		String secret = OathOtpUtilities.encodeBase32ForGoogleAuthenticator(OtpCredBeanData.deserialize(
				server.value("SELECT oathotp_data FROM medusa_user WHERE username = 'olga'")).decryptSharedSecret("oath-secret"));
		assertTrue(letter.contains("gbase32 = " + secret + "\n"), letter);
	}

	/** The mTAN activation letter carries a new activation key whose hash the token keeps. */
	@Test
	void theMtanLetterStrategyRendersAnActivationKeyLetterForAnOrderedToken() throws Exception {
		assertEquals(200, server.startTask("IAK Letters"));
		// The order flag of token 7's assignment going to 0 marks its letter as written.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM token_assignment WHERE ta_token_id = 7 AND ta_order_new = 0") == 1);
		String letter;
		try (Stream<Path> files = Files.list(iakLetters)) {
			List<Path> rendered = files.toList();
			assertEquals(1, rendered.size());
			letter = Files.readString(rendered.get(0));
		}
		// The prefix PlainPassword = is 16 characters long, so substring(16) leaves only the key.
		String key = letter.lines().filter(line -> line.startsWith("PlainPassword = ")).findFirst().orElseThrow().substring(16);
		// Unlike the password batch, this hash is read as Base64. The handler's hashFunction
		// refers to sha256 directly, without the hex encoder.
		byte[] hash = Base64.getDecoder().decode(server.value("SELECT generic_data_element_3 FROM token WHERE token_id = 7"));
		assertTrue(new SHA256PasswordHash().checkPasswordHash(key, hash), letter);
	}

	/**
	 * The ordered list, and one for each user without any list, is stored and rendered as a letter;
	 * the lists expire, with no remaining-days threshold set.
	 */
	@Test
	void theTanBatchGeneratesAListForAnOrderedOneAndRendersIt() throws Exception {
		assertEquals(200, server.startTask("TAN Lists"));
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'tina' "
				+ "AND matrix_order_new = 0 AND (matrix_current_list IS NOT NULL OR matrix_next_list IS NOT NULL)") == 1);
		String letter;
		try (Stream<Path> files = Files.list(tanLetters)) {
			// Letter names are the prefix tan-list directly followed by the user name and a dash,
			// so tan-listtina- picks tina's letter among those of all users.
			letter = Files.readString(files.filter(file -> file.getFileName().toString().startsWith("tan-listtina-"))
					.findFirst().orElseThrow());
		}
		// Only lines made of four-digit groups hold the tokens. tokensPerList 10 with tokenLength
		// 4 means ten such numbers in total across those lines.
		assertEquals(10, letter.lines().filter(line -> line.matches("\\s*(\\d{4}\\s+)+"))
				.flatMap(line -> Arrays.stream(line.trim().split("\\s+"))).count(), letter);
		// No user is left without a list, which covers the users that never ordered one.
		assertEquals(0, server.count("SELECT COUNT(*) FROM medusa_user WHERE matrix_current_list IS NULL AND matrix_next_list IS NULL"));
	}

	/**
	 * An ordered Cronto activation letter is rendered with its cryptogram for printing, one for each
	 * of a user's ordered tokens; it replaces the old letter of that user and token only.
	 */
	@Test
	void theCrontoLetterStrategyRendersAnOrderedActivationLetter() throws Exception {
		// cronto-lettercarl-8-1.txt is carl's earlier letter for token 8, so the task must delete
		// it.
		Path old = Files.writeString(crontoLetters.resolve("cronto-lettercarl-8-1.txt"), "old letter");
		Path oldOfAda = Files.writeString(crontoLetters.resolve("cronto-letterada_b-10-1.txt"), "old letter");
		// This name also starts with cronto-lettercarl-8-, but it is the letter of a user carl-8
		// for token 5, so it must survive the deletion of carl's old letters.
		Path ofUserCarl8 = Files.writeString(crontoLetters.resolve("cronto-lettercarl-8-5-1.txt"), "letter of user carl-8 for token 5");
		assertEquals(200, server.startTask("Cronto Letters"));
		// The count reaches 3 when carl's two ordered assignments and the one of ada.b are all
		// done.
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM token_assignment WHERE ta_token_id IN (8, 9, 10) AND ta_order_new = 0") == 3);
		try (Stream<Path> files = Files.list(crontoLetters)) {
			// Leaving out the old letter and the other user's file leaves carl's new letters, one
			// for each of tokens 8 and 9.
			List<Path> rendered = files.filter(file -> file.getFileName().toString().startsWith("cronto-lettercarl-")
					&& !file.equals(old) && !file.equals(ofUserCarl8)).toList();
			assertEquals(2, rendered.size(), rendered.toString());
			String letter = Files.readString(rendered.get(0));
			// The text renderer writes the cryptogram image in its string form, so only its type
			// name can be checked.
			assertTrue(letter.contains("givenname = Carl\n") && letter.contains("cryptogram = BufferedImage"), letter);
		}
		assertTrue(Files.exists(ofUserCarl8));
		assertFalse(Files.exists(old) || Files.exists(oldOfAda));
	}

	@Test
	void theReportMailerMailsTheMatchingFilesAndDeletesThem() throws Exception {
		assertEquals(200, server.startTask("Mail Reports"));
		// The vanished file marks a sent report; the mail is then looked up by its subject.
		ServiceContainerHarness.await(() -> !Files.exists(reports.resolve("grid-erin.txt")));
		MimeMessage mail = received("Grid cards to print");
		assertEquals("print@example.com", mail.getAllRecipients()[0].toString());
		// The whole message holds the file name, as the name of the attached file.
		assertTrue(GreenMailUtil.getWholeMessage(mail).contains("grid-erin.txt"));
		// other.txt does not match grid-, so the mailer neither sends nor deletes it.
		assertTrue(Files.exists(reports.resolve("other.txt")));
	}

	/**
	 * The command (here a grep for "print") runs on each letter, a name with a space as one
	 * argument; a letter it fails on stays.
	 */
	@Test
	void theReportExecTaskRunsItsCommandOnEachLetterAndDeletesTheSuccessfulOnes() throws Exception {
		assertEquals(200, server.startTask("Print Letters"));
		// Each deleted file means grep exited 0 for it; the name with a space must go as well.
		ServiceContainerHarness.await(() -> !Files.exists(print.resolve("pwd-letter-1.txt")));
		ServiceContainerHarness.await(() -> !Files.exists(print.resolve("pwd-letter-3 copy.txt")));
		// grep finds no print in pwd-letter-2, so its failing exit status keeps the file.
		assertTrue(Files.exists(print.resolve("pwd-letter-2.txt")));
	}

	/** A command that writes more than a pipe holds still ends, and its letter is deleted. */
	@Test
	void theReportExecTaskFinishesACommandWithMuchOutput() throws Exception {
		// If the command blocked on unread output it would never end, and await would fail after
		// its 60-second limit.
		assertEquals(200, server.startTask("Print Verbose"));
		ServiceContainerHarness.await(() -> !Files.exists(print.resolve("big-letter.txt")));
	}

	@Test
	void theSelfRegistrationReminderWritesToUsersThatNeverLoggedIn() throws Exception {
		assertEquals(200, server.startTask("Remind"));
		// The subject comes from strings.properties written in start(), not from the task
		// configuration.
		MimeMessage mail = received("Your new account");
		assertEquals("sally@example.com", mail.getAllRecipients()[0].toString());
		assertEquals("Please log in once.", GreenMailUtil.getBody(mail).trim());
	}

	@Test
	void theEmailNotificationWritesToUsersWithAValidAddressAndRemembersTheDate() throws Exception {
		assertEquals(200, server.startTask("Notify"));
		// users are handled in the order of their names
		ServiceContainerHarness.await(() -> server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'zoe' AND notified IS NOT NULL") == 1);
		// erin sorts before zoe, so her row is final by now.
		assertEquals(1, server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'erin' AND notified IS NOT NULL"));
		// ivan's address ivan@@example yields no mail and no stored date.
		assertEquals(0, server.count("SELECT COUNT(*) FROM medusa_user WHERE username = 'ivan' AND notified IS NOT NULL"));
		MimeMessage mail = received("News for Erin");
		// The recipient pairs the given name as display name with the address.
		assertEquals("Erin <erin@example.com>", mail.getAllRecipients()[0].toString());
		assertEquals("Dear Erin, we have news.", GreenMailUtil.getBody(mail).trim());
	}

	private static MimeMessage received(String subject) throws Exception {
		// Waits up to the harness's 60 seconds for a mail with this subject, then returns the
		// first match; the mails of all tests gather in the same receiver.
		ServiceContainerHarness.await(() -> Arrays.stream(smtp.getReceivedMessages()).anyMatch(mail -> subject(mail).equals(subject)));
		return Arrays.stream(smtp.getReceivedMessages()).filter(mail -> subject(mail).equals(subject)).findFirst().orElseThrow();
	}

	private static String subject(MimeMessage mail) {
		try {
			return mail.getSubject();
		} catch (Exception e) {
			// The checked mail exception is wrapped in IllegalStateException, which the harness's
			// holds counts as a false condition while await polls.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds the whole iam-config.yaml: the server with its scheduler service, a schedule per
	 * task, the tasks with their plugins, then the users persister with extra columns, the context
	 * data, token, hash and database entries.
	 */
	private static String config(String jdbcUrl, int smtpPort) {
		// t is the package prefix of the container's configuration classes and fills %1$s before
		// each short type name.
		String t = "com.taldezo.iam.servicecontainer.app.application.configuration.";
		// Each id listed in scheduler() must match a schedule id; schedule() derives it from the
		// name, so Mail Reports becomes mail-reports. Cronto Letters is written out because its
		// task is inline, not a ref. users() ends with colDeleted, so the block after it adds
		// further columns to the same persister at the same indentation.
		return server(IN_MEMORY_SSO_TICKETS, "scheduler")
				+ scheduler("passwords", "mail-reports", "notify", "oath-letters", "print-letters", "remind", "iak-letters",
						"tan-lists", "cronto-letters", "print-verbose")
				+ schedule("Passwords", "passwords-task")
				+ schedule("Mail Reports", "mail-reports-task")
				+ schedule("Notify", "notify-task")
				+ schedule("OATH Letters", "oath-letters-task")
				+ schedule("Print Letters", "print-letters-task")
				+ schedule("Print Verbose", "print-verbose-task")
				+ schedule("Remind", "remind-task")
				+ schedule("IAK Letters", "iak-letters-task")
				+ schedule("TAN Lists", "tan-lists-task")
				+ """
				  - id: cronto-letters
				    displayName: Cronto Letters
				    type: %1$sTaskSchedule
				    properties:
				      name: Cronto Letters
				      interval: never
				      task:
				        type: %1$stask.token.TokenTaskConfig
				        properties:
				          strategy:
				            type: %1$stask.token.CrontoReportStrategyConfig
				            properties:
				              tokenDataProvider: {ref: token-data}
				              userStore: {ref: users-store}
				              reportRenderer: {type: com.taldezo.iam.core.misc.util.report.TextReportRenderer}
				              outputDirectory: %9$s
				              fileNamePrefix: cronto-letter
				              fileNameSuffix: .txt
				              deleteOldReports: true
				              crontoHandler:
				                type: com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineHandler
				                properties:
				                  tokenDataProvider: {ref: token-data}
				  - id: tan-lists-task
				    displayName: TAN Batch Task
				    type: %1$stask.TanBatchTask
				    properties:
				      tokenListPersister: {ref: tan-lists-store}
				      tokenListIterator: {ref: tan-lists-store}
				      tokenTypeName: DIGITS
				      tokenLength: "4"
				      tokensPerList: "10"
				      maximumValidityDays: "30"
				      hashFunctionPlugin: {ref: password-hash}
				      tokenListRenderer: {type: com.taldezo.iam.core.misc.impl.renderer.TextFileTokenListRenderer}
				      outputDirectory: %8$s
				      fileNamePrefix: tan-list
				  - id: tan-lists-store
				    displayName: TAN List Store
				    type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseTokenListPersister
				    properties: {sqlDataSource: {ref: database}, tokenListTableName: medusa_user, colUserName: username,
				      colTokenList: matrix_current_list, colNewTokenList: matrix_next_list, colNewListOrdered: matrix_order_new,
				      colGenerationTimeStamp: matrix_gen_date, colDeliveryTimeStamp: matrix_del_date, colListActive: matrix_active}
				  - id: iak-letters-task
				    displayName: mTAN Letter Task
				    type: %1$stask.token.TokenTaskConfig
				    properties:
				      strategy:
				        type: %1$stask.token.MtanIakTokenReportStrategyConfig
				        properties:
				          tokenDataProvider: {ref: token-data}
				          userStore: {ref: users-store}
				          reportRenderer: {type: com.taldezo.iam.core.misc.util.report.TextReportRenderer}
				          outputDirectory: %7$s
				          fileNamePrefix: iak-letter
				          fileNameSuffix: .txt
				          mtanSettings:
				            type: com.taldezo.iam.core.misc.impl.authen.mtan.MtanSettings
				            properties:
				              originatorName: IAM
				              smsGateway: {type: com.taldezo.iam.core.misc.impl.sms.NullSmsGateway}
				              mtanHandler:
				                type: com.taldezo.iam.core.misc.impl.authen.mtan.TokenDataMtanHandler
				                properties:
				                  tokenDataProvider: {ref: token-data}
				                  userStore: {ref: users-store}
				                  hashFunction: {ref: sha256}
				                  activationKeyGenerator: {type: com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator}
				  - id: users-store
				    displayName: User Store
				    type: com.taldezo.iam.core.application.configuration.store.user.DatabaseUserStoreProvider
				    properties:
				      databaseUserPersister:
				        ref: users
				  - id: remind-task
				    displayName: Self-Registered Users Reminder Task
				    type: %1$stask.SelfRegUsersReminderTask
				    properties:
				      neverLoggedInMinutes: "30"
				      emailService:
				        ref: mail
				      userPersister:
				        ref: users
				      userIterator:
				        ref: users
				  - id: print-letters-task
				    displayName: Report Exec Task
				    type: %1$stask.ReportExecTask
				    properties:
				      directory: %6$s
				      filenamePrefix: pwd-letter-
				      command: "grep -q print ${FILE}"
				  - id: print-verbose-task
				    displayName: Verbose Report Exec Task
				    type: %1$stask.ReportExecTask
				    properties:
				      directory: %6$s
				      filenamePrefix: big-
				      command: "cat ${FILE}"
				  - id: oath-letters-task
				    displayName: OATH OTP Letter Task
				    type: %1$stask.OathOtpReportTask
				    properties:
				      languageAttributeName: language
				      outputDirectory: %5$s
				      fileNamePrefix: oath-letter
				      reportRenderer:
				        type: com.taldezo.iam.core.misc.util.report.TextReportRenderer
				      oathOtpSettings:
				        type: com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings
				        properties:
				          password: oath-secret
				          tokenType: {type: com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.TotpChallengeHandler}
				          credentialPersister:
				            type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseCredentialPersister
				            properties: {sqlDataSource: {ref: database}, credentialTableName: medusa_user, colUserName: username,
				              colStringCredentialData: oathotp_data, colCredentialSerial: oathotp_serial,
				              colCredentialOrderedFlag: oathotp_order_new, colCredentialGenerationDate: oathotp_gen_date,
				              colCredentialDeliveryDate: oathotp_del_date}
				  - id: passwords-task
				    displayName: Password Batch Task
				    type: %1$stask.PasswordBatchTask
				    properties:
				      userPersister:
				        ref: users
				      userIterator:
				        ref: users
				      credentialSecretGenerator:
				        ref: secret-generator
				  - id: secret-generator
				    displayName: Credential Secret Generator
				    type: com.taldezo.iam.core.misc.renderer.CredentialSecretGenerator
				    properties:
				      outputDirectoryPath: %2$s
				      fileNamePrefix: password-
				      hashFunctionPlugin:
				        ref: password-hash
				      passwordRenderer:
				        ref: letter
				  - id: letter
				    displayName: Password Letter
				    type: com.taldezo.iam.core.misc.util.password.generator.TextFilePasswordRenderer
				    properties:
				      template: "${givenname};${password}"
				  - id: mail-reports-task
				    displayName: Report Mailer Task
				    type: %1$stask.ReportMailerTask
				    properties:
				      directory: %3$s
				      filenamePrefix: grid-
				      mailSubject: Grid cards to print
				      mailText: Please print the attached grid card.
				      recipients:
				        - valueList:
				            - print@example.com
				      emailService:
				        ref: mail
				  - id: notify-task
				    displayName: Email Notification Task
				    type: %1$stask.EmailNotificationTask
				    properties:
				      emailService:
				        ref: mail
				      subjectRenderer:
				        ref: subject
				      contentRenderer:
				        ref: content
				      userPersister:
				        ref: users
				      userIterator:
				        ref: users
				      notificationSentDateContextAttribute:
				        ref: notified-name
				  - id: subject
				    displayName: Subject
				    type: com.taldezo.iam.core.misc.renderer.SimpleTextRenderer
				    properties:
				      defaultText: News for ${givenname}
				  - id: content
				    displayName: Content
				    type: com.taldezo.iam.core.misc.renderer.SimpleTextRenderer
				    properties:
				      defaultText: Dear ${givenname}, we have news.
				  - id: mail
				    displayName: Mail
				    type: com.taldezo.iam.core.misc.impl.email.SmtpEmailService
				    properties:
				      fromAddress: iam@example.com
				      emailServers:
				        - pluginList:
				            - ref: smtp
				  - id: smtp
				    displayName: SMTP
				    type: com.taldezo.iam.core.misc.impl.email.SmtpServerConfig
				    properties:
				      host: 127.0.0.1
				      port: "%4$d"
				""".formatted(t, letters, reports, smtpPort, oathLetters, print, iakLetters, tanLetters, crontoLetters)
				+ users() + """
				      colPasswordOrderedFlag: pwd_order_new
				      colPasswordGenerationDate: pwd_lat_gen
				      colFirstLogin: first_login
				      colSelfRegisteredFlag: self_registered
				      colSelfRegistrationDate: self_registration_date
				      contextDataColumns:
				        - pluginList:
				            - ref: givenname
				            - ref: email
				            - ref: notified
				  - id: notified
				    displayName: Notified
				    type: com.taldezo.iam.core.application.configuration.contextdata.DateAndTimeContextDataItemConfig
				    properties:
				      contextDataName:
				        ref: notified-name
				  - id: notified-name
				    displayName: Notified Field
				    type: com.taldezo.iam.core.application.configuration.contextdata.DateAndTimeContextDataItemNameConfig
				    properties:
				      contextDataName: notified
				"""
				+ contextData("givenname") + contextData("email") + TOKENS + PASSWORD_HASH + database(jdbcUrl);
	}
}
