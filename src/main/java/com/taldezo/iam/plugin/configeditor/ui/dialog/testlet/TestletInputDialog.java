/*
 * Modal form that asks the user for the inputs a testlet needs: one required text field per
 * reflected field that carries a TestletInput annotation. The annotation supplies each text
 * field's caption, tooltip, pattern and hint. Each text field is bound through a FieldGroup to a
 * property keyed by its Field, so Run commits the group, which runs the required and pattern
 * validators. A successful commit records completion and closes the window; a failed one marks the
 * empty fields and lists the hints of the mismatching ones.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog.testlet;

import com.taldezo.iam.plugin.api.annotation.config.TestletInput;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.ErrorLevel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;
import com.vaadin.v7.data.fieldgroup.FieldGroup;
import com.vaadin.v7.data.util.ObjectProperty;
import com.vaadin.v7.data.util.PropertysetItem;
import com.vaadin.v7.data.validator.RegexpValidator;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("serial")
public class TestletInputDialog extends Window {

    private static final String ERROR_TEXT = "A value is required.";
    private static final String RUN_BUTTON_CAPTION = "Run";
    private static final String CANCEL_BUTTON_CAPTION = "Cancel";
    private static final String PATTERN_ERROR = "Input does not match pattern.";
    /**
     * One shared error is shown on every empty field, and its text is returned as the formatted
     * HTML message.
     */
    private static final ErrorMessage REQUIRED_ERROR_MESSAGE = new ErrorMessage() {
        @Override
        public String getFormattedHtmlMessage() {
            return ERROR_TEXT;
        }

        @Override
        public ErrorLevel getErrorLevel() {
            return ErrorLevel.ERROR;
        }

    };
    /**
     * Maps each annotated Field to its text field, so the error display and getValues can reach
     * both the annotation and the typed value.
     */
    private final Map<Field, TextField> inputFields = new HashMap<>();
    private final FieldGroup binder = new FieldGroup();
    private final PropertysetItem propertyItem = new PropertysetItem();
    private final Label hintLabel;
    /**
     * Becomes true only after a commit in which every validator passed, and Cancel leaves it
     * false.
     */
    private boolean userInputComplete;


    public TestletInputDialog(List<Field> testletFields, String windowTitle) {
        configureWindow(windowTitle);

        VerticalLayout layout = makeMainVerticalLayout();
        layout.setWidth(300, Sizeable.Unit.PIXELS);

        layout.addComponent(makeFormLayout(testletFields));

        hintLabel = makeHintLabel();
        layout.addComponent(hintLabel);

        layout.addComponent(makeFooter());
        setContent(layout);
    }

    private Label makeHintLabel(){
        Label label = new Label();
        label.setWidth(100, Sizeable.Unit.PERCENTAGE);
        label.setVisible(false);
        label.setContentMode(ContentMode.HTML);
        label.setStyleName("validation-error");
        return label;
    }
    private Component makeFooter() {
        HorizontalLayout footer = new HorizontalLayout();
        footer.setSpacing(false);
        footer.setWidth(100, Sizeable.Unit.PERCENTAGE);
        Button button = new Button(RUN_BUTTON_CAPTION, (Button.ClickListener & Serializable) event -> handleCommit());
        // Pressing Enter runs the same commit as clicking Run.
        button.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        button.addStyleName(ValoTheme.BUTTON_PRIMARY);
        Button cancelButton = new Button(CANCEL_BUTTON_CAPTION, (Button.ClickListener & Serializable) event -> close());
        footer.addComponent(cancelButton);
        footer.addComponent(button);
        footer.setComponentAlignment(button, Alignment.MIDDLE_RIGHT);
        return footer;
    }

    private void handleCommit() {
        try {
            // Throws CommitException when any bound field is empty or fails its pattern, and in
            // that case the window stays open.
            binder.commit();
            userInputComplete = true;
            close();
        } catch (FieldGroup.CommitException e) {
            showErrorIndicator();
        }
    }

    /**
     * Marks empty fields as required and shows the hints of fields whose value does not match their pattern.
     */
    private void showErrorIndicator() {
        resetHintLabel();

        // HashMap order is unspecified, so the hints may appear in a different order than the
        // fields in the form.
        for (Map.Entry<Field, TextField> f : inputFields.entrySet()) {
            TextField textfield = f.getValue();
            // Clears the marker from an earlier attempt, so a field that has since been filled
            // loses it.
            textfield.setComponentError(null);
            if (textfield.getValue().isEmpty()) {
                textfield.setComponentError(REQUIRED_ERROR_MESSAGE);
            } else {
                TestletInput annotation = f.getKey().getAnnotation(TestletInput.class);
                // String.matches needs the whole value to match, just like the validator added
                // with complete set to true.
                if (!textfield.getValue().matches(annotation.validationPattern())) {
                    updateHintLabel(annotation.hint());
                }
            }
        }
    }

    private void updateHintLabel(String text){
        hintLabel.setVisible(true);
        String previousValue = hintLabel.getValue();
        // Hints pile up within one attempt, separated by an empty line, and resetHintLabel at the
        // start of showErrorIndicator keeps them from carrying over to the next attempt. Example:
        // two mismatching fields give "hintA<br/><br/>hintB".
        if(StringUtils.isNotEmpty(previousValue)){
            hintLabel.setValue(previousValue + "<br/><br/>" + text);
        } else {
            hintLabel.setValue(text);
        }
    }

    private void resetHintLabel(){
        hintLabel.setValue(null);
        hintLabel.setVisible(false);
    }

    private VerticalLayout makeMainVerticalLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(false);
        return layout;
    }

    private FormLayout makeFormLayout(List<Field> fields) {
        FormLayout layout = new FormLayout();
        layout.addStyleName("testlet-form");
        bindAndAddFields(fields, layout);
        return layout;
    }

    private void bindAndAddFields(List<Field> fields, FormLayout layout) {
        binder.setItemDataSource(propertyItem);
        for (Field field : fields) {
            // Each Field object is itself the property id, and its property starts as an empty
            // string.
            propertyItem.addItemProperty(field, new ObjectProperty<>(""));
            TestletInput annotation = field.getAnnotation(TestletInput.class);
            TextField textField = new TextField(annotation.caption());
            textField.setDescription(annotation.tooltip(), ContentMode.HTML);
            textField.setRequired(true);
            // An empty pattern adds no validator, which leaves only the required check for that
            // field.
            if(!annotation.validationPattern().isEmpty()) {
                textField.addValidator(new RegexpValidator(annotation.validationPattern(), true, PATTERN_ERROR));
            }
            binder.bind(textField, field);
            layout.addComponent(textField);
            inputFields.put(field, textField);
        }
        // Runs after all fields are added, and with an empty list nothing gets focus.
        focusFirstField(layout);
    }

    private void focusFirstField(FormLayout layout) {
        for (Component field : layout) {
            if (field instanceof AbstractField<?>) {
                ((AbstractField<?>) field).focus();
                break;
            }
        }
    }

    private void configureWindow(String windowTitle) {
        setModal(true);
        setResizable(false);
        setCaption(windowTitle);
    }

    /**
     * Reads the text fields directly rather than the committed properties, so after Cancel it
     * returns whatever was typed, and callers should check isUserInputCompleteAndValidated first.
     */
    public Map<Field, String> getValues() {
        Map<Field, String> result = new HashMap<>();
        for (Map.Entry<Field, TextField> entry : inputFields.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getValue());
        }
        return result;
    }

    public boolean isUserInputCompleteAndValidated() {
        return userInputComplete;
    }
}
