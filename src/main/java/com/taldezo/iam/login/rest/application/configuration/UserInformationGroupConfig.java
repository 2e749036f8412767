package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.common.api.application.configuration.user.UserGroupConditionConfig;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

/**
 * Configuration of the user data self information group-specific settings.
 * <p/>
 * Non-default configuration of the user data self information consists of two settings:
 * <ol>
 *     <li>The user-group for which it is applied.</li>
 *     <li>The used context data names.</li>
 * </ol>
 * Each of these settings corresponds to an item within the containing list and its order depicts their processing.
 * I.e. iff the group condition is fulfilled for a user, the used context data names are used. If no group condition
 * matches, the default context data names are used.
 */
@Plugin(description = "Defines user-group dependent settings of the user data self information call.")
@Builder
@AllArgsConstructor
@NoArgsConstructor(force = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class UserInformationGroupConfig {

    /**
     * Mandatory. Entries are tried in list order, and the first entry whose condition the user
     * meets supplies the names in contextDataItems.
     */
    @PluginProperty(optional = false,
            description = "The group condition selecting this user data context data settings for a user.")
    private UserGroupConditionConfig groupCondition;

    /**
     * Mandatory. Every name must exist as a context data field of the user persister. Otherwise
     * the requested data cannot be read.
     */
    @PluginListProperty(optional = false,
            description = "<p>List of configurable context data names.</p>"
                    + "<p>Each context data name corresponds to a context data field of the persister and must be present there.")
    private List<ContextDataItemNameConfig> contextDataItems;
}
