/*
 * Boolean property field backed by a Vaadin CheckBox. The data source is bound straight to the
 * checkbox, and each binding or click re-runs updateUiAndValidate so the UI matches the current
 * value.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.vaadin.event.MouseEvents;
import com.vaadin.ui.Component;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.CheckBox;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class MedusaCheckBoxField extends MedusaField<BooleanProperty, Boolean> {

    @SuppressFBWarnings(
            value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public MedusaCheckBoxField(PropertyAdapter<BooleanProperty> propertyAdapter) {
        super(propertyAdapter);

        //Set the field to use the minimal width needed
        getFieldLayout().setWidthUndefined();
    }

    @Override
    public AbstractField<Boolean> createInnerField() {
        CheckBox field = new CheckBox();
        // Immediate and unbuffered, so a toggle is written to the bound property straight away
        // instead of waiting for a commit.
        field.setImmediate(true);
        field.setBuffered(false);
        return field;
    }

    @Override
    public void setPropertyDataSource(Property newDataSource) {
        getInnerField().setPropertyDataSource(newDataSource);

        updateUiAndValidate();
    }

    @Override
    public Property<?> getPropertyDataSource() {
        return getInnerField().getPropertyDataSource();
    }

    @Override
    public void click(MouseEvents.ClickEvent event) {
        super.click(event);

        // Re-binding the same data source triggers the UI refresh and validation after the click
        // has been handled.
        setPropertyDataSource(getPropertyDataSource());
    }

    @Override
    protected void addUndefinePropertyButton() {
        // Mandatory properties cannot be undefined, so they get no undefine icon.
        if (!getConfigurableProperty().isMandatory()) {
            getFieldLayout().addComponent(getUndefinePropertyIcon());
            getFieldLayout().setExpandRatio(getUndefinePropertyIcon(), 40);
        }
    }

    @Override
    protected Component initContent() {
        // Runs before super.initContent, so the undefine icon is already in the field layout when
        // the content is returned.
        addUndefinePropertyButton();

        return super.initContent();
    }
}
