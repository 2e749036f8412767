/*
 * Shows a modal yes/no window that opens itself in the current UI as soon as it is constructed. It
 * puts an HTML message above a cancel button on the left and an OK button on the right. Each
 * button records the choice in a pair of flags and closes the window. The flags start in the
 * cancelled state, so closing the window any other way reads as a cancel. Callers can change the
 * title, message and captions afterwards and read the outcome through isConfirmed or isCancelled.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

import org.apache.commons.lang3.Strings;

public class ConfirmationDialog extends Window {
  private static final String OK_BUTTON_CAPTION = "OK (Continue)";
  private static final String CANCEL_BUTTON_CAPTION = "Cancel";
  private static final int DEFAULT_FIELD_WIDTH = 350;

  private final Button okButton;
  private final Button cancelButton;
  private final Label content;

  private boolean confirmed;
  private boolean cancelled;

  /**
   * Title and message start empty; setTitle and setMessage can fill them in after the window is
   * already showing.
   */
  public ConfirmationDialog() {
    this("", "", OK_BUTTON_CAPTION, CANCEL_BUTTON_CAPTION);
  }

  @SuppressFBWarnings(
      value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
  public ConfirmationDialog(String title, String message, String ok, String cancel) {

    // Gives a window width of 400 pixels, which is the 350 field width plus 50.
    setWidth(DEFAULT_FIELD_WIDTH + 50, Unit.PIXELS);
    setCaption(title);
    setModal(true);
    setResizable(false);

    VerticalLayout vl = new VerticalLayout();

    // The message is rendered as HTML, so markup in it is interpreted rather than shown as text.
    content = new Label(message, ContentMode.HTML);
    content.setWidth(100, Unit.PERCENTAGE);
    vl.addComponent(content);

    HorizontalLayout hl = new HorizontalLayout();
    hl.setWidth(100, Unit.PERCENTAGE);

    okButton = new Button(ok);
    okButton.addClickListener((Button.ClickListener & Serializable) this::okButtonClick);
    okButton.setId("primaryButton");
    okButton.setClickShortcut(KeyCode.ENTER);

    // The match ignores case, so a caption of "delete" or "DELETE" gets the delete styling and any
    // other caption gets the primary styling. The style is chosen only here; setConfirmButtonText
    // later changes the caption alone.
    if (Strings.CI.equals(ok, "Delete")) {
      okButton.addStyleName("button-delete");
    } else {
      okButton.addStyleName("primary");
    }

    cancelButton = new Button(cancel);
    cancelButton.setId("cancelButton");
    cancelButton.addClickListener((Button.ClickListener & Serializable) this::cancelButtonClick);

    hl.addComponent(cancelButton);
    hl.setComponentAlignment(cancelButton, Alignment.MIDDLE_LEFT);

    hl.addComponent(okButton);
    hl.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

    // Setting the cancelled state keeps the two flags opposite from the start, so they are never
    // both false.
    setCancelState();
    vl.addComponent(hl);
    setContent(vl);

    okButton.focus();
    // The window is shown before the constructor returns, so UI.getCurrent() must already be set
    // when the dialog is built.
    UI.getCurrent().addWindow(this);
  }

  public void setTitle(String title) {
    setCaption(title);
  }

  public void setMessage(String message) {
    content.setValue(message);
  }

  public ConfirmationDialog setConfirmButtonText(String text) {
    okButton.setCaption(text);
    return this;
  }

  public ConfirmationDialog setCancelButtonText(String text) {
    cancelButton.setCaption(text);
    return this;
  }

  public void cancelButtonClick(Button.ClickEvent event) {
    setCancelState();
    close();
  }

  public void okButtonClick(Button.ClickEvent event) {

    setConfirmedState();
    close();
  }

  public boolean isConfirmed() {
    return confirmed;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  private void setCancelState() {
    cancelled = true;
    confirmed = false;
  }

  private void setConfirmedState() {
    confirmed = true;
    cancelled = false;
  }
}
