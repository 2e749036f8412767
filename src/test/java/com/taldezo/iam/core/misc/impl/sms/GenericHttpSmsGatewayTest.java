/*
 * Runs a JDK HttpServer on a loopback port in the role of the SMS provider and sends two messages
 * through a configured GenericHttpSmsGateway. The handler stores each authenticated request's
 * method, Authorization header and decoded body in the shared requests list, which the test thread
 * then inspects.
 */
package com.taldezo.iam.core.misc.impl.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.plugin.framework.PluginConfigs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The generic HTTP SMS gateway as configured, delivering to a local HTTP receiver. */
class GenericHttpSmsGatewayTest {

	@TempDir
	Path dir;

	@Test
	void postsTheMessageAndFailsOnAnUnexpectedAnswer() throws Exception {
		List<List<String>> requests = new ArrayList<>();
		HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Without an Authorization header the handler answers 401 with a Basic challenge and
		// records nothing, so only requests that carry credentials are counted.
		receiver.createContext("/sms", exchange -> {
			// The whole form body is decoded before it is split, so values appear as sent, such as
			// the space in Code 123456.
			String body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					StandardCharsets.UTF_8);
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"sms\"");
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			requests.add(List.of(exchange.getRequestMethod(), auth, body));
			// A body containing fail gets ERROR, which does not match successfulResponsePattern
			// status=OK.
			byte[] answer = (body.contains("fail") ? "ERROR" : "status=OK").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		receiver.start();
		try {
			GenericHttpSmsGateway gateway = PluginConfigs.load(dir, """
					  - id: sms
					    displayName: SMS
					    type: com.taldezo.iam.core.misc.impl.sms.GenericHttpSmsGateway
					    properties:
					      httpMethod: POST
					      serviceUri: http://127.0.0.1:%d/sms
					      messageParameter: text
					      recipientParameter: to
					      originatorParameter: from
					      truncatePlusSign: "true"
					      successfulResponsePattern: status=OK
					      basicAuthUsername: iam
					      basicAuthPassword: gateway-secret
					      httpParameters:
					        - pluginList:
					            - ref: account
					  - id: account
					    displayName: Account
					    type: com.taldezo.iam.core.misc.impl.sms.StaticHttpParameter
					    properties:
					      name: account
					      value: "42"
					""".formatted(receiver.getAddress().getPort()), "sms");

			// truncatePlusSign turns +41791234567 into 41791234567 in the to parameter.
			gateway.sendSms("IAM", "+41791234567", "Code 123456", false);
			assertEquals(1, requests.size());
			String basic = "Basic " + Base64.getEncoder().encodeToString("iam:gateway-secret".getBytes(StandardCharsets.UTF_8));
			assertEquals(List.of("POST", basic), requests.get(0).subList(0, 2));
			// The parameters are compared as a set because their order is not fixed; account=42
			// comes from the StaticHttpParameter plugin.
			assertEquals(Set.of("text=Code 123456", "to=41791234567", "from=IAM", "account=42"),
					Set.of(requests.get(0).get(2).split("&")));

			// The answer ERROR still comes with status 200, so the failure can only come from the
			// body not matching the pattern.
			assertThrows(SmsGatewayException.class, () -> gateway.sendSms("IAM", "+41791234567", "fail", false));
		} finally {
			receiver.stop(0);
		}
	}
}
