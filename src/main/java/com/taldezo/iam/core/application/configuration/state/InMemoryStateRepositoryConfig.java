package com.taldezo.iam.core.application.configuration.state;

import com.taldezo.iam.common.api.application.configuration.state.StateRepositoryConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * State repository that stores all values in memory.
 *
 * <p>This repository cannot be used if multiple instances of IAM are deployed in parallel (failover, horizontal scaling).
 * Furthermore, state is not preserved across IAM restarts.
 */
@Plugin(
        displayName = "In-Memory State Repository",
        description = "<p>State repository that stores all values in memory.</p>\n<p>"
                + "This repository cannot be used if multiple instances of IAM are deployed in parallel (failover, horizontal scaling).\n"
                + "Furthermore, state is not preserved across IAM restarts.</p>")
@Builder
@NoArgsConstructor
public final class InMemoryStateRepositoryConfig implements StateRepositoryConfig {

    // This configuration is empty and has no properties
}
