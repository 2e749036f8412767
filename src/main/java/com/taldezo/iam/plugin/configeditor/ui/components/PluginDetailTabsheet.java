/*
 * Manages a tab sheet in which each ordinary tab holds a PluginFieldsForm for one configuration
 * context, while two trailing tabs captioned "+" and "-" act as buttons that open dialogs to
 * create or delete a context. mapTabContext links each context tab to its context. Selecting a
 * context tab records that context as selectedContext and refreshes the application's form fields.
 * Tab events are ignored while handleTabEvents is false: it starts false and is cleared again
 * while the new-context dialog is open. clean() must run before context tabs are added, and
 * updateTabPositions() then appends the two action tabs after them.
 */
package com.taldezo.iam.plugin.configeditor.ui.components;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.data.PluginFieldsFormItem;
import com.taldezo.iam.plugin.configeditor.ui.dialog.DeleteContextDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.NewContextDialog;
import com.taldezo.iam.plugin.configeditor.ui.notifications.NotificationMessage;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationPropertiesView;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for setting up the tabsheet and its relevant components.
 */
public class PluginDetailTabsheet implements TabSheet.SelectedTabChangeListener {

  /**
   * One context tab plus the "+" and "-" tabs; at exactly this count the "-" tab is disabled.
   */
  private static final int TAB_COUNT_DEFAULT = 3;
  private static final String TAB_CAPTION_PLUS = "+";
  private static final String TAB_CAPTION_MINUS = "-";
  private final TabSheet formTabSheet;
  private CssLayout plusTab;
  private CssLayout minusTab;
  /**
   * Holds only context tabs, never "+" or "-", so a cancelled dialog can return the selection to a
   * real context.
   */
  private TabSheet.Tab previousSelectedTab;
  private ConfigurationContext selectedContext = ConfigurationContext.defaultContext();
  /**
   * Null until clean() is called, so clean() must precede setContextTabCaptions and
   * updateConfigurationContextTabCaptions.
   */
  private Map<TabSheet.Tab, ConfigurationContext> mapTabContext;
  /**
   * False by default, so no selection change is handled until setHandleTabEvents(true).
   */
  private boolean handleTabEvents;

  @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
  public PluginDetailTabsheet() {
    formTabSheet = new TabSheet();
    formTabSheet.setWidth(100f, Sizeable.Unit.PERCENTAGE);
    formTabSheet.addSelectedTabChangeListener(this);
    formTabSheet.addStyleName("framed");
    formTabSheet.setTabsVisible(true);
  }

  private ConfigEditorApplication getConfigEditorApplication() {
    // The cast assumes the current UI is a ConfigEditorApplication.
    return (ConfigEditorApplication) UI.getCurrent();
  }

  @Override
  public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
    if (!handleTabEvents) {
      return;
    }

    TabSheet.Tab selectedTab = event.getTabSheet().getTab(event.getTabSheet().getSelectedTab());

    // Tabs are told apart by caption. "+" and "-" only open a dialog here, and its close listener
    // later moves the selection off the action tab.
    if (selectedTab.getCaption().equals(TAB_CAPTION_PLUS)) {
      createNewContext();
    } else if (selectedTab.getCaption().equals(TAB_CAPTION_MINUS)) {
      deleteContext();
    } else {
      setSelectedContext(mapTabContext.get(selectedTab));
      getConfigEditorApplication().updateFormFields();
    }

