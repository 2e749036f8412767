/*
 * Builds the validation toolbar: a combo box of validation types plus two status icons, one for
 * all plugins and one for the selected plugin. A combo box change makes the current
 * ConfigEditorApplication recompute validation state and form fields. The same change is also
 * stored per configuration environment through a ValidationSelectionUpdater, which is registered
 * to restore that choice when the environment selection changes. The status setters enable an icon
 * and set its description, and the state queries compare the icon image by reference.
 * getSelectedValidationEnvironment maps the combo box value to the environment used for
 * validation.
 */
package com.taldezo.iam.plugin.configeditor.ui.components;

import com.taldezo.iam.configeditor.shared.application.ConfigEditorProperties;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelection;
import com.taldezo.iam.plugin.configeditor.ui.ConfigUtil;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.configeditor.util.ValidationType;
import com.vaadin.event.LayoutEvents;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.ComboBox;

import lombok.Getter;

import java.io.Serializable;
import java.util.Set;

public class ValidationToolbar {

	/**
	 * Holds only ValidationType items and disallows a null selection, which the cast in
	 * getSelectedValidationEnvironment relies on.
	 */
	private final ComboBox validationEnvironment;

	private final IconWithLabel validationGlobal;

	private final IconWithLabel validationSelection;

	@Getter
	private final HorizontalLayout layout = new HorizontalLayout();

	public ValidationToolbar(EnvironmentSelection configurationEnvironmentSelection,
			ConfigurationEnvironment instanceEnvironment) {

		layout.setWidth("100%");
		layout.addStyleName("toolbar-validation");
		layout.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);

		validationEnvironment = new ComboBox();
		validationEnvironment.setWidth("100%");
		validationEnvironment.setFilteringMode(FilteringMode.CONTAINS);
		validationEnvironment.setNullSelectionAllowed(false);
		validationEnvironment.addItem(ValidationType.NONE);
		validationEnvironment.addItem(ValidationType.DEFAULT);
		validationEnvironment.addItem(ValidationType.STRICT);

		ValidationType defaultValidationType;

		// The configuration flag picks STRICT or NONE; DEFAULT is never the initial value.
		if (ConfigEditorProperties.configEditorProperties().getValidationDefault()) {
			defaultValidationType = ValidationType.STRICT;
		} else {
			defaultValidationType = ValidationType.NONE;
		}
		// The value is set before any listener is added, so the initial value neither triggers a
		// validation update nor gets saved by the updater.
		validationEnvironment.setValue(defaultValidationType);
		validationEnvironment.setImmediate(true);
		// Immediate and unbuffered, so each selection reaches the value and its listeners at once.
		validationEnvironment.setBuffered(false);
		validationEnvironment.setTextInputAllowed(false);

		// The intersection cast makes the lambda Serializable, as components held in a Vaadin
		// session may be serialized.
		validationEnvironment.addValueChangeListener((Property.ValueChangeListener & Serializable)event -> {
				getConfigEditorApplication().updateValidationState();
				getConfigEditorApplication().updateFormFields();
			});

		// With STRICT as the default, environments that have no saved choice get STRICT only for
		// the instance environment and DEFAULT otherwise; NONE stays NONE.
		ValidationSelectionUpdater updater = new ValidationSelectionUpdater(validationEnvironment,
				instanceEnvironment, defaultValidationType);

