package com.taldezo.iam.common.infrastructure.filter.general;

import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.infrastructure.error.GenericRestErrorCode;
import com.taldezo.iam.common.application.configuration.meta.ConfigurationMetaData;
import com.taldezo.iam.common.domain.model.session.IamSessionLock;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayService;
import com.taldezo.iam.common.infrastructure.request.RequestMethodInfo;
import com.taldezo.iam.common.infrastructure.util.ContainerRequestContexts;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;

/**
 * Enforces the IAM response delay and IAM session locking.
 * <p>
 * <b>Response delay:</b> the {@link ResponseDelayService} delays the response if the configuration is present and active, unless
 * the request has been marked to skip the delay or the endpoint is a UI endpoint or has the response delay disabled.
 * <p>
 * <b>Session-less vs session-full execution:</b>
 * <ol>
 *  <li>For session-less endpoints no {@link IamSessionLock} is acquired; on response only the session context is updated if necessary.</li>
 *  <li>
 *   For all other endpoints the {@link IamSessionLock} must be acquired, otherwise the request is rejected as concurrent access.
 *   On response, {@link IamSessionProcessing#updateIamSessionAndReleaseLock()} updates the session and releases the lock.
 *  </li>
 * </ol>
 */
@Priority(FilterPriority.RESPONSE_DELAY_AND_SINGLE_REQUEST_PER_SESSION)
public class CombinedRequestDelayAndIamSessionFilter implements ContainerRequestFilter, ContainerResponseFilter {

	private static final ELogger LOG = ELoggerFactory.getLogger(CombinedRequestDelayAndIamSessionFilter.class);

	/* Request property that disables the response delay when set. */
	public static final String RESPONSE_DELAY_DISABLED = "responseDelayDisabled";

	private final Provider<IamSessionProcessing> processing;
	private final Provider<RequestMethodInfo> requestMethodInfo;
	private final Provider<IamSessionLock> sessionLock;
	private final Provider<ResponseDelayService> responseDelayService;
	private final Provider<ConfigurationMetaData> configurationMetaData;
	private final Provider<RequestMethodInfo> requestInfo;

	@Inject
	public CombinedRequestDelayAndIamSessionFilter(final Provider<IamSessionProcessing> processing, final Provider<RequestMethodInfo> requestMethodInfo,
												   final Provider<IamSessionLock> sessionLock, final Provider<ResponseDelayService> responseDelayService,
												   final Provider<ConfigurationMetaData> configurationMetaData, final Provider<RequestMethodInfo> requestInfo) {
		this.processing = processing;
		this.requestMethodInfo = requestMethodInfo;
		this.sessionLock = sessionLock;
		this.responseDelayService = responseDelayService;
		this.configurationMetaData = configurationMetaData;
		this.requestInfo = requestInfo;
	}

	@Override
	public void filter(final ContainerRequestContext requestContext) {
		// resolve the delay service while the request is being handled
		responseDelayService.get();
		// Session-less endpoints never take the lock, so the response filter must not release one
		// for them.
		if (requestMethodInfo.get().sessionLessEndpoint()) {
			// Do not need to acquire a session lock since we don't do anything with the session
			return;
		}
		// Reject concurrent requests within the same session
		if (!sessionLock.get().acquired()) {
			// A second request in the same session gets 400 CONCURRENT_ACCESS.
			requestContext.abortWith(ErrorResponse.badRequest().errorCode(GenericRestErrorCode.CONCURRENT_ACCESS).build().toResponse());
			// Response filters also run on aborted requests, and this property makes the rejection
			// skip the response delay.
			requestContext.setProperty(RESPONSE_DELAY_DISABLED, true);
			LOG.debug("Blocked concurrent request within user session.");
		}
	}

	@Override
	public void filter(final ContainerRequestContext requestContext, final ContainerResponseContext responseContext) {
		// The delay runs before the session is updated and its lock released, so the lock stays
		// held for the whole delay.
		delayResponseIfNecessary(requestContext, responseContext);
		if (!configurationMetaData.get().isPresentAndActive()) {
			return;
		}
		if (requestMethodInfo.get().sessionLessEndpoint()) {
			// Nothing was locked for session-less endpoints, so only the session context is
			// updated here.
			processing.get().updateSessionContextIfNecessary();
			return;
		}
		processing.get().updateIamSessionAndReleaseLock();
	}

	private void delayResponseIfNecessary(final ContainerRequestContext requestContext, final ContainerResponseContext responseContext) {
		// No delay applies when the configuration is missing or inactive, or when the request
		// matched no resource method.
		if (!configurationMetaData.get().isPresentAndActive() || !requestInfo.get().methodExists()) {
			return;
		}
		// Any non-null value disables the delay, even Boolean false.
		if (requestContext.getProperty(RESPONSE_DELAY_DISABLED) != null) {
			LOG.debug("Request has been marked to disable response delay");
		} else if (requestInfo.get().uiEndpoint() || requestInfo.get().responseDelayDisabled()) {
			LOG.debug("Response delay disabled for " + ContainerRequestContexts.invocationOf(requestContext));
		} else {
			responseDelayService.get().delayIfNecessary(responseContext);
		}
	}
}