    // Only context tabs are remembered as the previous selection.
    if (!selectedTab.getCaption().equals(TAB_CAPTION_MINUS)
        && !selectedTab.getCaption().equals(TAB_CAPTION_PLUS)) {
      previousSelectedTab = selectedTab;
    }
  }

  /**
   * Returns the active PluginFieldsForm, or null if the selected tab is not a PluginFieldsForm.
   *
   * @return the PluginFieldsForm of the selected tab.
   */
  public PluginFieldsForm getActivePluginFieldsForm() {
    // The "+" and "-" tabs hold CssLayouts, and an empty sheet has no selected component, so in
    // both cases this returns null.
    if (formTabSheet.getSelectedTab() instanceof PluginFieldsForm) {
      return (PluginFieldsForm) formTabSheet.getSelectedTab();
    }
    return null;
  }

  public Component getTabsheet() {
    return formTabSheet;
  }

  /**
   * Remove all components from current tabsheet.
   */
  public void clean() {
    // removeAllComponents also drops the "+" and "-" tabs, so updateTabPositions must run again
    // after the context tabs are re-added.
    mapTabContext = new HashMap<>();
    formTabSheet.removeAllComponents();
  }

  /**
   * Create two last tabs, representing a plus and minus. These tabs will represent creation and deletion of
   * contexts.
   */
  public void updateTabPositions() {
    plusTab = new CssLayout();
    plusTab.setCaption(TAB_CAPTION_PLUS);
    formTabSheet.addTab(plusTab).setDescription("Add a new context.");
    minusTab = new CssLayout();
    minusTab.setCaption(TAB_CAPTION_MINUS);
    formTabSheet.addTab(minusTab).setDescription("Remove an existing context.");
    // Example: one context tab plus "+" and "-" gives 3, so "-" is disabled; with two contexts the
    // count is 4 and "-" stays enabled.
    if (formTabSheet.getComponentCount() == TAB_COUNT_DEFAULT) {
      formTabSheet.getTab(minusTab).setEnabled(false);
    }
  }

  public void showHideFormTabSheet(boolean visible, VerticalLayout formContentLayout) {
    // isFormTabSheetAttached is true when the sheet is absent from the layout, so the sheet is
    // added only once; if it is already present, nothing changes.
    if (visible && isFormTabSheetAttached(formContentLayout)) {
      formContentLayout.addComponent(formTabSheet);
    } else if (!visible) {
      formContentLayout.removeComponent(formTabSheet);
    }
  }

  /**
   * Update the config icon for tabs with values.
   */
  public void updateConfigurationContextTabCaptions(PluginConfiguration pConfig) {
    // The default context never gets the icon. Other contexts get it only when they have
    // context-specific values, and otherwise any earlier icon is cleared.
    for (Map.Entry<TabSheet.Tab, ConfigurationContext> e : mapTabContext.entrySet()) {
      ConfigurationContext context = e.getValue();
      if (!context.isDefaultContext() && hasContextSpecificValues(pConfig, context)) {
        e.getKey().setIcon(GuiResources.ICON_CONTEXT);
      } else {
        e.getKey().setIcon(null);
      }
    }
  }

  private boolean hasContextSpecificValues(PluginConfiguration pConfig, ConfigurationContext context) {
    ConfigurationEnvironment selectedEnvironment = getConfigEditorApplication()
        .getSelectedConfigurationEnvironment();
    // The properties view for the selected environment, with common-environment values merged in,
    // is asked whether it holds the given context.
    return new PluginConfigurationPropertiesView(pConfig, selectedEnvironment)
        .inheritFromCommonEnvironment()
        .getProperties()
        .hasContext(context);
  }

  public TabSheet.Tab addTab(PluginFieldsForm pluginFieldsForm, String caption) {
    return formTabSheet.addTab(pluginFieldsForm, caption);
  }

  public void setSelectedTab(TabSheet.Tab tab) {
    formTabSheet.setSelectedTab(tab);
  }

  public void setSelectedTab(int selectedPosition) {
    setSelectedTab(formTabSheet.getTab(selectedPosition));
  }

  public int getSelectedTabPosition() {
    return formTabSheet.getTabPosition(formTabSheet.getTab(formTabSheet.getSelectedTab()));
  }

  public void setHandleTabEvents(boolean handleEvent) {
    handleTabEvents = handleEvent;
  }

  /**
   * Sets the name of the context tab and whether the context has any context-specific values set.
   *
   * @param selectedContextName the currently selected tab. Used here to know which tab to initially focus.
   * @param context             the context which caption is being set.
   * @param pluginFieldsForm    the form containing the data for the context.
   */
  public void setContextTabCaptions(String selectedContextName, ConfigurationContext context,
                                    PluginFieldsForm pluginFieldsForm) {
    // The caption is context.toString(), the same string compared with selectedContextName below
    // and with previous captions in createNewContext.
    TabSheet.Tab tab = addTab(pluginFieldsForm, context.toString());
    PluginConfiguration selectedConfiguration = getConfigEditorApplication().getSelectedConfiguration();
    // Without a selected configuration the check is skipped and no icon is set.
    if (!context.isDefaultContext() && selectedConfiguration != null && hasContextSpecificValues(selectedConfiguration, context)) {
      tab.setIcon(GuiResources.ICON_CONTEXT);
    }

    mapTabContext.put(tab, context);

    // selectedContextName must not be null, or this call throws.
    if (selectedContextName.equals(context.toString())) {
      setSelectedTab(tab);
    }
  }

  public ConfigurationContext getSelectedContext() {
    return this.selectedContext;
  }

  public void setSelectedContext(ConfigurationContext selectedContext) {
    this.selectedContext = selectedContext;
  }

  public void setDefaultContext() {
    this.selectedContext = ConfigurationContext.defaultContext();
  }

  public void hideContextTabs(boolean hideTabs) {
    formTabSheet.setTabsVisible(!hideTabs);
  }

  /*
   * Functions and listeners for context creation and deletion.
   */

  private void deleteContext() {
    DeleteContextDialog dialog = new DeleteContextDialog();
    // The dialog is shown without blocking, and the rest runs in the close listener. Tab events
    // stay enabled here, so the selection changes below pass through selectedTabChange.
    UI.getCurrent().addWindow(dialog);
    dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
      DeleteContextDialog closedDialog = (DeleteContextDialog) e.getSource();
      ConfigurationContext contextToDelete = closedDialog.getConfigurationContext();
      // A null context means nothing was chosen. The selection then returns to the previous
      // context tab, or to position 0 if none was recorded.
      if (contextToDelete != null) {
        setDefaultContext();
        if (formTabSheet.getComponentCount() > 0) {
          formTabSheet.setSelectedTab(formTabSheet.getTab(0));
        }
        // If the sheet holds exactly three tabs at this point, the "-" tab is disabled.
        if (formTabSheet.getComponentCount() == TAB_COUNT_DEFAULT) {
          formTabSheet.getTab(minusTab).setEnabled(false);
        }
        ConfigEditorApplication app = (ConfigEditorApplication) UI.getCurrent();
        // The context is removed from the dictionary first; validation, environment values and
        // form fields are then refreshed in that order.
        app.getConfigurationDictionary().removeConfigurationContext(contextToDelete);
        app.updateValidationState();
        app.updateEnvironmentValuesState();
        app.updateFormFields();
        Notification.show(NotificationMessage.deleteContextMessage(contextToDelete.getIdentifier()), Notification.Type.TRAY_NOTIFICATION);
      } else {
        if (previousSelectedTab == null) {
          formTabSheet.setSelectedTab(0);
        } else {
          formTabSheet.setSelectedTab(previousSelectedTab);
        }
      }
    });
  }

  private void createNewContext() {
    // Ignore tab change events until the dialog has been closed.
    handleTabEvents = false;
    NewContextDialog dialog = new NewContextDialog();
    UI.getCurrent().addWindow(dialog);
    dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
      ConfigurationContext newContext = ((NewContextDialog) e.getSource()).getConfigurationContext();
      if (newContext != null) {
        ConfigEditorApplication app = (ConfigEditorApplication) UI.getCurrent();
        app.getConfigurationDictionary().addConfigurationContext(newContext);
        this.setSelectedContext(newContext);

        // when adding a new context tab, do not trigger validation changes on all form fields!
        app.setHandleValidation(false);
        PluginFieldsForm pff = new PluginFieldsForm(true);
        pff.setItemDataSource(new PluginFieldsFormItem(app.getSelectedConfiguration(),
            app.getSelectedConfigurationEnvironment(), newContext));
        // Validation is switched back on before updateValidationState, so validation state is
        // refreshed once after the whole form is built.
        app.setHandleValidation(true);
        app.updateValidationState();

        // addTab appends after "-". Example: [ctx0, +, -] becomes [ctx0, +, -, new]. Moving "-"
        // from 2 to 3 gives [ctx0, +, new, -], then moving "+" from 1 to 2 gives [ctx0, new, +,
        // -].
        TabSheet.Tab tab = formTabSheet.addTab(pff, newContext.toString());
        mapTabContext.put(tab, newContext);

        TabSheet.Tab newMinusTab = formTabSheet.getTab(minusTab);
        TabSheet.Tab newPlusTab = formTabSheet.getTab(plusTab);
        formTabSheet.setTabPosition(newMinusTab, formTabSheet.getTabPosition(newMinusTab) + 1);
        formTabSheet.setTabPosition(newPlusTab, formTabSheet.getTabPosition(newPlusTab) + 1);
        formTabSheet.setSelectedTab(tab);
        // Set directly because handleTabEvents is false, so selectedTabChange does not record this
        // tab.
        previousSelectedTab = tab;
        // Example: two context tabs plus "+" and "-" give 4, more than 3, so "-" is enabled again.
        if (formTabSheet.getComponentCount() > TAB_COUNT_DEFAULT) {
          formTabSheet.getTab(minusTab).setEnabled(true);
        }
        Notification.show(NotificationMessage.createContextMessage(newContext.getIdentifier()), Notification.Type.TRAY_NOTIFICATION);
      } else {

        // On cancel, the selection still sits on "+" and is moved back to a context tab.
        if (previousSelectedTab == null) {
          formTabSheet.setSelectedTab(0);
        } else {
          // The tab is found by caption. The loop does not stop at the first match, so if captions
          // repeat, the last match is the one selected.
          String tabIdentifier = previousSelectedTab.getCaption();
          // Iterate through the tabsheet's components and check what tab to select.
          for (int i = 0; i < formTabSheet.getComponentCount(); i++) {
            if (tabIdentifier.equals(formTabSheet.getTab(i).getCaption())) {
              formTabSheet.setSelectedTab(formTabSheet.getTab(i));
            }
          }
        }
      }
      // Re-enabled on both paths only after the selection has been restored, so restoring it does
      // not itself run selectedTabChange.
      this.handleTabEvents = true;
    });
  }

  private boolean isFormTabSheetAttached(VerticalLayout formContentLayout) {
    // True when the tab sheet is not among the layout's components, because index -1 means absent.
    return formContentLayout.getComponentIndex(formTabSheet) == -1;
  }

  /**
   * The "no-groups" style is applied when no property groups were set up and removed once they
   * exist.
   */
  public void enableStyleForPropertyGroups(boolean groupsInitiated) {
    if (groupsInitiated) {
      formTabSheet.removeStyleName("no-groups");
    } else {
      formTabSheet.addStyleName("no-groups");
    }
  }
}
