/*
 * Shows a modal window in which the user names a new plugin configuration, picks its plugin class
 * and optionally a parent configuration, then creates it. The constructor fills the class select
 * with plugin classes assignable to the given base type. Deprecated and unlicensed classes are
 * held back in two lists that two checkboxes add to and remove from the select. The parent select
 * is filled from the current configuration environment. Value-change listeners couple the two
 * selects: picking a class clears the parent and reloads its options, and picking a parent
 * switches the class to that parent's, with a flag stopping the resulting class change from
 * clearing the parent again. A create click validates the input, builds the configuration and
 * closes the window, leaving the result and the edit choice for the caller to read.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.field.PluginComboBox;
import com.taldezo.iam.plugin.configeditor.session.ConfigEditorSessionAccessor;
import com.taldezo.iam.plugin.configeditor.util.PluginDocumentation;
import com.taldezo.iam.plugin.configeditor.util.VaadinHelper;
import com.taldezo.iam.plugin.framework.application.configuration.DefaultPluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginDictionary;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginDictionaryLoader;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.DefaultItemSorter;
import com.vaadin.v7.data.util.IndexedContainer;
import com.vaadin.v7.data.util.converter.Converter;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.TextField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog that appears when the user wants to create a new plugin instance. Creates a {@code PluginConfiguration} with
 * an optional parent configuration.
 */
public class NewPluginDialog extends Window {
	private static final ELogger LOG = ELoggerFactory.getLogger(NewPluginDialog.class);

	/**
	 * Style name put on the class select while a deprecated class is chosen.
	 */
	private static final String STYLE_DEPRECATED = "deprecated";

	private static final String STYLE_PRIMARY = "primary";

	private final TextField displayNameField;

	private final PluginConfigurationDictionary configDict;

	private final PluginDictionary pluginDict;

	/**
	 * Assignable classes carrying DeprecatedPlugin, filled once in the constructor and offered in
	 * the select only while the deprecated checkbox is ticked; a class may sit in both this list
	 * and unlicensedPlugins.
	 */
	private final List<Class<?>> deprecatedPlugins;

	/**
	 * Assignable classes the license manager rejects, offered only while the unlicensed checkbox
	 * is ticked.
	 */
	private final List<Class<?>> unlicensedPlugins;

	private final ComboBox pluginClassSelect;

	/**
	 * Parent choice; a null value means the new configuration gets no parent.
	 */
	private final PluginComboBox parentConfiguration;

	private final Button createButton;

	private final Button createAndEditButton;

	private final CheckBox showDeprecatedPlugins;

	private final CheckBox showUnlicensedPlugins;

	/**
	 * Stays null until a create click passes validation with a class selected; cancelling or
	 * giving only a parent leaves it unchanged.
	 */
	private MutablePluginConfiguration pc;

	/**
	 * True only around the parent listener's own setValue on the class select; the class listener
	 * returns early while it is set.
	 */
	private boolean ignoreClassValueChange;

	/**
	 * True when the last create click came from Create & Edit rather than Create.
	 */
	private boolean editAfterCreatingPlugin;

	/**
	 * Only handed to the parent select to compute its options.
	 */
	private final MutablePluginConfiguration target;

	/**
	 * Only classes assignable to this type are offered, and the type is also passed to the parent
	 * select's option loading.
	 */
	private final Class<?> basePluginType;

