/*
 * Runs one pass of outbox processing on each call, then sleeps for an adaptive wait so that a
 * caller can call it in a loop. The wait starts at minInterval and goes back to it whenever a pass
 * sends anything. It doubles, up to maxInterval, when a pass sends nothing but fails, and it stays
 * unchanged when neither count is positive. The sleep is cut into slices so that the shouldStop
 * supplier is polled between them. Counts of sent and failed events build up across calls and are
 * logged about once a minute.
 */
package com.taldezo.iam.servicecontainer.app.application.service.event;

import com.taldezo.iam.base.misc.concurrent.ThreadUtils;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.servicecontainer.app.domain.model.event.ProcessedEvents;
import com.taldezo.iam.servicecontainer.app.domain.service.event.OutboxProcessorService;
import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.NonNull;

public final class EventOutboxService {
    private static final ELogger LOG = ELoggerFactory.getLogger(EventOutboxService.class);
    private static final Duration METRICS_LOG_INTERVAL = Duration.ofSeconds(60);

    private final @NonNull Duration minInterval;
    private final @NonNull Duration maxInterval;
    private final @NonNull Supplier<Boolean> shouldStop;
    private final @NonNull OutboxProcessorService processor;

    private Duration waitInterval;
    private Instant lastMetricsLog = Instant.now();
    private int sentSinceLastLog;
    private int failuresSinceLastLog;

    @Builder
    public EventOutboxService(@NonNull Duration minInterval, @NonNull Duration maxInterval,
            @NonNull Supplier<Boolean> shouldStop, @NonNull OutboxProcessorService processor) {
        this.minInterval = minInterval;
        this.maxInterval = maxInterval;
        this.shouldStop = shouldStop;
        this.processor = processor;
        // Starts at the shortest wait; updateInterval and resetMetrics are the only other places
        // that change it.
        this.waitInterval = minInterval;
    }

    public void processOutbox() {
        Instant start = Instant.now();
        try {
            ProcessedEvents result = processor.processOutbox();
            updateInterval(result);
            logMetrics(result);
        } catch (Exception e) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Exception while processing outbox: ", e);
            // On an exception no metrics are recorded; the result built here is used only to
            // adjust the wait interval.
            updateInterval(new ProcessedEvents(0, 1, 0));
        } finally {
            // Time spent processing is taken off the wait, so a 5 s wait after a 3 s pass sleeps 2
            // s, and a pass longer than the wait does not sleep at all.
            var sleepTime = waitInterval.minus(Duration.between(start, Instant.now()));
            // Sleeps in slices of at most 500 ms and checks shouldStop before each one, so a 1200
            // ms wait becomes 500, 500 and 200 ms, and a stop request ends the wait within one
            // slice.
            while (sleepTime.isPositive() && !shouldStop.get()) {
                int sleepStep = 500;
                ThreadUtils.sleepInterruptibly(Duration.ofMillis(Math.min(sleepStep, sleepTime.toMillis())));
                sleepTime = sleepTime.minusMillis(sleepStep);
            }
        }
    }

    private void logMetrics(ProcessedEvents result) {
        sentSinceLastLog += result.sent();
        failuresSinceLastLog += result.failed();

        Duration sinceLastMetricsLog = Duration.between(lastMetricsLog, Instant.now());
        // Counts keep building up until at least 60 s have passed since the last log line; the
        // next pass after that logs them.
        if (sinceLastMetricsLog.compareTo(METRICS_LOG_INTERVAL) >= 0) {
            LOG.info(LogTypes.SERVER_INFO_SYS, String.format("Event outbox metrics since last log: %d sent, %d failures, %d remaining",
                    sentSinceLastLog, failuresSinceLastLog, processor.getUnprocessedEventsCount()));
            sentSinceLastLog = 0;
            failuresSinceLastLog = 0;
            // The timestamp is taken after logging, so the next 60 s window starts from now.
            lastMetricsLog = Instant.now();
        }
    }

    public void resetMetrics() {
        lastMetricsLog = Instant.now();
        sentSinceLastLog = 0;
        failuresSinceLastLog = 0;
        // Besides clearing the counters, this also drops any backoff so the next pass waits only
        // minInterval.
        waitInterval = minInterval;
    }

    @VisibleForTesting
    Duration getWaitInterval() {
        return waitInterval;
    }

    private void updateInterval(ProcessedEvents result) {
        if (result.sent() > 0) {
            waitInterval = minInterval;
        } else if (result.failed() > 0) {
            // With a 1 s minimum and a 10 s maximum, repeated failing passes give 2, 4, 8 and then
            // 10 s, which is where the cap holds it.
            waitInterval = waitInterval.multipliedBy(2);
            if (waitInterval.compareTo(maxInterval) > 0) {
                waitInterval = maxInterval;
            }
        }
    }

}
