package com.taldezo.iam.admin.api.domain.model.token.generic;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

import java.util.Map;

/**
 * Maps the attributes of a generic token to the attributes shown to administrators and back.
 */
public interface GenericTokenAttributeMapping {

	Map<String, Object> getMappedAttributes(GenericToken token);

	/**
	 * Reverse of getMappedAttributes: writes the displayed attributes back into the given token,
	 * which is changed in place.
	 */
	void addMappedAttributes(Map<String, Object> mappedAttributes, GenericToken token);

	/**
	 * The predicate to determine whether a single field is modifiable
	 * @param attributeName The name of the mapped (!) attribute as it is displayed in the admin-gui
	 * @param value the value of the attribute
	 * @return true if the mapped attribute is not updated in the gui
	 */
	boolean isReadOnly(String attributeName, Object value);

	/**
	 * Checks one attribute, named as displayed, on its own.
	 */
	ValidationResult validate(String attributeName, Object value);

}
