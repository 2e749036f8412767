/*
 * Splits a raw User-Agent string into browser, operating system and device family names with the
 * ua_parser library. A null client gives an empty Optional, and a missing part or missing family
 * gives an empty field in the result instead of an exception.
 */
package com.taldezo.iam.flow.shared.infrastructure.service.newdevice;

import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceUserAgent;
import com.taldezo.iam.flow.shared.domain.service.newdevice.LoginFromNewDeviceUserAgentParser;

import jakarta.inject.Inject;

import java.util.Optional;

import ua_parser.Client;
import ua_parser.Parser;

public class LoginFromNewDeviceUserAgentParserImpl implements LoginFromNewDeviceUserAgentParser {

    /**
     * One parser is built per instance and reused for every parse call.
     */
    private final Parser uaParser = new Parser();

    /**
     * Constructor used by DI.
     */
    @Inject
    public LoginFromNewDeviceUserAgentParserImpl() {
        // empty
    }

    @Override
    public Optional<LoginFromNewDeviceUserAgent> parse(final String rawUserAgent) {
        final Client client = this.uaParser.parse(rawUserAgent);
        // Each part is wrapped twice, once for the sub-object and once for its family, so either
        // being null yields an empty Optional for that field alone.
        return Optional.ofNullable(client)
                .map(c -> new LoginFromNewDeviceUserAgent(
                        Optional.ofNullable(c.userAgent).flatMap(userAgent -> Optional.ofNullable(userAgent.family)),
                        Optional.ofNullable(c.os).flatMap(os -> Optional.ofNullable(os.family)),
                        Optional.ofNullable(c.device).flatMap(device -> Optional.ofNullable(device.family))));
    }
}
