/*
 * Compares two plugin configuration lists position by position after requiring equal sizes, so the
 * same plugins in a different order count as different. Each pair goes through a
 * PluginConfigurationChecker with the shared options, and the first difference is returned.
 */
package com.taldezo.iam.plugin.framework.domain.service.configchecker;

import com.taldezo.iam.plugin.api.config.PluginConfiguration;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
final class PluginListConfigChecker extends AbstractNullAwareChecker<List<PluginConfiguration>> {

    private final CheckerOptions checkerOptions;

    @Override
    protected EqualityDescription internalAreEqual(final List<PluginConfiguration> list1, final List<PluginConfiguration> list2) {

        // For example, sizes 3 and 2 give a message ending in 3 vs. 2.
        if (list1.size() != list2.size()) {
            return EqualityDescription.nonEqualResult(String.format("Plugin property lists have different sizes: %d vs. %d", list1.size(), list2.size()));
        }

        for (int i = 0; i < list1.size(); i++) {

            final EqualityDescription desc = new PluginConfigurationChecker(checkerOptions).areEqual(list1.get(i), list2.get(i));

            if (!desc.isEqual()) {
                return desc;
            }
        }

        return EqualityDescription.equalResult();
    }
}
