/*
 * Edits a map from string keys to plugin configurations as a table with one row per entry: a key
 * text field, a plugin combo box that also accepts dropped plugins, and row action icons.
 * setInternalValue rebuilds every row from a map sorted with blank keys last, and records each key
 * field with its combo box in mapTextCombo. getValue reads those pairs back into a fresh map. Each
 * edit, delete, insert or plugin creation reads the current map through getValue, executes a
 * change command and then calls setInternalValue to rebuild the table. The keys set holds the keys
 * of the last rebuilt map and is used to reject duplicate keys.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.command.ChangePropertyConfigurationCommand;
import com.taldezo.iam.plugin.configeditor.command.CreateNewConnectedPluginConfigurationCommand;
import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.ui.dialog.NewPluginDialog;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.vaadin.event.MouseEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.DragAndDropWrapper;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class MedusaPluginMapField extends AbstractMedusaListField<PluginMapProperty, Object> {

	private static final ELogger LOG = ELoggerFactory.getLogger(MedusaPluginMapField.class);

	/**
	 * Key view of the sorted map built in setInternalValue, so removing from it also removes from
	 * that map; it holds the keys as they were before the current edit.
	 */
	private Set<String> keys;
	/*
	 * Every entry of the map extracts to one row in the GUI. Each of those row consists of 1) TextField for key and 2) ComboBox for the value
	 */
	private Map<TextField, ComboBox> mapTextCombo;

	private final Image newRowIcon = makeIcon(GuiResources.ICON_INSERT_ROW, "Add new row.", "with-hand", this);

	@SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
	public MedusaPluginMapField(PropertyAdapter<PluginMapProperty> propertyAdapter) {
		super(propertyAdapter, true);

		newRowIcon.addStyleName("newRowIcon");
	}

	@Override
	protected Component initContent() {
		getIconLayout().addComponent(newRowIcon);
		addUndefinePropertyButton();
		getDefaultIcon().addStyleName("table-default-icon");
		return super.initContent();
	}

	@Override
	public AbstractField<Object> createInnerField() {
		Table table = new Table();
		table.setWidth("100%");
		// A page length of 0 turns paging off, so every row is shown; setInternalValue caps it at
		// 50 for larger maps.
		table.setPageLength(0);
		table.setColumnReorderingAllowed(true);
		table.setSelectable(false);
		// Column order here must match the order of the row arrays passed to addItem in
		// setInternalValue.
		table.addContainerProperty("Key", TextField.class, null);
		table.addContainerProperty("Plugin", DragAndDropWrapper.class, null);
		table.setColumnExpandRatio("Plugin", 1);
		table.addContainerProperty("Actions", HorizontalLayout.class, null);
		table.addStyleName("medusa-noscroll");
		return table;
	}

	/**
	 * @return Map.class always, this Map is represented as various rows inside the table
	 */
	@Override
	public Class<?> getType() {
		return Map.class;
	}

	@Override
	protected void setInternalValue(Object newValue) {
		// Every call discards all rows and builds them again, so the table always mirrors the map
		// passed in.
		super.setInternalValue(newValue);
		// create a new map every time
		mapTextCombo = new HashMap<>();

		Table table = (Table) getInnerField();
		table.addStyleName("multiValueTable");
		table.removeAllItems();

		if (newValue != null) {
			Validate.isTrue(newValue instanceof Map, "Expected a Map<String, PluginConfiguration> object.");
			boolean readonly = getConfigurableProperty().isReadOnly();

			// Blank keys sort last, so for the keys b, "" and a the rows appear as a, b, "". A new
			// empty-key row therefore lands at the bottom, which is where insertNewRow scrolls.
			Map<String, MutablePluginConfiguration> sortedMap = Maps.newTreeMap(new PluginMapKeyComparator());
			keys = sortedMap.keySet();
			sortedMap.putAll((Map<String, MutablePluginConfiguration>) newValue);

			// For example, 60 entries show 50 rows at a time, while 30 entries show all 30.
			if (sortedMap.size() > 50) {
				table.setPageLength(50);
			}

			for (Map.Entry<String, MutablePluginConfiguration> mapping : sortedMap.entrySet()) {

				// create textfield for key
				TextField key = new TextField();
				key.setWidth("100%");
				key.setImmediate(true);
				key.setBuffered(false);
				key.setNullSettingAllowed(false);
				key.setValue(mapping.getKey());
				key.addValueChangeListener(this);
				key.setReadOnly(readonly);

				// create combobox for value
				PluginComboBox combo = new PluginComboBox();
				combo.setWidth("100%");
				combo.setInvalidAllowed(false);
				combo.setNullSelectionAllowed(false);
				combo.setBuffered(false);
				combo.setImmediate(true);
				initSelectablePlugins(combo);
				MutablePluginConfiguration pc = mapping.getValue();
				combo.setValue(pc);
				combo.addValueChangeListener(this);
				combo.setReadOnly(readonly);

				mapTextCombo.put(key, combo);

				// wrap combobox in DnD wrapper
				DragAndDropWrapper dndWrapperCombo = new TransparentDnDWrapper(combo);
				dndWrapperCombo.setWidth("100%");
				// Dropping a plugin onto the wrapper is handled by PluginDropHandler, which is
				// given this row's combo box.
				dndWrapperCombo.setDropHandler(new PluginDropHandler(getApplication(), combo));

				// create actions icons
				HorizontalLayout actions = new HorizontalLayout();
				// Read-only rows get no create or delete icons. A row without a plugin gets a
				// 16-pixel placeholder instead of the follow icon, so it still occupies that slot
				// in the Actions cell.
				if (!readonly) {
					Image newPluginIcon = createNewPluginIcon(mapping);
					actions.addComponent(newPluginIcon);

					Image deleteIcon = createDeleteIcon(mapping);
					actions.addComponent(deleteIcon);
				}
				if (pc != null) {
					Image followIcon = createFollowIcon(pc);
					actions.addComponent(followIcon);
				} else {
					Image placeholder = new Image();
					placeholder.addStyleName("icon-placeholder");
					placeholder.setWidth(16.0F, Sizeable.Unit.PIXELS);
					actions.addComponent(placeholder);
				}

				// The map key is the table item id, so keys must be unique within a rebuild.
				table.addItem(new Object[] { key, dndWrapperCombo, actions }, mapping.getKey());
			}

			// remember the current map for state/property handling purpose
			getConfigurableProperty().setValue(newValue);
		} else {
			// A null map leaves no pairs; updateUI then hides the table and getValue returns null.
			mapTextCombo = null;
		}

		updateUiAndValidate();
	}

	private void initSelectablePlugins(PluginComboBox combo) {
		// init combobox with selectable plugin configurations
		try {
			// If the selectable plugins cannot be initialized, the error is only logged and the
			// row is still built.
			combo.initSelectablePlugins(getPropertyAdapter().getPluginConfiguration(), getPropertyAdapter().getMapElementType(),
					getPropertyAdapter().getConfigurationEnvironment());
		} catch (InitializeException e) {
			LOG.error(LogTypes.CONFIGURATION_ERROR, "Initialize Exception: " + e.getMessage());
		}
	}

	private Image createFollowIcon(MutablePluginConfiguration pc) {
		Image followIcon = makeIcon(GuiResources.ICON_FOLLOW, "Navigate to this plugin.", "with-hand",
				(MouseEvents.ClickListener & Serializable) event -> getApplication()
						.selectConfiguration((MutablePluginConfiguration) ((Image) event.getSource()).getData()));
		// The listener reads the configuration back from the icon's data rather than capturing it.
		followIcon.setData(pc);
		followIcon.addStyleName("navigateToPluginIcon");
		return followIcon;
	}

	private Image createDeleteIcon(Map.Entry<String, MutablePluginConfiguration> mapping) {
		Image deleteIcon = makeIcon(GuiResources.ICON_DELETE_RECORD, "Delete this row.", "with-hand",
				(MouseEvents.ClickListener & Serializable) event -> deleteRow((String) ((Image) event.getSource()).getData()));
		// The delete and new-plugin icons carry their row key as data, and their listeners read
		// that key back on click.
		deleteIcon.setData(mapping.getKey());
		deleteIcon.addStyleName("deleteRowIcon");
		return deleteIcon;
	}

	private Image createNewPluginIcon(Map.Entry<String, MutablePluginConfiguration> mapping) {
		Image newPluginIcon = makeIcon(GuiResources.ICON_NEW, "Create a new plugin.", "with-hand",
				(MouseEvents.ClickListener & Serializable) event -> createNewPlugin((String) ((Image) event.getSource()).getData()));
		newPluginIcon.setData(mapping.getKey());
		newPluginIcon.addStyleName("newPluginIcon");
		return newPluginIcon;
	}

	@Override
	protected void updateUI(ConfigurableProperty property) {
		newRowIcon.setVisible(!property.isReadOnly());
		getInnerField().setVisible(mapTextCombo != null);
		addCommonIconsForProperty(property);
	}

	@Override
	public Object getValue() {
		if (mapTextCombo == null) {
			return null;
		}
		// A new map on each call, so callers may change it without touching the table. A null key
		// text becomes "". Two fields with the same text collapse into a single entry.
		Map<String, MutablePluginConfiguration> valueMap = new HashMap<>();

		for (Map.Entry<TextField, ComboBox> mapping : mapTextCombo.entrySet()) {
			MutablePluginConfiguration pc = (MutablePluginConfiguration) mapping.getValue().getValue();
			Object key = mapping.getKey().getValue();
			valueMap.put(key != null ? key.toString() : "", pc);
		}
		return valueMap;
	}

	@SuppressWarnings("unchecked")
	private Map<String, MutablePluginConfiguration> getMapValue() {
		return (Map<String, MutablePluginConfiguration>) getValue();
	}

	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		if (event instanceof Field.ValueChangeEvent) {
			Field.ValueChangeEvent fieldChangeEvent = ((Field.ValueChangeEvent) event);

			// This map already holds the edited key, because getValue reads the current text of
			// every field.
			Map<String, MutablePluginConfiguration> newValue = getMapValue();

			String newKey = null;

			if (fieldChangeEvent.getSource() instanceof TextField) {
				TextField field = (TextField) fieldChangeEvent.getSource();

				newKey = field.getValue();

				// The keys set still holds the keys from before this edit. For example, with old
				// keys a and b, renaming a to b is found here and undone.
				if (keys.contains(newKey)) {
					// Restore old value
					restoreOldValue(newValue, field);
					scrollToLineWithIndex(List.copyOf(keys).indexOf(field.getValue()));
					Notification.show("Key \"" + newKey + "\" already exists!", Notification.Type.WARNING_MESSAGE);
					return;
				}
			}

			// The command is executed before the rebuild, and the rebuild scrolls to and focuses
			// the row using the new sorted keys.
			ChangePropertyConfigurationCommand.createChangePluginMapPropertyConfigurationCmdBuilder().property(getConfigurableProperty())
					.newValue(newValue).build().execute();
			setInternalValue(newValue);
			// Scroll to the new entry line
			if (newKey != null) {
				scrollToLineWithIndex(List.copyOf(keys).indexOf(newKey));

				focusPluginField(newKey);
			}
		}
	}

	private void restoreOldValue(Map<String, MutablePluginConfiguration> newValue, TextField field) {

		// In that example the difference is {a}, the key that was renamed away. Removing it from
		// keys lets the value change fired by setValue below pass the duplicate check when a is
		// written back.
		Sets.SetView<String> keyDifference = Sets.difference(ImmutableSet.copyOf(keys), newValue.keySet());
		keys.removeAll(keyDifference);
		field.setValue(keyDifference.iterator().hasNext() ? keyDifference.iterator().next() : null);

	}

	@Override
	public void click(MouseEvents.ClickEvent event) {
		super.click(event);
		if (event.getSource() == getInheritIcon()) {
			// remove the list value from the property data source (inherit the value from the parent property)
			setInternalValue(getConfigurableProperty().getValue());
		} else if (event.getSource() == getOverrideIcon()) {
			// transfer the overridden value to the property data source
			Map<String, MutablePluginConfiguration> map = getMapValue();
			setInternalValue(map);
			// Overriding with nothing to copy starts the user on a single blank row.
			if (map == null || map.isEmpty()) {
				insertNewRow();
			}
		} else if (event.getSource() == newRowIcon) {
			insertNewRow();
		} else if (event.getSource() == getUndefinePropertyIcon()) {
			setInternalValue(getConfigurableProperty().getValue());
		}
	}

	private void deleteRow(String key) {
		Map<String, MutablePluginConfiguration> pcMap = getMapValue();
		if (pcMap != null) {
			// Works on the fresh map from getValue, so the row's text fields are only replaced by
			// the rebuild below.
			pcMap.remove(key);
			ChangePropertyConfigurationCommand.createChangePluginMapPropertyConfigurationCmdBuilder().property(getConfigurableProperty())
					.newValue(pcMap).build().execute();
		}
		setInternalValue(pcMap);
	}

	private void insertNewRow() {
		Map<String, MutablePluginConfiguration> pcMap = getMapValue();
		if (pcMap == null) {
			pcMap = new HashMap<>();
		}
		// avoid more than one row with null key-value pairs
		if (!pcMap.containsValue(null) && pcMap.keySet().stream().noneMatch(StringUtils::isBlank)) {
			String key = "";
			pcMap.put(key, null);

			setInternalValue(pcMap);
			scrollToLastLine();
			focusKeyTextfield(key);
		}
	}

	private void focusKeyTextfield(String key) {
		// Finds the row by its key text, so the key given must be the one just written by
		// setInternalValue.
		for (TextField field : mapTextCombo.keySet()) {
			if (field.getValue().equals(key)) {
				field.focus();
				break;
			}
		}
	}

	private void focusPluginField(String key) {
		for (Map.Entry<TextField, ComboBox> field : mapTextCombo.entrySet()) {
			if (field.getKey().getValue().equals(key)) {
				field.getValue().focus();
				break;
			}
		}
	}

	private void createNewPlugin(String key) {

		final NewPluginDialog dialog;
		try {
			// Failing to build the dialog is rethrown unchecked, so no dialog opens.
			dialog = new NewPluginDialog(getPropertyAdapter().getPluginConfiguration(), null, getPropertyAdapter().getMapElementType());
		} catch (InitializeException e) {
			throw new IllegalStateException(e);
		}
		final String replacedKey = key;
		getApplication().addWindow(dialog);
		dialog.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
			MutablePluginConfiguration pc = ((NewPluginDialog) closeEvent.getSource()).getPluginConfiguration();
			// A dialog closed without a created configuration leaves the map unchanged.
			if (pc != null) {
				replacePlugin(replacedKey, pc);
				if (dialog.isEditAfterCreatingPlugin()) {
					getApplication().selectConfiguration(pc);
				}
			}
		});
	}

	private void replacePlugin(String key, MutablePluginConfiguration pc) {

		Map<String, MutablePluginConfiguration> map = getMapValue();
		if (map == null) {
			map = new HashMap<>();
		}
		// Replaces the plugin on the row with this key, or adds the key if the map no longer has
		// it.
		map.put(key, pc);

		new CreateNewConnectedPluginConfigurationCommand(getApplication().getConfigurationDictionary(), pc, getConfigurableProperty(), map)
				.execute();

		setInternalValue(map);
	}

	/**
	 * Blank means null, empty or whitespace, and all blank keys compare as equal to each other.
	 * Other keys use natural String order.
	 */
	private static final class PluginMapKeyComparator implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			if (StringUtils.isBlank(o1) && StringUtils.isBlank(o2)) {
				return 0;
			}
			if (StringUtils.isBlank(o1)) {
				return 1;
			}
			if (StringUtils.isBlank(o2)) {
				return -1;
			}
			return o1.compareTo(o2);
		}
	}

}
