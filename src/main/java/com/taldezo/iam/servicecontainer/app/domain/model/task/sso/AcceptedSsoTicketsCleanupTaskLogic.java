/*
 * Deletes expired accepted SSO tickets in fixed-size batches and logs how many were removed and
 * the average time per batch. executeInternal calls deleteAcceptedSsoTickets, which first counts
 * the expired tickets. It then asks the repository to remove one batch at a time, updating
 * progress after each batch. It stops when a batch comes back short or a stop is requested. A
 * FailureException ends deletion for this run, marks the task incomplete and still returns the
 * partial counts. If a stop was requested, executeInternal logs partial counts without the total
 * duration and marks the task incomplete.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.sso;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.service.sso.PersistentAcceptedSsoTicketRepository;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.google.common.base.Stopwatch;

import java.time.Duration;
import java.util.Optional;

import static java.lang.Math.max;
import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Implements the logic for deleting expired accepted SSO tickets.
 */
public final class AcceptedSsoTicketsCleanupTaskLogic extends AbstractTask {

	private static final ELogger LOG = ELoggerFactory.getLogger(AcceptedSsoTicketsCleanupTaskLogic.class);

	private final PersistentAcceptedSsoTicketRepository repository;
	/**
	 * Also the loop's exit test: a batch that deletes fewer than this many tickets is taken to
	 * mean none are left.
	 */
	private final int batchSize;

	/**
	 * @param repository {@link PersistentAcceptedSsoTicketRepository} used to delete tickets
	 * @param batchSize  how many tickets should be deleted in each batch
	 */
	public AcceptedSsoTicketsCleanupTaskLogic(PersistentAcceptedSsoTicketRepository repository, int batchSize) {
		this.repository = repository;
		this.batchSize = batchSize;
	}

	@Override
	protected void executeInternal() {
		Stopwatch timer = Stopwatch.createStarted();
		AcceptedSsoTicketsCleanupResult result = deleteAcceptedSsoTickets();

		// True when a stop request cut the batch loop short, so the counts describe only part of
		// the work.
		if (checkShouldStop()) {
			// Do not report the total duration if processing was aborted early:
			LOG.info(format(
					"Deleted %d of %d expired accepted SSO tickets before being interrupted. %s",
					result.totalDeletedTickets(),
					result.totalTicketsToDelete(),
					averageBatchSummary(result)
			));
			assureTaskFailsIncomplete();
			return;
		}

		timer.stop();
		long elapsed = timer.elapsed(MILLISECONDS);
		LOG.info(format(
				"Deleted %d expired accepted SSO tickets in %dms. %s",
				result.totalDeletedTickets(),
				elapsed,
				averageBatchSummary(result)
		));
	}

	/**
	 * Reports zero when nothing was deleted, because noDeletions carries Duration.ZERO.
	 */
	private String averageBatchSummary(AcceptedSsoTicketsCleanupResult cleanupResult) {
		return format("Average batch duration (%d expired accepted SSO tickets entries each): %dms",
				batchSize, cleanupResult.averageBatchDuration().toMillis());
	}

	/**
	 * Deletes all expired accepted SSO tickets in batches
	 *
	 * @return {@link AcceptedSsoTicketsCleanupResult} with the deletion result
	 */
	private AcceptedSsoTicketsCleanupResult deleteAcceptedSsoTickets() {
		int totalNumberOfTicketsToDelete = 0;
		int totalDeletedTickets = 0;
		int batchNumber = 0;
		// Stays null if counting fails or finds nothing, which is why the catch block wraps it in
		// Optional.
		Stopwatch batchDurationTimer = null;
		setProgressPercentage(0);
		try {
			totalNumberOfTicketsToDelete = repository.countExpiredSsoTickets();
			if (totalNumberOfTicketsToDelete == 0) {
				setProgressPercentage(100);
				return AcceptedSsoTicketsCleanupResult.noDeletions();
			}
			batchDurationTimer = Stopwatch.createStarted();
			// Progress moves to 1 once the count is known, before the first batch completes.
			setProgressPercentage(1);
			int numberOfDeletedTickets;
			// Runs at least once, so batchNumber is at least 1 when the loop finishes normally.
			do {
				numberOfDeletedTickets = repository.removeExpiredSsoTicketsBatch(batchSize);
				totalDeletedTickets += numberOfDeletedTickets;
				batchNumber++;
				updateTaskProgress(totalNumberOfTicketsToDelete, totalDeletedTickets);
			} while (numberOfDeletedTickets == batchSize && !checkShouldStop());
		} catch (FailureException e) {
			// No further batches are deleted in this execution after a database error.
			LOG.warn(
					LogTypes.DATABASE_ACCESS,
					format(
							"Error deleting batch %d of expired accepted SSO tickets (not trying to delete more tickets during this execution): %s",
							batchNumber, e.getMessage()
					),
					e
			);
			assureTaskFailsIncomplete();

			// batchNumber counts only batches that completed. For example, three completed batches
			// and 900ms elapsed give 300ms. max(1, …) avoids dividing by zero when the first batch
			// fails.
			Duration averageBatchDuration = Optional.ofNullable(batchDurationTimer)
					.map(Stopwatch::elapsed)
					.orElse(Duration.ZERO)
					.dividedBy(max(1, batchNumber));
			return new AcceptedSsoTicketsCleanupResult(totalDeletedTickets, totalNumberOfTicketsToDelete, averageBatchDuration);
		}
		setProgressPercentage(100);
		return new AcceptedSsoTicketsCleanupResult(totalDeletedTickets, totalNumberOfTicketsToDelete, batchDurationTimer.elapsed().dividedBy(max(1, batchNumber)));
	}

	private void updateTaskProgress(int totalNumberOfTicketsToDelete, int totalDeletedTickets) {
		// The count is nonzero here, so there is no division by zero. Integer division floors: 250
		// deleted of 1000 gives 25, and 333 of 1000 gives 33.
		setProgressPercentage(100 * totalDeletedTickets / totalNumberOfTicketsToDelete);
	}

	private record AcceptedSsoTicketsCleanupResult(int totalDeletedTickets, int totalTicketsToDelete, Duration averageBatchDuration) {

		/**
		 * Returned when the count finds no expired tickets, so no batch runs.
		 */
		public static AcceptedSsoTicketsCleanupResult noDeletions() {
			return new AcceptedSsoTicketsCleanupResult(0, 0, Duration.ZERO);
		}
	}
}
