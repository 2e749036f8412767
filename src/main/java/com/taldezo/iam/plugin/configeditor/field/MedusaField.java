/*
 * Wraps an editor component supplied by a subclass in a custom field, placing it beside icons for
 * documentation, testlets, config variables, overriding, inheriting, undefining and showing
 * default use. The field's data source is a ConfigurableProperty, either directly or inside a
 * TransactionalPropertyWrapper. Clicks on the icons change that property and then call
 * updateUiAndValidate, which recomputes which icons are shown, asks the application to revalidate,
 * resets read-only state and refreshes the variables panel. Value changes in the inner field take
 * the same route, except when the inner field is a Table. Every refresh reads the data source
 * again, so a property data source must be set before any click, value change or UI update.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.configeditor.shared.application.ConfigEditorProperties;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.ui.dialog.VariableDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.testlet.TestletInputDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.testlet.TestletResultDialog;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.properties.TestletInputHelper;
import com.vaadin.event.MouseEvents;
import com.vaadin.server.CompositeErrorMessage;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.DragAndDropWrapper;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.data.util.TransactionalPropertyWrapper;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.Table;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Base class for configuration editor fields that handle inheritance and overriding of values. This class handles
 * showing the documentation when clicking the info icon.
 *
 * <b>There should not be any state kept in the field (like current values) that is not present in the datasource</b>,
 * because after inheritance/override, the field is kept, but refreshed with new datasource contents.
 *
 * <p>Layout of a Medusa field
 * <ul>
 * <li>top layout = main layout, which is the HorizontalLayout <code>mainLayout</code></li>
 * <li>left layout = field layout, which is the HorizontalLayout <code>fieldLayout</code></li>
 * <li>right layout = icon layout (houses the info, testlet, variable, override and inherit icons)</li>
 * </ul>
 *
 * @param <PROPERTY> the property annotation for this field, as defined in config metadata
 * @param <VALUE>    the value for this field
 */
public abstract class MedusaField<PROPERTY extends Annotation, VALUE> extends CustomField<VALUE> implements MouseEvents.ClickListener {

   /**
    * Base tooltip text: setOverrideIconDescription adds the property's value-status description
    * below it whenever the value is not defined locally.
    */
   private static final String OVERRIDE_ICON_TOOLTIP = "Override this value.";

   private static final String INHERIT_ICON_TOOLTIP = "Inherit this value.";

   private static final String DEFAULT_VALUE_ICON_TOOLTIP = "This property is not defined and uses its default value.";

   private static final String DEFAULT_VALUE_ICON_STYLE = "default-icon";

   protected static final String TABLE_DEFAULT_ICON = "table-default-icon";

   protected static final String FOLLOW_ICON_TOOLTIP = "Navigate to this plugin.";

   protected static final String DELETE_ROW_ICON_TOOLTIP = "Delete this row.";

   protected static final String NEW_PLUGIN_ICON_TOOLTIP = "Create a new plugin.";

   protected static final String NEW_ROW_ICON_TOOLTIP = "Add new row.";

   private static final String UNDEFINE_ICON_TOOLTIP = "Undefine = use default if available";

   private static final String DEFINE_VARIABLE_TOOLTIP = "Define a variable.";

   private static final String EDIT_VARIABLE_TOOLTIP = "Edit variable.";

   /**
    * Pixel width that makeIcon gives every icon it builds.
    */
   protected static final int DEFAULT_ICON_WIDTH = 16;

   protected static final int INNER_FIELD_ICON_EXPAND_RATIO = 40;

   /**
    * Built once by createInnerField in the constructor; getValue, getType and focus all delegate
    * to it, so the field's value is whatever this component holds.
    */
   private final AbstractField<VALUE> innerField;
   /**
    * This wraps the {@code innerField} to provide a drag-and-drop interface.
    */
   private DragAndDropWrapper dndWrapper;
   /**
    * Holds the inner field (or its drag-and-drop wrapper), then the default-value icon, and the
    * undefine icon once addUndefinePropertyButton has added it.
    */
   private final HorizontalLayout fieldLayout;
   /**
    * Starts with the info, testlet and two variable icons; setIconVisible later adds or removes
    * the override, inherit and testlet icons as the property's state changes.
    */
   private final HorizontalLayout iconLayout;
   /**
    * Returned by initContent as the visible content of this custom field.
    */
   private final HorizontalLayout mainLayout;
   /**
    * Icons are created once and reused; click tells them apart by reference comparison with the
    * event source.
    */
   private final Image infoIcon;
   private final Image overrideIcon;
   private final Image inheritIcon;
   private final Image testletIcon;
   private final Image defaultValueIcon;
   private final Image undefinePropertyIcon;
   private final Image defineVariableIcon;
   private final Image showVariableIcon;
   private final PropertyAdapter<? extends PROPERTY> propertyAdapter;

