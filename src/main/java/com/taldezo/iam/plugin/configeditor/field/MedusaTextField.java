/*
 * Edits a single string value in a one-line text field that is bound directly to the data source.
 * Null is shown as an empty text. Each change first goes through
 * propagateNullValueIfFieldIsUndefined and then through the superclass handling.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.TextField;

import java.lang.annotation.Annotation;

/**
 * Input field to be used when the property expects a single String value.
 */
@SuppressWarnings("java:S110") // Disable checks for Sonar because of Vaadin hierarchy
public class MedusaTextField extends MedusaField<Annotation, String> {

    public MedusaTextField(PropertyAdapter<? extends Annotation> propertyAdapter) {
        super(propertyAdapter);
    }

    @Override
    public AbstractField<String> createInnerField() {
        TextField field = new TextField();
        field.setWidth("100%");
        field.setImmediate(true);
        field.setBuffered(false);
        // Unbuffered and immediate, so each edit reaches the bound property at once.
        field.setNullRepresentation("");
        return field;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void setPropertyDataSource(Property newDataSource) {
        // Binding goes to the inner TextField, and getPropertyDataSource reads it back from there.
        getInnerField().setPropertyDataSource(newDataSource);
        updateUiAndValidate();
    }

    @Override
    public Property<?> getPropertyDataSource() {
        return getInnerField().getPropertyDataSource();
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        propagateNullValueIfFieldIsUndefined();
        super.valueChange(event);
    }

}
