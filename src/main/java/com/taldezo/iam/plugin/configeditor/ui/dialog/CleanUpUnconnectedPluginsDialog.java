/*
 * Asks the user to confirm deleting all unconnected plugins and records the answer in a single
 * flag. The constructor sets the window properties, creates both buttons before the layout that
 * places them, then adds itself to the current UI. Delete sets the flag and removes the window;
 * Cancel only removes it.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable;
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

/**
 * Confirmation dialog that opens itself on construction. The caller reads isDeleteRequested after
 * the window closes.
 */
public class CleanUpUnconnectedPluginsDialog extends Window
{

    private Button deleteButton;
    private Button cancelButton;
    private boolean deleteRequested = false;

    @SuppressFBWarnings (value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public CleanUpUnconnectedPluginsDialog()
    {
	setProperties();
	// Must run before the layout below, because both button fields are null until createButtons
	// assigns them.
	createButtons();

	final VerticalLayout vl = new VerticalLayout();
	vl.addComponent(makeDescriptionLabel());

	final HorizontalLayout hl = new HorizontalLayout();
	// The full-width row lets the right alignment push Delete to the far edge while Cancel stays
	// on the left.
	hl.setWidth(100, Unit.PERCENTAGE);
	hl.addComponent(cancelButton);
	hl.addComponent(deleteButton);
	hl.setComponentAlignment(deleteButton, Alignment.MIDDLE_RIGHT);
	vl.addComponent(hl);

	// Delete gets initial focus and the Enter shortcut, so pressing Enter right away confirms the
	// deletion.
	deleteButton.focus();
	setContent(vl);

	// The constructor returns while the dialog is still open, so the answer is only known once the
	// window closes.
	UI.getCurrent().addWindow(this);
    }

    private void setProperties()
    {
	setWidth(300, Sizeable.Unit.PIXELS);
	setCaption("Delete all unconnected plugins");
	setModal(true);
	setResizable(false);
    }

    private void createButtons()
    {

	deleteButton = new Button("Delete");
	deleteButton.setId("primaryButton");
	deleteButton.addClickListener((Button.ClickListener & Serializable)this::deleteButtonClick);
	deleteButton.setClickShortcut(KeyCode.ENTER);
	deleteButton.addStyleName("button-delete");

	cancelButton = new Button("Cancel");
	cancelButton.setId("cancelButton");
	cancelButton.addClickListener((Button.ClickListener & Serializable)this::cancelButtonClick);
	// Escape cancels. Closing the window by any means other than Delete leaves deleteRequested
	// false.
	cancelButton.setClickShortcut(KeyCode.ESCAPE);
    }

    private Label makeDescriptionLabel()
    {
	final Label descriptionLabel = new Label();
	descriptionLabel.setWidth(100, Unit.PERCENTAGE);
	// HTML mode makes the italic tags in the text render instead of showing as literal markup.
	descriptionLabel.setContentMode(ContentMode.HTML);
	descriptionLabel.setValue("Delete all will first disconnect all plugins attached to the root plugins displayed in the "
		+ "<i>Unconnected Plugins</i> tree. Afterwards, the root plugins and their children (inheritance) are deleted.");
	return descriptionLabel;
    }

    public void cancelButtonClick(Button.ClickEvent event)
    {
	UI.getCurrent().removeWindow(this);
    }

    public void deleteButtonClick(Button.ClickEvent event)
    {
	// The flag is set before the window is removed, so code reacting to the close already sees
	// true.
	deleteRequested = true;
	UI.getCurrent().removeWindow(this);
    }

    public boolean isDeleteRequested()
    {
	return deleteRequested;
    }

}