   /**
    * Text shown in the docs panel when the info icon is clicked; it stays empty until setInfo is
    * called.
    */
   private String infoText = "";

   /**
    * Create a Medusa field for a plugin having such support.
    *
    * @param propertyAdapter adapter for the property to edit
    */
   public MedusaField(PropertyAdapter<? extends PROPERTY> propertyAdapter) {
      // Fields built this way have no drag-and-drop wrapper, so getDndWrapper returns null.
      this(propertyAdapter, false);
   }

   /**
    * Create a Medusa field for a plugin having such support.
    *
    * @param propertyAdapter adapter for the property to edit
    * @param supportsDnd     whether the inner field is wrapped to support drag-and-drop
    */
   @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
   public MedusaField(PropertyAdapter<? extends PROPERTY> propertyAdapter, boolean supportsDnd) {

      // Assigned before createInnerField runs, so a subclass can call getPropertyAdapter from
      // inside that method.
      this.propertyAdapter = propertyAdapter;
      addStyleName("medusa-thinBorder");
      addStyleName("medusa-hideIcons");

      // Runs during this superclass constructor, before the subclass constructor body, so subclass
      // instance fields are not yet assigned when createInnerField executes.
      innerField = createInnerField();

      // Gets no tooltip here; setInfo supplies both the tooltip and the docs text later.
      infoIcon = makeIcon(GuiResources.ICON_INFO, null, "with-hand", this);
      infoIcon.addStyleName("infoIcon");
      overrideIcon = makeIcon(GuiResources.ICON_OVERRIDE_VALUE, OVERRIDE_ICON_TOOLTIP, "with-hand", this);
      overrideIcon.addStyleName("overrideValue");
      inheritIcon = makeIcon(GuiResources.ICON_INHERIT_VALUE, INHERIT_ICON_TOOLTIP, "with-hand", this);
      inheritIcon.addStyleName("inheritValue");
      // The tooltip starts empty and is replaced with the property's testlet tooltip whenever
      // setIconVisible shows this icon.
      testletIcon = makeIcon(GuiResources.ICON_TESTLET, "", "with-hand", this);
      testletIcon.addStyleName("testletIcon");
      // A null listener leaves this icon without a click handler, so it only signals and does
      // nothing when clicked.
      defaultValueIcon = makeIcon(GuiResources.ICON_DEFAULT_VALUE, DEFAULT_VALUE_ICON_TOOLTIP, DEFAULT_VALUE_ICON_STYLE, null);
      defaultValueIcon.addStyleName("defaultValueIcon");
      // Hidden until updateDefaultValueIcon decides the shown value comes from the default.
      defaultValueIcon.setVisible(false);
      // This icon is not put into any layout here; only addUndefinePropertyButton places it.
      undefinePropertyIcon = makeIcon(GuiResources.ICON_DELETE, UNDEFINE_ICON_TOOLTIP, "with-hand", this);
      undefinePropertyIcon.addStyleName("undefineIcon");
      defineVariableIcon = makeIcon(GuiResources.ICON_DEFINE_VARIABLE, DEFINE_VARIABLE_TOOLTIP, "with-hand", this);
      defineVariableIcon.addStyleName("defineVariable");
      showVariableIcon = makeIcon(GuiResources.ICON_SHOW_VARIABLE, EDIT_VARIABLE_TOOLTIP, "with-hand", this);
      showVariableIcon.addStyleName("editVariable");

      List<AbstractComponent> layouts = new ArrayList<>();

      fieldLayout = makeFieldLayout(supportsDnd, innerField, defaultValueIcon);

      // The override and inherit icons are left out; setPropertyIconsForChild inserts them at the
      // front when the property's state calls for them.
      iconLayout = makeHorizontalLayout(infoIcon, testletIcon, showVariableIcon, defineVariableIcon);

      layouts.add(fieldLayout);
      layouts.add(iconLayout);

      mainLayout = makeHorizontalLayout(Alignment.MIDDLE_LEFT,
            layouts.toArray(new AbstractComponent[0]));
      mainLayout.setSizeFull();
      // With ratios 4 to 1, the field side gets four fifths of the spare width and the icons one
      // fifth.
      mainLayout.setExpandRatio(fieldLayout, 4);
      mainLayout.setExpandRatio(iconLayout, 1);

      // Registering this field as the listener sends each inner change through valueChange, which
      // then calls updateUiAndValidate.
      if (!(innerField instanceof Table)) {
         // tables are not listened to; all other inner fields update this field on value changes
         innerField.addValueChangeListener(this);
      }

   }

