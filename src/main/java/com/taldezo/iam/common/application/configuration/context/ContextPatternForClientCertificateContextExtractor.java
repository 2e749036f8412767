/*
 * Holds one mapping entry, a compiled regular expression and the context name it yields.
 * ClientCertificateContextExtractor reads both through the Lombok getters and uses the name of the
 * first entry whose pattern matches the whole certificate DN.
 */
package com.taldezo.iam.common.application.configuration.context;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

/**
 * Maps a {@link Pattern} against the DN to a context.
 */
@Plugin(description = "A regular expression pattern and its resulting configuration context.",
        displayName = "Client Certificate Context Extractor Pattern")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
public final class ContextPatternForClientCertificateContextExtractor {

    /**
     * The pattern must match the entire DN, hence the leading and trailing ".*" in the examples.
     */
    @RegexProperty(description = "Regular expression pattern matched against the distinguished name.", optional = false,
            exampleValues = {".*OU=company1.*", ".*OU=company2.*"})
    private Pattern pattern;

    /**
     * Passed unchanged to ConfigurationContext.configurationContext when the pattern matches.
     */
    @StringProperty(description = "The configuration context identifier." +
            "<br>\nUse \"[DEFAULT]\" to explicitly return the default context.\n", optional = false,
            exampleValues = {"ch1", "A", "[DEFAULT]"})
    private String configurationContext;
}
