/*
 * Configures a gateway role that depends on the user holding a given tag. It also carries
 * inherited optional timeouts and a flag for whether the tag's own timeouts are ignored.
 * getConfiguration packs the tag name, the flag, the timeouts and the optional role name into the
 * domain configuration for TagWafCredentialProvider.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.login.domain.model.targetapp.TagWafCredentialProvider;
import com.taldezo.iam.login.domain.model.targetapp.WafCredentialProviderTimeouts;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(description = "Provides an Airlock Gateway role conditional on the presence of a tag.",
        displayName = "Tag-based Gateway Role")
@NoArgsConstructor(force = true)
public final class TagBasedGatewayRoleConfig
        extends WafCredentialProviderTimeouts implements WafCredentialProviderConfig {

    /**
     * This is required, and getConfiguration uses its name() as the builder's mandatory argument.
     */
    @PluginProperty(description =
            "If the user has this tag, an Airlock Gateway role is added as follows:" +
                    " <ul>" +
                    "<li>If the 'Gateway Role Name' is not defined, the tag name is used as an Airlock Gateway role.</li>" +
                    "<li>Otherwise, the 'Gateway Role Name' is used as an Airlock Gateway role.</li>" +
                    "<li>If 'Ignore Tag Timeouts' is not selected:" +
                    "<ul>" +
                    "<li>If this plugin has no lifetime, the tag's lifetime, if present, is added to the Airlock Gateway role.</li>" +
                    "<li>If this plugin has no idle timeout the tag's idle timeout, if present, is added to the Airlock Gateway role.</li>" +
                    "</ul>" +
                    "</li>" +
                    "<li>Otherwise, the lifetime and idle timeout from this plugin are used.</li>" +
                    "</ul>",
            optional = false
    )
    private TagConfig tag;

    /**
     * When this is unset, the field is null and getConfiguration passes an empty Optional.
     */
    @StringProperty(description = "The name can be defined in case a name different from the tag name must be used."
            + " Please refer to the property description of 'Tag'.",
            displayName = GATEWAY_ROLE_NAME_DISPLAY_NAME,
            optional = true, maxLength = 50, validationRegex = "[a-zA-Z0-9_.\\-]+")
    private String airlockGatewayRole;
    /**
     * This constant is also used as the displayName of the role property, so the description text
     * and the label stay the same.
     */
    private static final String GATEWAY_ROLE_NAME_DISPLAY_NAME = "Gateway Role Name";

    /**
     * This is a primitive boolean, so an unset value is false rather than null.
     */
    @BooleanProperty(description = "If enabled, the given timeouts in a tag are overwritten by the values configured in this plugin." +
            " Otherwise, all tag timeouts are unchanged.",
            optional = true,
            defaultValue = "false")
    private boolean ignoreTagTimeouts;
    /**
     * This matches the "Ignore Tag Timeouts" wording used in the tag property description.
     */
    private static final String IGNORE_TAG_TIMEOUTS_DISPLAY_NAME = "Ignore Tag Timeouts";

    /**
     * As in the static variant, the timeouts go to the superclass constructor and the remaining
     * values are assigned here.
     */
    @Builder
    private TagBasedGatewayRoleConfig(Integer idleTimeout, Integer lifetime, String airlockGatewayRole, TagConfig tag,
                                      boolean ignoreTagTimeouts) {
        super(idleTimeout, lifetime);
        this.airlockGatewayRole = airlockGatewayRole;
        this.tag = tag;
        this.ignoreTagTimeouts = ignoreTagTimeouts;
    }

    /**
     * tag must be non-null, because tag.name() is dereferenced. Example: tag "staff" with no role
     * name gives a configuration named "staff" with an empty role name Optional.
     */
    public TagWafCredentialProvider.TagWafCredentialProviderConfiguration getConfiguration() {
        return TagWafCredentialProvider.TagWafCredentialProviderConfiguration
                .builder(tag.name())
                .ignoreTagTimeouts(ignoreTagTimeouts)
                .idleTimeout(getIdleTimeout())
                .lifetime(getLifetime())
                .wafCredentialName(Optional.ofNullable(airlockGatewayRole))
                .build();
    }
}
