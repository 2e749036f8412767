package com.taldezo.iam.common.domain.model.session;

import java.time.Duration;
import java.util.Optional;

/**
 * Session timeout settings:
 *
 * @param idleTimeout duration of the idle timeout
 * @param lifetime duration of the non-idle lifetime timeout, if present
 */
public record SessionTimeoutSettings(Duration idleTimeout, Optional<Duration> lifetime) {}
