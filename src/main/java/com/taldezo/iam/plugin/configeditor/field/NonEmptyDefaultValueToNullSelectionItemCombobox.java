/*
 * Combo box that trims string items, drops blank ones, and shows the null selection when the bound
 * ConfigurableProperty's value comes from its default. Binding wraps the data source with a mapper
 * through ValueMapperPropertyAdapter, falling back to the original source when no adapter is
 * returned.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.ComboBox;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Override this class when a non-empty value can come from the ConfigurableProperty default. The value of this field will be mapped to null for display.
 */
class NonEmptyDefaultValueToNullSelectionItemCombobox extends ComboBox {
    @Override
    public Item addItem(Object itemId) throws UnsupportedOperationException {
        // Only String ids are trimmed and filtered; other ids are added unchanged.
        if (itemId instanceof String) {
            return addItemIfNotBlank((String) itemId);
        } else {
            return super.addItem(itemId);
        }
    }

    private Item addItemIfNotBlank(String itemId) {
        // For example, "  abc " is added as "abc", while "   " adds nothing and returns null.
        String newItemId = itemId.trim();
        if (StringUtils.isNotBlank(newItemId)) {
            return super.addItem(newItemId);
        }
        return null;
    }

    @Override
    public void setPropertyDataSource(Property newDataSource) {
        // An empty Optional means the plain data source is used without mapping.
        Optional<Property<?>> adapter = ValueMapperPropertyAdapter.fromPropertyDataSource(newDataSource, this::defaultValueToNullMapper);
        super.setPropertyDataSource(adapter.orElse(newDataSource));
    }

    private Object defaultValueToNullMapper(ConfigurableProperty configurableProperty) {
        // A value taken from the default maps to null, so the box shows no explicit selection; any
        // other value is passed through.
        if (configurableProperty.isValueFromDefault()) {
            return null;
        }
        return configurableProperty.getValue();
    }
}
