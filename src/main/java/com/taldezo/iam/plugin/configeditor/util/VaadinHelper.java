package com.taldezo.iam.plugin.configeditor.util;

import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;

public final class VaadinHelper {
    private VaadinHelper() {}

    /**
     * Sets the value of the named property of the item, typed by the given value.
     */
    public static <T> void setPropertyValue(Item item, String propertyName, T value) {
        // The cast to T is unchecked; a value of the wrong type fails only at setValue or later.
        // An unknown property name gives null here.
        Property<T> property = item.getItemProperty(propertyName);
        property.setValue(value);
    }
}
