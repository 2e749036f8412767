/*
 * Maps one XML UserInfo attribute id onto a context-data key, for example "town" to "city". A flag
 * controls whether values already stored are overwritten. Lombok supplies the getters, both
 * constructors and a builder.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Builder
@Plugin(description = "Mappings between XML UserInfo/Attribute/Ids and Airlock IAM context-data-keys." +
		" XML attributes that need not be mapped should be left out.")
public final class UserInfoMapping {

	@StringProperty(optional = false, displayName = "XML Attribute Id", description = "This XML UserInfo/Attribute/Ids is mapped to the specified " +
			"UserContextData key.", exampleValues = {"town", "surname"})
	private String xmlAttributeId;

	@StringProperty(description = "The name of the context-data-key the specified user-id-attribute is mapped to.",
			optional = false, exampleValues = {"city", "lastname"})
	private String contextDataKey;

	/**
	 * This is a boxed Boolean, so it is null when the object is built without it. The false
	 * default is declared only on the property annotation.
	 */
	@BooleanProperty(optional = true, defaultValue = "false", description = "If enabled, existing values in the DB are not updated with values read from the file.")
	private Boolean onlyImportForNewUsers;
}
