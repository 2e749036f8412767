/*
 * Builds the editor field for a list of regular expressions, using a dedicated regex-list field.
 * Its info text joins the annotation description with an HTML block from getRegexpInfos that
 * states case sensitivity, multi-line, dot-all and whole-input matching. That text then goes
 * through renderDescription with the example elements and the formatted default list.
 */
package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.field.MedusaRegexListField;
import com.vaadin.v7.ui.Field;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

/**
 * Controller for configuration properties of type {@link com.taldezo.iam.plugin.api.annotation.property.RegexListProperty}.
 * Handles properties annotated with @RegexListProperty.
 */
public class VaadinRegexListPropertyRenderer extends VaadinPropertyRenderer<RegexListProperty, Object> {

	/**
	 * Creates a list of text fields with a regular expression information text.
	 */
	@Override
	@SuppressFBWarnings("POTENTIAL_XML_INJECTION")
	public Field<Object> createField(PropertyAdapter<RegexListProperty> propertyAdapter) {
		RegexListProperty prop = propertyAdapter.getFieldAnnotation();
		MedusaRegexListField field = new MedusaRegexListField(propertyAdapter);

		String defaultValue = null;
		// An empty default array leaves defaultValue null, so the info text shows no default line.
		if (prop.defaultValue().length > 0) {
			// Arrays.toString gives bracketed comma-separated text, e.g. {"a.*","b"} becomes [a.*,
			// b].
			defaultValue = Arrays.toString(prop.defaultValue());
		}

		// The regex summary is appended directly after the description, so it appears under the
		// Description heading.
		String desc = renderDescription(propertyAdapter.getDisplayName(), prop.description() + getRegexpInfos(prop),
										prop.exampleElements(), defaultValue,
										propertyAdapter.getRequiredLicenseTags(),
										propertyAdapter.getPropertyName());
		field.setInfo(desc);
		field.setRequired(!prop.optional());
		return field;
	}

	/**
	 * Creates a description for the properties of the {@link com.taldezo.iam.plugin.api.annotation.property.RegexListProperty}
	 */
	@SuppressFBWarnings("POTENTIAL_XML_INJECTION")
	public static String getRegexpInfos(RegexListProperty prop) {
		// Returns an HTML paragraph with a bullet list; the annotation reuses the case-sensitivity
		// selector type of RegexProperty.
		StringBuilder desc = new StringBuilder(192);
		desc.append("<p><ul><li>Case sensitive: ");

		// A value matching none of the three branches adds nothing after the label, leaving that
		// list item empty.
		if (prop.caseSensitivity() == RegexProperty.CaseSensitivitySelector.CASE_SENSITIVE) {
			desc.append("YES");
		}
		else if (prop.caseSensitivity() == RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE) {
			desc.append("NO");
		}
		else if (prop.caseSensitivity() == RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY) {
			// The controlling property is named by its display name, passed through LogUtil.quote.
			desc.append("defined by property ").append(LogUtil.quote(PropertyDisplayNameReader.propertyDisplayName(prop.caseSensitivityProperty())));
		}

		// Each boolean flag becomes YES or NO, and the last append closes the list and the
		// paragraph opened at the start.
		desc.append("</li><li>Multi-line matching: ").append(prop.isMultiLine() ? "YES" : "NO");
		desc.append("</li><li>dot-all mode: ").append(prop.useDotAll() ? "YES" : "NO");
		desc.append("</li><li>Match against whole input: ").append(prop.matchAgainstWholeInput() ? "YES" : "NO").append("</li></ul></p>");
		return desc.toString();
	}
}