   /**
    * Builds a layout that contains (from left to right):
    * <ul>
    * <li>the inner field, wrapped for drag-and-drop if supported</li>
    * <li>default value icon</li>
    * </ul>
    */
   private HorizontalLayout makeFieldLayout(boolean supportsDnd, AbstractField<VALUE> field,
         Image defaultIcon) {
      // The default icon is pinned to the top so it stays at the first row of a tall inner field.
      HorizontalLayout layout = makeHorizontalLayoutWithDragAndDrop(supportsDnd, field, defaultIcon);
      layout.setSizeFull();
      layout.setComponentAlignment(defaultIcon, Alignment.TOP_LEFT);
      return layout;
   }

   /**
    * Sets dndWrapper as a side effect when drag-and-drop is requested; otherwise the field stays
    * null.
    */
   private HorizontalLayout makeHorizontalLayoutWithDragAndDrop(boolean supportsDnd, AbstractField<VALUE> field,
         Image defaultIcon) {
      HorizontalLayout layout;
      if (supportsDnd) {
         dndWrapper = new TransparentDnDWrapper(field);
         dndWrapper.setSizeFull();
         layout = makeHorizontalLayout(Alignment.MIDDLE_LEFT, dndWrapper, defaultIcon);
         // The wrapper is the only component with a ratio, so it takes all leftover width while
         // the 16-pixel default icon keeps its size.
         layout.setExpandRatio(dndWrapper, 1);
      } else {
         layout = makeHorizontalLayout(Alignment.MIDDLE_LEFT, field, defaultIcon);
         layout.setExpandRatio(field, 1);
      }
      return layout;
   }

   /**
    * Aligns every added component except checkboxes; the overload without an alignment leaves all
    * components at the layout default.
    */
   private HorizontalLayout makeHorizontalLayout(Alignment alignment, AbstractComponent... components) {
      HorizontalLayout hl = new HorizontalLayout();
      for (AbstractComponent component : components) {
         hl.addComponent(component);
         if (!(component instanceof CheckBox)) {
            // checkboxes keep the layout's default alignment
            hl.setComponentAlignment(component, alignment);
         }

      }
      return hl;
   }

   private HorizontalLayout makeHorizontalLayout(AbstractComponent... components) {
      HorizontalLayout hl = new HorizontalLayout();
      for (AbstractComponent component : components) {
         hl.addComponent(component);
      }
      return hl;
   }

   /**
    * The description is rendered as HTML, and null leaves the icon without a tooltip, as for the
    * info icon.
    */
   protected Image makeIcon(ThemeResource iconResource, String description, String style, MouseEvents.ClickListener listener) {
      Image icon = new Image(null, iconResource);

      icon.setDescription(description, ContentMode.HTML);

      if (style != null) {
         icon.addStyleName(style);
      }

      if (listener != null) {
         icon.addClickListener(listener);
      }
      icon.setWidth(DEFAULT_ICON_WIDTH, Sizeable.Unit.PIXELS);

      return icon;
   }

   protected PropertyAdapter<? extends PROPERTY> getPropertyAdapter() {
      return propertyAdapter;
   }

   /**
    * Called exactly once, from the constructor, before any field of a subclass is assigned.
    */
   public abstract AbstractField<VALUE> createInnerField();

