/*
 * Selection-condition configuration holding one tag configuration, described as true when the user
 * has obtained that tag in the current flow. Unlike the other classes here that have a field, it
 * has no getter and exposes only the tag's name.
 */
package com.taldezo.iam.flow.application.configuration.selection.condition;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@FieldDefaults(level = PRIVATE)
@Builder
@AllArgsConstructor
@NoArgsConstructor(force = true)
@Plugin(displayName = "Has Tag",
        description = "Flow condition which evaluates to true if the configured tag is present."
)
public class TagConditionConfig implements FlowConditionConfig {

    @PluginProperty(
            description = "When the user has obtained this tag in the current flow, this condition evaluates to true.",
            optional = false
    )
    TagConfig tag;

    /**
     * Delegates to TagConfig.name(). It throws NullPointerException if tag is null, as happens
     * after the no-args constructor or after a builder that never set tag.
     */
    public TagName tagName() {
        return tag.name();
    }
}
