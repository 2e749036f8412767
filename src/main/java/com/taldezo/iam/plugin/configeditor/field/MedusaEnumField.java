/*
 * Selection field backed by a filtering ComboBox, filled either from plain strings or from enum
 * constants. The property's default value is listed first with a " - DEFAULT" suffix and
 * registered as the null-selection item, so picking it selects no value. Depending on
 * allowNewItems, the combobox either accepts typed values, marked by a plus icon, or allows typing
 * only while nothing is selected.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Image;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.IndexedContainer;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.ComboBox;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.annotation.Annotation;
import java.util.Optional;

public class MedusaEnumField extends MedusaField<Annotation, Object> {

    private static final String PLUS_ICON_TOOLIP = "Add a new value by entering it in the field.";
    private static final String DEFAULT_SUFFIX = " - DEFAULT";
    private final boolean allowNewItems;

    @SuppressFBWarnings(
            value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public MedusaEnumField(PropertyAdapter<? extends Annotation> propertyAdapter, boolean allowNewItems) {
        super(propertyAdapter);
        this.allowNewItems = allowNewItems;

        // These settings depend on allowNewItems, so they are applied after it is assigned. They
        // override the new-item defaults set in createInnerField.
        ComboBox innerField = (ComboBox) getInnerField();
        setInnerFieldProperties(innerField);
        handleNewItemsAllowed(innerField);
    }

    @Override
    public AbstractField<Object> createInnerField() {
        // Defaults to a closed list that allows an empty selection and filters options by
        // substring. setInnerFieldProperties may reopen it for new items.
        ComboBox field = new NonEmptyDefaultValueToNullSelectionItemCombobox();

        field.setWidth("100%");
        field.setImmediate(true);
        field.setBuffered(false);
        field.setInvalidAllowed(false);
        field.setNewItemsAllowed(false);
        field.setNullSelectionAllowed(true);
        field.setFilteringMode(FilteringMode.CONTAINS);

        return field;
    }

    public void fillStrings(String[] allowedValues) {
        AbstractSelect box = (AbstractSelect) getInnerField();

        // A fresh container replaces any earlier options on each call.
        IndexedContainer container = new IndexedContainer();
        box.setContainerDataSource(container);
        for (String value : allowedValues) {
            // For allowed values {"A", "B"} with default "B", the loop adds "A" and then inserts
            // "B - DEFAULT" at index 0, giving the list "B - DEFAULT", "A".
            if (equalsDefaultValue(value)) {
                String nullItemId = value + DEFAULT_SUFFIX;
                container.addItemAt(0, nullItemId);
                box.setNullSelectionItemId(nullItemId);
            } else {
                container.addItem(value);
            }
        }
    }

    public void fillEnums(Enum<?>[] enumConstants) {
        AbstractSelect box = (AbstractSelect) getInnerField();

        IndexedContainer container = new IndexedContainer();
        box.setContainerDataSource(container);
        for (Enum<?> enumConstant : enumConstants) {
            // Unlike fillStrings, the constant itself stays the item id and only its caption gets
            // the suffix, so selected values remain enum constants.
            String caption = EnumPropertyTranslator.getDisplayValue(enumConstant);
            if (equalsDefaultValue(enumConstant)) {
                container.addItemAt(0, enumConstant);
                box.setNullSelectionItemId(enumConstant);
                box.setItemCaption(enumConstant, caption + DEFAULT_SUFFIX);
            } else {
                container.addItem(enumConstant);
                box.setItemCaption(enumConstant, caption);
            }
        }
    }

    @Override
    public void setPropertyDataSource(Property newDataSource) {
        getInnerField().setPropertyDataSource(newDataSource);

        // With new items allowed, an explicitly set value that does not come from the default is
        // added as an item. This lets a typed value outside the list still show as selected.
        if (allowNewItems && newDataSource != null && newDataSource.getValue() != null && !getPropertyAdapter().isValueFromDefault()) {
            ((AbstractSelect) getInnerField()).addItem(newDataSource.getValue());
        }

        updateUiAndValidate();
    }

    @Override
    public Property<?> getPropertyDataSource() {
        return getInnerField().getPropertyDataSource();
    }

    @Override
    protected boolean equalsDefaultValue(Object value) {
        Optional<?> optionalDefault = getPropertyAdapter().getDefaultValue();
        // With no default value, nothing is treated as the default.
        if (optionalDefault.isPresent()) {
            return optionalDefault.get().equals(value);
        }
        return false;
    }

    private void handleNewItemsAllowed(ComboBox select) {
        if (allowNewItems) {
            enableAllowNewItems();
        } else {
            disableTextInput(select);
        }
    }

    private void disableTextInput(ComboBox select) {
        select.addValueChangeListener(new EnumFieldValueChangeListener(select));
    }

    private void setInnerFieldProperties(ComboBox select) {
        select.setNewItemsAllowed(allowNewItems);
        select.setInvalidAllowed(allowNewItems);
        // Unlisted values are both accepted and committed only when new items are allowed.
        select.setInvalidCommitted(allowNewItems);
    }

    private void enableAllowNewItems() {
        Image plusIcon =
                makeIcon(GuiResources.ICON_PLUS, PLUS_ICON_TOOLIP, null, null);
        plusIcon.addStyleName("plusIcon");

        getFieldLayout().addComponent(plusIcon);
        getFieldLayout().setComponentAlignment(plusIcon, Alignment.MIDDLE_LEFT);
    }

    private static final class EnumFieldValueChangeListener implements Property.ValueChangeListener {

        private final ComboBox select;

        private EnumFieldValueChangeListener(ComboBox select) {
            this.select = select;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // Typing is allowed only while no value is selected. Once a value is chosen, the box
            // acts as a plain drop-down.
            select.setTextInputAllowed(event.getProperty().getValue() == null);
        }
    }
}
