/*
 * Compares two maps of plugin configurations. It first requires equal key sets, then compares each
 * left entry with the right value under the same key, using a PluginConfigurationChecker built
 * from the shared options. The first difference found is returned.
 */
package com.taldezo.iam.plugin.framework.domain.service.configchecker;

import com.taldezo.iam.plugin.api.config.PluginConfiguration;

import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
final class MapToPluginConfigChecker extends AbstractNullAwareChecker<Map<String, PluginConfiguration>> {

    private final CheckerOptions checkerOptions;

    @Override
    protected EqualityDescription internalAreEqual(final Map<String, PluginConfiguration> m1, final Map<String, PluginConfiguration> m2) {
        final EqualityDescription keys = new StringSetChecker().areEqual(m1.keySet(), m2.keySet());
        if (!keys.isEqual()) {
            return keys;
        }

        // The key sets already match, so every left key is present on the right; which difference
        // gets reported depends on the left map's iteration order.
        for (final Map.Entry<String, PluginConfiguration> configByKey : m1.entrySet()) {

            final EqualityDescription desc = new PluginConfigurationChecker(checkerOptions)
                    .areEqual(configByKey.getValue(), m2.get(configByKey.getKey()));

            if (!desc.isEqual()) {
                return desc;
            }
        }

        return EqualityDescription.equalResult();
    }
}
