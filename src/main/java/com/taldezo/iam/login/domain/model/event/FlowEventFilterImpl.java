/*
 * Decides whether a domain event raised inside a flow passes up to three optional, configured
 * filters: an ID pattern, a flow type label and a step ID pattern. Events whose source is not a
 * FlowEventSource are always rejected. The checks run in a fixed order (ID, then flow type, then
 * step), and the first failure logs a debug reason and returns false. A filter that is absent is
 * skipped, so with all three empty every flow event passes.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.event.FlowEventSource;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.types.api.domain.model.session.KnownMultiFlowType;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;

import lombok.RequiredArgsConstructor;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Lombok generates a constructor taking the final fields in declaration order (step pattern, flow
 * pattern, flow type); reordering the fields changes that signature.
 */
@RequiredArgsConstructor
public final class FlowEventFilterImpl implements FlowEventFilter {
    private static final ELogger LOG = ELoggerFactory.getLogger(FlowEventFilterImpl.class);
    /**
     * Maps the configured display labels to flow types. Keys must match exactly, including case
     * and hyphens, and the map is immutable.
     */
    private static final Map<String, MultiFlowType> FLOW_TYPE_MAP = Map.of(
            "Authentication and Authorization", KnownMultiFlowType.AUTHENTICATION_AND_AUTHORIZATION,
            "Public Self-Service", KnownMultiFlowType.PUBLIC_SELF_SERVICE,
            "Protected Self-Service", KnownMultiFlowType.SELF_SERVICE,
            "User Self-Registration", KnownMultiFlowType.USER_SELF_REG);

    private final Optional<Pattern> stepIdPattern;
    private final Optional<Pattern> flowIdPattern;
    /**
     * Holds a display label that must be a key of FLOW_TYPE_MAP, not an enum name.
     */
    private final Optional<String> requiredFlowType;

    @Override
    public boolean matchesFlowFilters(final DomainEvent event) {

        // The pattern binding both tests the source type and gives typed access to the flow and
        // step data used below.
        if (event.source() instanceof final FlowEventSource source) {
            if (flowIdPattern.isPresent() && !flowIdMatchesPattern(flowIdPattern.get(), source)) {
                LOG.debug(String.format(
                        "Filtered event since the actual flow ID or application ID %s did not match the pattern %s.",
                        LogUtil.quote(source.flowId().getFlowId()), LogUtil.quote(flowIdPattern.get())));
                return false;
            }
            // The flow type label is only looked up if the ID check passed, so an unknown label
            // fails only for events that get this far.
            if (requiredFlowType.isPresent() && !isCorrectFlowType(requiredFlowType.get(), source)) {
                LOG.debug(String.format(
                        "Filtered event since the actual flow type %s did not match the required flow type %s.",
                        LogUtil.quote(source.flowType().name()), LogUtil.quote(requiredFlowType.get())));
                return false;
            }
            // When the step ID is absent, the helper returns false, so this branch logs a separate
            // message for the empty case.
            if (stepIdPattern.isPresent() && !stepIdMatchesPattern(stepIdPattern.get(), source)) {
                if (source.stepId().isEmpty()) {
                    LOG.debug(String.format(
                            "Filtered event since the actual step ID is empty, but should match the pattern %s.",
                            LogUtil.quote(stepIdPattern.get())));
                } else {
                    LOG.debug(String.format("Filtered event since the actual step ID %s did not match the pattern %s.",
                            LogUtil.quote(source.stepId().get().getStepId()), LogUtil.quote(stepIdPattern.get())));
                }
                return false;
            }
        } else {
            LOG.debug("Ignored event since it was not emitted during a flow.");
            return false;
        }
        return true;
    }

    /**
     * Uses the application ID when present and falls back to the flow ID otherwise. matches()
     * requires the whole ID to match: the pattern "login" does not match "login-app".
     */
    private static boolean flowIdMatchesPattern(final Pattern pattern, final FlowEventSource source) {
        final String id = source.applicationId()
                .map(ApplicationId::getApplicationId)
                .orElse(source.flowId().getFlowId());
        return pattern.matcher(id).matches();
    }

    private static boolean isCorrectFlowType(final String expectedType, final FlowEventSource source) {
        final MultiFlowType requiredType = FLOW_TYPE_MAP.get(expectedType);
        // A misconfigured label throws a FailureException on each evaluation instead of filtering
        // quietly.
        if (requiredType == null) {
            throw new FailureException(
                    "Unknown flow type %s defined in config.".formatted(LogUtil.logSafeQuote(expectedType)));
        }
        // Compares the name() strings of the two types. For example, "Public Self-Service" maps to
        // PUBLIC_SELF_SERVICE, and the source type's name must equal that name.
        return source.flowType().name().equals(requiredType.name());
    }

    private static boolean stepIdMatchesPattern(final Pattern pattern, final FlowEventSource source) {
        // A missing step ID never satisfies a configured step pattern.
        if (source.stepId().isEmpty()) {
            return false;
        }
        final String id = source.stepId().get().getStepId();
        return pattern.matcher(id).matches();
    }
}
