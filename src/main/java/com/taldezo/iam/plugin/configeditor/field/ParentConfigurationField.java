/*
 * Provides the editor for a plugin configuration's parent: a combo box of configurations inside a
 * drag-and-drop wrapper, followed by a "new" icon and a "follow" icon. The same object listens for
 * the combo box's value changes and for clicks on both icons, and `click` tells them apart by
 * event source. A selection is written to the bound property data source, mirrored into this
 * field's value, and then triggers the application's validation and form refresh. The "new" icon
 * opens a dialog whose close listener registers the created configuration in the dictionary and
 * assigns it through the data source. The drop handler is installed only when a property data
 * source is bound.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.ui.dialog.NewPluginDialog;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.event.MouseEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.DragAndDropWrapper;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.converter.Converter;
import com.vaadin.v7.ui.CustomField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ParentConfigurationField extends CustomField<MutablePluginConfiguration> implements MouseEvents.ClickListener {

	private static final ELogger LOG = ELoggerFactory.getLogger(ParentConfigurationField.class);
	/**
	 * Width in pixels of the drag-and-drop wrapper; the combo box gets 5 pixels less (295) so it
	 * fits inside it.
	 */
	private static final int FIELD_WIDTH = 300;

	private final ConfigEditorApplication app;
	private final Image followIcon;
	private final Image newIcon;
	private final PluginComboBox innerField;
	private final MutablePluginConfiguration child;
	private final DragAndDropWrapper dndWrapper;
	/**
	 * Gates `valueChange`; the create-dialog close listener clears it before writing the new
	 * configuration to the data source.
	 */
	private boolean handleNewValues = true;

	@SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
	public ParentConfigurationField(MutablePluginConfiguration parentPluginConfig, ConfigEditorApplication app) {
		// The configuration passed in here is the one handed to the new-plugin dialog, together
		// with its plugin class.
		this.child = parentPluginConfig;
		this.app = app;

		this.innerField = new PluginComboBox();
		this.innerField.setWidth(FIELD_WIDTH - 5, Sizeable.Unit.PIXELS);
		// Immediate and unbuffered, so each selection reaches `valueChange` right away instead of
		// waiting for a commit.
		this.innerField.setImmediate(true);
		this.innerField.setBuffered(false);
		this.innerField.setInvalidAllowed(false);
		// Only listed configurations can be chosen, and a null selection lets the user clear the
		// parent.
		this.innerField.setNewItemsAllowed(false);
		this.innerField.setNullSelectionAllowed(true);
		// Add the value change listener to the inner field item.
		this.innerField.addValueChangeListener(this);

		// Add the drag&drop support to the inner field item.
		dndWrapper = new TransparentDnDWrapper(this.innerField);
		// The wrapper is the full 300 pixels and holds the 295-pixel combo box.
		dndWrapper.setWidth(FIELD_WIDTH, Sizeable.Unit.PIXELS);

		// Add the icon to create a new plugin configuration.
		newIcon = new Image(null, GuiResources.ICON_NEW);
		newIcon.setDescription("Create a new parent.");
		newIcon.addStyleName("with-hand");
		// Both icons share this listener, and `click` dispatches on the event source.
		newIcon.addClickListener(this);
		newIcon.addStyleName("newPluginIcon");
		newIcon.setWidth(16, Sizeable.Unit.PIXELS);
		newIcon.setHeight(16, Sizeable.Unit.PIXELS);

		// Add the icon to navigate to the selected plugin configuration.
		followIcon = new Image(null, GuiResources.ICON_FOLLOW);
		// Hidden until a configuration is selected; `updateIcons` toggles it.
		followIcon.setVisible(false);
		followIcon.setDescription("Navigate to the parent.");
		followIcon.addStyleName("with-hand");
		// Add the same click listener.
		followIcon.addClickListener(this);
		followIcon.addStyleName("navigateToPluginIcon");
		followIcon.setWidth(16, Sizeable.Unit.PIXELS);
		followIcon.setHeight(16, Sizeable.Unit.PIXELS);

	}

	@Override
	protected Component initContent() {
		// Called by CustomField when the field is first built for display; the components are laid
		// out left to right as wrapper, new icon, follow icon, with both icons vertically
		// centered.
		HorizontalLayout hl = new HorizontalLayout();

		hl.addComponent(dndWrapper);

		hl.addComponent(newIcon);
		hl.setComponentAlignment(newIcon, Alignment.MIDDLE_LEFT);

		hl.addComponent(followIcon);
		hl.setComponentAlignment(followIcon, Alignment.MIDDLE_LEFT);

		return hl;
	}

	public PluginComboBox getInnerField() {
		return innerField;
	}

	@Override
	public Class<MutablePluginConfiguration> getType() {
		return MutablePluginConfiguration.class;
	}

	@Override
	public void setPropertyDataSource(Property newDataSource) {
		super.setPropertyDataSource(newDataSource);
		// Each binding replaces the wrapper's drop handler with a fresh one tied to the
		// application and the combo box; before the first binding the wrapper has no drop handler.
		dndWrapper.setDropHandler(new PluginDropHandler(app, innerField));
	}

	@Override
	public void click(MouseEvents.ClickEvent event) {
		// Handle both the "follow" and "new" icon click.
		if (event.getSource() == newIcon) {
			createNewParent();
		} else if (event.getSource() == followIcon) {
			// Navigates to the value held by the bound data source, not the combo box value; the
			// icon is visible only while a value is selected.
			app.selectConfiguration((MutablePluginConfiguration) getPropertyDataSource().getValue());
		}
	}

	private void createNewParent() {
		NewPluginDialog dialog;
		try {
			// If building the dialog or making its identifier mandatory throws, the error is
			// logged and no window opens.
			dialog = new NewPluginDialog(child, null, child.getPluginClass());

			dialog.makeIdentifierMandatory();
		} catch (InitializeException e) {
			LOG.error(LogTypes.CONFIGURATION_ERROR, "Initialize Exception: " + e.getMessage(), e);
			return;
		}
		UI.getCurrent().addWindow(dialog);

		// The listener runs when the dialog closes; nothing happens when the dialog yields no
		// configuration.
		dialog.addCloseListener((Serializable & Window.CloseListener) e -> {
			MutablePluginConfiguration pc = ((NewPluginDialog) e.getSource()).getPluginConfiguration();
			if (pc != null) {
				ConfigEditorApplication application = (ConfigEditorApplication) UI.getCurrent();
				// add the new configuration to the dictionary
				application.getConfigurationDictionary().addPluginConfiguration(pc);

				// Cleared before the data source write, so a value change that reaches the combo
				// box as a result is ignored by `valueChange` instead of writing the data source
				// again.
				handleNewValues = false;
				getPropertyDataSource().setValue(pc);
				// Validation and form refresh are done here directly because `valueChange` is
				// bypassed for this update.
				application.updateValidationState();
				application.updateFormFields();

				// navigate to the newly created plugin configuration
				if (dialog.isEditAfterCreatingPlugin()) {
					application.selectConfiguration(pc);
				}
			}
		});
	}

	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		if (!handleNewValues) {
			return;
		}

		// Reads the combo box selection through `getValue`, so a non-configuration item counts as
		// null.
		MutablePluginConfiguration newValue = getValue();
		// Identity check: if the data source already holds this exact object, for example after
		// `setInternalValue` pushed it into the combo box, the update stops here.
		if (newValue == getPropertyDataSource().getValue()) {
			return;
		}

		// Order matters: the data source is written first, then the combo box and icons are
		// synced, then this field's listeners are notified, and finally the application refreshes
		// validation and form fields.
		getPropertyDataSource().setValue(newValue);
		setInternalValue(newValue);
		fireValueChange(false);
		updateUI(newValue);
	}

	private void updateUI(MutablePluginConfiguration newValue) {
		updateIcons(newValue);

		// Update the application form fields and validation states.
		if (app != null) {
			app.updateValidationState();
			app.updateFormFields();
		}
	}

	private void updateIcons(MutablePluginConfiguration newValue) {
		if (followIcon != null) {
			// The follow icon is shown only for a non-null configuration.
			followIcon.setVisible(newValue != null);
		}
	}

	@Override
	protected void setInternalValue(MutablePluginConfiguration pc) {
		// Read-only is lifted briefly so the combo box can show the value even when it is locked;
		// the previous flag is restored afterwards.
		boolean backupReadonly = getInnerField().isReadOnly();
		getInnerField().setReadOnly(false);
		getInnerField().setValue(pc);
		getInnerField().setReadOnly(backupReadonly);

		updateIcons(pc);
	}

	@Override
	public MutablePluginConfiguration getValue() {
		Object innerValue = getInnerField().getValue();
		// Any item that is not a configuration, including no selection, yields null.
		if (!(innerValue instanceof MutablePluginConfiguration)) {
			return null;
		}
		return (MutablePluginConfiguration) innerValue;
	}

	@Override
	public void setValue(MutablePluginConfiguration newFieldValue) throws Property.ReadOnlyException, Converter.ConversionException {
		// The combo box is updated first, which fires `valueChange`, and then CustomField applies
		// the value itself.
		innerField.setValue(newFieldValue);
		super.setValue(newFieldValue);
	}
}
