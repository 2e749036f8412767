/*
 * Carries the global correlation ID settings: which request header the ID is read from, and which
 * pattern the value must match before it is logged. Both properties are optional, and their
 * defaults are declared only in the annotations. An instance built with the Lombok builder and no
 * values therefore holds null fields, not those defaults.
 */
package com.taldezo.iam.common.application.configuration.logging;

import com.taldezo.iam.core.application.configuration.logging.CorrelationIdSettingsGlobalConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(
        displayName = "Correlation ID Settings",
        description = "Defines settings for the correlation ID."
)
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class CorrelationIdSettingsConfig implements CorrelationIdSettingsGlobalConfig {

    @StringProperty(
            description = "Defines the header from which the correlation ID will be extracted on incoming requests.",
            optional = true,
            defaultValue = "X-Correlation-ID",
            validationRegex = "[a-zA-Z0-9_-]+"
    )
    private String headerName;


    /**
     * The default accepts printable ASCII without the space, 2 to 256 characters long. For
     * example, abc-123 passes, while a single a or the text a b is rejected.
     */
    @RegexProperty(
            description = "<p>The correlation ID that is extracted from the request header will be " +
                    "matched against this regular expression.</p>\n" +
                    "<p>If it matches, then it will be logged for the scope of the current HTTP request. " +
                    "Otherwise, the value is rejected,\n" +
                    "and no correlation ID will be logged.</p>\n" +
                    "<p>This can be configured to prevent unexpected values from being written " +
                    "to the log files.</p>",
            optional = true,
            defaultValue = "[\\x21-\\x7E]{2,256}",
            exampleValues = {"[a-zA-Z0-9_-]{2,256}", "[\\x21-\\x7E]{2,256}"}
    )
    private Pattern validationPattern;
}
