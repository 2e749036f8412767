/*
 * Builds an attribute-name to string-value map from the attribute mappings of the current issuance
 * step settings. Each mapping looks up its key in the step's value map. String values become
 * entries, and anything else, including a missing key, is logged and dropped.
 */
package com.taldezo.iam.ssi.domain.service;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.ssi.application.configuration.SsiAttributeMapping;
import com.taldezo.iam.ssi.domain.model.step.SsiIssuanceStepSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class SsiAttributeAssemblerService {

    private final Provider<SsiIssuanceStepSettings> settings;

    @Inject
    public SsiAttributeAssemblerService(Provider<SsiIssuanceStepSettings> settings) {
        this.settings = settings;
    }

    public Map<String, String> assembleAttributes() {
        // Collectors.toMap throws IllegalStateException if two mappings with the same attribute
        // name both resolve to strings.
        return settings.get().attributeMappings().stream()
                .map(this::toEntry)
                .flatMap(Optional::stream)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Optional<Map.Entry<String, String>> toEntry(SsiAttributeMapping attributeMapping) {
        // The value map is requested anew for each mapping. A key absent from it yields null,
        // which fails the instanceof test below.
        var value = settings.get().valueMapProvider().provideValueMap().get(attributeMapping.getValueMapKey());

        if (value instanceof String stringValue) {
            return Optional.of(Map.entry(attributeMapping.getAttributeName(), stringValue));
        } else {
            getLogger().info(
                    "Attribute mapping with value map key %s and attribute name %s is null or not a string value, and will be ignored"
                            .formatted(
                                    LogUtil.quote(attributeMapping.getValueMapKey()),
                                    LogUtil.quote(attributeMapping.getAttributeName())));
            return Optional.empty();
        }
    }

    /**
     * Fetched on each call rather than held in a field.
     */
    private static ELogger getLogger() {
        return ELoggerFactory.getLogger(SsiAttributeAssemblerService.class);
    }
}
