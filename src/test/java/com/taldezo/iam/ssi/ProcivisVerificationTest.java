package com.taldezo.iam.ssi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.PrincipalInfoImpl;
import com.taldezo.iam.common.infrastructure.factory.PluginConfigToLogicModule;
import com.taldezo.iam.common.infrastructure.plugin.PluginRepository;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.plugin.framework.PluginConfigs;
import com.taldezo.iam.ssi.application.configuration.procivis.ProcivisCoreSsiServiceConfig;
import com.taldezo.iam.ssi.domain.model.SsiPollingStatus;
import com.taldezo.iam.ssi.domain.model.step.IssuerId;
import com.taldezo.iam.ssi.domain.model.step.ProofRequestParameters;
import com.taldezo.iam.ssi.domain.model.step.ProofSchema;
import com.taldezo.iam.ssi.domain.model.step.SsiAttributeSettings;
import com.taldezo.iam.ssi.domain.model.step.SsiClaimSettings;
import com.taldezo.iam.ssi.domain.service.SsiService;
import com.taldezo.iam.ssi.infrastructure.factory.ProcivisCoreSsiServiceModule;
import com.taldezo.iam.ssi.infrastructure.service.procivis.ProcivisSsiService;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An SSI verification through ProcivisSsiService against the wallet server stand-in of stubs/procivis-server. */
class ProcivisVerificationTest {

	@TempDir
	Path dir;

	private Process standIn;

	@AfterEach
	void stop() {
		standIn.destroy();
	}

	@Test
	void verifiesTheClaimsAWalletShares() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/procivis-server/ProcivisServer.java", String.valueOf(port), "test-organisation")
				.redirectErrorStream(true).redirectOutput(new File(dir.toFile(), "stand-in.log")).start();
		ProcivisCoreSsiServiceConfig config = PluginConfigs.load(dir, """
				  - id: procivis
				    displayName: Procivis
				    type: com.taldezo.iam.ssi.application.configuration.procivis.ProcivisCoreSsiServiceConfig
				    properties:
				      procivisUrl: "http://127.0.0.1:%d"
				      organizationId: test-organisation
				      issuerVerifierDid: "did:key:zTestVerifier"
				      httpClient: {type: com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig, properties: {connectTimeout: 5, readTimeout: 5}}
				""".formatted(port), "procivis");
		SsiService ssi = Guice.createInjector(new PluginConfigToLogicModule(), binder -> {
			binder.bind(PluginRepository.class).toInstance(new PluginRepository(List.of(ProcivisSsiService.class),
					List.of(ProcivisCoreSsiServiceModule.class)));
			binder.bind(PrincipalInfo.class).toInstance(PrincipalInfoImpl.forUnknownIdentity());
			binder.bind(HelpdeskLogger.class).toInstance(new UnusedHelpdeskLogger());
		}).getInstance(PluginConfigToLogic.class).getLogic(config);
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
		wallet(port, "POST", "credential-schema", "{\"name\":\"Identity\",\"claims\":[{\"key\":\"given_name\"},{\"key\":\"family_name\"},"
				+ "{\"key\":\"birthdate\",\"datatype\":\"DATE\"}]}");
		wallet(port, "POST", "proof-schema", "{\"name\":\"Login\",\"inputs\":[{\"credentialSchema\":\"Identity\",\"claims\":[\"given_name\",\"family_name\"]}]}");
		wallet(port, "POST", "did", "{\"did\":\"did:key:zTestVerifier\",\"name\":\"IAM\"}");

		var parameters = new ProofRequestParameters(new ProofSchema("Login"), List.of(new SsiClaimSettings("Identity",
				List.of(new IssuerId("did:key:zTrustedIssuer")),
				List.of(new SsiAttributeSettings("given_name", "firstname"), new SsiAttributeSettings("family_name", "lastname")))));
		var session = ssi.initiateProofRequest(parameters).orElseThrow();
		assertTrue(session.urlForQrCode().contains(session.proofRequestId()), session.urlForQrCode());
		assertEquals(SsiPollingStatus.PENDING, ssi.pollProofStatus(session, parameters).getFailure());

		assertEquals("PENDING", wallet(port, "GET", "proof-request/" + session.proofRequestId(), null).get("state"));
		wallet(port, "POST", "proof-request/" + session.proofRequestId() + "/accept", """
				{"credentials": [{"credentialSchema": "Identity", "issuerDid": "did:key:zTrustedIssuer",
				                  "claims": {"given_name": "Ann", "family_name": "Lee", "birthdate": "1990-04-01"}}]}""");
		var verified = ssi.pollProofStatus(session, parameters);
		assertEquals(Map.of("firstname", "Ann", "lastname", "Lee"), verified.get().providerKeysToValues());
	}

	/** Helpdesk entries are written only for a known user, and the verification here has none. */
	private static final class UnusedHelpdeskLogger implements HelpdeskLogger {
		@Override
		public void log(com.taldezo.iam.base.api.domain.model.user.UserId affectedUser, String message) {
			throw new AssertionError(message);
		}

		@Override
		public void log(String affectedUser, String message) {
			throw new AssertionError(message);
		}

		@Override
		public void log(com.taldezo.iam.base.api.domain.model.user.UserId affectedUser, String messageFormat, Object... args) {
			throw new AssertionError(messageFormat);
		}

		@Override
		public void log(String affectedUser, String messageFormat, Object... args) {
			throw new AssertionError(messageFormat);
		}
	}

	/** A call to the stand-in's /stub/ API, which sets it up and plays the user's wallet. */
	private static Map<?, ?> wallet(int port, String method, String path, String body) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/stub/" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return new ObjectMapper().readValue(response.body(), Map.class);
	}
}
