/*
 * Declares the HTML string escaper plugin configuration, which has no settings. Its display name
 * is a public constant so that other code can refer to the same label.
 */
package com.taldezo.iam.common.application.configuration.encoder;

import com.taldezo.iam.common.api.application.configuration.encoder.StringEncoderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = HtmlStringEscaperConfig.HTML_STRING_ESCAPER_DISPLAY_NAME,
      description = "<p>Escapes a string to be safely used inside an HTML string.</p>")
@NoArgsConstructor
@Builder
public class HtmlStringEscaperConfig implements StringEncoderConfig {
    public static final String HTML_STRING_ESCAPER_DISPLAY_NAME = "HTML String Escaper";
}
