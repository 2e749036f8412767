/*
 * Groups value map provider configurations and holds a property description they share.
 */
package com.taldezo.iam.flow.api.application.configuration.valueprovider;

/**
 * A provider for a map of strings
 */
public interface ValueMapProviderConfig {

    /**
     * If provider A sets x to 1 and a later provider B sets x to 2, the map ends with x equal to
     * 2, because later providers overwrite earlier ones.
     */
    String VALUE_MAP_PROVIDER_LIST_DESCRIPTION = "List of value map providers that are used to replace the variables "
                    + "in the localized template. "
                    + "The values providers are called in the configured order and their values are added to a map. "
                    + "Later providers can overwrite values from earlier providers. "
                    + "If no value providers are configured, the localized template should not contain any variables, "
                    + "since all of them would be replaced by empty strings.";
}
