/*
 * Picks the URI to forward to and then runs it through a transformation step. A supplied location
 * is kept only if it carries no user information and its whole string matches one of the allowed
 * patterns. Otherwise the configured default is used, and the reason is logged. The chosen URI,
 * whether location or default, is then passed to the processor. A veto from the processor replaces
 * the result with the default.
 */
package com.taldezo.iam.login.domain.model.location.propagate;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.location.transform.TransformationResult;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.application.configuration.location.propagate.TargetURIResolverConfig;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

@Builder
@LogicForConfig(TargetURIResolverConfig.class)
public class TargetURIResolver {

    private static final ELogger LOG = ELoggerFactory.getLogger(TargetURIResolver.class);

    private final URI defaultValue;
    /**
     * Each pattern must match the complete URI string, so an empty list rejects every supplied
     * location.
     */
    private final List<Pattern> allowedURIs;
    private final TransformationProcessor<URI> processor;

    /**
     *
     * @param defaultValue the value which will be returned in case the provided URI is not allowed
     * @param allowedURIs the URIs which are allowed
     * @param processor the processor which will be used to transform the URI to a possibly different URI
     */
    @Inject
    public TargetURIResolver(URI defaultValue, List<Pattern> allowedURIs, TransformationProcessor<URI> processor) {
        this.defaultValue = defaultValue;
        this.allowedURIs = allowedURIs;
        this.processor = processor;
    }

    public URI resolveTargetUri(Optional<URI> location) {
        // Allow-checking happens first, so the processor only ever sees an allowed location or the
        // default.
        return transform(ifAllowedElseDefault(location));
    }

    private URI ifAllowedElseDefault(Optional<URI> location) {
        if (location.isPresent() && isURIAllowed(location.get())) {
            return location.get();
        } else {
            if (location.isPresent()) {
                LOG.info("Location " + LogUtil.logSafeQuote(location.get()) + " is not allowed, falling back to default location " + LogUtil.quote(defaultValue));
            } else {
                LOG.info("No location was provided, using default location " + LogUtil.quote(defaultValue));
            }
            return defaultValue;
        }
    }

    private boolean isURIAllowed(URI location) {
        if (StringUtils.isNotEmpty(location.getUserInfo())) {
            LOG.warn(LogTypes.URL_DISALLOWED_SAT, "Rejecting forward location URI containing user information");
            // The full URI is logged only at debug level, while the warning carries just the
            // category.
            LOG.debug("Rejecting forward location URI containing user information: " + LogUtil.logSafeQuote(location));
            return false;
        }
        return allowedURIs.stream()
                .anyMatch(it -> it.matcher(location.toString()).matches());
    }

    private URI transform(URI uri) {
        TransformationResult<URI> result = processor.transformToResult(uri);
        if (result.isVeto()) {
            // On a veto the default is returned untouched, without being sent through the
            // processor again.
            return defaultValue;
        }
        return result.getValue();
    }
}
