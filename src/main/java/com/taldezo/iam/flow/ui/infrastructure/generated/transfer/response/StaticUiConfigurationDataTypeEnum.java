/*
 * Single-constant enum carrying the type attribute value of static UI configuration data.
 */
package com.taldezo.iam.flow.ui.infrastructure.generated.transfer.response;

/**
 * The string constant found in the type attribute of StaticUiConfigurationData.
 */
public enum StaticUiConfigurationDataTypeEnum {
	/**
	 * Keep equal to the JSON type name of StaticUiConfigurationData.
	 */
	TYPE("ui.static.configuration");

	private final String type;

	StaticUiConfigurationDataTypeEnum(String type) {
		this.type = type;
	}

	/**
	 * Returns the wire value instead of the constant name TYPE.
	 */
	@Override
	public String toString() {
		// String.valueOf(TYPE) thus gives ui.static.configuration; name() still gives TYPE.
		return type;
	}
}
