/*
 * Holds one group-dependent rule for the user self-information page: a user group condition paired
 * with the context data item names that may be read when that condition matches. Lombok generates
 * the getters, a builder, and both an all-arguments and a no-arguments constructor.
 */
package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.common.api.application.configuration.user.UserGroupConditionConfig;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/** Configuration of user group based user information settings. */
@Plugin(description = "Defines user group-dependent settings of the user data self information page.")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class UserSelfInformationGroupConfig {
    /**
     * Both constant values equal the field names below, so renaming a field means changing its
     * constant too, or lookups by property name will no longer match.
     */
    public static final String GROUP_CONDITION_CONFIG_NAME = "groupCondition";
    public static final String CONTEXT_DATA_ITEM_NAMES_CONFIG_NAME = "contextDataItemNames";

    /**
     * Required property; it decides whether this entry's list of readable items applies to a given
     * user.
     */
    @PluginProperty(description = "The group condition selecting this user data information settings for a user.", optional = false)
    private UserGroupConditionConfig groupCondition;

    /**
     * Required list; its description says each name must also be configured in the user persister,
     * but this class itself does not check that.
     */
    @PluginListProperty(description = "List of names of context data fields to be returned for reading if the group condition matches. "
            + "This must be a subset of the context data fields configured in the user persister.", optional = false)
    private List<ContextDataItemNameConfig> contextDataItemNames;

}
