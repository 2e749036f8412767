package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;

import java.util.stream.Stream;

/**
 * Which nexts to visit when walking, based on the current configuration.
 */
@FunctionalInterface
public interface SubtreeWalkerScope {

    /**
     * May return configurations that were already visited, because the walker skips them.
     */
    Stream<MutablePluginConfiguration> getNexts(MutablePluginConfiguration current);

}
