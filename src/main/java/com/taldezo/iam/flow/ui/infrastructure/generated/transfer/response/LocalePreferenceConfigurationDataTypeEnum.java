/*
 * Single-constant enum carrying the type attribute value of locale preference configuration data.
 */
package com.taldezo.iam.flow.ui.infrastructure.generated.transfer.response;

/**
 * The string constant found in the type attribute of LocalePreferenceConfigurationData.
 */
public enum LocalePreferenceConfigurationDataTypeEnum {
	/**
	 * Keep equal to the JSON type name of LocalePreferenceConfigurationData.
	 */
	TYPE("ui.languages");

	private final String type;

	LocalePreferenceConfigurationDataTypeEnum(String type) {
		this.type = type;
	}

	/**
	 * Returns the wire value instead of the constant name TYPE.
	 */
	@Override
	public String toString() {
		// String.valueOf(TYPE) thus gives ui.languages, while name() still gives TYPE.
		return type;
	}
}
