/*
 * Configures a user name transformer that propagates the value of a string context data item, such
 * as an email address, in place of the username. Two flags control it: whether a missing value
 * throws, and whether a found value ends the transformer chain. getTransformerLogic resolves the
 * configured item to its context data name and hands that name and both flags to a new
 * UserToContextDataTransformer.
 */
package com.taldezo.iam.common.application.configuration.user;

import com.taldezo.iam.common.domain.model.user.UserToContextDataTransformer;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.core.application.configuration.user.UserToPropagatedNameTransformerConfig;
import com.taldezo.iam.core.domain.model.user.UserToPropagatedNameTransformer;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "This user name transformer returns the context data field value of the user. This allows to propagate a context value like an email address instead of the username.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserToContextDataTransformerConfig implements UserToPropagatedNameTransformerConfig {

    @PluginProperty(description="The string-typed context data item to use as the value to propagate.", optional = false)
    private StringContextDataItemNameConfig contextDataItem;

    /**
     * The annotation default of true applies only where the plugin framework fills the properties.
     * The Lombok builder leaves an unset boolean false.
     */
    @BooleanProperty(description = "If the transformation is mandatory, the context data value must be present for this user, otherwise an exception is thrown. " +
                                   "If not mandatory and the value is not present, this transformer is ignored (i.e. the name is not transformed and subsequent transformers (if any) are called).",
                    optional = true, defaultValue = "true")
    private boolean mandatoryTransformation;

    /**
     * This has the same default caveat as mandatoryTransformation: builder-created instances start
     * at false, not true.
     */
    @BooleanProperty(description = "With this flag the chaining of user name transformers can be interrupted. If it is enabled and the user name transformer found a value in the context field, this result will be the final result.",
             defaultValue = "true", optional = true)
    private boolean stopAfterSuccessfulTransformation;



    public UserToPropagatedNameTransformer getTransformerLogic() {
        // The constructor takes two positional booleans, so their order matters.
        // mandatoryTransformation comes before stopAfterSuccessfulTransformation, and swapping
        // them would silently exchange their meanings.
        return new UserToContextDataTransformer(contextDataItem.getContextDataName(),
                mandatoryTransformation, stopAfterSuccessfulTransformation);
    }
}