	/**
	 * Order matters: the class select is filled before handlePluginClass so a lone class can be
	 * preselected, and the class listener is registered before parentConfiguration is assigned but
	 * cannot fire until the user changes the class. InitializeException from the setup calls
	 * propagates to the caller.
	 */
	@SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
	public NewPluginDialog(MutablePluginConfiguration target, MutablePluginConfiguration fixedParent,
	                       Class<?> basePluginType)
			throws InitializeException {
		this.target = target;
		this.basePluginType = basePluginType;
		// The config dictionary fetched next later answers the display-name uniqueness check in
		// createButtonClick.
		pluginDict = ConfigEditorSessionAccessor.resolve(PluginDictionaryLoader.class).getPluginDictionary();
		configDict = getConfigEditorApplication().getConfigurationDictionary();

		setProperties();

		VerticalLayout vl = new VerticalLayout();
		displayNameField = new TextField("Display Name");
		displayNameField.setWidth("100%");
		displayNameField.setId("newPluginIdentifier");
		vl.addComponent(displayNameField);
		deprecatedPlugins = new ArrayList<>();
		unlicensedPlugins = new ArrayList<>();
		pluginClassSelect = createPluginClassSelect();
		pluginClassSelect.setId("newPluginClassField");
		initAssignablePluginClasses();
		handlePluginClass(fixedParent);
		parentConfiguration = createParentSelect();
		parentConfiguration.setId("newPluginParentField");
		parentConfiguration.initSelectablePlugins(target, basePluginType,
		                                          getConfigEditorApplication().getSelectedConfigurationEnvironment());
		handleParentConfiguration(fixedParent);
		showDeprecatedPlugins = createShowDeprecatedCheckbox();
		showUnlicensedPlugins = createShowUnlicensedCheckbox();

		vl.addComponent(pluginClassSelect);
		vl.addComponent(parentConfiguration);
		vl.addComponent(showDeprecatedPlugins);
		vl.addComponent(showUnlicensedPlugins);

		HorizontalLayout buttonLayout = new HorizontalLayout();

		buttonLayout.setWidth(100f, Unit.PERCENTAGE);
		this.createAndEditButton = new Button("Create & Edit");
		createAndEditButton.setId("createAndEditPlugin");
		// The intersection cast makes the lambda serializable, as Vaadin stores components and
		// their listeners in the serializable session. Both create buttons share
		// createButtonClick, which tells them apart by the event source.
		createAndEditButton.addClickListener((Button.ClickListener & Serializable)this::createButtonClick);
		// Enter triggers Create & Edit, while Shift+Enter triggers plain Create.
		createAndEditButton.setClickShortcut(KeyCode.ENTER);
		createAndEditButton.addStyleName(STYLE_PRIMARY);

		this.createButton = new Button("Create");
		createButton.setId("createPlugin");
		createButton.addClickListener((Button.ClickListener & Serializable)this::createButtonClick);
		createButton.setClickShortcut(KeyCode.ENTER, ModifierKey.SHIFT);

		Button cancelButton = new Button("Cancel");
		cancelButton.setId("cancelButton");
		cancelButton.addClickListener((Button.ClickListener & Serializable)this::cancelButtonClick);
		buttonLayout.addComponent(cancelButton);
		buttonLayout.addComponent(createButton);
		buttonLayout.addComponent(createAndEditButton);
		buttonLayout.setComponentAlignment(createAndEditButton, Alignment.MIDDLE_RIGHT);
		buttonLayout.setComponentAlignment(createButton, Alignment.MIDDLE_RIGHT);
		vl.addComponent(buttonLayout);
		setContent(vl);
		displayNameField.focus();
	}

	public void cancelButtonClick(Button.ClickEvent event) {
		UI.getCurrent().removeWindow(this);
	}

