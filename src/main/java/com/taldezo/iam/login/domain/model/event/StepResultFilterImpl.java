/*
 * Decides whether a step result event passes three optional criteria from
 * StepResultFilterSettings: result type, next action code and error code. The checks run in that
 * order, and the first one that fails logs a debug message and rejects the event. A criterion that
 * is empty accepts any event. The settings are fetched from the provider on every check, so each
 * call sees whatever settings the provider supplies at that moment.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEvent;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.regex.Pattern;

public final class StepResultFilterImpl implements StepResultFilter {

    private static final ELogger LOG = ELoggerFactory.getLogger(StepResultFilterImpl.class);

    private final Provider<StepResultFilterSettings> filterSettings;

    @Inject
    public StepResultFilterImpl(Provider<StepResultFilterSettings> filterSettings) {
        this.filterSettings = filterSettings;
    }

    @Override
    public boolean matchesStepResultFilters(GenericStepResultEvent event) {
        if (!resultTypeFilterMatches(event)) {
            // A failed match implies the setting was present, so orElseThrow only extracts it for
            // the message; the same holds for the two messages below.
            LOG.debug(String.format("The event's result type %s does not match the expected type %s.",
                    LogUtil.quote(event.stepResultType()),
                    LogUtil.quote(filterSettings.get().stepResultType().orElseThrow())));
            return false;
        }

        if (!nextActionFilterMatches(event)) {
            LOG.debug(String.format("The event's next action code %s does not match the expected pattern %s.",
                    event.stepAction().map(LogUtil::quote).orElse("<none>"),
                    LogUtil.quote(filterSettings.get().nextStepActionPattern().orElseThrow())));
            return false;
        }

        if (!errorCodeFilterMatches(event)) {
            LOG.debug(String.format("The event's error code %s does not match the expected pattern %s.",
                    event.stepError().map(LogUtil::quote).orElse("<none>"),
                    LogUtil.quote(filterSettings.get().errorCodePattern().orElseThrow())));
            return false;
        }

        // Every criterion either matched or was unset.
        return true;
    }

    private boolean resultTypeFilterMatches(GenericStepResultEvent event) {
        // Compares the setting with name() by exact, case-sensitive string equality; no pattern
        // matching applies to the result type.
        Optional<String> filter = filterSettings.get().stepResultType();
        // empty means no restriction
        return filter.isEmpty() || filter.get().equals(event.stepResultType().name());
    }

    private boolean nextActionFilterMatches(GenericStepResultEvent event) {
        // matches() requires the whole action name to match, not a substring: pattern LOGIN.*
        // accepts LOGIN_DONE but pattern LOGIN does not. When a pattern is set, an event without
        // an action is rejected.
        Optional<Pattern> filter = filterSettings.get().nextStepActionPattern();
        // empty means no restriction
        return filter.isEmpty() || (event.stepAction().isPresent()
                && filter.get().matcher(event.stepAction().get().name()).matches());
    }

    private boolean errorCodeFilterMatches(GenericStepResultEvent event) {
        // Same rule as the next action filter, applied to the name of the error code; when a
        // pattern is set, an event without an error is rejected.
        Optional<Pattern> filter = filterSettings.get().errorCodePattern();
        // empty means no restriction
        return filter.isEmpty() || (event.stepError().isPresent()
                && filter.get().matcher(event.stepError().get().name()).matches());
    }
}
