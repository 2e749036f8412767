/*
 * Parses a session-termination cookie value of the form reason[:key=value...] into one of a closed
 * set of reason subclasses, logging a warning and returning empty when the format, the reason name
 * or an argument is unusable. parseReason first checks the whole string against COOKIE_PATTERN,
 * then splits it on colons, turns every part after the first into a key/value map, and dispatches
 * on the first part. Only ClientFingerprinting reads the map, taking an optional integer
 * TOTAL_PENALTY_POINTS.
 */
package com.taldezo.iam.common.domain.model.session;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@SuppressFBWarnings(
        value = "REDOS",
        justification = "Match of COOKIE_PATTERN is never against untrusted input and REDOS is only theoretical.")
public abstract sealed class WafSessionTerminationReason
        permits WafSessionTerminationReason.IdleTimeout, WafSessionTerminationReason.LifetimeExceeded, WafSessionTerminationReason.ThreadHandling, WafSessionTerminationReason.ControlAPI,
        WafSessionTerminationReason.ClientFingerprinting {
    private static final ELogger LOGGER = ELoggerFactory.getLogger(WafSessionTerminationReason.class);
    /**
     * Requires a non-empty reason without colons, then zero or more ":key=value" segments whose
     * key and value contain neither ':' nor '='; e.g.
     * "ClientFingerprinting:TOTAL_PENALTY_POINTS=12" matches, while "IdleTimeout:" does not.
     */
    private static final Pattern COOKIE_PATTERN = Pattern.compile("[^:]+(:[^:=]+=[^:=]+)*");

    public static final class IdleTimeout extends WafSessionTerminationReason {
    }

    public static final class LifetimeExceeded extends WafSessionTerminationReason {
    }

    public static final class ThreadHandling extends WafSessionTerminationReason {
    }

    public static final class ControlAPI extends WafSessionTerminationReason {
    }

    public static final class ClientFingerprinting extends WafSessionTerminationReason {

        private final Optional<Integer> totalPenaltyPoints;

        /**
         * Private so that instances come only from createClientFingerprinting, which checks the
         * points value.
         */
        private ClientFingerprinting(Optional<Integer> totalPenaltyPoints) {
            this.totalPenaltyPoints = totalPenaltyPoints;
        }

        public static Optional<ClientFingerprinting> createClientFingerprinting(
                Map<String, String> additionalArguments
        ) {
            // A missing key gives a reason with empty points; a value that Integer.parseInt
            // rejects, such as "abc" or one beyond int range, is logged and drops the whole
            // reason.
            var value = additionalArguments.get("TOTAL_PENALTY_POINTS");
            try {
                return value == null
                        ? Optional.of(new ClientFingerprinting(Optional.empty()))
                        : Optional.of(new ClientFingerprinting(Optional.of(Integer.parseInt(value))));
            } catch (NumberFormatException e) {
                LOGGER
                        .warn(
                                EDefaultLogType.GENERIC_LOG_TYPE,
                                "Invalid value for total penalty points in client fingerprinting: " + value
                        );
                return Optional.empty();
            }
        }

        public Optional<Integer> totalPenaltyPoints() {
            return totalPenaltyPoints;
        }
    }

    public static Optional<? extends WafSessionTerminationReason> parseReason(String cookieValue) {
        if (!COOKIE_PATTERN.matcher(cookieValue).matches()) {
            LOGGER
                    .warn(
                            EDefaultLogType.GENERIC_LOG_TYPE,
                            "The cookie value of the session termination reason is not of the correct form: "
                                    + cookieValue
                    );

            return Optional.empty();
        }

        // Indexing and splitting are safe because the pattern already matched: parts[0] is
        // non-empty and every later part holds exactly one '='; a repeated key such as ":A=1:A=2"
        // makes toUnmodifiableMap throw IllegalStateException.
        String[] parts = cookieValue.split(":");
        String reason = parts[0];
        Map<String, String> additionalArguments = Arrays
                .stream(parts)
                .skip(1)
                .map(part -> part.split("="))
                .collect(Collectors.toUnmodifiableMap(element -> element[0], element -> element[1]));

        // Reason names are case-sensitive; arguments after any reason other than
        // ClientFingerprinting are parsed but ignored.
        return switch (reason) {
            case "IdleTimeout" -> Optional.of(new IdleTimeout());
            case "LifetimeExceeded" -> Optional.of(new LifetimeExceeded());
            case "ThreadHandling" -> Optional.of(new ThreadHandling());
            case "ControlAPI" -> Optional.of(new ControlAPI());
            case "ClientFingerprinting" -> ClientFingerprinting.createClientFingerprinting(additionalArguments);
            default -> invalidReason(reason);
        };
    }

    private static Optional<? extends WafSessionTerminationReason> invalidReason(String reason) {
        LOGGER.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Unknown session termination reason: " + reason);
        return Optional.empty();
    }
}
