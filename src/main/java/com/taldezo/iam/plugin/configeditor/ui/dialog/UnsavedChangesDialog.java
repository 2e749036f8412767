/*
 * Sets up a ConfirmationDialog with a fixed title, a message warning that unsaved changes will be
 * discarded, and a narrower 350-pixel width. Everything else is inherited.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.vaadin.server.Sizeable;

public class UnsavedChangesDialog extends ConfirmationDialog {
    private static final String TITLE = "Unsaved Changes!";
    /**
     * The message uses HTML tags for the line break, the bold "discard" and the paragraph before
     * the question.
     */
    private static final String MESSAGE = "The current configuration contains unsaved changes.<br/>You are about to <b>discard</b> the changes.<p/>" +
            "Do you want to proceed?";

    public UnsavedChangesDialog() {
        setTitle(TITLE);
        setMessage(MESSAGE);
        setWidth(350.0f, Sizeable.Unit.PIXELS);
    }
}