   @Override
   public Class<? extends VALUE> getType() {
      return innerField.getType();
   }

   /**
    * Subclasses may override this to refresh their own parts; the base only sets the common icons.
    */
   protected void updateUI(ConfigurableProperty property) {
      addCommonIconsForProperty(property);
   }

   /**
    * The given property drives the icon choices, but the default-value icon is judged from the
    * data source's current value, read again through getConfigurableProperty.
    */
   protected final void addCommonIconsForProperty(ConfigurableProperty property) {
      setPropertyIconsForChild(property);
      setOverrideIconDescription(property);
      updateDefaultValueIcon(getConfigurableProperty().getValue());
      getUndefinePropertyIcon().setVisible(isUndefineButtonVisible());
   }

   /**
    * Order matters: icons first, then application-wide validation, then read-only state from the
    * property, then the variables panel. It requires a data source and a current UI that is a
    * ConfigEditorApplication.
    */
   protected final void updateUiAndValidate() {
      ConfigurableProperty property = getConfigurableProperty();
      updateUI(property);
      updateValidation();
      updateReadOnlyState(property);
      getApplication().updateVariablesPanel();
   }

   private void setOverrideIconDescription(ConfigurableProperty property) {

      // For a value not defined locally, the tooltip also shows the status, e.g. "Override this
      // value.<br/>(" followed by the status description.
      if (!property.isValueDefinedLocally()) {
         ConfigurableProperty.ValueStatus status = property.getValueStatus();
         overrideIcon.setDescription(OVERRIDE_ICON_TOOLTIP + "<br/>(" + status.getDescription() + ")", ContentMode.HTML);

      } else {
         overrideIcon.setDescription(OVERRIDE_ICON_TOOLTIP);
      }
   }

   /**
    * Example: an inherited property shows the override icon and hides the inherit icon. A
    * non-inherited property that has inheritance shows the inherit icon. Both are inserted at the
    * front of the icon layout, while the testlet icon is appended at the end.
    */
   private void setPropertyIconsForChild(ConfigurableProperty property) {
      // override icon is visible if it is inherited
      setIconVisible(overrideIcon, property.isInherited(), true);

      // inherit icon is visible if it contains inheritance and not inherited
      setIconVisible(inheritIcon, !property.isInherited() && property.hasInheritance(), true);

      // testlet icon is visible if the property has a testlet
      setIconVisible(testletIcon, property.hasTestlet(), false, property.getTestletToolTip());

      defineVariableIcon.setVisible(canDefineConfigVariable(property));
      showVariableIcon.setVisible(hasVariable(property));
   }

   /**
    * Both variable checks need the global show-variables setting and a local definition in the
    * environment and context. They differ only on hasVariable, so at most one of the two variable
    * icons is visible.
    */
   private static boolean canDefineConfigVariable(ConfigurableProperty property) {
      return ConfigEditorProperties.configEditorProperties().isShowVariables() &&
            property.isPropertyDefinedLocallyInEnvironmentAndContext() &&
            !property.hasVariable();
   }

   private static boolean hasVariable(ConfigurableProperty property) {
      return ConfigEditorProperties.configEditorProperties().isShowVariables() &&
            property.isPropertyDefinedLocallyInEnvironmentAndContext() &&
            property.hasVariable();
   }

   protected void setIconVisible(Image icon, boolean isVisible, boolean addAsFirst) {
      setIconVisible(icon, isVisible, addAsFirst, null);
   }

   /**
    * The tooltip is applied only to the testlet icon; the three-argument overload passes null,
    * which is ignored for other icons.
    */
   private void setIconVisible(Image icon, boolean isVisible, boolean addAsFirst, String tooltip) {
      if (isVisible) {
         addComponentToIconLayout(icon, addAsFirst);
         if (icon.equals(testletIcon)) {
            testletIcon.setDescription(tooltip, ContentMode.HTML);
         }
      } else {
         getIconLayout().removeComponent(icon);
      }
   }

   private void addComponentToIconLayout(Image icon, boolean addAsFirst) {
      if (addAsFirst) {
         getIconLayout().addComponentAsFirst(icon);
      } else {
         getIconLayout().addComponent(icon);
      }
   }

