/*
 * Edits a list of strings picked from a fixed set of constants, showing each entry as a table row
 * with a combo box and, when editable, a delete icon. A toolbar icon adds rows, and dragging a row
 * reorders the list. setInternalValue rebuilds the table and the comboBoxes list from a
 * List<String>. getValue reads the list back from those combo boxes in row order, so comboBoxes is
 * the state that both the display and the value rest on. Delete, insert and drop write the new
 * list to the configurable property first and then rebuild the rows, while a combo change only
 * writes and revalidates.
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
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Table;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;

public class MedusaEnumListField extends AbstractMedusaListField<StringListProperty,Object> implements DropHandler {
    /**
     * One combo box per row, in list order. Null means the property has no value and the table is
     * hidden, which is distinct from an empty list.
     */
    private List<ComboBox> comboBoxes;
    private final Image newRowIcon;
    private final String[] constantValues;

    @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public MedusaEnumListField(PropertyAdapter<StringListProperty> propertyAdapter,
                               String[] constantValues) {
        super(propertyAdapter, true);
        // The array is copied, so later changes to the caller's array do not alter the options.
        this.constantValues = Arrays.copyOf(constantValues, constantValues.length);

        // tool bar
        newRowIcon = makeIcon(GuiResources.ICON_INSERT_ROW, "Add new row.", "with-hand", this);
        newRowIcon.addStyleName("newRowIcon");
        getIconLayout().addComponent(newRowIcon);
    }

    @Override
    public AbstractField<Object> createInnerField() {
        Table table = new Table();
        table.setWidth("100%");
        // A page length of 0 shows every row without scrolling. setInternalValue switches to 50
        // for long lists.
        table.setPageLength(0);
        table.setColumnReorderingAllowed(false);
        table.setSelectable(false);
        // Each cell holds the combo box itself. setInternalValue also uses that box as the row's
        // item id, which drop relies on.
        table.addContainerProperty("String", ComboBox.class, null);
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
    public void setPropertyDataSource(Property newDataSource) {
        super.setPropertyDataSource(newDataSource);
        updateUiAndValidate();
    }

    private ComboBox createComboBox(String value) {
        ComboBox cb = new NonEmptyDefaultValueToNullSelectionItemCombobox();
        cb.setWidth("100%");
        cb.setImmediate(true);
        cb.setBuffered(false);
        cb.setInvalidAllowed(false);
        cb.setNewItemsAllowed(false);
        cb.setNullSelectionAllowed(true);
        cb.setFilteringMode(FilteringMode.CONTAINS);
        // With no constants, the box has no items and nothing is selected, so the row reads back
        // as null.
        if (!ArrayUtils.isEmpty(constantValues)) {
            Arrays.stream(constantValues)
                    .forEach(val-> cb.addItem(val));
            cb.select(value);
        }
        // The listener is added after select, so the initial selection does not fire valueChange
        // back into the property.
        cb.addValueChangeListener(this);
        return cb;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setInternalValue(Object newValue) {
        Table table = (Table) getInnerField();
        table.addStyleName("multiValueTable");
        // Every call rebuilds all rows from scratch and replaces the previous combo boxes.
        table.removeAllItems();

        if (newValue != null) {
            Validate.isTrue(newValue instanceof List, "Expected a List<String> object.");
            List<String> listValue = (List<String>) newValue;
            // For example, 60 entries show 50 rows at once with scrolling.
            if (listValue.size() > 50) {
                table.setPageLength(50);
            }
            boolean readonly = getConfigurableProperty().isReadOnly();

            comboBoxes = new ArrayList<>();
            for (String str : listValue) {
                ComboBox cb = createComboBox(str);
                cb.setReadOnly(readonly);
                HorizontalLayout actionLayout = new HorizontalLayout();
                if (!readonly) {
                    Image deleteIcon = makeIcon(GuiResources.ICON_DELETE_RECORD, "Delete this row.",
                            "with-hand", (MouseEvents.ClickListener & Serializable)event -> {
                                Image source = (Image) event.getSource();
                                // The row is found through the combo box stored in the icon's
                                // data, but deletion goes by its current value.
                                deleteString((String) ((ComboBox) source.getData()).getValue());
                            });
                    deleteIcon.setData(cb);
                    deleteIcon.addStyleName("deleteRowIcon");
                    actionLayout.addComponent(deleteIcon);
                }
                // The combo box is both the first cell and the item id, so a dragged row's id is
                // its box.
                table.addItem(new Object[] { cb, actionLayout }, cb);
                comboBoxes.add(cb);
            }
        } else {
            comboBoxes = null;
        }

        updateUiAndValidate();
    }

    @Override
    protected void updateUI(ConfigurableProperty configurableProperty) {
        boolean readonly = configurableProperty.isReadOnly();
        newRowIcon.setVisible(!readonly);

        Table table = (Table) getInnerField();
        table.setDragMode(readonly ? Table.TableDragMode.NONE : Table.TableDragMode.ROW);

        // The table is hidden only when there is no value. An empty list still shows an empty
        // table.
        getInnerField().setVisible(comboBoxes != null);
        addCommonIconsForProperty(configurableProperty);
    }

    @Override
    public Object getValue() {
        if (comboBoxes == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (ComboBox cb : comboBoxes) {
            // An entry is null when nothing is selected in that box.
            result.add((String) cb.getValue());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<String> getListValue() {
        return (List<String>) getValue();
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The whole list is pushed on any single change, and the rows are not rebuilt.
        getConfigurableProperty().setValue(getValue());
        updateUiAndValidate();
    }

    @Override
    public void click(MouseEvents.ClickEvent event) {
        super.click(event);
        if (event.getSource() == getInheritIcon()) {
            // The superclass has already handled the click, so the rows are reloaded from the
            // property's resulting value.
            setInternalValue(getConfigurableProperty().getValue());
        } else if (event.getSource() == getOverrideIcon()) {
            setInternalValue(getConfigurableProperty().getValue());
            // Overriding a property that has no value starts the list with one blank row.
            if (getValue() == null)
                insertNewRow();
        } else if (event.getSource() == newRowIcon) {
            insertNewRow();
        } else if (event.getSource() == getUndefinePropertyIcon()) {
            setInternalValue(getConfigurableProperty().getValue());
        }
    }

    protected void deleteString(String str) {
        List<String> listValue = getListValue();
        // List.remove(Object) drops the first equal entry, so with duplicate values the earliest
        // matching row is removed.
        listValue.remove(str);
        getConfigurableProperty().setValue(listValue);
        setInternalValue(listValue);
    }

    protected void insertNewRow() {
        // getValue builds a fresh list, so adding to it does not touch the combo boxes.
        List<String> listValue = getListValue();
        if (listValue == null) {
            listValue = new ArrayList<>();
        }
        listValue.add("");
        getConfigurableProperty().setValue(listValue);
        setInternalValue(listValue);
        scrollToLastLine();
        // setInternalValue has just rebuilt comboBoxes, so the last box belongs to the new row.
        comboBoxes.getLast().focus();
    }

    @Override
    public void drop(DragAndDropEvent dropEvent) {
        DataBoundTransferable t = (DataBoundTransferable) dropEvent.getTransferable();
        AbstractSelect.AbstractSelectTargetDetails dropData = (AbstractSelect.AbstractSelectTargetDetails) dropEvent
                .getTargetDetails();
        ComboBox sourceField = (ComboBox) t.getItemId();
        ComboBox targetField = (ComboBox) dropData.getItemIdOver();
        // Dropping a row onto itself or outside any row changes nothing.
        if (!sourceField.equals(targetField) && targetField != null) {
            List<String> listValue = getListValue();
            int idxOld = comboBoxes.indexOf(sourceField);
            int idxNew = comboBoxes.indexOf(targetField);
            // The entry is removed first, then inserted at the target's old index. For [a,b,c],
            // dragging a onto c gives [b,c] and then [b,c,a]. Dragging c onto a gives [a,b] and
            // then [c,a,b].
            listValue.remove(idxOld);
            listValue.add(idxNew, (String) sourceField.getValue());
            getConfigurableProperty().setValue(listValue);
            setInternalValue(listValue);
        }
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // Only rows dragged from this field's own table are accepted.
        return new SourceIs(getInnerField());
    }

    @Override
    protected Component initContent() {
        // The undefine button and the default icon's style are set up before the superclass builds
        // the layout.
        addUndefinePropertyButton();
        Image defaultIcon = getDefaultIcon();
        defaultIcon.addStyleName("table-default-icon");
        return super.initContent();
    }
}
