package com.taldezo.iam.login.domain.model.event;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Parsed, typed, effective filter (event matching criteria) settings for a step result
 * case.
 *
 * @param stepResultType if present, specifies that for the event to be accepted, the step
 *                       result type must be of this value.
 * @param nextStepActionPattern if present, specifies that for the event to be accepted,
 *                              the step result's next action code must match this
 *                              pattern.
 * @param errorCodePattern if present, specifies that for the event to be accepted, the
 *                         step result must have an error code that matches this pattern.
 * @see StepResultFilter
 */
public record StepResultFilterSettings(Optional<String> stepResultType,
        Optional<Pattern> nextStepActionPattern, Optional<Pattern> errorCodePattern) {
}
