/*
 * Holds the settings for a flow-selection condition about Cronto activation: a required Cronto
 * handler, a flag for counting inactive devices, and an optional strong-authentication tag. Lombok
 * generates getters, a builder and both a no-argument and an all-argument constructor, so an
 * instance can start empty or be filled through the builder. getStrongAuthTagName turns the
 * nullable tag into an Optional of its name.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "Cronto Activation Required",
        description = "Flow selection condition that selects the subflow depending on whether a Cronto activation is required."
                      + " A Cronto device activation is required if the user has no (active) Cronto device and either has"
                      + " a valid activation letter with remaining activations or if the user is allowed to activate cronto without"
                      + " activation letter (typically in migration use cases).")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
public class CrontoActivationRequiredConditionConfig implements FlowConditionConfig {

    /**
     * Marked mandatory in the plugin metadata and tied to the global plugin reference
     * globalCrontoSettings, but it stays null after the no-argument constructor or a builder call
     * that never sets it.
     */
    @PluginProperty(optional = false, description = "The Cronto Handler to manage the user's Cronto devices and activation letters.",
            globalPluginReference = "globalCrontoSettings")
    private CrontoHandler crontoHandler;

    /**
     * Being a primitive boolean, it is false whenever it is not set, which matches the declared
     * default of "false".
     */
    @BooleanProperty(optional = true, description = "Flag to determine, whether inactive devices should be included when deciding"
                                                    + " whether the user has a Cronto device.",
            defaultValue = "false")
    private boolean includeInactiveDevices;

    /**
     * Stays null when no tag is configured; getStrongAuthTagName handles that case, while the
     * Lombok getter returns the raw, possibly null value.
     */
    @PluginProperty(optional = true,
            description = "This tag indicates strong authentication (typically two factors) and thus"
                          + " considers Cronto activation without a letter as a possible Cronto activation method."
                          + " If the tag is not configured, Cronto activation without a letter is not considered as a possible"
                          + " Cronto activation method.")
    private TagConfig strongAuthenticationTag;

    /**
     * With no tag this returns Optional.empty(); with a tag it returns the tag's name(), and it is
     * also empty if name() returns null.
     */
    public Optional<TagName> getStrongAuthTagName() {
        return Optional.ofNullable(strongAuthenticationTag).map(TagConfig::name);
    }

}
