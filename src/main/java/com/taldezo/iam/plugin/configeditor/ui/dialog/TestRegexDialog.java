/*
 * Provides a modal dialog for trying out a regular expression against sample text. It copies the
 * value and read-only state of the given expression field into its own field, compiles the pattern
 * with flags built from the constructor booleans, and writes the outcome as HTML into a result
 * label. Matching runs on every change to the test text and on the Test button or F2. Save stores
 * the edited expression in newRegex and closes the dialog. getNewRegex stays null unless Save is
 * used on a writable field. The passed-in field itself is never written here.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.misc.properties.RegexHelper;
import com.vaadin.data.HasValue;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TestRegexDialog extends Window {

    private static final String STYLENAME_REGEXP_TEST_FORM = "regexp-test-form";
    /**
     * Used only for its read-only state, which decides whether Save is enabled and whether a click
     * records the expression.
     */
    private final TextField expressionField;
    private final boolean caseInsensitive;
    private final boolean multiline;
    private final boolean dotall;
    private final boolean matchEntireInput;
    private final TextField regexField;
    private final TextArea testField;
    private final Label testResult;
    /**
     * Set only by saveButtonClick, and only when expressionField is writable; otherwise it stays
     * null.
     */
    private String newRegex;

    public TestRegexDialog(final TextField expressionField, final String propertyName, final String matchingInfo,
            final boolean caseInsensitive, final boolean multiline, final boolean dotall, final boolean matchEntireInput) {
        super();
        this.expressionField = expressionField;
        this.caseInsensitive = caseInsensitive;
        this.multiline = multiline;
        this.dotall = dotall;
        this.matchEntireInput = matchEntireInput;

        configureDialog(propertyName);

        VerticalLayout vl = new VerticalLayout();

        // These three fields must exist before makeInnerLayout and makeButtonsLayout run, because
        // those methods place them and the listeners read them.
        regexField = makeRegexInputField(expressionField);
        testField = makeTestEntryField();
        testField.addStyleName(STYLENAME_REGEXP_TEST_FORM);
        testResult = makeTestResultField();

        vl.addComponent(makeInnerLayout(matchingInfo));
        vl.addComponent(makeButtonsLayout());

        setContent(vl);
        testField.focus();

        UI.getCurrent().addWindow(this);

        setId("testRegexDialog");
        regexField.setId("expressionInputField");
        testField.setId("testStringInputField");
        testResult.setId("resultField");
    }

    private Panel makeInnerLayout(String matchingInfo) {
        Panel p = new Panel("Regular expression matching");

        VerticalLayout formAllStuff = new VerticalLayout();
        formAllStuff.setSpacing(false);
        formAllStuff.addComponent(createLabel(matchingInfo));
        formAllStuff.addComponent(wrapComponentsInFormlayout());

        p.setContent(formAllStuff);
        return p;
    }

    private HorizontalLayout makeButtonsLayout() {
        HorizontalLayout hl = new HorizontalLayout();
        hl.addComponent(makeTestButton());
        final Button saveButton = makeSaveButton();
        hl.addComponent(saveButton);
        hl.setWidth("100%");
        hl.setComponentAlignment(saveButton, Alignment.MIDDLE_RIGHT);
        return hl;
    }

    private Button makeSaveButton() {
        Button button = new Button("Save Pattern");
        button.addStyleName("primary");
        button.setId("primaryButton");
        // Save is disabled for read-only sources, and saveButtonClick checks the same condition
        // again before recording anything.
        button.setEnabled(!expressionField.isReadOnly());
        button.setDescription("Saves the regular expression, in case it was modified.");
        button.addClickListener((Button.ClickListener & Serializable) this::saveButtonClick);
        return button;
    }

    private Button makeTestButton() {
        Button testButton = new Button("Test (F2)");
        testButton.setId("testRegexButton");
        testButton.addClickListener((Button.ClickListener & Serializable) event -> matchTestString());
        testButton.setClickShortcut(ShortcutAction.KeyCode.F2);
        testButton.setDescription("Press this button to test the text against the expression.");
        return testButton;
    }

    private FormLayout wrapComponentsInFormlayout() {
        FormLayout testFormLayout = new FormLayout();
        testFormLayout.addComponent(regexField);
        testFormLayout.addComponent(testField);
        testFormLayout.addComponent(testResult);
        testFormLayout.setMargin(false);
        return testFormLayout;
    }

    private Label makeTestResultField() {
        Label field = new Label();
        field.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        field.setCaption("Result:");
        field.setContentMode(ContentMode.HTML);
        return field;
    }

    private TextArea makeTestEntryField() {
        TextArea field = new TextArea("Test String:");
        field.setRows(5);
        field.setWordWrap(false);
        field.setWidth("100%");
        field.setDescription("Enter a test string for matching against the regular expression.");
        // Each change to the test text reruns matchTestString, so the result label tracks the
        // input without pressing Test.
        field.addValueChangeListener((HasValue.ValueChangeListener<String> & Serializable) event -> matchTestString());
        return field;
    }

    private TextField makeRegexInputField(TextField field) {
        final TextField inputField = new TextField("Expression:");
        inputField.setWidth("100%");
        inputField.setDescription("The regular expression to be tested.");
        // The dialog starts from the source field's current expression and inherits its read-only
        // state.
        inputField.setValue(field.getValue());
        inputField.setReadOnly(field.isReadOnly());

        // The validator compiles with the same flags as matching. Syntax errors mark the field
        // invalid, with the exception's message.
        inputField.addValidator(value -> {
            try {
                getCompiledPattern((String) value);
            } catch (PatternSyntaxException e) {
                throw new Validator.InvalidValueException("Invalid regular expression syntax: " + e.getMessage());
            }
        });
        return inputField;
    }

    private Label createLabel(String matchingInfo) {
        Label info = new Label();
        info.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        info.setValue(matchingInfo);
        // matchingInfo is rendered as HTML, so callers can pass formatted help text.
        info.setContentMode(ContentMode.HTML);
        return info;
    }

    private void configureDialog(String propertyName) {
        setWidth(600.0f, Sizeable.Unit.PIXELS);
        setCaption("Test " + propertyName);
        setModal(true);
        setResizable(false);
    }

    /**
     * The case flag is passed negated, together with multiline and dotall. PatternSyntaxException
     * is rethrown as InvalidValueException, so matchTestString only needs to catch one exception
     * type.
     */
    public Pattern getCompiledPattern(final String regex) {
        try {
            return Pattern.compile(regex, RegexHelper.flags(!caseInsensitive, multiline, dotall));
        } catch (PatternSyntaxException e) {
            throw new Validator.InvalidValueException("Invalid regular expression syntax: " + e.getMessage());
        }
    }

    private void matchTestString() {
        try {
            final Pattern pattern = this.getCompiledPattern(this.regexField.getValue());

            Matcher matcher = pattern.matcher(testField.getValue());

            StringBuilder sb = new StringBuilder(18);

            // In whole-input mode matches() must cover the entire test string. Otherwise find()
            // counts matches one after another: regex "a" on "banana" reports "3 successful finds"
            // with the OK icon, and zero finds shows the error icon.
            if (matchEntireInput) {
                if (matcher.matches()) {
                    sb.append("MATCH! ").append(image(GuiResources.ICON_VALIDATION_OK));
                } else {
                    sb.append("no match ").append(image(GuiResources.ICON_VALIDATION_ERROR));
                }
            } else {
                int matchCount = 0;
                while (matcher.find()) {
                    matchCount++;
                }
                sb.append(matchCount).append(" successful finds ");
                if (matchCount > 0) {
                    sb.append(image(GuiResources.ICON_VALIDATION_OK));
                } else {
                    sb.append(image(GuiResources.ICON_VALIDATION_ERROR));
                }
            }

            testResult.setValue(sb.toString());
        } catch (Validator.InvalidValueException e) {
            // An invalid pattern shows a warning icon in the result label instead of letting the
            // exception escape the listener.
            testResult.setValue("Pattern invalid " + image(GuiResources.ICON_VALIDATION_WARNING));
        }
    }

    private static String image(final ThemeResource resource) {
        // Builds an inline 16px-high HTML img tag by appending the resource's string form to a
        // fixed theme path, for use in the HTML-mode result label.
        return "<img src=\"VAADIN/themes/medusa/" + resource + "\" height=\"16px\" style=\"vertical-align: inherit;\"/>";
    }

    /**
     * The window is closed in every case, but the edited expression is kept only when the source
     * field is writable.
     */
    public void saveButtonClick(Button.ClickEvent event) {
        if (!expressionField.isReadOnly()) {
            newRegex = regexField.getValue();
        }
        UI.getCurrent().removeWindow(this);
    }

    public String getNewRegex() {
        return newRegex;
    }

}
