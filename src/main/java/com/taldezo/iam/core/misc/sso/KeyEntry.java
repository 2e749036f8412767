/*
 * Holds one configured mapping from a ticket key to an authentee context-data key, plus a flag
 * choosing whether only the first value or all values are copied. Lombok generates a builder, an
 * empty constructor and an all-arguments constructor; the two string keys get generated getters,
 * while the flag has a hand-written one.
 */
package com.taldezo.iam.core.misc.sso;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "A key entry maps a ticket key to a authentee context data key.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class KeyEntry {

	@StringProperty(
			description = "The ticket key to be mapped. If the ticket under consideration contains this"
					+ " key, the associated (key,value) pair is copied to the authentee's context data container. ",
			optional = false)
	@Getter
	private String ticketKey;

	@StringProperty(
			description = "The key to be used in the authentee's context data. If a context data key is specified, that key is used in the authentee's context data and otherwise the ticket key is used. If the key already exists in the authentee's context data, the value will be overwritten.",
			optional = true)
	@Getter
	private String contextDataKey;
	
	/**
	 * The builder and the no-argument constructor leave this field false; the annotation's default
	 * of true takes effect only where the plugin configuration sets the field.
	 */
	@BooleanProperty(
			description = "If set to true, then the String KeyMultiValue.getValues()[0] of the ticket is written"
					+ " to the authentee's context data. If set to false, then all the values are written to"
					+ " the authentee's context data as a <code>List</code> of <code>String</code> objects.",
			optional = true,
			defaultValue = "true"
	)
	private boolean storeFirstValueOnly;

	/**
	 * Uses a get prefix instead of the is prefix Lombok would generate for a boolean, so the
	 * accessor is named getStoreFirstValueOnly.
	 */
	public boolean getStoreFirstValueOnly() {
		return storeFirstValueOnly;
	}
}