   /**
    * markAsDirtyRecursive makes this field and its children repaint, so changed error state
    * reaches the client.
    */
   private void updateValidation() {

      ConfigEditorApplication application = getApplication();
      application.updateValidationState();

      markAsDirtyRecursive();
   }

   /**
    * For fields, the property data source for this field is a {@link ConfigurableProperty}.
    */
   protected ConfigurableProperty getConfigurableProperty() {

      // if this has a property data source, return it...
      Property<?> property = getPropertyDataSource();
      // Buffered data sources arrive wrapped in a transaction wrapper; the wrapped property is
      // cast directly and must be a ConfigurableProperty.
      if (property instanceof TransactionalPropertyWrapper) {
         return (ConfigurableProperty) ((TransactionalPropertyWrapper<VALUE>) property).getWrappedProperty();
      }

      if (property instanceof ConfigurableProperty) {
         return (ConfigurableProperty) property;
      }
      // Any other data source, or none, gives null; callers in this class dereference the result,
      // so they need a ConfigurableProperty source.
      return null;
   }

   /**
    * Keeps the hover tooltip and the docs-panel text identical.
    */
   public void setInfo(String info) {
      infoIcon.setDescription(info, ContentMode.HTML);
      infoText = info;
   }

   @Override
   public void click(MouseEvents.ClickEvent event) {
      ConfigurableProperty configurableProperty = getConfigurableProperty();
      if (event.getSource() == inheritIcon) {
         // Dropping the local definition makes the value inherited again; read-only state is
         // recomputed before the UI refresh so the refresh sees the final editability.
         configurableProperty.removeProperty();
         updateReadOnlyState(configurableProperty);
         getApplication().updateEnvironmentValuesState();
         updateUiAndValidate();

      } else if (event.getSource() == overrideIcon) {
         // The data source becomes a local override. Read-only state is updated before the inner
         // value is written back, so that write hits an editable field.
         configurableProperty.overrideValue();
         updateReadOnlyState(configurableProperty);

         getInnerField().setValue(getValue());

         getApplication().updateEnvironmentValuesState();
         updateUiAndValidate();

      } else if (event.getSource() == infoIcon) {
         getApplication().displayDocsText(infoText);
         getApplication().selectDocsPanelInViewsTab();
      } else if (event.getSource() == testletIcon) {
         showTestletDialog();
      } else if (event.getSource() == undefinePropertyIcon) {
         // When a default or inherited value exists, clearing to null lets that value apply;
         // otherwise the property is removed entirely.
         if (getPropertyAdapter().hasDefaultValue() || getConfigurableProperty().hasInheritance()) {
            getConfigurableProperty().setValue(null);
         } else {
            getConfigurableProperty().removeProperty();
         }
         // Hidden at once; updateUiAndValidate then recomputes its visibility through
         // isUndefineButtonVisible.
         undefinePropertyIcon.setVisible(false);

         updateUiAndValidate();
      } else if (event.getSource() == showVariableIcon || event.getSource() == defineVariableIcon) {
         showVariableDialog();
      }
   }

   private void showTestletDialog() {
      ConfigurableProperty dataSource = getConfigurableProperty();
      Testlet testlet = dataSource.getTestlet();
      // If the testlet's required properties are missing for the selected environment and context,
      // the user gets a FAILED result dialog with the missing-properties message, and the testlet
      // is not run.
      if (!testlet.areRequiredPropertiesConfigured(dataSource.getPluginConfiguration(),
            getApplication().getSelectedConfigurationEnvironment(), dataSource.getConfigurationContext())) {
         showPropertiesForTestletNotConfiguredDialog(dataSource, testlet);
      } else {
         showTestletDialogBasedOnType(dataSource, testlet);
      }
   }

   private void showTestletDialogBasedOnType(ConfigurableProperty dataSource, Testlet testlet) {

      Testlet.TestletType type = testlet.getType();
      // INPUT testlets first gather values in a dialog; RESULT testlets run directly. Any other
      // type throws IllegalStateException.
      switch (type) {
         case INPUT:
            showTestletInputDialog(testlet, dataSource, TestletInputHelper.findInputFields(testlet));
            break;
         case RESULT:
            showTestletResultDialog(testlet, dataSource);
            break;
         default:
            throw new IllegalStateException("Invalid testlet state. The testlet type is unknown: " + type);
      }
   }

