/*
 * Defines the plugin configuration for a context data item whose string value must come from a
 * fixed, non-empty set of distinct allowed values. Its fields are set from the annotated
 * properties or through the Lombok builder and constructors. The overridden methods supply the
 * ContextDataItemDefinitionConfig<String> contract: the item name comes from the nested
 * context-data-name configuration, and the type is always String. Requiredness and an optional
 * input purpose are also reported, while getValues exposes the allowed values for whatever code
 * checks or offers them.
 */
package com.taldezo.iam.flow.shared.application.configuration.item;

import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import javax.annotation.Nullable;
import java.util.List;
import java.util.Optional;

import static lombok.AccessLevel.PRIVATE;

/**
 * Configuration of a context data item that stores a string value out of a fixed set of allowed strings.
 */
@AllArgsConstructor
@Builder
@NoArgsConstructor
@FieldDefaults(level = PRIVATE)
@Plugin(
		displayName = "Enumeration User Context Data Item",
		description = "User context data item that stores a string value out of a fixed set of allowed strings."
)
public final class EnumContextDataItemDefinitionConfig implements ContextDataItemDefinitionConfig<String> {

	/**
	 * This property is mandatory, and getContextDataItemName reads the item name from it.
	 */
	@PluginProperty(description = "The context data item in the context data.", optional = false)
	StringContextDataItemNameConfig contextDataName;

	@BooleanProperty(description = "Specifies whether this context data item is required for the step to validate successfully.", defaultValue = "true", optional = true)
	boolean required;

	/**
	 * The annotation requires at least one value and no duplicates; getValues hands out this same
	 * list.
	 */
	@StringListProperty(description = "The allowed values of the context data item.", optional = false, minElements = 1, unique = true)
	List<String> values;

	@StringProperty(description = """
			<p>The input purpose allows labeling data items using standardized values
			(see <a href="https://www.w3.org/TR/WCAG22/#input-purposes" target="_blank">https://www.w3.org/TR/WCAG22/#input-purposes</a>).</p>
			<p>It is rendered using the HTML attribute "autocomplete".
			Browsers can use this to automatically fill input fields with data that was previously entered in other fields with the same purpose.</p>""" +
			"<p>Note that the input purpose provided here will be used in the default Loginapp UI components and is available to\n" +
			"custom single-page applications via the REST endpoints <code>*/info/retrieve</code>.</p>\n" +
			"<p>If the Loginapp UI is used with <em>configuration-based</em> 'Customized Step UIs', the input purpose has to be defined on the UI elements\n" +
			"('Input UI Element', 'Drop-Down UI Element', 'Date UI Element').</p>", optional = true,
			suggestedValues = {"language", "sex", "honorific-prefix", "country", "country-name", "cc-type"})
	@Nullable
	String inputPurpose;

	@Override
	public String getContextDataItemName() {
		// Delegates to the nested configuration, so it relies on the mandatory contextDataName
		// having been set.
		return this.contextDataName.getContextDataName();
	}

	@Override
	public Class<String> getType() {
		// Matches the String type argument of the implemented interface.
		return String.class;
	}

	@Override
	public boolean isRequired() {
		return this.required;
	}

	public List<String> getValues() {
		return this.values;
	}

	@Override
	public Optional<String> getInputPurpose() {
		// Returns Optional.empty() when no input purpose was configured.
		return Optional.ofNullable(inputPurpose);
	}
}