	/**
	 * Checks run in order, each stopping with a notice and leaving the window open: a required
	 * name must be non-empty, a parent or a class must be set, and a non-empty name must not exist
	 * yet. A configuration is built only when a class is chosen; with just a parent the window
	 * closes and pc keeps its previous value. Example: name empty and not required, class X
	 * chosen, so the name becomes null, the uniqueness check is skipped and a nameless
	 * configuration of X is built.
	 */
	public void createButtonClick(Button.ClickEvent event) {
		// Recorded before validation, so a rejected click still updates the flag; the next click
		// overwrites it.
		editAfterCreatingPlugin = event.getSource() == createAndEditButton;

		String displayNameValue = displayNameField.getValue();
		// treat empty name as null name
		if (StringUtils.isEmpty(displayNameValue)) {
			displayNameValue = null;
		}

		// The field is required only after makeIdentifierMandatory has been called.
		if (displayNameField.isRequired() && displayNameValue == null) {
			Notification.show("A display name is required.", Notification.Type.HUMANIZED_MESSAGE);
			return;
		}

		Class<?> pluginClassValue = (Class<?>)pluginClassSelect.getValue();
		if (getSelectedParent() == null && pluginClassValue == null) {
			Notification.show("Please specify a parent or a plugin class.", Notification.Type.HUMANIZED_MESSAGE);
			return;
		}

		// Nameless configurations skip this check, so several of them can be created.
		if (displayNameValue != null &&
		    configDict.displayNameExists(displayNameValue)) {
			Notification.show("The display name \"" + displayNameValue + "\" is already in use.",
			                  Notification.Type.HUMANIZED_MESSAGE);
			return;
		}
		if (pluginClassValue != null) {
			createPluginConfiguration(displayNameValue, pluginClassValue);
		}
		UI.getCurrent().removeWindow(this);
	}

