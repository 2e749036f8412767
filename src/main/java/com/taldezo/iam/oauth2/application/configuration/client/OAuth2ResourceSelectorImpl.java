package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2ResourceSelector;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Plugin selecting a specific attribute or object in a response.
 */
@Plugin(displayName = "OAuth 2.0 Resource Selector",
        description = "Plugin selecting a specific resource from a parsed response.<br>"
                + "To find a resource in the response tree, the configured regex patterns are applied to the "
                + "identifiers in the following way:<br>"
                + "The first pattern of the matcher list is applied to the keys of the root level. The "
                + "element corresponding to the first matching key is retrieved and the next pattern is "
                + "applied to the keys of the nested element.<br>"
                + "The last pattern must apply to a single value or a list of values (then the first one is used).")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public final class OAuth2ResourceSelectorImpl implements OAuth2ResourceSelector {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ResourceSelectorImpl.class);

    /**
     * List of matchers (expressed as patterns) that will be used for finding the resource in a JSON structure.
     */
    @RegexListProperty(description = "List of patterns that will be applied in sequence on the keyset of nested maps. "
            + "If the pattern is ambiguous (multiple matches) the first one is selected.",
            exampleElements = {"user.*", "name"},
            optional = false,
            minElements = 1)
    private List<Pattern> matcherList;

    /**
     * Selects a resource identified by the list of patterns present in the matcher list. Patterns are selected based
     * on their order in the matcher list, matching the first result on the n-th level and proceeding to the level below
     * with the n+1-th pattern. The resulting value is deserialized from a simple map structure (e.g. obtained by parsing
     * a JWT) to the specified class.
     */
    @Override
    public <T> Optional<T> retrieveResource(Map<String, Object> resourceMap, Class<T> type) {
        return retrieveResource(resourceMap, type, 0);
    }

    /**
     * Each recursion level applies one pattern to one nesting level, starting with index 0 on the
     * root map. For patterns ["user.*", "name"] and {"userInfo": {"name": "x"}}, "userInfo"
     * matches the first pattern, then "name" matches inside it. If several keys match, the map's
     * iteration order decides which one wins.
     */
    private <T> Optional<T> retrieveResource(Map<String, Object> resourceMap, Class<T> type, int patternIndex) {
        // An empty pattern list throws IndexOutOfBoundsException here, so the configuration
        // requires at least one element.
        Pattern currentPattern = matcherList.get(patternIndex);
        for (Map.Entry<String, Object> entry : resourceMap.entrySet()) {
            // matches() requires the whole key to match, not just a substring.
            if (currentPattern.matcher(entry.getKey()).matches()) {
                if (patternIndex < (matcherList.size() - 1)) {
                    // The value under a matched key must itself be a map. Any other type, or a null
                    // value, yields an empty result.
                    if (!(entry.getValue() instanceof Map)) {
                        return Optional.empty();
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> nestedMap = (Map<String, Object>) entry.getValue();
                    // Returns on the first matching key even if the nested lookup comes back
                    // empty. Later keys matching the same pattern are never tried.
                    return retrieveResource(nestedMap, type, patternIndex + 1);
                } else {
                    Object rawValue = entry.getValue();
                    return ResourceSelectorHelper.determineResultingValue(rawValue, entry.getKey(), type, resourceMap);
                }
            }
        }
        // This is reached at whichever level first has no matching key, but the message still
        // lists every pattern.
        LOG.info("The OAuth 2.0 resource was not found. No key matches any of the configured patterns: " + matcherList);
        return Optional.empty();
    }
}
