/*
 * Modal Vaadin window for entering or editing a configuration variable, made of a name text field
 * and a sensitive checkbox, with Cancel and Save buttons. A value-change listener checks each edit
 * of the name and turns Save off while the text holds anything other than letters, digits and
 * underscores. Save builds the result and closes the window, and the caller reads getVariable and
 * hasChanged afterwards. Only hasChanged tells a save from a cancel, because a cancelled dialog
 * keeps the empty result it started with.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.vaadin.data.HasValue;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("serial")
public final class VariableDialog extends Window {
    private static final String STORE_BUTTON_CAPTION = "Save";
    private static final String CANCEL_BUTTON_CAPTION = "Cancel";
    private static final String VARIABLE_INPUT_FIELD_LABEL = "Variable name";
    private static final String DIALOG_TITLE = "Configuration variable";
    private static final String FIELD_DESCRIPTION = "The name of the environment variable for the property.";

    private final TextField inputField;
    private final CheckBox sensitiveCheckbox;
    private boolean hasChanged;
    /**
     * Stays empty until Save runs, even when an existing variable was passed in, and Save sets it
     * to empty again if the name is blank.
     */
    private Optional<ConfigurationVariable> variable = Optional.empty();

    /**
     * @param variable
     *         the variable to edit, empty to create a new one.
     * @param sensitiveProperty
     *         whether the property is sensitive.
     */
    public VariableDialog(Optional<ConfigurationVariable> variable, boolean sensitiveProperty) {
        this.setModal(true);
        this.setResizable(false);
        this.setCaption(DIALOG_TITLE);

        VerticalLayout layout = new VerticalLayout();
        layout.setWidth(300, Sizeable.Unit.PIXELS);

        inputField = new TextField(VARIABLE_INPUT_FIELD_LABEL);
        inputField.setDescription(FIELD_DESCRIPTION);
        inputField.setWidthFull();
        inputField.setMaxLength(200);
        inputField.setId("variableName");
        // The field is prefilled before the validator is attached, so the initial name is not
        // checked and Save starts enabled.
        variable.ifPresent(v -> inputField.setValue(v.name()));
        layout.addComponent(inputField);

        sensitiveCheckbox = new CheckBox("Sensitive value (masked in logs)");
        sensitiveCheckbox.setId("variableSensitive");
        if(variable.isPresent()) {
            // update
            sensitiveCheckbox.setValue(variable.get().sensitive());
        } else {
            // A new variable takes its sensitivity default from the property being edited.
            sensitiveCheckbox.setValue(sensitiveProperty);
        }
        layout.addComponent(sensitiveCheckbox);

        HorizontalLayout footer = new HorizontalLayout();
        footer.setWidth(100.0F, Sizeable.Unit.PERCENTAGE);
        // Cancel only removes the window, which leaves hasChanged false and variable empty.
        Button cancelButton = new Button(CANCEL_BUTTON_CAPTION, (Button.ClickListener & Serializable) event -> UI.getCurrent().removeWindow(this));
        cancelButton.setId("cancelButton");
        footer.addComponent(cancelButton);

        Button storeVariableButton = new Button(STORE_BUTTON_CAPTION, (Button.ClickListener & Serializable) event -> handleSaveVariable());
        storeVariableButton.setId("primaryButton");
        // Pressing Enter triggers Save just like a click.
        storeVariableButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        storeVariableButton.addStyleName(ValoTheme.BUTTON_PRIMARY);
        footer.addComponent(storeVariableButton);
        footer.setComponentAlignment(storeVariableButton, Alignment.MIDDLE_RIGHT);
        layout.addComponent(footer);

        // the validator enables/disables the save button, so it is added once the button exists
        inputField.addValueChangeListener(new VariableNameValidator(inputField, storeVariableButton));

        setContent(layout);
    }

    private void handleSaveVariable() {
        // trimToNull maps a blank name to an empty result, which lets a user remove the variable,
        // and any other name is stored trimmed together with the checkbox state. Example: "" gives
        // Optional.empty(), while "DB_URL" gives a variable named DB_URL.
        variable = Optional.ofNullable(inputField.getValue())
                .map(StringUtils::trimToNull)
                .map(v -> new ConfigurationVariable(v, sensitiveCheckbox.getValue()));
        // This is set on every save, including one that produced an empty result.
        hasChanged = true;
        UI.getCurrent().removeWindow(this);
    }

    public Optional<ConfigurationVariable> getVariable() {
        return variable;
    }

    public boolean hasChanged() {
        return hasChanged;
    }

    private static final class VariableNameValidator implements HasValue.ValueChangeListener<String> {
        /**
         * asMatchPredicate needs the whole text to match, and the * quantifier lets the empty
         * string pass, so a cleared field keeps Save enabled. Example: "MY_VAR1" passes, while
         * "my-var" fails on the hyphen.
         */
        private static final Predicate<String> VARIABLE_REGEX = Pattern.compile("[A-Za-z0-9_]*").asMatchPredicate();

        private final TextField field;
        private final Button saveButton;

        @Override
        public void valueChange(HasValue.ValueChangeEvent<String> event) {
            if (!VARIABLE_REGEX.test(event.getValue())) {
                // The tooltip is dropped while the error is shown and restored on the valid
                // branch.
                field.setDescription(null);
                field.setComponentError(new UserError(
                        "Environment variables must consist of letters, digits, and underscores (\"_\")."));
                saveButton.setEnabled(false);
            } else {
                field.setDescription(FIELD_DESCRIPTION);
                field.setComponentError(null);
                saveButton.setEnabled(true);
            }
        }

        @SuppressFBWarnings(justification = "generated code")
        public VariableNameValidator(TextField field, Button saveButton) {
            this.field = field;
            this.saveButton = saveButton;
        }
    }
}
