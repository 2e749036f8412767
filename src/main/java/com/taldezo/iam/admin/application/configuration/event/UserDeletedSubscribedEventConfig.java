/*
 * Marker configuration selecting the Adminapp user-deletion event; it holds no properties, so the
 * builder and the no-argument constructor both yield an empty instance that matters only by its
 * type.
 */
package com.taldezo.iam.admin.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.AdminappUserSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "User Deleted",
		description = "Event that is triggered by the deletion of a user in the Adminapp."
)
@Builder
@NoArgsConstructor(force = true)
public class UserDeletedSubscribedEventConfig implements AdminappUserSubscribedEventConfig {
}
