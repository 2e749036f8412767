/*
 * Defines the plugin configuration for a context data item whose value is a java.util.Date,
 * described as a date and time without time zone. It combines a mandatory name object for the
 * context data entry, a required flag, an optional list of date-and-time validator configurations
 * and an optional input purpose. The Lombok getter for the name object is suppressed, so callers
 * see only the resolved name string from getContextDataItemName, and the nullable input purpose is
 * exposed as an Optional.
 */
package com.taldezo.iam.flow.shared.application.configuration.item;

import com.taldezo.iam.common.api.application.configuration.validation.DateAndTimeValidatorConfig;
import com.taldezo.iam.core.application.configuration.contextdata.DateAndTimeContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.Date;
import java.util.List;
import java.util.Optional;

@Plugin(
	displayName = DateAndTimeContextDataItemDefinitionConfig.DATE_AND_TIME_CONTEXT_DATA_ITEM_DEFINITION_DISPLAY_NAME,
	description = "User context data item that stores a date and time value without time zone information."
)
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class DateAndTimeContextDataItemDefinitionConfig implements ContextDataItemDefinitionConfig<Date> {


	public static final String DATE_AND_TIME_CONTEXT_DATA_ITEM_DEFINITION_DISPLAY_NAME = "Date And Time User Context Data Item";

	@PluginProperty(
		description = "The context data item in the context data.",
		optional = false
	)
	@Getter(AccessLevel.NONE)
	private DateAndTimeContextDataItemNameConfig contextDataName;

	/**
	 * The builder and no-args constructor leave this false; the true default belongs to the
	 * configuration property, not to the Java field.
	 */
	@BooleanProperty(
		description = "Specifies whether this context data item is required for the step to validate successfully.",
		defaultValue = "true",
		optional = true
	)
	private boolean required;

	@PluginListProperty(
		description = "The validators for this context data item.",
		optional = true
	)
	@Singular
	private List<DateAndTimeValidatorConfig> validators;

	@StringProperty(
		description = "<p>The input purpose allows labeling data items using standardized values\n(see <a href=\"https://www.w3.org/TR/WCAG22/#input-purposes\" target=\"_blank\">https://www.w3.org/TR/WCAG22/#input-purposes</a>).</p>\n<p>It is rendered using the HTML attribute \"autocomplete\".\nBrowsers can use this to automatically fill input fields with data that was previously entered in other fields with the same purpose.</p><p>Note that the input purpose provided here will be used in the default Loginapp UI components and is available to\ncustom single-page applications via the REST endpoints <code>*/info/retrieve</code>.</p>\n<p>If the Loginapp UI is used with <em>configuration-based</em> 'Customized Step UIs', the input purpose has to be defined on the UI elements\n('Input UI Element', 'Drop-Down UI Element', 'Date UI Element').</p>",
		optional = true
	)
	private String inputPurpose;

	@Override
	public String getContextDataItemName() {
		// Throws NullPointerException when contextDataName was never set, which the non-optional
		// property is meant to prevent.
		return contextDataName.getContextDataName();
	}

	@Override
	public Class<Date> getType() {
		// Consumers use this to treat the stored value as java.util.Date rather than LocalDate.
		return Date.class;
	}

	@Override
	public Optional<String> getInputPurpose() {
		return Optional.ofNullable(inputPurpose);
	}

}
