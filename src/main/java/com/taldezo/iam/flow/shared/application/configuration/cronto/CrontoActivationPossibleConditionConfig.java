/*
 * Configures a flow selection condition that asks whether a user may activate a Cronto device,
 * holding the Cronto handler used to load activation letters and an optional strong-authentication
 * tag. Instances come from the no-argument constructor, the all-arguments constructor (handler
 * first, then tag) or the Lombok builder. Only the handler has a getter; the tag is exposed just
 * as an Optional of its name.
 */
package com.taldezo.iam.flow.shared.application.configuration.cronto;

import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * Configuration of the condition that checks whether the user can activate a Cronto device.
 */
@Plugin(
    description = "Flow selection condition that determines whether the user\n" +
        "can activate a Cronto device. A Cronto device activation is possible if the user either has\n"
        +
        "a valid activation letter with remaining activations or, if configured, the user is allowed\n"
        +
        "to activate Cronto without a letter (e.g. in migration use cases).",
    displayName = "Cronto Activation Possible"
)
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CrontoActivationPossibleConditionConfig implements FlowConditionConfig {

    @PluginProperty(
        description = "The Cronto Handler to load the user's Cronto activation letters.",
        globalPluginReference = "globalCrontoSettings",
        optional = false
    )
    @Getter
    private CrontoHandler crontoHandler;

    /**
     * Left null when not configured, which by the description means activation without a letter is
     * not counted as possible.
     */
    @PluginProperty(
        description = "This tag indicates strong authentication (typically two factors) and thus "
            +
            "considers Cronto activation without a letter as a possible Cronto activation method. "
            +
            "If the tag is not configured, Cronto activation without a letter is not considered " +
            "as a possible Cronto activation method.",
        optional = true
    )
    private TagConfig strongAuthenticationTag;

    public Optional<TagName> getStrongAuthTagName() {
        // A null tag yields an empty Optional; if name() returns null, Optional.map also yields
        // empty, so callers never receive a null tag name.
        return Optional.ofNullable(strongAuthenticationTag).map(TagConfig::name);
    }
}
