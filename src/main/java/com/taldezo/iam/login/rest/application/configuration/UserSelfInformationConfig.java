/*
 * Plugin configuration for the self-information REST endpoint with two optional lists: default
 * context data item names and ordered group-specific settings. It is read-only through the Lombok
 * getters. The public constants expose the two property names as strings.
 * UserSelfInformationConfigValidatorHelper uses them to read both lists from a PluginConfiguration
 * and merge every configured name into one set.
 */
package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

/**
 * Configuration of the REST service <code>/&lt;loginapp-uri&gt;/rest/protected/my/self/</code>.
 * <p/>
 * The properties define the returned information, see {@link #contextDataItemNames} and {@link #groupSettings}
 * for details.
 */
@Plugin(displayName = "User Information Self-Service",
        description = "Configures the protected session-less REST endpoint <code>/&lt;loginapp-uri&gt;/rest/protected/my/self/</code>.")
@Builder
@AllArgsConstructor
@NoArgsConstructor(force = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
public final class UserSelfInformationConfig {

    /**
     * The validator helper reads this list through CONTEXT_DATA_ITEM_NAMES_PROPERTY_NAME and adds
     * it to a HashSet together with the names from all group settings. A name listed both here and
     * in a group therefore counts once.
     */
    @PluginListProperty(optional = true,
            description = "List of names of context data fields to be returned for reading if no group settings are matching. "
                    + "This must be a subset of the context data fields configured in the user persister.<br> "
                    + "In any case, even if no list is configured, the two fields 'latestSuccessfulAuthentication' and "
                    + "'secondLatestSuccessfulAuthentication' are returned in the attributes.<br> "
                    + "Additionally configured context data is returned in a separate map 'contextData' within the attributes.")
    private List<ContextDataItemNameConfig> contextDataItemNames;

    /**
     * Must equal the field name above, because the helper looks the list up by this string;
     * renaming the field requires changing this value too.
     */
    public static final String CONTEXT_DATA_ITEM_NAMES_PROPERTY_NAME = "contextDataItemNames";


    /**
     * The helper reads each element's names through a literal "contextDataItemNames" property name
     * rather than a constant.
     */
    @PluginListProperty(optional = true,
            description = "<p>User data self information settings may be defined depending on a user's group membership.</p>"
                    + "<p>This list defines group-specific settings:<ol>"
                    + " <li>If the group's condition is met by the user, the corresponding settings are used for this user.</li>"
                    + " <li>It is processed in order of definition, i.e. the first matched group condition determines the settings used.</li>"
                    + " <li>If no group condition is met, the configured group-independent context data names are used.</ol></p>")
    private List<UserSelfInformationGroupConfig> groupSettings;

    /**
     * Must equal the field name groupSettings, for the same reason as
     * CONTEXT_DATA_ITEM_NAMES_PROPERTY_NAME.
     */
    public static final String GROUP_SETTINGS_CONFIG_NAME = "groupSettings";
}
