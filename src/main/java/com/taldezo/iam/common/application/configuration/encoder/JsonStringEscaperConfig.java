/*
 * Declares the JSON string escaper plugin configuration. It has no fields, so an instance from the
 * builder and one from the no-argument constructor carry the same, empty, state.
 */
package com.taldezo.iam.common.application.configuration.encoder;

import com.taldezo.iam.common.api.application.configuration.encoder.StringEncoderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "JSON String Escaper",
        description = "<p>"
                + "Escapes a string to be safely used inside a JSON string.</p>"
                + "<p>"
                + "<b>Note:</b> This plugin can only handle JSON strings, not numbers or other "
                + "value types. The quotes around the values must be part of the template "
                + "(e.g. <code>{\"message\":\"Hello, ${name}!\"}</code>)."
                + "</p>")
@NoArgsConstructor
@Builder
public class JsonStringEscaperConfig implements StringEncoderConfig {
}
