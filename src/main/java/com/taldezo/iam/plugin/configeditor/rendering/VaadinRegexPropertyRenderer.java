/*
 * Builds the editor field for a single regular-expression property as a dedicated regex field. Its
 * info text joins the annotation description with an HTML summary from getRegexpInfos covering
 * case sensitivity, multi-line, dot-all and whole-input matching. It also carries the examples and
 * default through renderDescription.
 */
package com.taldezo.iam.plugin.configeditor.rendering;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.field.MedusaRegexField;
import com.vaadin.v7.ui.Field;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Controller for configuration properties of type {@link com.taldezo.iam.plugin.api.annotation.property.RegexProperty}.
 * Handles properties annotated with {@link com.taldezo.iam.plugin.api.annotation.property.RegexProperty @RegexProperty}.
 */
public class VaadinRegexPropertyRenderer extends VaadinPropertyRenderer<RegexProperty, String> {

	/**
	 * Creates a text field with a regular expression info text.
	 */
	@Override
	@SuppressFBWarnings("POTENTIAL_XML_INJECTION")
	public Field<String> createField(PropertyAdapter<RegexProperty> propertyAdapter) {
		RegexProperty prop = propertyAdapter.getFieldAnnotation();
		MedusaRegexField field = new MedusaRegexField(propertyAdapter);

		// Because the summary is concatenated onto the description, it is shown under the
		// Description heading, before any examples or default.
		String desc = renderDescription(propertyAdapter.getDisplayName(), prop.description() + getRegexpInfos(prop),
										prop.exampleValues(), prop.defaultValue(),
										propertyAdapter.getRequiredLicenseTags(),
										propertyAdapter.getPropertyName());
		field.setInfo(desc);
		// The field is required unless the annotation marks it optional.
		field.setRequired(!prop.optional());
		return field;
	}

	/**
	 * Creates a description for the properties of the {@link com.taldezo.iam.plugin.api.annotation.property.RegexProperty}
	 */
	@SuppressFBWarnings("POTENTIAL_XML_INJECTION")
	public static String getRegexpInfos(RegexProperty prop) {
		// Returns an HTML paragraph containing a bullet list of the regex flags; the initial
		// capacity only sizes the builder.
		StringBuilder desc = new StringBuilder(192);
		desc.append("<p><ul><li>Case sensitive: ");
		// The three selector values map to YES, NO or a reference to another property; any other
		// value leaves the item text empty.
		if (prop.caseSensitivity() == RegexProperty.CaseSensitivitySelector.CASE_SENSITIVE) {
			desc.append("YES");
		}
		else if (prop.caseSensitivity() == RegexProperty.CaseSensitivitySelector.CASE_INSENSITIVE) {
			desc.append("NO");
		}
		else if (prop.caseSensitivity() == RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY) {
			// The controlling property is shown by its display name, quoted via LogUtil.quote.
			desc.append("defined by property ").append(LogUtil.quote(PropertyDisplayNameReader.propertyDisplayName(prop.caseSensitivityProperty())));
		}
		// Each flag is rendered as YES or NO, e.g. isMultiLine=true gives "Multi-line matching:
		// YES".
		desc.append("</li><li>Multi-line matching: ").append(prop.isMultiLine() ? "YES" : "NO");
		desc.append("</li><li>Dot-all mode: ").append(prop.useDotAll() ? "YES" : "NO");
		// This final append closes the last item, the list and the paragraph opened at the start.
		desc.append("</li><li>Match against whole input: ").append(prop.matchAgainstWholeInput() ? "YES" : "NO").append("</li></ul></p>");
		return desc.toString();
	}
}
