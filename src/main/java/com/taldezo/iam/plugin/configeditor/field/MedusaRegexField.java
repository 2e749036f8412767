/*
 * Edits a regular expression property in a text field that has a test icon beside it. The property
 * data source is bound straight to the inner text field, so the value is read and written through
 * it. Clicking the icon builds a TestRegexDialog from the property annotation's flags and a
 * looked-up case-sensitivity setting. If the dialog returns a new expression when it closes, that
 * expression is written into the text field.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinRegexPropertyRenderer;
import com.taldezo.iam.plugin.configeditor.ui.dialog.TestRegexDialog;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.misc.processor.RegexPropertyProcessor;
import com.vaadin.event.MouseEvents;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Image;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.TextField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

public class MedusaRegexField extends MedusaField<RegexProperty, String> {

	private static final String TEST_REGEXP_ICON_DESCRIPTION = "Test the regular expression.";

	private final Image testIcon = makeIcon(GuiResources.ICON_TEST, TEST_REGEXP_ICON_DESCRIPTION, "with-hand", this);

	@SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
	public MedusaRegexField(PropertyAdapter<RegexProperty> propertyAdapter) {
		super(propertyAdapter);
		testIcon.addStyleName("regexTestIcon");
		getFieldLayout().addComponent(testIcon);
		getFieldLayout().setComponentAlignment(testIcon, Alignment.MIDDLE_LEFT);
	}

	@Override
	public AbstractField<String> createInnerField() {
		TextField field = new TextField();
		field.setWidth("100%");
		field.setImmediate(true);
		field.setBuffered(false);
		// A null value is shown as an empty text field.
		field.setNullRepresentation("");
		return field;
	}

	@Override
	public void setPropertyDataSource(Property newDataSource) {
		getInnerField().setPropertyDataSource(newDataSource);
		// Rebinding changes the shown value, so the UI state and validation are refreshed right
		// away.
		updateUiAndValidate();
	}

	@Override
	public Property getPropertyDataSource() {
		return getInnerField().getPropertyDataSource();
	}

	//#############################################################################################
	// listeners
	//#############################################################################################

	@Override
	public void click(MouseEvents.ClickEvent event) {
		super.click(event);
		if (event.getSource() == testIcon) {
			openDialogToTestExpression();
		}
	}

	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		// Runs before the base handler, so the base handling sees the result of this step.
		propagateNullValueIfFieldIsUndefined();
		super.valueChange(event);
	}

	//#############################################################################################
	// details
	//#############################################################################################

	private void openDialogToTestExpression() {
		RegexProperty regexProperty = (RegexProperty) getPropertyAdapter().getFieldAnnotation();
		// Stays false when the lookup throws, so the dialog then receives true for its negated
		// argument.
		boolean caseSensitive = false;

		try {
			caseSensitive = RegexPropertyProcessor.isMatchingCaseSensitive(
					getPropertyAdapter().getPluginConfiguration().getPluginClass(), regexProperty, getPropertyAdapter().getConfigPropertyName(),
					getPropertyAdapter().getPluginConfiguration(), getPropertyAdapter().getConfigurationEnvironment(),
					getPropertyAdapter().getConfigurationContext());
		} catch (InitializeException ignored) {}
		TestRegexDialog dialog = new TestRegexDialog((TextField) getInnerField(), getPropertyAdapter().getDisplayName(),
				VaadinRegexPropertyRenderer.getRegexpInfos(regexProperty), !caseSensitive, regexProperty.isMultiLine(),
				regexProperty.useDotAll(), regexProperty.matchAgainstWholeInput());

		dialog.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
			// A null result means no new expression, and the field keeps its current value.
			if (dialog.getNewRegex() != null) {
				getInnerField().setValue(dialog.getNewRegex());
			}
		});
	}

}