	/**
	 * The configuration stores the class's fully qualified name. If attaching the parent fails,
	 * the error is logged and shown, but pc stays set without a parent and createButtonClick still
	 * closes the window.
	 */
	private void createPluginConfiguration(String identifierValue, Class<?> pluginClassValue) {
		pc = new DefaultPluginConfiguration(identifierValue,
		                                    pluginClassValue.getName());
		MutablePluginConfiguration parentPc = getSelectedParent();
		if (parentPc != null) {
			try {
				pc.setParentConfiguration(parentPc);
			} catch (ConfigurationException e) {
				LOG.error(LogTypes.CONFIGURATION_ERROR, "ConfigurationException: " + e.getMessage(),
				          e);
				Notification.show("ConfigurationException: " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Null unless a create click built a configuration.
	 */
	public MutablePluginConfiguration getPluginConfiguration() {
		return pc;
	}

	private MutablePluginConfiguration getSelectedParent() {
		return (MutablePluginConfiguration)parentConfiguration.getValue();
	}

	/**
	 * The HTML documentation goes into the select's tooltip; assignPluginsToSelect calls this on
	 * every class change so the tooltip follows the selection.
	 */
	private void createPluginDescription() {
		Class<?> pluginClass = (Class<?>)pluginClassSelect.getValue();
		String documentation = PluginDocumentation.buildDocumentation(pluginClass);
		pluginClassSelect.setDescription(documentation, ContentMode.HTML);
	}

	/**
	 * Builds a fresh container whose item ids are the Class objects and whose one String property,
	 * displayName, serves as both caption and sort key. Held-back classes never enter it here; a
	 * lone remaining class is preselected and locked, and the list ends sorted.
	 */
	@SuppressWarnings("unchecked")
	private void initAssignablePluginClasses() {

		IndexedContainer dataSource = new IndexedContainer();
		dataSource.addContainerProperty("displayName", String.class, null);

		pluginClassSelect.setContainerDataSource(dataSource);

		Set<Class<?>> pluginClasses = pluginDict.getAssignablePluginClasses(basePluginType);

		pluginClassSelect.removeAllItems();
		putPluginClassesInCategories(pluginClasses);

		pluginClassSelect.setItemCaptionPropertyId("displayName");

		updatePluginClassSelectMode();

		createPluginDescription();

		sortPluginClassSelectByName();
	}

	/**
	 * Locks the select on its only item whenever exactly one is present and unlocks it otherwise.
	 * If that selection changes the value and the class listener is registered, the listener
	 * reloads and clears the parent choice.
	 */
	private void updatePluginClassSelectMode() {
		if (pluginClassSelect.getItemIds()
							 .size() == 1) {
			pluginClassSelect.select(Lists.newArrayList(pluginClassSelect.getItemIds())
										  .getFirst());
			pluginClassSelect.setReadOnly(true);
		} else {
			pluginClassSelect.setReadOnly(false);
		}
	}

	/**
	 * A class that is both unlicensed and deprecated goes into both lists, and only classes in
	 * neither become items. Example: A licensed, B deprecated, C deprecated and unlicensed, so
	 * only A is shown, deprecatedPlugins holds B and C, and unlicensedPlugins holds C.
	 */
	private void putPluginClassesInCategories(Set<Class<?>> pluginClasses) {
		for (Class<?> classObj : pluginClasses) {
			boolean isPluginClassUnlicensed = !isPluginClassLicensed(classObj);
			boolean isPluginClassDeprecated = classObj.isAnnotationPresent(DeprecatedPlugin.class);

			if (isPluginClassUnlicensed) {
				unlicensedPlugins.add(classObj);
			}

			if (isPluginClassDeprecated) {
				deprecatedPlugins.add(classObj);
			}

			if (!isPluginClassUnlicensed && !isPluginClassDeprecated) {
				Item item = pluginClassSelect.addItem(classObj);
				VaadinHelper.setPropertyValue(item, "displayName", PluginLoader.getDisplayName(classObj));
			}
		}
	}

	public final void hideParentSelect() {
		parentConfiguration.setVisible(false);
	}

	/**
	 * From then on createButtonClick rejects an empty or missing display name.
	 */
	public void makeIdentifierMandatory() {
		displayNameField.setRequired(true);
	}

	public boolean isEditAfterCreatingPlugin() {
		return editAfterCreatingPlugin;
	}

	/**
	 * Throws NullPointerException on a null class; the license is checked by fully qualified class
	 * name.
	 */
	private boolean isPluginClassLicensed(Class<?> pluginClass) {
		Preconditions.checkNotNull(pluginClass);

		return getConfigEditorApplication().getLicenseManager()
										   .isPluginClassLicensed(pluginClass.getName());
	}

	/**
	 * Leaves Create & Edit as the only visible create button.
	 */
	public void hideCreateButton() {
		createAndEditButton.setVisible(true);
		createButton.setVisible(false);
	}

	/**
	 * Immediate and unbuffered, so every tick reaches the listener on the server at once. With the
	 * unlicensed checkbox it shows a held-back class when either of its lists is enabled:
	 * unticking removes the whole deprecated list, then puts unlicensed classes back if that box
	 * is ticked. Example: C is deprecated and unlicensed with both boxes ticked; unticking this
	 * one removes C and then re-adds it.
	 */
	private CheckBox createShowDeprecatedCheckbox() {
		CheckBox checkbox = new CheckBox("Show deprecated plugins");

		checkbox.setImmediate(true);
		checkbox.setBuffered(false);
		checkbox.setDescription("Shows deprecated plugins in the plugin class drop down select.");

		checkbox.addValueChangeListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				if ((boolean)checkbox.getValue()) {
					addDeprecatedPluginsToClassSelect();
				} else {
					removePluginsFromClassSelect(deprecatedPlugins);

					addUnlicensedPluginsAgainToClassSelectToMaintainIntersectionIfNeccessary();

					sortPluginClassSelectByName();
				}

				// Re-evaluates locking after the items changed, such as locking on the only class
				// left after a removal.
				updatePluginClassSelectMode();
			}

			private void addDeprecatedPluginsToClassSelect() {
				addPluginsToClassSelect(deprecatedPlugins);

				sortPluginClassSelectByName();
			}

			private void addUnlicensedPluginsAgainToClassSelectToMaintainIntersectionIfNeccessary() {
				if ((boolean)showUnlicensedPlugins.getValue()) {
					addPluginsToClassSelect(unlicensedPlugins);
				}
			}
		});

		return checkbox;
	}

	/**
	 * Mirrors the deprecated checkbox with the two lists swapped, so a class in both lists stays
	 * shown while the deprecated box is still ticked.
	 */
	private CheckBox createShowUnlicensedCheckbox() {
		CheckBox checkbox = new CheckBox("Show unlicensed plugins");

		checkbox.setImmediate(true);
		checkbox.setBuffered(false);
		checkbox.setDescription("Shows unlicensed plugins in the plugin class drop down select.");

		checkbox.addValueChangeListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				if ((boolean)checkbox.getValue()) {
					addUnlicensedPluginsToClassSelect();
				} else {
					removePluginsFromClassSelect(unlicensedPlugins);

					addDeprecatedPluginsAgainToClassSelectToMaintainIntersectionIfNeccessary();

					sortPluginClassSelectByName();
				}

				updatePluginClassSelectMode();
			}

			private void addUnlicensedPluginsToClassSelect() {
				addPluginsToClassSelect(unlicensedPlugins);

				sortPluginClassSelectByName();
			}

			private void addDeprecatedPluginsAgainToClassSelectToMaintainIntersectionIfNeccessary() {
				if ((boolean)showDeprecatedPlugins.getValue()) {
					addPluginsToClassSelect(deprecatedPlugins);
				}
			}
		});

		return checkbox;
	}

	/**
	 * Unlocks the select before changing its items; classes already present are skipped, so a
	 * class in both lists is never added twice. Re-locks through updatePluginClassSelectMode if
	 * exactly one item results.
	 */
	private void addPluginsToClassSelect(List<Class<?>> pluginsToAdd) {
		pluginClassSelect.setReadOnly(false);

		for (Class<?> pluginClass : pluginsToAdd) {
			if (!pluginClassSelect.containsId(pluginClass)) {
				Item item = pluginClassSelect.addItem(pluginClass);
				VaadinHelper.setPropertyValue(item, "displayName", PluginLoader.getDisplayName(pluginClass));
			}
		}

		updatePluginClassSelectMode();
	}

	/**
	 * Unlocks without re-locking, so callers run updatePluginClassSelectMode afterwards; removing
	 * an id that is not present changes nothing.
	 */
	private void removePluginsFromClassSelect(List<Class<?>> pluginsToRemove) {
		pluginClassSelect.setReadOnly(false);

		for (Class<?> pluginClass : pluginsToRemove) {
			pluginClassSelect.removeItem(pluginClass);
		}
	}

	/**
	 * Compares display names case-insensitively with English lower-casing, in ascending order, and
	 * Objects.toString turns a missing name into the text null. Example: Beta, alpha, Gamma sort
	 * as alpha, Beta, Gamma. It runs after every addition because new items are appended at the
	 * end of the container.
	 */
	private void sortPluginClassSelectByName() {
		IndexedContainer container = (IndexedContainer)pluginClassSelect.getContainerDataSource();
		container.setItemSorter(new DefaultItemSorter(Comparator.comparing(property -> Objects.toString(property).toLowerCase(
			Locale.ENGLISH))));
		container.sort(new Object[] {"displayName"}, new boolean[] {true});
	}

	/**
	 * With no fixed parent, picking a parent makes the class select follow that parent's plugin
	 * class, with errors only logged; clearing the parent changes nothing. A fixed parent is added
	 * as an option, selected and locked so the user cannot change it.
	 */
	private void handleParentConfiguration(MutablePluginConfiguration fixedParent) {
		if (fixedParent == null) {
			parentConfiguration.addValueChangeListener((Property.ValueChangeListener & Serializable)event -> {
                MutablePluginConfiguration newParent = getSelectedParent();
                if (newParent != null) {
                    // keep the plugin class listener from resetting the parent while it follows the new parent
                    ignoreClassValueChange = true;
                    try {
                        pluginClassSelect.setValue(newParent.getPluginClass());
                    } catch (Property.ReadOnlyException e) {
                        LOG.error(LogTypes.SERVER_INFO_SYS,
                                  "com.vaadin.v7.data.Property.ReadOnlyException: " + e.getMessage(), e);
                    } catch (Converter.ConversionException e) {
                        LOG.error(LogTypes.SERVER_INFO_SYS,
                                  "com.vaadin.v7.data.util.converter.Converter.ConversionException: " + e.getMessage(),
                                  e);
                    } catch (InitializeException e) {
                        LOG.error(LogTypes.CONFIGURATION_ERROR, "InitializeException: " + e.getMessage(), e);
                    }
                    ignoreClassValueChange = false;
                }
            });
		} else {
			parentConfiguration.addItem(fixedParent);
			parentConfiguration.setValue(fixedParent);
			parentConfiguration.setReadOnly(true);
		}
	}

	/**
	 * Null selection is allowed because a configuration may have no parent.
	 */
	private PluginComboBox createParentSelect() {
		PluginComboBox select = new PluginComboBox();

		select.setCaption("Parent configuration");
		select.setWidth("100%");
		select.setNullSelectionAllowed(true);
		select.setInvalidAllowed(false);
		select.setImmediate(true);
		select.setBuffered(false);

		return select;
	}

	/**
	 * With no fixed parent, a lone class is preselected before the listener is attached, so that
	 * selection does not fire it; afterwards each class change goes to assignPluginsToSelect. With
	 * a fixed parent the class is set to the parent's class, errors are only logged, and the
	 * select is locked.
	 */
	private void handlePluginClass(MutablePluginConfiguration fixedParent) {
		if (fixedParent == null) {
			if (pluginClassSelect.getItemIds()
								 .size() == 1) {
				pluginClassSelect.setValue(pluginClassSelect.getItemIds()
															.iterator()
															.next());
			}
			pluginClassSelect.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                if (ignoreClassValueChange) {
                    return;
                }
                try {
                    assignPluginsToSelect();
                } catch (InitializeException e1) {
                    // A value-change listener cannot throw a checked exception, so the failure is
                    // rethrown unchecked.
                    throw new IllegalStateException(e1);
                }
            });
		} else {
			try {
				pluginClassSelect.setValue(fixedParent.getPluginClass());
			} catch (Property.ReadOnlyException e) {
				LOG.error(LogTypes.SERVER_INFO_SYS, "com.vaadin.v7.data.Property.ReadOnlyException: " + e.getMessage(),
				          e);
			} catch (Converter.ConversionException e) {
				LOG.error(LogTypes.SERVER_INFO_SYS,
				          "com.vaadin.v7.data.util.converter.Converter.ConversionException: " + e.getMessage(), e);
			} catch (InitializeException e) {
				LOG.error(LogTypes.CONFIGURATION_ERROR, "InitializeException: " + e.getMessage(), e);
			}
			pluginClassSelect.setReadOnly(true);
		}
	}

	/**
	 * Reloads the parent options with the same arguments as the constructor and then clears the
	 * choice; the parent listener ignores a null value, so clearing does not loop back into the
	 * class select. The deprecated style and the tooltip are then updated for the new class.
	 */
	private void assignPluginsToSelect() throws InitializeException {
		parentConfiguration.initSelectablePlugins(target, basePluginType,
		                                          getConfigEditorApplication().getSelectedConfigurationEnvironment());
		parentConfiguration.setValue(null);

		if (deprecatedPlugins.contains(pluginClassSelect.getValue())) {
			pluginClassSelect.addStyleName(STYLE_DEPRECATED);
		} else {
			pluginClassSelect.removeStyleName(STYLE_DEPRECATED);
		}

		createPluginDescription();
	}

	/**
	 * Null selection is not allowed, and typing narrows the options to captions that contain the
	 * typed text.
	 */
	private ComboBox createPluginClassSelect() {
		ComboBox select = new ComboBox("Plugin class");
		select.setId("newPluginClassField");

		select.setImmediate(true);
		select.setBuffered(false);
		select.setWidth("100%");
		select.setNullSelectionAllowed(false);
		select.setFilteringMode(FilteringMode.CONTAINS);

		return select;
	}

	private void setProperties() {
		setWidth(350, Unit.PIXELS);
		setCaption("Create new plugin configuration");
		setModal(true);
		setResizable(false);
	}

	/**
	 * Every lookup goes through the current Vaadin UI, so the dialog must be created and used
	 * within a ConfigEditorApplication request; any other UI type makes this cast fail.
	 */
	private ConfigEditorApplication getConfigEditorApplication() {
		return (ConfigEditorApplication)UI.getCurrent();
	}
}
