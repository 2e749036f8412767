package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.plugin.framework.misc.processor.AnnotationUtils;
import com.google.common.base.Joiner;
import com.vaadin.v7.ui.Field;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Set;

/**
 * Controller base class that produces a UI element (field) for a property.
 */
public abstract class VaadinPropertyRenderer<PROPERTY extends Annotation, VALUE> {

	/**
	 * Creates the UI element for a property.
	 *
	 * @param propertyAdapter the Adapter wrapping the property
	 * @return the rendered field panel
	 */
	public abstract Field<VALUE> createField(PropertyAdapter<PROPERTY> propertyAdapter);

	/**
	 * Renders the html markup section with Java-property information.
	 *
	 * @param propertyDisplayName the property's display name
	 * @param text the property description text
	 * @param exampleValues the example values that are available or null
	 * @param defaultValue the default value as string, or null
	 * @param requiredLicenseTags the license tags that enable the property
	 * @param propertyName the property name
	 * @return the rendered html description
	 */
	@SuppressFBWarnings("POTENTIAL_XML_INJECTION")
	public static String renderDescription(String propertyDisplayName, String text, String[] exampleValues, // NOSONAR
										   String defaultValue, Set<String> requiredLicenseTags,
										   String propertyName) {
		// The capacity is only a starting size; the builder grows as needed.
		StringBuilder sb = new StringBuilder(57);
		// Sections are written in a fixed order: display name, description, examples, default,
		// property name, license tags. Only the last three optional ones can be left out.
		sb.append("<h3>Configuration Property</h3>");
		sb.append(propertyDisplayName);

		sb.append("<h3>Description</h3>").append(text);
		// A null or empty example array leaves out the whole example section, including its
		// heading and list.
		if (exampleValues != null && exampleValues.length > 0) {
			sb.append("<h3>Example values</h3><ul>");
			for (String example : exampleValues) {
				sb.append("<li>").append(example).append("</li>");
			}
			sb.append("</ul>");
		}
		// Null and empty defaults are treated alike, and in both cases the default line is left
		// out.
		if (defaultValue != null && !defaultValue.isEmpty()) {
			sb.append("<p><b>Default value:</b> ").append(defaultValue).append("</p>");
		}

		sb.append("<h3>Property name</h3>").append(propertyName);

		// requiredLicenseTags must not be null. An empty set leaves out the license line, and tags
		// {"a","b"} render as "a, b" in the set's iteration order.
		if (!requiredLicenseTags.isEmpty()) {
			sb.append("<p><b>Requires one of the following license tags:</b> ")
					.append(Joiner.on(", ").join(requiredLicenseTags))
					.append("</p>");
		}
		return sb.toString();
	}

	/**
	 * Example values are converted with String.valueOf, so {1, 20} becomes {"1", "20"}. A default
	 * equal to 2147483646 is rendered as having no default.
	 */
	@SuppressFBWarnings("POTENTIAL_XML_INJECTION")
	public static String renderDescription(String propertyDisplayName, String text, int[] exampleValues, // NOSONAR
										   int defaultValue, Set<String> requiredLicenseTags, String propertyName) {
		return renderDescription(propertyDisplayName, text,
								 Arrays.stream(exampleValues).mapToObj(String::valueOf).toArray(String[]::new),
								 defaultValue == AnnotationUtils.NULL_INT
										 ? null
										 : Integer.toString(defaultValue),
								 requiredLicenseTags, propertyName);
	}

	/**
	 * Same as the int overload, except that a default equal to 9223372036854775806L is rendered as
	 * having no default.
	 */
	@SuppressFBWarnings("POTENTIAL_XML_INJECTION")
	public static String renderDescription(String propertyDisplayName, String text, long[] exampleValues, // NOSONAR
										   long defaultValue, Set<String> requiredLicenseTags,
										   String propertyName) {
		return renderDescription(propertyDisplayName, text,
								 Arrays.stream(exampleValues).mapToObj(String::valueOf).toArray(String[]::new),
								 defaultValue == AnnotationUtils.NULL_LONG
										 ? null
										 : Long.toString(defaultValue),
								 requiredLicenseTags, propertyName);
	}

	/**
	 * NaN marks the absence of a default. It needs Double.isNaN because NaN is never equal to
	 * itself.
	 */
	@SuppressFBWarnings("POTENTIAL_XML_INJECTION")
	public static String renderDescription(String propertyDisplayName, String text, double[] exampleValues, // NOSONAR
										   double defaultValue, Set<String> requiredLicenseTags,
										   String propertyName) {
		return renderDescription(propertyDisplayName, text,
								 Arrays.stream(exampleValues).mapToObj(String::valueOf).toArray(String[]::new),
								 Double.isNaN(defaultValue) ? null : Double.toString(defaultValue),
								 requiredLicenseTags, propertyName);
	}

	/**
	 * Plugin defaults have no example values. The default is shown by its plugin display name,
	 * unless it is null or Object, which are compared by class name.
	 */
	@SuppressFBWarnings("POTENTIAL_XML_INJECTION")
	public static String renderDescription(String propertyDisplayName, String text, Class<?> defaultValue,
										   Set<String> requiredLicenseTags, String propertyName) {
		String defaultValueString = null;
		if (defaultValue != null && !defaultValue.getName().equals(Object.class.getName())) {
			defaultValueString = PluginLoader.getDisplayName(defaultValue);
		}
		return renderDescription(propertyDisplayName, text, new String[] {}, defaultValueString, requiredLicenseTags, propertyName);
	}
}
