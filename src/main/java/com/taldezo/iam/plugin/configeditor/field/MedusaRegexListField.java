/*
 * Edits a list of regular-expression strings as a table with one editable text field per row and
 * per-row action icons: one to test the expression in a dialog and, when the property is writable,
 * one to delete the row. The list itself is held by the ConfigurableProperty. Every insert, delete
 * or drag-and-drop reorder builds a new list, writes it to the property and then calls
 * setInternalValue, which rebuilds every row from that list. The textFields list mirrors the rows
 * in table order and is the only source of getValue. Each row's item id is its TextField, which is
 * how drop and the icon handlers find their row.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.rendering.VaadinRegexListPropertyRenderer;
import com.taldezo.iam.plugin.configeditor.ui.dialog.TestRegexDialog;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.misc.processor.RegexListPropertyProcessor;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.SourceIs;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.event.DataBoundTransferable;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

/** List component for regular expressions. */
@SuppressWarnings("java:S110") // Disable checks for Sonar because of Vaadin hierarchy
public class MedusaRegexListField extends AbstractMedusaListField<RegexListProperty, Object> implements DropHandler {
    /**
     * Passing this as the click listener routes clicks to click(), which appends an empty row;
     * updateUI hides the icon when the property is read-only.
     */
    private final Image newRowIcon = makeIcon(GuiResources.ICON_INSERT_ROW, "Add new row.", "with-hand", this);

    /**
     * The list of text fields currently shown by the table. {@code null} means, that the list is {@code null} and the table is not shown.
     */
    private List<TextField> textFields;

