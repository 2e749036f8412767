/*
 * Configuration for a flow selection condition described as never fulfilled. It has no fields, so
 * an instance from the builder and one from the no-args constructor are alike: both carry nothing
 * but their type.
 */
package com.taldezo.iam.flow.application.configuration.selection.condition;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@FieldDefaults(level = PRIVATE)
@Builder
@NoArgsConstructor
@Plugin(displayName = "Always False",
        description = "Flow selection condition that is <em>never</em> fulfilled.")
public final class AlwaysFalseConditionConfig implements FlowConditionConfig {}
