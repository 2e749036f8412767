package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Indicates the requirement for a particular claim value to be returned.
 */
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public enum ClaimRequestRequirement implements EnumPropertyTranslator {
	/** The claim being requested is necessary to ensure a smooth authorization experience for the specific task requested by the End-User. */
	ESSENTIAL("Essential"),

	/** The claim being requested is useful but not necessary to ensure a smooth authorization experience for the specific task requested by the End-User. */
	VOLUNTARY("Voluntary");

	String name;

	/**
	 * Returns the display label, not the constant name; defaultValue in IdTokenClaimConfig refers
	 * to the constant name ESSENTIAL.
	 */
	@Override
	public String getDisplayValue() {
		return name;
	}
}
