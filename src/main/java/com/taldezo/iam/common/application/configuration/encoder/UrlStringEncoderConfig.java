/*
 * Configures a URL string encoder whose only option is the charset name. The name is stored as
 * text, checked by CharsetValidator through the configuration validator, and turned into a Charset
 * each time getEncodingScheme is called.
 */
package com.taldezo.iam.common.application.configuration.encoder;

import com.taldezo.iam.common.api.application.configuration.encoder.StringEncoderConfig;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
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

@Plugin(displayName = "URL String Encoder", description = "URL-encodes a string.")
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class UrlStringEncoderConfig implements StringEncoderConfig {
    /**
     * Kept as a String so that the builder and the all-argument constructor take the raw
     * configured name.
     */
    @StringProperty(description = "The scheme used for character encoding.", defaultValue = "UTF-8", optional = true)
    private String encodingScheme;
    private static final String ENCODING_SCHEME_PROPERTY = "encodingScheme";

    @ConfigurationValidator
    public static void checkCharset(PluginConfiguration configuration, ConfigurationEnvironment env,
                                    ConfigurationContext context, Environment environment) throws ConfigurationException {
        // Checks the encodingScheme property by its key through CharsetValidator.
        CharsetValidator.validateCharsetProperty(ENCODING_SCHEME_PROPERTY, configuration, env, context);
    }

    /**
     * Lombok generates no getter for this field because this method name already exists.
     * Charset.forName throws for a null or unknown name.
     */
    public Charset getEncodingScheme() {
        return Charset.forName(encodingScheme);
    }
}
