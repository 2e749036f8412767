/*
 * Pads selected responses so they take at least a configured duration, measured from the moment
 * this instance was created. When the condition accepts the response, the remaining time is slept.
 * If the request already ran longer, a warning is logged unless the configured delay is zero.
 */
package com.taldezo.iam.common.infrastructure.delay;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.ws.rs.container.ContainerResponseContext;

import java.time.Duration;
import java.time.Instant;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public final class ResponseDelayServiceImpl implements ResponseDelayService {

    private static final ELogger LOG = ELoggerFactory.getLogger(ResponseDelayServiceImpl.class);

    /**
     * Captured at construction, so the instance must be created once per request at its entry for
     * the measured duration to be right.
     */
    private final Instant requestEntry = Instant.now();
    private final ResponseDelaySettings settings;

    @Override
    public void delayIfNecessary(ContainerResponseContext response) {
        if(!settings.condition().responseDelayRequired(response)) {
            return;
        }
        final Duration actualDuration = Duration.between(requestEntry, Instant.now());
        // Example: a 500ms delay with 120ms elapsed leaves 380ms to sleep; with 600ms elapsed the
        // result is -100ms, nothing is slept and the warning branch runs.
        final Duration requiredDelay = settings.responseDelay().minus(actualDuration);
        if(requiredDelay.isPositive()) {
            try {
                LOG.debug(String.format("Delaying request by '%dms' to reach fixed response duration of '%dms'.", requiredDelay.toMillis(), settings.responseDelay().toMillis()));
                Thread.sleep(requiredDelay);
            }
            catch (InterruptedException e) {
                LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Thread interrupted while waiting for fixed response duration.", e);
            }
        }
        else if(!settings.responseDelay().isZero()) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, String.format("Actual request duration of '%dms' exceeded configured '%dms'. This may allow timing attacks.", actualDuration.toMillis(), settings.responseDelay().toMillis()));
        }
    }
}
