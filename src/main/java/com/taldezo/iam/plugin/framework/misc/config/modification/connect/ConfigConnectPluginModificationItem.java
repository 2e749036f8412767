/*
 * Modification item that connects a source plugin, named by sourceId, to the target described by
 * the inherited fields. It adds a single mutable sourceId to the shared base, which the connect
 * interface exposes, and a Lombok builder covers the full constructor. Parameter comparison checks
 * sourceId in addition to all inherited fields.
 */
package com.taldezo.iam.plugin.framework.misc.config.modification.connect;

import com.taldezo.iam.plugin.framework.misc.config.modification.AbstractConfigModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;

import lombok.Builder;

import java.util.Optional;

/** Connect a plugin. */
public final class ConfigConnectPluginModificationItem extends AbstractConfigModificationItem implements ConfigConnectModificationItem {

	private String sourceId;

	@Builder
	public ConfigConnectPluginModificationItem(
			String sourceId,
			String targetId,
			String targetType,
			String targetProperty,
			Optional<String> targetContext,
			Optional<String> targetEnv,
			Optional<Boolean> failOnError,
			Optional<String> comment) {

		super(targetId, targetType, targetProperty, targetContext, targetEnv, failOnError, comment);
		this.sourceId = sourceId;
	}

	@Override
	public String sourceId() {
		return sourceId;
	}

	@Override
	public void setSourceId(String newSourceId) {
		this.sourceId = newSourceId;
	}

	@Override
	public boolean hasSameParametersAs(ConfigModificationItem other) {
		// The pattern match also rejects null and other item types by returning false instead of
		// throwing. sourceId is dereferenced on this side, so it must not be null.
		if (other instanceof ConfigConnectPluginModificationItem otherItem) {
			return super.hasSameParametersAs(otherItem) && sourceId.equals(otherItem.sourceId);
		}

		return false;
	}

}
