package com.taldezo.iam.flow.shared.domain.service.newdevice;

import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceUserAgent;

import java.util.Optional;

/**
 * Implementations return empty for user-agents they cannot interpret. Callers must treat empty as
 * a normal outcome, not as an error.
 */
public interface LoginFromNewDeviceUserAgentParser {
    /**
     * Parse the given user-agent and return its respective information or none.
     * <p>The parsing may only work for known user-agents, e.g. from known Browsers or if the User-Agent contains certain information.
     * Therefore, consuming code must expect that this parser returns none in case of an unknown input.
     *
     * @param userAgent the user agent string to parse.
     * @return parse information or else none.
     */
    Optional<LoginFromNewDeviceUserAgent> parse(String userAgent);
}
