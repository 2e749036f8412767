/*
 * Sends OIDC back-channel logouts to relying parties in parallel and logs how each one ended. The
 * generator supplies the logouts. Each is submitted as its own task on a virtual-thread-per-task
 * executor. The action then waits on the futures one by one, with the configured timeout, and logs
 * a success message, a failure message, or an error, interruption or timeout line naming the OP,
 * RP and logout URI. Closing the executor at the end of execute waits for any tasks still running.
 */
package com.taldezo.iam.oauth2.domain.model.logoutaction;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.base.misc.result.Result.result;
import static java.lang.String.format;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.domain.model.logoutaction.LogoutAction;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An asynchronous {@link LogoutAction} for back-channel logging out a session at registered relying parties by sending back-channel {@link
 * OidcBackchannelLogoutToken}.
 */
public final class OidcBackchannelLogoutAction implements LogoutAction {

	private static final ELogger LOG = ELoggerFactory.getLogger(OidcBackchannelLogoutAction.class);

	private final Provider<OidcBackchannelLogoutGenerator> tokenGenerator;

	/**
	 * Upper bound for waiting on each single logout result. It is applied per future, not to the
	 * whole batch.
	 */
	private final Duration backchannelLogoutTimeout;

	@Inject
	public OidcBackchannelLogoutAction(Provider<OidcBackchannelLogoutGenerator> tokenGenerator) {
		// Production default of 30 seconds. The package-private constructor lets tests pass a
		// shorter timeout.
		this(tokenGenerator, Duration.ofSeconds(30));
	}

	/**
	 * Package-private constructor for testing.
	 */
	@VisibleForTesting
	OidcBackchannelLogoutAction(Provider<OidcBackchannelLogoutGenerator> tokenGenerator, Duration backchannelLogoutTimeout) {
		this.tokenGenerator = tokenGenerator;
		this.backchannelLogoutTimeout = backchannelLogoutTimeout;
	}

	@Override
	public boolean isApplicable() {
		return true;
	}

	@Override
	public void execute() {
		List<BackchannelLogout> backchannelLogouts = tokenGenerator.get().generateLogouts();
		// The try-with-resources close waits for every submitted task to terminate. Because of
		// this, execute does not return while logout requests are still running, apart from tasks
		// that end after being cancelled.
		try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
			scheduleBackchannelLogouts(backchannelLogouts, executor).forEach(this::logResult);
		}
	}

	private static List<ScheduledBackchannelLogout> scheduleBackchannelLogouts(List<BackchannelLogout> backchannelLogouts, ExecutorService executor) {
		// toList is eager, so every logout is submitted before logResult starts waiting. The
		// requests therefore run concurrently, while the results are collected in list order.
		return backchannelLogouts.stream()
			.map(backchannelLogout -> new ScheduledBackchannelLogout(backchannelLogout, executor.submit(() -> result(backchannelLogout))))
			.toList();
	}

	private void logResult(ScheduledBackchannelLogout scheduledBackchannelLogout) {
		Future<Result<String, Throwable>> result = scheduledBackchannelLogout.result();
		BackchannelLogout backchannelLogout = scheduledBackchannelLogout.backchannelLogout();
		try {
			// The timeout is truncated to whole seconds. For example, 1500 ms waits 1 s, and
			// anything under 1 s waits 0 s, which times out unless the task has already finished.
			Result<String, Throwable> backchannelLogoutResult = result.get(backchannelLogoutTimeout.getSeconds(), TimeUnit.SECONDS);
			// A task's outcome arrives as a Result. Failures log the throwable's message and
			// successes log the returned string.
			if (backchannelLogoutResult.isFailure()) {
				LOG.info(backchannelLogoutResult.getFailure().getMessage());
			} else {
				LOG.info(backchannelLogoutResult.get());
			}
		} catch (ExecutionException e) {
			LOG.info(format("Error while waiting for back-channel logout result of OP %s to RP %s at %s: %s",
				logSafeQuote(backchannelLogout.getOpenIdProvider()),
				logSafeQuote(backchannelLogout.getRelyingParty()),
				logSafeQuote(backchannelLogout.getBackchannelLogoutUri()),
				e.getMessage()));
		} catch (InterruptedException e) {
			LOG.info(format("Interrupted while waiting for back-channel logout result of OP %s to RP %s at %s.",
				logSafeQuote(backchannelLogout.getOpenIdProvider()),
				logSafeQuote(backchannelLogout.getRelyingParty()),
				logSafeQuote(backchannelLogout.getBackchannelLogoutUri())));
			// cancel(true) interrupts the task's thread, so a pending request that responds to
			// interrupts stops, and the closing executor does not keep waiting on it.
			result.cancel(true);
		} catch (TimeoutException e) {
			LOG.info(format("Timed out while waiting for back-channel logout of OP %s to RP %s at %s.",
				logSafeQuote(backchannelLogout.getOpenIdProvider()),
				logSafeQuote(backchannelLogout.getRelyingParty()),
				logSafeQuote(backchannelLogout.getBackchannelLogoutUri())));
			result.cancel(true);
		}
	}

	/**
	 * Keeps each future paired with its logout, so error log lines can name the OP, RP and URI.
	 */
	private record ScheduledBackchannelLogout(BackchannelLogout backchannelLogout, Future<Result<String, Throwable>> result) {

	}
}
