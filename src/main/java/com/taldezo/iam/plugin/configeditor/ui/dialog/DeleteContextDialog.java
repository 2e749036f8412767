/*
 * Lets the user pick one deletable configuration context from a drop-down and keeps the choice for
 * the caller. The deletable contexts come from the configuration dictionary of the current
 * ConfigEditorApplication UI. Delete stores the selection and removes the window, while Cancel
 * only removes it, so getConfigurationContext stays null unless a context was confirmed. The
 * constructor does not add the window to the UI; it appears only once a caller adds it.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.ui.ComboBox;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Set;

public class DeleteContextDialog extends Window {

  /**
   * Created even when there is nothing to delete, so deleteButtonClick can always read it; in that
   * case it is simply not placed in the layout.
   */
  private final ComboBox contexts;
  private ConfigurationContext context;

  @SuppressFBWarnings(
      value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
  public DeleteContextDialog() {
    setWidth(300, Unit.PIXELS);
    setCaption("Delete a configuration context");
    setModal(true);
    setResizable(false);
    VerticalLayout vl = new VerticalLayout();

    // The cast requires the current UI to be a ConfigEditorApplication; any other UI type throws
    // ClassCastException.
    var configEditorApplication = (ConfigEditorApplication) UI.getCurrent();

    PluginConfigurationDictionary dict = configEditorApplication.getConfigurationDictionary();
    Set<ConfigurationContext> allContextsExceptDefault = dict.getConfigurationContexts();
    allContextsExceptDefault.remove(ConfigurationContext.defaultContext());
    Set<ConfigurationContext> deletableContexts = dict.getDeletableContexts();

    contexts = new ComboBox("Context");
    // With no deletable contexts, only a notice is shown and the combo box stays empty and
    // detached, so Delete later finds no value.
    if (deletableContexts.isEmpty()) {
      vl.addComponent(new Label("No contexts to delete."));
    } else {
      vl.addComponent(new Label("Select the context to be deleted."));
      contexts.setWidth("100%");
      contexts.setRequired(true);
      // The box is required and has no null entry, so once an item is chosen it cannot be cleared
      // back to empty.
      contexts.setNullSelectionAllowed(false);

      for (ConfigurationContext currentContext : deletableContexts) {
        contexts.addItem(currentContext);
      }

      vl.addComponent(contexts);
      contexts.focus();
    }

    HorizontalLayout hl = new HorizontalLayout();
    hl.setWidth("100%");

    Button deleteButton = new Button("Delete");
    deleteButton.setId("primaryButton");
    deleteButton.addClickListener((Button.ClickListener & Serializable) this::deleteButtonClick);
    deleteButton.setClickShortcut(KeyCode.ENTER);
    deleteButton.addStyleName("button-delete");

    Button cancelButton = new Button("Cancel");
    cancelButton.setId("cancelButton");
    cancelButton.addClickListener((Button.ClickListener & Serializable) this::cancelButtonClick);

    hl.addComponent(cancelButton);
    hl.addComponent(deleteButton);
    hl.setComponentAlignment(deleteButton, Alignment.MIDDLE_RIGHT);
    vl.addComponent(hl);
    setContent(vl);

    contexts.focus();
  }

  public void cancelButtonClick(Button.ClickEvent event) {
    UI.getCurrent().removeWindow(this);
  }

  /**
   * A null value, which is also what the empty, detached combo box gives, keeps the window open
   * with a notice. Otherwise the choice is stored before the window is removed.
   */
  public void deleteButtonClick(Button.ClickEvent event) {

    ConfigurationContext selectedContext = (ConfigurationContext) contexts.getValue();

    if (selectedContext == null) {
      Notification.show("Required values are missing.", Notification.Type.HUMANIZED_MESSAGE);
      return;
    }

    context = selectedContext;
    UI.getCurrent().removeWindow(this);
  }

  public ConfigurationContext getConfigurationContext() {
    return context;
  }
}
