/*
 * Builds a vertical form of Vaadin fields for one plugin configuration item, sending each
 * property's field either to a plain form layout or to a grouped layout, depending on whether the
 * property carries a group annotation. setItemDataSource walks the item's property ids, creates
 * and places a field for each, and binds it through a new FieldGroup. Afterwards each of the two
 * layouts is attached only if it holds components. showPropertyField relies on the item stored by
 * setItemDataSource to open the group that holds a given property, so it must not run before that
 * call.
 */
package com.taldezo.iam.plugin.configeditor.ui.components;

import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.configeditor.data.PluginFieldsFormItem;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.data.fieldgroup.FieldGroup;
import com.vaadin.v7.ui.Field;

public class PluginFieldsForm extends VerticalLayout {

	public static final String PLUGIN_FIELDS_FORM_STYLE = "plugin-fields-form";

	private final GroupFormLayout groupFormLayout;
	private final FormLayout formLayout;

	private PluginFieldsFormItem pluginFieldsFormItem;

	/**
	 * The flag is handed to the group layout and also switches spacing between the two sub-layouts
	 * on or off.
	 */
	public PluginFieldsForm(boolean suitableForContexts) {
		groupFormLayout = new GroupFormLayout(suitableForContexts);
		formLayout = new FormLayout();
		formLayout.addStyleName(PLUGIN_FIELDS_FORM_STYLE);
		// The margin applies to the top and left edges only.
		formLayout.setMargin(new MarginInfo(true, false, false, true));
		setSpacing(suitableForContexts);
		setMargin(false);
	}

	public void setItemDataSource(PluginFieldsFormItem fieldsFormItem) {
		this.pluginFieldsFormItem = fieldsFormItem;
		FieldGroup pluginFieldGroup = new FieldGroup();
		pluginFieldGroup.setItemDataSource(pluginFieldsFormItem);

		for (Object propertyId : pluginFieldsFormItem.getItemPropertyIds()) {
			Field<?> createdField = createAndAddFieldToLayout(propertyId);
			// The field is created and placed first, then bound, so the FieldGroup links its value
			// to the item property of the same id.
			pluginFieldGroup.bind(createdField, propertyId);
		}

		// A layout is attached only when it has fields, so an item with no ungrouped properties
		// shows no empty plain form.
		if (formLayout.getComponentCount() > 0) {
			addComponent(formLayout);
		} else {
			removeComponent(formLayout);
		}
		if (groupFormLayout.getComponentCount() > 0) {
			addComponent(groupFormLayout);
			// Groups declared up front through the Groups annotation may have received no field at
			// all, so they are pruned after the fields have been placed.
			groupFormLayout.removeEmptyGroups();
		} else {
			removeComponent(groupFormLayout);
		}
	}

	private Field<?> createAndAddFieldToLayout(Object propertyId) {
		ConfigurableProperty fieldProperty = getFieldProperty(propertyId);

		Field<?> field = createFieldFromProperty(fieldProperty);

		addFieldToLayout(propertyId, fieldProperty, field);

		return field;
	}

	private void addFieldToLayout(Object propertyId, ConfigurableProperty fieldProperty, Field<?> field) {
		GroupProperty groupProperty = fieldProperty.getGroupPropertyAnnotation();
		if (groupProperty != null) {
			addToGroup(propertyId, field, fieldProperty, groupProperty);
		} else {
			formLayout.addComponent(field);
		}
	}

	private Field<?> createFieldFromProperty(ConfigurableProperty fieldProperty) {
		Field<?> field = fieldProperty.createField();
		field.setCaption(fieldProperty.getDisplayName());
		// A null required error leaves the field with no required-error message.
		field.setRequiredError(null);
		field.setWidth(100, Sizeable.Unit.PERCENTAGE);
		return field;
	}

	public GroupFormLayout getGroupFormLayout() {
		return groupFormLayout;
	}

	private void addToGroup(Object propertyId, Field<?> field, ConfigurableProperty fieldProperty,
			GroupProperty groupProperty) {

		String groupId = groupProperty.groupIdentifier();
		Groups groups = fieldProperty.getGroupsAnnotation();
		MutablePluginConfiguration pc = fieldProperty.getPluginConfiguration();

		// Declared groups are created once, on the first grouped property that carries a Groups
		// annotation; later properties find them already initiated.
		if (!groupFormLayout.isGroupsInitiated() && groups != null) {
			groupFormLayout.createEmptyGroups(pc, groups);
		}
		if (groupFormLayout.hasGroup(groupId)) {
			groupFormLayout.addComponentToGroup(propertyId, groupId, field);
		} else {
			// A group that was not declared up front is created on demand, closed, with this field
			// as its first component.
			groupFormLayout.createClosedGroupWithComponent(pc, propertyId, groupId, field);
		}
	}

	public void showPropertyField(MutablePluginConfiguration pc, Object propertyId) {
		// Ids that are not in the current item are ignored, which keeps the cast in
		// getFieldProperty from running on a missing property.
		if (pluginFieldsFormItem.getItemProperty(propertyId) == null) {
			return; // the property is not part of the current item
		}
		GroupProperty groupProperty = getFieldProperty(propertyId).getGroupPropertyAnnotation();
		if (groupProperty != null) {
			// Ungrouped fields need no action, because the plain form is attached whenever it has
			// fields.
			groupFormLayout.setGroupOpen(pc, groupProperty.groupIdentifier());
		}
	}

	private ConfigurableProperty getFieldProperty(Object propertyId) {
		// The cast requires every item property to be a ConfigurableProperty.
		return (ConfigurableProperty) pluginFieldsFormItem.getItemProperty(propertyId);
	}

}