		// The choice is stored under the environment selected when the change happens.
		validationEnvironment.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> updater
				.saveCurrentValidationSelection(validationEnvironment,
						configurationEnvironmentSelection.getSelectedEnvironment()));
		configurationEnvironmentSelection.addListener(updater);

		VerticalLayout validationSelectorWithLabel = createValidationSelectorWithLabel(validationEnvironment);

		layout.addComponent(validationSelectorWithLabel);

		// Both icons share this listener, so a click on either selects the error panel.
		LayoutEvents.LayoutClickListener selectErrorPanelClickListener =
				(LayoutEvents.LayoutClickListener & Serializable)event -> getConfigEditorApplication()
						.selectErrorPanelInViewsTab();

		validationGlobal = new IconWithLabel(
				GuiResources.ICON_VALIDATION_OK,
				GuiResources.ICON_VALIDATION_DISABLED,
				"Overall",
				"Validate all plugins.", selectErrorPanelClickListener);
		validationGlobal.setId("validationGlobal");

		layout.addComponent(validationGlobal);

		validationSelection = new IconWithLabel(
				GuiResources.ICON_VALIDATION_OK,
				GuiResources.ICON_VALIDATION_DISABLED,
				"Plugin",
				"Validate the selected plugin.", selectErrorPanelClickListener);
		validationSelection.setId("validationSelection");
		layout.addComponent(validationSelection);
		// Ratios of 2:1:1 give the selector half of the toolbar width and each icon a quarter.
		layout.setExpandRatio(validationSelectorWithLabel, 2);
		layout.setExpandRatio(validationGlobal, 1);
		layout.setExpandRatio(validationSelection, 1);
	}

	private ConfigEditorApplication getConfigEditorApplication() {
		// The cast requires the current UI to be a ConfigEditorApplication; any other UI would
		// throw ClassCastException.
		return (ConfigEditorApplication) UI.getCurrent();
	}

	private VerticalLayout createValidationSelectorWithLabel(ComboBox comboBox) {
		VerticalLayout validationSelectLayout = new VerticalLayout();
		validationSelectLayout.setSpacing(false);
		validationSelectLayout.setMargin(false);
		validationSelectLayout.addStyleName("icon-with-label");
		validationSelectLayout.addStyleName("validation-select");

		Label validationCaption = new Label("Validation");
		// The combo box sits above its caption, and the caption is aligned to the bottom centre.
		validationSelectLayout.addComponent(comboBox);
		comboBox.setId("validationEnvironment");
		validationSelectLayout.addComponent(validationCaption);
		validationSelectLayout.setComponentAlignment(validationCaption, Alignment.BOTTOM_CENTER);
		return validationSelectLayout;
	}

	public void disableValidationIcons() {
		validationSelection.disable();
		validationGlobal.disable();
	}

	public boolean isValidationSelectionInErrorState() {
		// The identity comparison works only if the icon holds the same resource instance as the
		// GuiResources constant.
		return validationSelection.getIconImage() == GuiResources.ICON_VALIDATION_ERROR;
	}

	public boolean isValidationSelectionInSuccessfulState() {
		return validationSelection.getIconImage() == GuiResources.ICON_VALIDATION_OK;
	}

	public void setValidationSelectionSuccessful() {
		validationSelection.enable();
		// Unlike the error setter, this setter sets no icon image.
		validationSelection.setIconDescription("Validation successful.");
	}

	public void setValidationSelectionError(Set<ConfigurationException> exceptions) {
		validationSelection.enable();
		validationSelection.setIconImage(GuiResources.ICON_VALIDATION_ERROR);
		// The tooltip lists the rendered exceptions.
		validationSelection.setIconDescription(ConfigUtil.renderExceptionListAsSimpleMessage(exceptions, true));
	}

	public void disableValidationSelectionIcon() {
		validationSelection.disable();
	}

	public void disableValidationGlobalIcon() {
		validationGlobal.disable();
	}

	public void setValidationGlobalSuccessful() {
		validationGlobal.enable();
		validationGlobal.setIconDescription("Validation successful.");
	}

	public void setValidationGlobalError(Set<ConfigurationException> exceptions) {
		validationGlobal.enable();
		validationGlobal.setIconImage(GuiResources.ICON_VALIDATION_ERROR);
		validationGlobal.setIconDescription(ConfigUtil.renderExceptionListAsSimpleMessage(exceptions, true));
	}

	public Environment getSelectedValidationEnvironment() {
		// The cast relies on the combo box holding only ValidationType values with no null
		// selection.
		return ((ValidationType) validationEnvironment.getValue()).getValidationEnvironment();
	}
}
