/*
 * Starts the server source file from stubs/airlock2fa-server as a separate Java process on a free
 * port and loads a server-configuration plugin that points at it. It then wires the real
 * enrolment, device-management and authentication services with Guice. After waiting for the port,
 * the test starts an enrolment and uses the server's /stub/ endpoints in place of the mobile app
 * to activate a device and fetch its passcode. It checks that the services see the activation and
 * accept the right passcode but not an altered one. The standIn field hands the process to
 * @AfterEach, which ends it.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.factor.application.configuration.airlock2fa.FuturaeServerConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPayloadEncryptionSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer.ImmediateAuthenticationResult;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthApiDeviceManagementService;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService.Airlock2FAEnrollmentStatusResult;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.Airlock2FAAuthApiDeviceManagementServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.Airlock2FAAuthApiEnrollmentServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.QrCodeImageReaderImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationData;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationDataFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.ExtraInfoEncryption;
import com.taldezo.iam.plugin.framework.PluginConfigs;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Airlock 2FA back end (enrolment, passcode check) against the stand-in server of stubs/airlock2fa-server. */
class Airlock2FAStandInTest {

	@TempDir
	Path dir;

	private Process standIn;

	@AfterEach
	void stop() {
		// destroy asks the child process to end, and its output stays in the log file in the
		// temporary directory.
		standIn.destroy();
	}

	@Test
	void enrolsADeviceAndChecksItsPasscode() throws Exception {
		int port;
		// Port 0 yields a free port, and closing the socket releases it so the child process can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the server source file with the JDK's own java launcher and the test's class path.
		// Its arguments are the port, the service id and the two keys, the same values the
		// configuration below uses, so authenticated calls line up.
		standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "stubs/airlock2fa-server/Airlock2FAServer.java", String.valueOf(port),
				"test-service", "test-auth-key", "test-admin-key").redirectErrorStream(true).redirectOutput(new File(dir.toFile(), "stand-in.log")).start();
		// The back-end and front-end URLs both point at the child process's single port.
		FuturaeServerConfig server = PluginConfigs.load(dir, """
				  - id: futurae
				    displayName: Futurae
				    type: com.taldezo.iam.factor.application.configuration.airlock2fa.FuturaeServerConfig
				    properties: {serviceId: test-service, authApiKey: test-auth-key, adminApiKey: test-admin-key,
				                 backEndUrl: "http://127.0.0.1:%d", frontEndUrl: "http://127.0.0.1:%d"}
				""".formatted(port, port), "futurae");
		// Only the interfaces get explicit bindings; Guice builds
		// Airlock2FAAuthenticationServiceImpl just in time from its constructor dependencies. The
		// lambda providers run on each injection.
		Injector injector = Guice.createInjector(binder -> {
			binder.bind(FuturaeServerConfig.class).toInstance(server);
			binder.bind(RestClient.class).toProvider(server::getRestClient);
			binder.bind(FuturaeAuthenticationData.class).toProvider(() -> FuturaeAuthenticationDataFactory.createFuturaeAuthenticationData(server));
			binder.bind(TimeProvider.class).to(RealTimeProvider.class);
			// No extra-info encryption, and both payload-encryption flags set to false.
			binder.bind(new TypeLiteral<Optional<ExtraInfoEncryption>>() {}).toInstance(Optional.empty());
			binder.bind(Airlock2FAPayloadEncryptionSettings.class).toInstance(new Airlock2FAPayloadEncryptionSettings(false, false));
			binder.bind(QrCodeImageReader.class).to(QrCodeImageReaderImpl.class);
			binder.bind(Airlock2FAAuthApiDeviceManagementService.class).to(Airlock2FAAuthApiDeviceManagementServiceImpl.class);
			binder.bind(Airlock2FAAuthApiEnrollmentService.class).to(Airlock2FAAuthApiEnrollmentServiceImpl.class);
		});
		// Probes the port every 100 ms and gives up after attempt 300, about 30 seconds, or as
		// soon as the process has exited, with the last connection error as cause.
		for (int attempt = 0; ; attempt++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				break;
			} catch (java.io.IOException e) {
				if (attempt == 300 || !standIn.isAlive()) {
					throw new IllegalStateException("the stand-in did not start", e);
				}
				Thread.sleep(100);
			}
		}

		Airlock2FAAuthApiEnrollmentService enrollment = injector.getInstance(Airlock2FAAuthApiEnrollmentService.class);
		// Starts an enrolment with an empty Optional and a 5-minute enrolment timeout; the
		// returned account id and activation code tie the later calls together.
		var session = enrollment.startEnrollmentForNewUser(Optional.empty(),
				Airlock2FAActivationSettings.builder().enrollmentTimeout(Duration.ofMinutes(5)).build());
		var code = session.getActivationCode();
		// Before the device is activated, the status is still pending.
		assertEquals(Airlock2FAEnrollmentStatusResult.PENDING, enrollment.checkEnrollmentStatus(session.getAccountId(), code).getResult());

		// Posts the activation code the way the app would, and the answer carries the new
		// device_id.
		Map<?, ?> device = app(port, "POST", "activate", "{\"activation_code\":\"" + code.getValue() + "\"}");
		var status = enrollment.checkEnrollmentStatus(session.getAccountId(), code);
		assertEquals(Airlock2FAEnrollmentStatusResult.SUCCESS, status.getResult());
		// The device id the service reports must be the one the server created.
		assertEquals(device.get("device_id"), status.getDeviceId().orElseThrow().id());

		var authentication = injector.getInstance(Airlock2FAAuthenticationServiceImpl.class);
		// The server hands out the device's current passcode.
		String passcode = (String) app(port, "GET", "devices/" + device.get("device_id") + "/passcode", null).get("passcode");
		assertEquals(ImmediateAuthenticationResult.ALLOW,
				authentication.authenticateWithPasscode(session.getAccountId(), new Airlock2FAPasscode(passcode)).getResult());
		// Raises the last digit by one and wraps 9 to 0, so 123459 becomes 123450 and the code
		// differs in exactly one place.
		String wrong = passcode.substring(0, passcode.length() - 1) + (char) ('0' + (passcode.charAt(passcode.length() - 1) - '0' + 1) % 10);
		assertEquals(ImmediateAuthenticationResult.DENY,
				authentication.authenticateWithPasscode(session.getAccountId(), new Airlock2FAPasscode(wrong)).getResult());
	}

	/** A call that the stand-in's /stub/ API answers in the role of the user's mobile app. */
	private static Map<?, ?> app(int port, String method, String path, String body) throws Exception {
		// Creates a new HttpClient for each call and sends a body only when one is given, so GET
		// goes out with no body.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/stub/" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
		// The response body serves as the failure message, so any error text from the server
		// appears in the report.
		assertEquals(200, response.statusCode(), response.body());
		// The JSON is parsed into an untyped Map whose values callers read by key.
		return new ObjectMapper().readValue(response.body(), Map.class);
	}
}
