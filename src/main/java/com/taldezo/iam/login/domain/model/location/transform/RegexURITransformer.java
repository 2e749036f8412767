/*
 * Rewrites the URI's string form by replacing every match of the pattern with the replacement
 * expression, then parses the result back into a URI. A string that no longer parses becomes a
 * veto instead of an exception. If nothing matches, the input is returned unchanged as a value.
 */
package com.taldezo.iam.login.domain.model.location.transform;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.location.transform.TransformationResult;
import com.taldezo.iam.common.api.domain.model.location.transform.URITransformer;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.application.configuration.location.transform.RegexURITransformerConfig;

import jakarta.inject.Inject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;

/**
 *
 * "Applies" regex pattern to URI using provided replacement expression
 *
 */
@Builder
@LogicForConfig(RegexURITransformerConfig.class)
public class RegexURITransformer implements URITransformer {

    private static final ELogger LOG = ELoggerFactory.getLogger(RegexURITransformer.class);

    private final Pattern pattern;
    private final String replacement;

    /**
     *
     * @param pattern  regex pattern to search for / replace
     * @param replacement replacement expression
     */
    @Inject
    public RegexURITransformer(Pattern pattern, String replacement) {
        this.pattern = pattern;
        this.replacement = replacement;
    }

    @Override
    public TransformationResult<URI> transform(URI input) {
        // The pattern runs against toString(), so it sees the URI in its string form, including
        // any percent-encoding.
        Matcher m = pattern.matcher(input.toString());
        String result = m.replaceAll(replacement);
        return buildResult(result);
    }

    private TransformationResult<URI> buildResult(String uriString) {
        try {
            // The constructor throws the checked URISyntaxException, which is what allows invalid
            // output to be turned into a veto here.
            return TransformationResult.value(new URI(uriString));
        } catch (URISyntaxException e) {
            LOG.debug(String.format("Vetoing invalid transformed URI '%s'", uriString));
            // Logging at debug level records the bad string without raising the level for routine
            // mismatches.
            return TransformationResult.veto();
        }
    }
}
