/*
 * Holds the optional logger name used to send signature and digest audit logs to a dedicated Log4J
 * logger. loggerName() is the only accessor and turns missing or blank values into an empty
 * Optional. Callers such as the digest verification config then fall back to a default logger.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(
        displayName = "HTTP Signature Audit Logger",
        description = "Audit logging of HTTP Signature verification."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class HttpSignatureAuditLoggerConfig {

    /**
     * Package-visible, so other configs in this package can refer to the same display name.
     */
    static final String LOGGER_NAME_PROPERTY_DISPLAYNAME = "Logger Name";

    @StringProperty(
            description = "<p>This property can be used to redirect the logs to a specific Log4J Logger. "
                    + "In the Log4J configuration this name can be used as follows:</p>"
                    + "<pre><code>"
                    + "&lt;Logger name=&quot;<i>ConfiguredLoggerName</i>&quot; level=&quot;INFO&quot; additivity=&quot;false&quot;&gt;\n"
                    + "&#x9;&lt;AppenderRef ref=&quot;SECURED-LOG-DESTINATION&quot;/&gt;\n"
                    + "&lt;/Logger&gt;\n"
                    + "</code></pre>"
                    + "<p><code>additivity=&quot;false&quot;</code> is used to filter messages from going to other appenders via the "
                    + "<code>&lt;Root&gt;</code> logger. "
                    + "<p>Please refer to the customer documentation for details on logging configuration.</p>"
                    ,
            displayName = LOGGER_NAME_PROPERTY_DISPLAYNAME,
            optional = true
    )
    private String loggerName;

    public Optional<String> loggerName() {
        // Examples: null or "   " give Optional.empty(), while "AUDIT" gives Optional.of("AUDIT").
        // Surrounding spaces in a non-blank name are kept.
        return Optional.ofNullable(loggerName)
                .filter(StringUtils::isNotBlank);
    }
}
