/*
 * Defines the polymorphic YAML model for configuration modifications and turns each entry into a
 * domain ConfigModification. Jackson reads an entry as a wrapper object whose single key is one of
 * the registered type names, with the fields nested beneath it. Each implementation checks its own
 * fields in validate and then builds its domain counterpart. The caller supplies the converter
 * that maps short type names to full ones.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification;

import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.Validatable;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.connect.ConnectPluginModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.connect.ConnectToListModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.connect.ConnectToMapModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.property.InsertSimpleListElementModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.property.RemoveListElementModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.property.RemovePropertyModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.property.SetSimplePropertyModification;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.function.Function;

/**
 * With WRAPPER_OBJECT, for example, a YAML entry connectToMap with source, key and the other
 * fields under it becomes a ConnectToMapModification.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ConnectPluginModification.class, name = "connectPlugin"),
        @JsonSubTypes.Type(value = ConnectToListModification.class, name = "connectToList"),
        @JsonSubTypes.Type(value = ConnectToMapModification.class, name = "connectToMap"),
        @JsonSubTypes.Type(value = RemovePropertyModification.class, name = "removeProperty"),
        @JsonSubTypes.Type(value = SetSimplePropertyModification.class, name = "setSimpleProperty"),
        @JsonSubTypes.Type(value = InsertSimpleListElementModification.class, name = "insertSimpleListElement"),
        @JsonSubTypes.Type(value = RemoveListElementModification.class, name = "removeListElement")
})
public interface Modification extends Validatable {

	// The implementations shown send only destinationType through the converter and do not recheck
	// required fields here.
	ConfigModification toConfigModification(Function<String, String> shortnameToTypeConverter);

	// For ("connectToMap", "key") this yields: Error while parsing 'connectToMap' modification.
	// Parameter 'key' is required.
	default String exceptionMessageForMissingProperty(String modificationToken, String propertyToken) {
		return "Error while parsing '%s' modification. Parameter '%s' is required".formatted(modificationToken, propertyToken);
	}
}