   private static void showPropertiesForTestletNotConfiguredDialog(ConfigurableProperty dataSource, Testlet testlet) {
      Testlet.TestletResult res =
            new Testlet.TestletResult(Testlet.TestletResult.TestResult.FAILED, dataSource.getTestletToolTip(),
                  testlet.getRequiredPropertiesMissingMessage());
      // Static because it needs only the property and testlet, not any state of this field.
      UI.getCurrent().addWindow(new TestletResultDialog(dataSource.getTestletToolTip(), res));
   }

   @SuppressFBWarnings("BC_UNCONFIRMED_CAST_OF_RETURN_VALUE")
   private void showTestletInputDialog(Testlet testlet, ConfigurableProperty dataSource, List<Field> testletFields) {
      Window dialog = new TestletInputDialog(testletFields, dataSource.getTestletToolTip());
      // The intersection cast makes the lambda Serializable, as Vaadin session state needs. The
      // result dialog opens only when the input dialog closes with complete, validated input, so
      // cancelling does nothing.
      dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
         TestletInputDialog inputTestletDialog = (TestletInputDialog) e.getWindow();
         if (inputTestletDialog.isUserInputCompleteAndValidated()) {
            TestletInputHelper.setInputValues(testlet, inputTestletDialog.getValues());
            showTestletResultDialog(testlet, dataSource);
         }
      });
      UI.getCurrent().addWindow(dialog);
   }

   private void showTestletResultDialog(Testlet testlet, ConfigurableProperty dataSource) {
      UI.getCurrent().addWindow(
            new TestletResultDialog(dataSource.getTestletToolTip(),
                  testlet, dataSource.getPluginConfiguration(),
                  getApplication().getSelectedConfigurationEnvironment(),
                  dataSource.getConfigurationContext()));
   }

   private void showVariableDialog() {
      ConfigurableProperty property = getConfigurableProperty();
      // Opened through the current UI; all handling happens when the dialog closes.
      VariableDialog dialog = new VariableDialog(property.getVariable(), property.isSensitive());
      dialog.addCloseListener((Window.CloseListener & Serializable) this::handleVariableDialogClosed);
      UI.getCurrent().addWindow(dialog);
   }

   @SuppressFBWarnings("BC_UNCONFIRMED_CAST_OF_RETURN_VALUE")
   private void handleVariableDialogClosed(Window.CloseEvent e) {
      VariableDialog dialog = (VariableDialog) e.getWindow();
      // A dialog closed without changes leaves the property untouched.
      if (!dialog.hasChanged()) {
         return;
      }

      Optional<ConfigurationVariable> updatedVariable = dialog.getVariable();
      ConfigurableProperty property = getConfigurableProperty();
      // An empty Optional means the user removed the variable; a present one replaces or sets it.
      if (updatedVariable.isEmpty()) {
         property.removeVariable();
      } else {
         property.setVariable(updatedVariable.get());
      }
      // Only the icons are refreshed, not validation or read-only state. The variables panel is
      // refreshed directly here.
      updateUI(getConfigurableProperty());
      getApplication().updateVariablesPanel();
   }

   private void updateReadOnlyState(ConfigurableProperty configurableProperty) {
      // The property decides editability; the data source and the inner field get the same flag so
      // that neither one accepts a write the other would reject.
      boolean readOnly = configurableProperty.determineReadOnlyState();

      // the data source is made read-only as well as the inner field
      getPropertyDataSource().setReadOnly(readOnly);
      getInnerField().setReadOnly(readOnly);
   }

   @Override
   public VALUE getValue() {
      // Reads from the inner field rather than from the data source, so unwritten edits are
      // already visible here.
      return innerField.getValue();
   }

   @Override
   public void focus() {
      innerField.focus();
   }

   @Override
   public void valueChange(Property.ValueChangeEvent event) {
      // The superclass handles the change first; the icons and validation are then recomputed from
      // the updated data source.
      super.valueChange(event);
      updateUiAndValidate();
   }

   protected void propagateNullValueIfFieldIsUndefined() {
      // Only a value that comes from the default, on an editable property, is cleared; a read-only
      // field keeps showing its default.
      if (isValueFromDefault() && !getConfigurableProperty().isReadOnly()) {
         // unset the inner field if the property value comes from the default
         innerField.setValue(null);
      }
   }

   private void updateDefaultValueIcon(Object value) {
      defaultValueIcon.setVisible(isDefaultIconVisible(value));
   }

   protected boolean isDefaultIconVisible(Object value) {
      // Example: default "10", value "10", taken from the default, gives a visible icon. A value
      // of "" hides it even when the default is also "". The value must not be null, because it is
      // called with toString and equals.
      return equalsDefaultValue(value) && isNotEmptyString(value) && isValueFromDefault();
   }

   protected boolean isValueFromDefault() {
      return getConfigurableProperty().isValueFromDefault();
   }

   private boolean isNotEmptyString(Object value) {
      return !value.toString().isEmpty();
   }

   protected boolean equalsDefaultValue(Object value) {
      Optional<?> defaultValue = getPropertyAdapter().getDefaultValue();
      // An absent default gives false without touching the value.
      return defaultValue.isPresent() && value.equals(defaultValue.get());
   }

   /**
    * Returns the errors reported for this field's property, or null if there are none.
    */
   public ErrorMessage getErrorMessage() {
      ConfigurableProperty property = getConfigurableProperty();
      Set<ConfigurationException> errorsOfSelectedPlugins = getApplication().getErrorsOfSelectedPluginConfiguration();
      if (errorsOfSelectedPlugins == null) {
         return null;
      }
      List<ErrorMessage> errorMessages = new ArrayList<>();
      // Only property-level configuration errors that match this property's plugin configuration,
      // context and property names become messages; other exception types are skipped.
      for (ConfigurationException ce : errorsOfSelectedPlugins) {
         if (ce instanceof PropertyConfigurationException pce) {
            if (property.isSameConfigurationProperty((MutablePluginConfiguration) ce.getPluginConfiguration(),
                  ce.getConfigurationContext(), pce.getPropertyNames())) {
               // The validator exception serves only to produce the localized message text for the
               // UserError.
               Validator.InvalidValueException exception =
                     new Validator.InvalidValueException(pce.getDescription());
               errorMessages.add(new UserError(exception.getLocalizedMessage()));
            }
         }
      }

      // Null means no error indicator; otherwise all matching errors are shown together as one
      // composite message.
      if (errorMessages.isEmpty()) {
         return null;
      } else {
         return new CompositeErrorMessage(errorMessages);
      }
   }

   protected AbstractField<VALUE> getInnerField() {
      return innerField;
   }

   /**
    * Null unless the field was built with drag-and-drop support.
    */
   protected DragAndDropWrapper getDndWrapper() {
      return dndWrapper;
   }

   protected HorizontalLayout getFieldLayout() {
      return fieldLayout;
   }

   protected HorizontalLayout getIconLayout() {
      return iconLayout;
   }

   protected Image getOverrideIcon() {
      return overrideIcon;
   }

   protected Image getInheritIcon() {
      return inheritIcon;
   }

   protected Image getDefaultIcon() {
      return defaultValueIcon;
   }

   protected Image getUndefinePropertyIcon() {
      return undefinePropertyIcon;
   }

   @Override
   protected Component initContent() {
      return mainLayout;
   }

   protected boolean isUndefineButtonVisible() {
      // Undefining is offered only for values defined locally; inherited or default values already
      // have nothing local to remove.
      return getConfigurableProperty().getValueStatus() == ConfigurableProperty.ValueStatus.DEFINED_LOCALLY;

   }

   protected void addUndefinePropertyButton() {
      // Mandatory properties never get the undefine icon; for others it is appended after the
      // default icon, and addCommonIconsForProperty then sets its visibility.
      if (!getConfigurableProperty().isMandatory()) {
         getFieldLayout().addComponent(undefinePropertyIcon);
         getFieldLayout().setComponentAlignment(undefinePropertyIcon, Alignment.MIDDLE_LEFT);
      }
   }

   protected ConfigEditorApplication getApplication() {
      // The current UI must be a ConfigEditorApplication, or this cast throws ClassCastException.
      return (ConfigEditorApplication) UI.getCurrent();
   }
}
