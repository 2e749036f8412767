/*
 * Provides a modal editor for one property's text in a word-wrapped, 30-row text area. In
 * read-only mode the text area cannot be edited, Save is disabled and the caption says so. Save
 * stores the text in newValue and closes the dialog. Cancel closes it without setting newValue, so
 * getNewValue returns null unless the user saved. Creating an instance adds the window to the
 * current UI.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

public class TextAreaDialog extends Window {
    private static final int NR_ROWS = 30;
    private final TextArea textarea;
    private String newValue;

    @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public TextAreaDialog(final String propertyName, final String value, boolean readOnly) {

        setWidth(800.0f, Sizeable.Unit.PIXELS);
        // For example, property "filter" in read-only mode gets the caption "Value of filter (read
        // only)".
        String readOnlyCaption = readOnly ? " (read only)" : "";
        setCaption("Value of " + propertyName + readOnlyCaption);
        setModal(true);
        setResizable(false);
        addStyleName("textAreaDialog");

        VerticalLayout vl = new VerticalLayout();
        HorizontalLayout hl = new HorizontalLayout();
        hl.setWidth("100%");

        textarea = new TextArea(propertyName);
        textarea.setWordWrap(true);
        textarea.setSizeFull();
        textarea.setRows(NR_ROWS);
        // A null value leaves the text area at its default empty content, instead of passing null
        // to setValue.
        if (value != null) {
            textarea.setValue(value);
        }
        textarea.setReadOnly(readOnly);

        vl.addComponent(textarea);

        final Button saveButton = new Button("Save");
        saveButton.addClickListener((Button.ClickListener & Serializable) this::saveButtonClick);
        saveButton.addStyleName("primary");
        saveButton.setId("primaryButton");
        // Disabling Save keeps read-only dialogs from ever setting newValue.
        saveButton.setEnabled(!readOnly);

        final Button cancelButton = new Button("Cancel");
        cancelButton.setId("cancelButton");
        cancelButton.addClickListener((Button.ClickListener & Serializable) this::cancelButtonClick);

        hl.addComponent(cancelButton);
        hl.addComponent(saveButton);

        // Only Save is aligned to the right, so Cancel stays at the left of the full-width row.
        hl.setComponentAlignment(saveButton, Alignment.MIDDLE_RIGHT);

        vl.addComponent(hl);

        textarea.focus();
        setContent(vl);

        UI.getCurrent().addWindow(this);
    }

    public void cancelButtonClick(Button.ClickEvent event) {
        UI.getCurrent().removeWindow(this);
    }

    public void saveButtonClick(Button.ClickEvent event) {
        Object value = textarea.getValue();
        // A null text area value is stored as "", so after a save getNewValue is never null.
        newValue = value != null ? value.toString() : "";
        UI.getCurrent().removeWindow(this);
    }

    public String getNewValue() {
        return newValue;
    }

}
