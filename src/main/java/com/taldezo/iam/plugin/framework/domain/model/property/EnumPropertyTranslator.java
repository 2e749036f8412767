package com.taldezo.iam.plugin.framework.domain.model.property;

/**
 * Interface for {@link Enum} classes that need a dedicated string representation different to the enum value name.
 */
public interface EnumPropertyTranslator {
	/**
	 * @return the translated value of the enum
	 */
	String getDisplayValue();

	/**
	 * @param enumVal the {@link Enum} value
	 * @return the enum value or its {@link EnumPropertyTranslator#getDisplayValue() translated value} if possible
	 */
	static String getDisplayValue(Enum<?> enumVal) {
		// Enums implementing this interface supply their own text. All others fall back to the
		// constant name.
		if (enumVal instanceof EnumPropertyTranslator) {
			return ((EnumPropertyTranslator) enumVal).getDisplayValue();
		}
		// Uses name(), not toString(), so toString overrides are ignored. A null argument throws
		// NullPointerException here.
		return enumVal.name();
	}
}
