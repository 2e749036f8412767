/*
 * Asks how to remove one plugin configuration and runs a RemovePluginConfigurationCommand when the
 * user confirms. The window opens itself on construction and shows the plugin's names. It also
 * offers a checkbox for deleting children and a choice between detaching or recursively deleting
 * contained plugins. Delete passes those two choices to the command, marks the dialog as done and
 * removes the window. If the command throws IllegalStateException, the error is logged and shown
 * and the window stays open. didIt tells the caller afterwards whether the removal ran.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.configeditor.command.RemovePluginConfigurationCommand;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.OptionGroup;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

public class DeletePluginConfigurationDialog extends Window {
  private static final ELogger LOG = ELoggerFactory.getLogger(DeletePluginConfigurationDialog.class);

  /**
   * This is the inheritance option; it starts unchecked, and its value goes to the command as the
   * delete-children flag.
   */
  private final CheckBox deleteChildren;
  private final MutablePluginConfiguration toBeDeleted;
  /**
   * This is the composition option, and its items are the message strings themselves. The selected
   * value is compared against DELETE_PLUGIN_OPTION_MSG to decide on recursive deletion.
   */
  private final OptionGroup deleteOptions;
  private static final String DETACH_PLUGIN_OPTION_MSG =
      "Detach all contained plugins (may leave unconnected plugins).";
  private static final String DELETE_PLUGIN_OPTION_MSG =
      "Delete all contained plugins, which are not contained in any other plugin, recursively. "
          + "Other cross-references (e.g. step-ids) are not considered.";
  private static final String DELETE_CHILDREN_OPTION_MSG = "Delete all children.";
  /**
   * Set only after the command finishes without an IllegalStateException.
   */
  private boolean deleted;

  @SuppressFBWarnings(
      value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
  public DeletePluginConfigurationDialog(MutablePluginConfiguration pc) {
    toBeDeleted = pc;
    setProperties();
    VerticalLayout vl = createMainLayout(pc);

    Panel inheritancePanel = new Panel("Inheritance");
    inheritancePanel.setWidth(100, Unit.PERCENTAGE);

    Panel compositionPanel = new Panel("Composition");
    compositionPanel.setWidth(100, Unit.PERCENTAGE);
    compositionPanel.setHeight(110, Unit.PIXELS);

    deleteChildren = new CheckBox(DELETE_CHILDREN_OPTION_MSG, false);
    deleteChildren.setId("deleteAllChildrenCheckbox");
    deleteOptions = makeDeleteOptionGroup();
    VerticalLayout deleteChildrenLayout = new VerticalLayout(deleteChildren);
    deleteChildrenLayout.setSpacing(false);
    inheritancePanel.setContent(deleteChildrenLayout);
    VerticalLayout deleteOptionsLayout = new VerticalLayout(deleteOptions);
    deleteOptionsLayout.setSpacing(false);
    compositionPanel.setContent(deleteOptionsLayout);
    compositionPanel.setId("compositionPanel");

    vl.addComponent(inheritancePanel);
    vl.addComponent(compositionPanel);
    HorizontalLayout hl = createButtonLayout();
    vl.addComponent(hl);

    // The first component of the button layout is the cancel button
    Button cancelButton = (Button) hl.getComponent(0);
    cancelButton.focus();

    setContent(vl);
    UI.getCurrent().addWindow(this);
  }

  /**
   * The id is set after the delegated constructor has already added the window to the UI.
   */
  public DeletePluginConfigurationDialog(final MutablePluginConfiguration pc, final String htmlId) {
    this(pc);
    setId(htmlId);
  }

  public void cancelButtonClick(Button.ClickEvent event) {
    UI.getCurrent().removeWindow(this);
  }

  /**
   * The option group disallows null and preselects detach, so getValue is non-null here. For
   * example, with the recursive option selected and the checkbox ticked, the command gets true for
   * both flags. Only IllegalStateException is caught; any other exception leaves deleted false and
   * propagates.
   */
  public void deleteButtonClick(Button.ClickEvent event) {
    try {
      new RemovePluginConfigurationCommand(
              toBeDeleted,
              deleteChildren.getValue(),
              deleteOptions.getValue().equals(DELETE_PLUGIN_OPTION_MSG))
          .execute();
      deleted = true;
      UI.getCurrent().removeWindow(this);
    } catch (IllegalStateException ex) {
      LOG.error(LogTypes.SERVER_INFO_SYS, "IllegalStateException: " + ex.getMessage(), ex);
      Notification.show(
          "Error occurred: " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
    }
  }

  public boolean didIt() {
    return deleted;
  }

  /**
   * Builds a panel whose HTML label wraps the class display name in a highlight span. It appends
   * the plugin display name in parentheses only when that name is non-null and non-empty, so class
   * Mapper with display name Users reads Mapper (Users).
   */
  @SuppressFBWarnings("POTENTIAL_XML_INJECTION")
  private Panel makePluginLabel(MutablePluginConfiguration pc) {
    Panel panel = new Panel("Delete Plugin Configuration");

    StringBuilder builder = new StringBuilder(100);
    builder.append("<span class=\"v-delete-plugin-highlight\">").append(pc.getPluginClassDisplayName());
    if (pc.getPluginDisplayName() != null && !pc.getPluginDisplayName().isEmpty()) {
      builder.append(" (").append(pc.getPluginDisplayName()).append(")");
    }
    builder.append("</span>");
    Label label = new Label(builder.toString());

    label.setWidth(100, Unit.PERCENTAGE);
    label.setContentMode(ContentMode.HTML);
    VerticalLayout vl = new VerticalLayout(label);
    vl.setSpacing(false);
    panel.setContent(vl);

    return panel;
  }

  private void setProperties() {
    setCaption("Delete a plugin configuration");
    setModal(true);
    setResizable(false);
  }

  private VerticalLayout createMainLayout(MutablePluginConfiguration pc) {
    VerticalLayout vl = new VerticalLayout();
    vl.setHeightUndefined();
    vl.addComponent(makePluginLabel(pc));
    return vl;
  }

  /**
   * Cancel is added first, to the left of Delete, which is the order the constructor's
   * getComponent(0) cast depends on. Only Delete is aligned right, and it reacts to Enter.
   */
  private HorizontalLayout createButtonLayout() {
    HorizontalLayout hl = new HorizontalLayout();
    hl.setWidth(100, Unit.PERCENTAGE);

    Button deleteButton = new Button("Delete");
    deleteButton.setId("primaryButton");
    deleteButton.addClickListener(
        (Button.ClickListener & Serializable) DeletePluginConfigurationDialog.this::deleteButtonClick);
    deleteButton.setClickShortcut(KeyCode.ENTER);
    deleteButton.addStyleName("button-delete");

    Button cancelButton = new Button("Cancel");
    cancelButton.setId("cancelButton");
    cancelButton.addClickListener(
        (Button.ClickListener & Serializable) DeletePluginConfigurationDialog.this::cancelButtonClick);

    hl.addComponent(cancelButton);
    hl.addComponent(deleteButton);
    hl.setComponentAlignment(deleteButton, Alignment.MIDDLE_RIGHT);
    return hl;
  }

  /**
   * Immediate and unbuffered, so the selection is read straight from the component. Null selection
   * is disallowed and the detach option is preselected, so exactly one option is selected from the
   * start.
   */
  private OptionGroup makeDeleteOptionGroup() {
    OptionGroup options = new OptionGroup();

    options.setImmediate(true);
    options.setBuffered(false);
    options.setNullSelectionAllowed(false);

    options.addItem(DETACH_PLUGIN_OPTION_MSG);
    options.addItem(DELETE_PLUGIN_OPTION_MSG);

    options.select(DETACH_PLUGIN_OPTION_MSG);
    options.addStyleName("linewrap");

    return options;
  }
}
