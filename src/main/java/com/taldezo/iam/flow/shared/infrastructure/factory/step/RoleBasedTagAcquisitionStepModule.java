/*
 * Builds, through Guice, the exposed role-to-tag map for a role-based tag acquisition step by
 * turning each configured tag config into a Tag with the tag factory, while configure binds
 * nothing.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.step;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.infrastructure.TagFactoryImpl;
import com.taldezo.iam.flow.shared.application.configuration.step.RoleBasedTagAcquisitionStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.time.Instant;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Configures injection information for the tag mapping.
 */
@ModuleForConfig(RoleBasedTagAcquisitionStepConfig.class)
public class RoleBasedTagAcquisitionStepModule extends PrivateModule {

    @Exposed
    @Provides
    Map<String, Tag> provideRoleToTagMappings(RoleBasedTagAcquisitionStepConfig stepConfig, TagFactoryImpl tagFactory) {
        Map<String, TagConfig> roleToTagMappings = stepConfig.getRoleToTagMappings();
        // Instant.now() runs once per entry, so tags in one map may carry slightly different
        // times. The keys come from a map, so toMap meets no duplicates, but it throws if initTag
        // returns null.
        return roleToTagMappings.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> tagFactory.initTag(entry.getValue(), Instant.now())));
    }

    @Override
    protected void configure() {
        // Empty on purpose
    }
}
