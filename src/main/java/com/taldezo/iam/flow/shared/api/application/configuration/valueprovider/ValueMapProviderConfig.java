/*
 * Keeps this package's name for the value map provider configuration by extending the interface of
 * the same simple name in the flow API. It adds only a description text, and both the type and the
 * text are marked for removal. Because parent and child share a simple name, the parent must be
 * written fully qualified in the extends clause.
 */
package com.taldezo.iam.flow.shared.api.application.configuration.valueprovider;

/**
 * Base configuration for a value map provider.
 *
 */
@Deprecated(since = "8.4", forRemoval = true) // the new class will eventually replace this one.
@edu.umd.cs.findbugs.annotations.SuppressWarnings(justification = "the new class will eventually replace this one.",
        value = "NM_SAME_SIMPLE_NAME_AS_INTERFACE")
public interface ValueMapProviderConfig extends com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig {

        /**
         * Description for a list of providers whose values merge into one map. The text itself
         * states the ordering and overwrite rule, so it must change whenever that behaviour
         * changes.
         */
        @Deprecated(since = "8.4", forRemoval = true)
        String VALUE_MAP_PROVIDER_LIST_DESCRIPTION =
                        "List of value map providers that are used to replace the variables in the localized " +
                        "template. The values providers are called in the configured order and their values are " +
                        "added to a map. Later providers can overwrite values from earlier providers. If no value " +
                        "providers are configured, the localized template should not contain any variables, " +
                        "since all of them would be replaced by empty strings.";

}
