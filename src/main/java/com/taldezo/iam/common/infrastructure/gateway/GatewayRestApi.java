/*
 * Terminates a user's sessions on a gateway through its REST API over HTTP. A public call takes a
 * fresh client from the supplier and opens an admin session. It then repeatedly queries up to
 * QUERY_PAGE_SIZE of the user's session ids, keeps those that pass the caller's filter, and
 * deletes each one. Finally it closes the admin session, and then the client. Every request in one
 * call goes through that same client, and I/O failures are logged rather than thrown to the
 * caller.
 */
package com.taldezo.iam.common.infrastructure.gateway;

import static com.taldezo.iam.base.domain.service.uri.IamUriBuilder.fromUri;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static java.lang.String.format;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.infrastructure.transfer.response.GatewaySessionData;
import com.taldezo.iam.common.infrastructure.transfer.response.GatewaySessionsData;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.jasminb.jsonapi.ResourceConverter;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class GatewayRestApi {

	private static final ELogger LOG = ELoggerFactory.getLogger(GatewayRestApi.class);

	@VisibleForTesting
	static final int QUERY_PAGE_SIZE = 50;

	/**
	 * Called once per public terminate call; the client it returns is closed when that call ends.
	 */
	private final Supplier<CloseableHttpClient> httpClientSupplier;
	/**
	 * Base URI to which every request path is appended.
	 */
	private final String gatewayRestApiUri;

	public GatewayRestApi(Supplier<CloseableHttpClient> httpClientSupplier, String gatewayRestApiUri) {
		this.httpClientSupplier = httpClientSupplier;
		this.gatewayRestApiUri = gatewayRestApiUri;
	}

	/**
	 * Terminates the sessions of an user in the Gateway (without requesting any changes to the session manager).
	 *
	 * @param userId
	 *            the user ID
	 * @param sessionFilter
	 *            the session sid filter
	 */
	public void terminateUserSessions(String userId, Predicate<String> sessionFilter) {
		// The outer catch receives only the IOException from closing the client, because the inner
		// catch and closeAdminSession handle every other IOException.
		try (var httpClient = httpClientSupplier.get()) {
			try {
				// Must succeed before any query or delete; a non-2xx reply throws and skips
				// straight to the finally block.
				openAdminSession(httpClient);
				terminateUserSessions(httpClient, userId, sessionFilter);
			} catch (IOException e) {
				LOG.fatal(LogTypes.EXTERNAL_SERVICE_ACCESS, String.format("Error while terminating sessions for user %s on Gateway %s: %s",
						logSafeQuote(userId), logSafeQuote(gatewayRestApiUri), e.getMessage()));
			} finally {
				// Runs even when opening failed, so a close request is sent in that case too, and
				// its own failures are only logged.
				closeAdminSession(httpClient);
			}
		} catch (IOException e) {
			LOG.fatal(LogTypes.EXTERNAL_SERVICE_ACCESS, String.format("Failed to connect to Gateway %s to terminate sessions for user %s: %s",
					logSafeQuote(gatewayRestApiUri), logSafeQuote(userId), e.getMessage()));
		}
	}

	private void terminateUserSessions(CloseableHttpClient httpClient, String userId, Predicate<String> sessionFilter) throws IOException {
		boolean hasMoreSessionsToTerminate;
		// No offset is sent, so each pass queries the first page again, and progress depends on
		// deleted sessions dropping out of the next result.
		do {
			hasMoreSessionsToTerminate = terminateMaxPageSizeSessions(httpClient, userId, sessionFilter);
		} while (hasMoreSessionsToTerminate);
	}

	private boolean terminateMaxPageSizeSessions(CloseableHttpClient httpClient, String userId, Predicate<String> sessionFilter) throws IOException {
		List<String> sessionsFound = findSessionsToTerminate(httpClient, userId);
		// The filter sees only the sid string, while the unfiltered list is kept to judge whether
		// the page was full.
		List<String> sessionsToTerminate = sessionsFound.stream().filter(sessionFilter).toList();

		boolean allSessionsTerminated = terminateSessions(httpClient, sessionsToTerminate, userId);
		LOG.info(format("Attempted to terminate %d Gateway session(s) for user %s on Gateway %s.",
				sessionsToTerminate.size(), logSafeQuote(userId), logSafeQuote(gatewayRestApiUri)));

		// Loops again only if every delete succeeded, at least one id was deleted and the page was
		// full before filtering. With 50 sessions found it queries again; with 49, no match, or any
		// failed delete, it stops. A session that stays alive would otherwise come back in every query.
		return allSessionsTerminated && !sessionsToTerminate.isEmpty() && mightHaveMoreSessionsToTerminate(sessionsFound);
	}

	private static boolean mightHaveMoreSessionsToTerminate(List<String> sessionsFound) {
		// Exactly QUERY_PAGE_SIZE returned ids counts as a possibly partial result, and fewer
		// means the query reached the end.
		return sessionsFound.size() == QUERY_PAGE_SIZE;
	}

	private void openAdminSession(CloseableHttpClient httpClient) throws IOException {
		LOG.debug(format("Opening Gateway rest api session with Gateway %s", logSafeQuote(gatewayRestApiUri)));
		// Only the status code is read, and the response is handled and released inside execute.
		var statusCode = httpClient.execute(createAdminSessionRequest(), HttpResponse::getCode);

		if (!isOkStatus(statusCode)) {
			throw new IOException(format("Failed to open admin session with the Gateway %s. Response status code: %d",
					logSafeQuote(gatewayRestApiUri), statusCode));
		}
	}

	private void closeAdminSession(CloseableHttpClient httpClient) {
		try {
			LOG.debug(format("Closing Gateway rest api session with Gateway %s", logSafeQuote(gatewayRestApiUri)));
			var statusCode = httpClient.execute(closeAdminSessionRequest(), HttpResponse::getCode);

			if (!isOkStatus(statusCode)) {
				LOG.info(format("Failed to terminate admin session with the Gateway %s. Response status code: %d",
						logSafeQuote(gatewayRestApiUri), statusCode));
			}
		} catch (IOException e) {
			LOG.info(format("Failed to terminate admin session with the Gateway %s: %s", logSafeQuote(gatewayRestApiUri), e.getMessage()));
		}
	}

	private List<String> findSessionsToTerminate(CloseableHttpClient httpClient, String userId) throws IOException {
		LOG.debug(format("Querying user sessions for user %s on Gateway %s...", logSafeQuote(userId), logSafeQuote(gatewayRestApiUri)));
		HttpGet findSessionsRequest = findSessionsRequest(userId);
		// The request's own URI is passed on, so a failure message names the exact query that was
		// sent.
		return httpClient.execute(findSessionsRequest,
				response -> extractSessionIds(response, findSessionsRequest.getRequestUri(), userId)
		);
	}

	private static List<String> extractSessionIds(ClassicHttpResponse httpResponse, String gatewayRestApiUri, String userId)
			throws IOException {
		// Any status outside 200 to 299 aborts the whole termination run, as the IOException
		// propagates up to the public terminateUserSessions.
		if (!isOkStatus(httpResponse.getCode())) {
			throw new IOException(
					format("Failed to find user sessions for user %s on Gateway %s. Response status code: %d", logSafeQuote(userId),
							logSafeQuote(gatewayRestApiUri), httpResponse.getCode())
			);
		}

		var responseBody = EntityUtils.toByteArray(httpResponse.getEntity());

		// A new JSON:API converter is built for each response and registered for
		// GatewaySessionsData only.
		var jsonApiConverter = new ResourceConverter(GatewaySessionsData.class);

		var gatewaySessionsData = jsonApiConverter.readDocument(responseBody, GatewaySessionsData.class).get();
		// A document without primary data yields an empty list, which ends the loop through the
		// empty-list check.
		if (gatewaySessionsData == null) {
			return List.of();
		}

		return gatewaySessionsData.getSessions()
				.stream()
				.map(GatewaySessionData::getSid)
				.toList();
	}

	private boolean terminateSessions(CloseableHttpClient httpClient, List<String> sessionsToTerminate, String userId) throws IOException {
		var succeeded = true;
		for (String sid : sessionsToTerminate) {
			// The non-short-circuit &= sends a delete for every sid even after one fails, and any
			// single failure makes the result false.
			succeeded &= terminateSession(httpClient, sid, userId);
		}
		return succeeded;
	}

	private boolean terminateSession(CloseableHttpClient httpClient, String sid, String userId) throws IOException {
		LOG.debug(format("Terminating session %s on Gateway %s...", logSafeQuote(sid), logSafeQuote(gatewayRestApiUri)));
		// The handler turns status and body into a Result, so a rejected delete returns false
		// instead of throwing; only transport or JSON parse errors throw.
		var gatewayResponse = httpClient.execute(sessionDeleteRequest(sid), this::evaluateGatewayResponse);

		if (gatewayResponse.isFailure()) {
			LOG.error(LogTypes.EXTERNAL_SERVICE_ACCESS,
					format("Failed to terminate session %s for user %s on Gateway %s: %s", logSafeQuote(sid), logSafeQuote(userId),
							logSafeQuote(gatewayRestApiUri), gatewayResponse.getFailure())
			);
			return false;
		}

		LOG.debug(format("Successfully terminated session %s on Gateway %s.", logSafeQuote(gatewayResponse.get()), logSafeQuote(gatewayRestApiUri)));
		return true;
	}

	private Result<String, String> evaluateGatewayResponse(ClassicHttpResponse response) throws IOException {
		// A 2xx status alone is not success, because the body must also carry returnCode OK.
		if (!isOkStatus(response.getCode())) {
			return Result.failure(format("Response status code: %d", response.getCode()));
		}
		return evaluateGatewayResponse(response.getEntity());
	}

	private Result<String, String> evaluateGatewayResponse(@Nullable HttpEntity entity) throws IOException {
		var responseBody = (entity != null) ? EntityUtils.toByteArray(entity) : null;
		// A missing entity and a zero-length body both count as failure.
		if (responseBody == null || responseBody.length == 0) {
			return Result.failure("Empty response body");
		}
		var mapper = new ObjectMapper();
		JsonNode jsonResponse = mapper.readTree(responseBody);
		// path never returns null, so a node missing at any level gives the null default and falls
		// into the failure branch.
		var returnCode = jsonResponse.path("data").path("attributes").path("returnCode").asText(null);
		if (!"OK".equals(returnCode)) {
			return Result.failure(format("returnCode: %s", logSafeQuote(returnCode)));
		}
		// The success value is the sid echoed in the reply, or an empty string when it is absent,
		// and it is used only in the debug log.
		return Result.result(jsonResponse.path("data").path("attributes").path("sid").asText(""));
	}

	private HttpPost createAdminSessionRequest() {
		return new HttpPost(fromUri(gatewayRestApiUri).path("session/create").build());
	}

	private HttpPost closeAdminSessionRequest() {
		return new HttpPost(fromUri(gatewayRestApiUri).path("session/terminate").build());
	}

	private HttpDelete sessionDeleteRequest(String sid) {
		// The sid is appended as its own path segment after the sessions collection path.
		var uri = fromUri(gatewayRestApiUri).
				path("/system/status/sessions/").
				path(sid).
				build();
		return new HttpDelete(uri);
	}

	private static boolean isOkStatus(int statusCode) {
		// Accepts the 2xx range only, so 204 passes while 302 or 404 fail.
		return statusCode >= 200 && statusCode < 300;
	}

	private HttpGet findSessionsRequest(String userId) {
		// The audittoken=userId filter goes through UrlUtils path-segment encoding as one segment,
		// while the other segments are fixed text. Results are sorted by audittoken ascending and
		// capped at QUERY_PAGE_SIZE.
		var uri = fromUri(gatewayRestApiUri)
				.path("/system/status/sessions/query/")
				.path(UrlUtils.urlEncodePathSegment("audittoken=" + userId))
				.path("sortattribute/audittoken")
				.path("sortmode/asc")
				.path("returnattributes/*/maxresults/" + QUERY_PAGE_SIZE)
				.build();
		return new HttpGet(uri);
	}

}
