/*
 * Configures a Base64 string encoder with two options: a charset name and a URL-safe flag. The
 * charset is stored as text and turned into a Charset only when getEncodingScheme is called. The
 * configuration validator delegates the charset check to CharsetValidator.
 */
package com.taldezo.iam.common.application.configuration.encoder;

import com.taldezo.iam.common.api.application.configuration.encoder.StringEncoderConfig;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.nio.charset.Charset;

@Plugin(displayName = "Base64 String Encoder", description = "Base64-encodes a string.")
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class Base64StringEncoderConfig implements StringEncoderConfig {

    /**
     * Kept as a String so that the builder and the constructors accept the raw configured name.
     */
    @StringProperty(description = "The scheme used for character encoding.", defaultValue = "UTF-8", optional = true)
    private String encodingScheme;
    private static final String ENCODING_SCHEME_PROPERTY = "encodingScheme";

    @BooleanProperty(
          displayName = "URL-safe Encoding",
          description = "Whether URL-safe encoding should be used (\"+\" and \"/\" are replaced by \"-\" and \"_\", " +
                "respectively, and trailing \"=\" are omitted).",
          defaultValue = "false",
          optional = true)
    private boolean urlSafeEncoding;

    /**
     * Checks the encodingScheme property by its key through CharsetValidator, before the value is
     * used.
     */
    @ConfigurationValidator
    public static void checkCharset(PluginConfiguration configuration, ConfigurationEnvironment env,
          ConfigurationContext context, Environment environment) throws ConfigurationException {
        CharsetValidator.validateCharsetProperty(ENCODING_SCHEME_PROPERTY, configuration, env, context);
    }

    /**
     * Replaces the Lombok getter, which is skipped because this method name already exists. Each
     * call resolves the name again with Charset.forName. A null name throws
     * IllegalArgumentException, and an unknown name throws UnsupportedCharsetException.
     */
    public Charset getEncodingScheme() {
        return Charset.forName(encodingScheme);
    }
}
