/*
 * Modification item that inserts a source plugin into a list held by the target, at a given
 * insertion position. It adds two fields to the base: sourceId, which can be changed through the
 * connect interface, and a position that is fixed at construction. A Lombok builder covers the
 * constructor. Parameter comparison requires sourceId and position to match as well as all
 * inherited fields.
 */
package com.taldezo.iam.plugin.framework.misc.config.modification.connect;

import com.taldezo.iam.plugin.framework.misc.config.modification.AbstractConfigModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;

import lombok.Builder;

import java.util.Optional;

/** Add a plugin to a list at the given position. Use the list's property path as value for the attribute property. */
public final class ConfigConnectToListModificationItem extends AbstractConfigModificationItem implements ConfigConnectModificationItem {

	private String sourceId;

	/**
	 * Unlike the other fields this one is final and has no setter, so changing the position means
	 * building a new item.
	 */
	private final ConfigInsertionPosition position;

	@Builder
	public ConfigConnectToListModificationItem(
			String sourceId,
			String targetId,
			String targetType,
			String targetProperty,
			ConfigInsertionPosition position,
			Optional<String> targetContext,
			Optional<String> targetEnv,
			Optional<Boolean> failOnError,
			Optional<String> comment) {

		super(targetId, targetType, targetProperty, targetContext, targetEnv, failOnError, comment);

		this.sourceId = sourceId;
		this.position = position;
	}

	@Override
	public String sourceId() {
		return sourceId;
	}

	@Override
	public void setSourceId(String newSourceId) {
		this.sourceId = newSourceId;
	}

	public ConfigInsertionPosition position() {
		return position;
	}

	@Override
	public boolean hasSameParametersAs(ConfigModificationItem other) {
		if (other instanceof ConfigConnectToListModificationItem otherItem) {
			// The inherited fields, including the exact class, are checked first. sourceId and
			// position are then compared with equals called on this side, so both must not be
			// null. An item that differs only in position is not a match.
			return super.hasSameParametersAs(otherItem) && sourceId.equals(otherItem.sourceId) && position.equals(otherItem.position);
		}

		return false;
	}

}
