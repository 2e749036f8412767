/*
 * Edits a list of plain strings as a table with one editable text field per row, a delete icon per
 * row when the property is writable, and an add-row icon. The list is held by the
 * ConfigurableProperty. Each insert, delete or drag-and-drop reorder builds a new list, writes it
 * to the property and calls setInternalValue, which rebuilds every row. textFields mirrors the
 * rows in table order and is the only source of getValue. Each row's item id is its own TextField,
 * which lets drop and the delete icons find their row.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.SourceIs;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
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

@SuppressWarnings({"java:S110"}) // Disable checks for Sonar because of Vaadin hierarchy
public class MedusaStringListField extends AbstractMedusaListField<StringListProperty, Object> implements DropHandler {
    // Clicks go to click(), which appends an empty row; updateUI hides the icon for read-only
    // properties.
    private final Image newRowIcon = makeIcon(GuiResources.ICON_INSERT_ROW, "Add new row.", "with-hand", this);

    /**
     * The list of text fields currently shown by the table. {@code null} means, that the list is {@code null} and the table is not shown.
     */
    private List<TextField> textFields;
    
    @SuppressFBWarnings(
                value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public MedusaStringListField(PropertyAdapter<StringListProperty> propertyAdapter) {
        super(propertyAdapter, true);
        newRowIcon.addStyleName("newRowIcon");
        getIconLayout().addComponent(newRowIcon);
    }

    @Override
    public AbstractField<Object> createInnerField() {
        // Page length 0 lets the table show every row without its own scrollbar until
        // setInternalValue caps it at 50. ROW drag mode with this as drop handler routes
        // reordering to drop().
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
        // Icons and validation are refreshed once the superclass has rebound the data source.
        super.setPropertyDataSource(newDataSource);
        updateUiAndValidate();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setInternalValue(Object newValue) {
        // Each call clears all rows and rebuilds them from newValue, keeping textFields in step
        // with the table.
        Table table = (Table) getInnerField();
        table.removeAllItems();
        if (newValue != null) {
            Validate.isTrue(newValue instanceof List<?>, "Expected a List<String> object.");
            List<String> stringList = (List<String>) newValue;
            // Over 50 entries the table shows a 50-row scrolling viewport; for example, 80 strings
            // still show 50 rows.
            if (stringList.size() > 50) {
                table.setPageLength(50);
            }
            boolean readonly = getConfigurableProperty().isReadOnly();
            textFields = new ArrayList<>();
            for (String s : stringList) {
                TextField text = new TextField();
                text.setWidth("100%");
                text.setImmediate(true);
                // The text is set before the listener is added, so building a row does not write
                // back to the property.
                text.setBuffered(false);
                text.setValue(s);
                text.addValueChangeListener(this);
                text.setReadOnly(readonly);
                HorizontalLayout actions = new HorizontalLayout();
                // Read-only rows get no delete icon; the field keeps its text as data so the click
                // handler can read it from the event source.
                if (!readonly) {
                    Image deleteIcon = makeIcon(
                            GuiResources.ICON_DELETE_RECORD,
                            "Delete this row.",
                            "with-hand",
                            (MouseEvents.ClickListener & Serializable) event -> {
                                Image source = (Image) event.getSource();
                                // deleteString removes the first list entry equal to this text, so
                                // with duplicates the earliest equal entry is removed.
                                deleteString(((TextField) source.getData()).getValue());
                            });
                    deleteIcon.setData(text);
                    deleteIcon.addStyleName("deleteRowIcon");
                    actions.addComponent(deleteIcon);
                }
                // The field doubles as item id, so drop() can cast item ids back to fields.
                table.addItem(new Object[] {text, actions}, text);
                textFields.add(text);
            }
        } else {
            // Null hides the table via updateUI; an empty list shows an empty table.
            textFields = null;
        }

        table.addStyleName("multiValueTable");
        updateUiAndValidate();

    }

    @Override
    protected void updateUI(ConfigurableProperty property) {
        boolean readonly = property.isReadOnly();
        // Read-only hides the add icon and disables drag reordering; the table is visible only
        // while a list exists.
        newRowIcon.setVisible(!readonly);
        ((Table) getInnerField()).setDragMode(!readonly ? Table.TableDragMode.ROW : Table.TableDragMode.NONE);
        getInnerField().setVisible(textFields != null);
        addCommonIconsForProperty(property);
    }

    @Override
    public Object getValue() {
        // Returns a fresh list of the fields' current text, which callers may modify; null while
        // no list is shown.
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
        // One field edit rewrites the whole list into the property.
        getConfigurableProperty().setValue(getValue());
        updateUiAndValidate();
    }

    @Override
    public void click(MouseEvents.ClickEvent event) {
        super.click(event);
        // After the superclass handles the click, each branch rebuilds the rows from the
        // property's current value; overriding with no list adds one empty row to edit.
        if (event.getSource() == getInheritIcon()) {
            setInternalValue(getConfigurableProperty().getValue());
        } else if (event.getSource() == getOverrideIcon()) {
            setInternalValue(getConfigurableProperty().getValue());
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
        // Not null here, as delete icons exist only while a list is shown.
        List<String> stringList = getListValue();
        stringList.remove(s);
        getConfigurableProperty().setValue(stringList);
        setInternalValue(stringList);
    }

    /**
     * Insert a new empty row into the list and focus the new field.
     */
    protected void insertNewRow() {
        // A null list starts fresh, so the first insert gives [""]; textFields then has at least
        // one entry for getLast().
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
        DataBoundTransferable t = (DataBoundTransferable) dropEvent.getTransferable();
        AbstractSelect.AbstractSelectTargetDetails dropData = ((AbstractSelect.AbstractSelectTargetDetails) dropEvent.getTargetDetails());
        // targetField is null when the drop lands outside any row; dropping onto the source row is
        // ignored.
        TextField sourceField = (TextField) t.getItemId();
        TextField targetField = (TextField) dropData.getItemIdOver();

        if (!sourceField.equals(targetField) && (targetField != null)) {
            List<String> stringList = getListValue();
            // Example: [a,b,c], dragging b (1) onto c (2): remove gives [a,c], add at 2 gives
            // [a,c,b].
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
        // Only drags from this field's own table are accepted.
        return new SourceIs(getInnerField());
    }

    @Override
    protected Component initContent() {
        // The undefine button is added before the superclass builds the content.
        addUndefinePropertyButton();
        getDefaultIcon().addStyleName("table-default-icon");
        return super.initContent();
    }

}