    /**
     * newRowIcon is already initialized when the constructor body runs, because field initializers
     * run right after super(...) returns.
     */
    @SuppressFBWarnings(
            value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public MedusaRegexListField(PropertyAdapter<RegexListProperty> propertyAdapter) {
        super(propertyAdapter, true);
        newRowIcon.addStyleName("newRowIcon");
        getIconLayout().addComponent(newRowIcon);
    }

    @Override
    public AbstractField<Object> createInnerField() {
        // A page length of 0 lets the Vaadin 7 table grow to show every row without its own
        // scrollbar; setInternalValue switches to 50 rows for longer lists. The text column takes
        // all spare width, and ROW drag mode with this as drop handler enables reordering through
        // drop().
        Table table = new Table();
        table.setWidth("100%");
        table.setPageLength(0);
        table.setColumnReorderingAllowed(false);
        table.setSelectable(false);
        table.addContainerProperty("String", TextField.class, null);
        table.setColumnExpandRatio("String", 1.0f);
        table.addContainerProperty("Actions", HorizontalLayout.class, null);
        table.setDragMode(Table.TableDragMode.ROW);
        table.setDropHandler(this);
        table.addStyleName("medusa-noscroll");

        return table;
    }

    @Override
    public Class<?> getType() {
        return List.class;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void setPropertyDataSource(Property newDataSource) {
        // Refreshes icons and validation once the superclass has rebound the data source.
        super.setPropertyDataSource(newDataSource);
        updateUiAndValidate();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setInternalValue(Object newValue) {
        // Each call discards all rows and rebuilds them from newValue, so the table rows and
        // textFields always stay in the same order.
        Table table = (Table) getInnerField();
        table.removeAllItems();
        table.addStyleName("multiValueTable");
        if (newValue != null) {
            Validate.isTrue(
                    newValue instanceof List<?>,
                    "Expected a List<String> object.");
            List<String> stringList = (List<String>) newValue;
            // For more than 50 entries the table shows 50 rows at a time and scrolls; for example,
            // 51 strings give a 50-row viewport.
            if (stringList.size() > 50) {
                table.setPageLength(50);
            }
            // Read-only decides whether each field is editable and whether its row gets a delete
            // icon; the test icon is added either way.
            boolean readonly = getConfigurableProperty().isReadOnly();
            textFields = new ArrayList<TextField>();
            for (String s : stringList) {
                TextField text = new TextField();
                text.setWidth("100%");
                text.setImmediate(true);
                text.setBuffered(false);
                // The initial text is set before this is registered as listener, so filling a row
                // does not write back to the property.
                text.setValue(s);
                text.addValueChangeListener(this);
                text.setReadOnly(readonly);
                HorizontalLayout actions = new HorizontalLayout();
                actions.addComponent(createTestExpressionIcon(text));
                if (!readonly) {
                    actions.addComponent(createDeleteIcon(text));
                }
                // The TextField is both the first cell and the item id, so drop() can cast item
                // ids back to fields and find their index in textFields.
                table.addItem(new Object[] {text, actions}, text);
                textFields.add(text);
            }
        } else {
            // A null value leaves the table empty and hidden by updateUI, while an empty list
            // shows an empty table.
            textFields = null;
        }
        updateUiAndValidate();
    }

    /**
     * The row's field is stored as the icon's data and read back from the click event's source.
     * The intersection cast makes the lambda Serializable, as Vaadin may serialize components with
     * the session.
     */
    private Image createTestExpressionIcon(TextField text) {
        Image testIcon = makeIcon(
                GuiResources.ICON_TEST,
                "Test the regular expression.",
                "with-hand",
                (MouseEvents.ClickListener & Serializable) event -> openDialogToTestExpression((TextField) ((Image) event.getSource()).getData()));
        testIcon.addStyleName("regexTestIcon");
        testIcon.setData(text);
        return testIcon;
    }

    /**
     * Deletion goes by the field's current text: deleteString removes the first list entry equal
     * to it, so with duplicate strings the earliest matching entry goes.
     */
    private Image createDeleteIcon(TextField text) {
        Image deleteIcon = makeIcon(
                GuiResources.ICON_DELETE_RECORD,
                "Delete this row.",
                "with-hand",
                (MouseEvents.ClickListener & Serializable) event -> {
                    Image image = (Image) event.getSource();
                    deleteString(((TextField) image.getData()).getValue());
                });
        deleteIcon.addStyleName("deleteRowIcon");
        deleteIcon.setData(text);
        return deleteIcon;
    }

    @Override
    protected void updateUI(ConfigurableProperty property) {
        // Read-only hides the add-row icon and turns off drag reordering; the table is visible
        // only while textFields is not null.
        boolean readonly = property.isReadOnly();
        newRowIcon.setVisible(!readonly);
        ((Table) getInnerField()).setDragMode(!readonly ? Table.TableDragMode.ROW : Table.TableDragMode.NONE);
        getInnerField().setVisible(textFields != null);
        addCommonIconsForProperty(property);
    }

    /**
     * Open an edit dialog.
     * @param expressionField  the text field that contains the regular expression.
     */
    private void openDialogToTestExpression(TextField expressionField) {
        RegexListProperty regexProperty = getPropertyAdapter().getFieldAnnotation();
        // If the lookup throws InitializeException, caseSensitive stays false and the dialog is
        // opened with ignore-case set.
        boolean caseSensitive = false;
        try {
            caseSensitive = RegexListPropertyProcessor.isMatchingCaseSensitive(
                    getPropertyAdapter().getPluginConfiguration().getPluginClass(),
                    regexProperty,
                    getPropertyAdapter().getConfigPropertyName(),
                    getPropertyAdapter().getPluginConfiguration(),
                    getPropertyAdapter().getConfigurationEnvironment(),
                    getPropertyAdapter().getConfigurationContext());
        } catch (InitializeException e) {
            // ignore
        }

        // Regex flags for the dialog come from the field's RegexListProperty annotation.
        TestRegexDialog dialog = new TestRegexDialog(
                expressionField,
                getPropertyAdapter().getDisplayName(),
                VaadinRegexListPropertyRenderer.getRegexpInfos(regexProperty),
                !caseSensitive, // ignore case = !caseSensitive
                regexProperty.isMultiLine(),
                regexProperty.useDotAll(),
                regexProperty.matchAgainstWholeInput());
        // On close the listener copies an edited expression into the row's field, which fires
        // valueChange and so writes the list back to the property.
        dialog.addCloseListener(new RegexDialogCloseListener(expressionField, dialog));
    }

    @Override
    public Object getValue() {
        // A new list is built from the fields' current text on each call, so deleteString,
        // insertNewRow and drop can change it without touching the rows; null while no list is
        // shown.
        if (textFields == null) {
            return null;
        }
        List<String> stringList = new ArrayList<String>();
        for (TextField text : textFields) {
            stringList.add(text.getValue());
        }
        return stringList;
    }

    /**
     * @return the value as a list of Strings.
     */
    @SuppressWarnings("unchecked")
    public List<String> getListValue() {
        return (List<String>) getValue();
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // A single field edit rewrites the whole list, read back from all rows, into the property.
        getConfigurableProperty().setValue(getValue());
        updateUiAndValidate();
    }

    @Override
    public void click(MouseEvents.ClickEvent event) {
        // The superclass handles the click first; each branch then rebuilds the rows from the
        // property's current value.
        super.click(event);
        if (event.getSource() == getInheritIcon()) {
            setInternalValue(getConfigurableProperty().getValue());
        } else if (event.getSource() == getOverrideIcon()) {
            setInternalValue(getConfigurableProperty().getValue());
            // If overriding leaves no list, an empty row is added so there is something to edit.
            if (getValue() == null) {
                insertNewRow();
            }
        } else if (event.getSource() == newRowIcon) {
            insertNewRow();
        } else if (event.getSource() == getUndefinePropertyIcon()) {
            setInternalValue(getConfigurableProperty().getValue());
        }
    }

    /**
     * Delete the given String from the list.
     * @param s  the string to delete
     */
    protected void deleteString(String s) {
        // The list is not null here because delete icons exist only on rows of a shown list.
        List<String> stringList = getListValue();
        stringList.remove(s);
        getConfigurableProperty().setValue(stringList);
        setInternalValue(stringList);
    }

    /**
     * Insert a new empty row into the list and focus the new field.
     */
    protected void insertNewRow() {
        // With no list yet, a new one is started; for example, null becomes [""] and one empty row
        // is shown. setInternalValue then fills textFields with at least that row, so getLast()
        // finds the new field.
        List<String> stringList = getListValue();
        if (stringList == null) {
            stringList = new ArrayList<String>();
        }
        stringList.add("");
        getConfigurableProperty().setValue(stringList);
        setInternalValue(stringList);
        scrollToLastLine();
        textFields.getLast().focus();
    }

    /**
     * Drop handler used when items in the table are moved with drag and drop.
     * Moves items in the list.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void drop(DragAndDropEvent dropEvent) {
        // Item ids are the row TextFields set in setInternalValue; targetField is null when the
        // drop lands outside any row, and a drop onto the source row is ignored.
        DataBoundTransferable t = (DataBoundTransferable) dropEvent.getTransferable();
        AbstractSelect.AbstractSelectTargetDetails dropData = ((AbstractSelect.AbstractSelectTargetDetails) dropEvent.getTargetDetails());
        TextField sourceField = (TextField) t.getItemId();
        TextField targetField = (TextField) dropData.getItemIdOver();

        if (!sourceField.equals(targetField) && (targetField != null)) {
            List<String> stringList = getListValue();
            // Indexes come from textFields, which is in list order. Example: [a,b,c], dragging a
            // (0) onto c (2): remove gives [b,c], add at 2 gives [b,c,a]; dragging c (2) onto a
            // (0): remove gives [a,b], add at 0 gives [c,a,b].
            int srcIndex = textFields.indexOf(sourceField);
            int targetIndex = textFields.indexOf(targetField);
            stringList.remove(srcIndex);
            stringList.add(targetIndex, sourceField.getValue());
            getConfigurableProperty().setValue(stringList);
            setInternalValue(stringList);
        }
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // Only drags that start in this field's own table are accepted.
        return new SourceIs(getInnerField());
    }

    @Override
    protected Component initContent() {
        // The undefine button is added before the superclass builds the content.
        addUndefinePropertyButton();
        getDefaultIcon().addStyleName("table-default-icon");
        return super.initContent();
    }

    @Override
    protected boolean isUndefineButtonVisible() {
        // The undefine button is shown only when the superclass allows it and the property holds a
        // non-null value.
        return super.isUndefineButtonVisible() && getConfigurableProperty().getValue() != null;
    }

    /**
     * Copies a non-null regex from the closed test dialog into the row's field; a null result
     * leaves the field unchanged.
     */
    private static final class RegexDialogCloseListener implements Window.CloseListener {
        private final TextField expressionField;
        private final TestRegexDialog dialog;

        private RegexDialogCloseListener(TextField expressionField, TestRegexDialog dialog) {
            this.expressionField = expressionField;
            this.dialog = dialog;
        }

        @Override
        public void windowClose(Window.CloseEvent e) {
            if (dialog.getNewRegex() != null) {
                expressionField.setValue(dialog.getNewRegex());
            }
        }
    }
}
