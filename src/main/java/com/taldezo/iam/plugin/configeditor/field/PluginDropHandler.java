/*
 * Accepts items dragged onto a combo box and selects the dropped configuration when the box lists
 * it. The acceptance criterion comes from the application's plugin tree UI.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.data.tree.PluginConfigurationTreeItem;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.ui.Notification;
import com.vaadin.v7.event.DataBoundTransferable;
import com.vaadin.v7.ui.ComboBox;

public class PluginDropHandler implements DropHandler {

	private final ConfigEditorApplication app;
	private final ComboBox innerField;

	public PluginDropHandler(ConfigEditorApplication app, ComboBox innerField) {
		this.app = app;
		this.innerField = innerField;
	}

	@Override
	public void drop(DragAndDropEvent event) {
		// Assumes a data-bound transferable; other transferable kinds fail this cast.
		DataBoundTransferable transferable = (DataBoundTransferable) event.getTransferable();

		Object itemId = transferable.getItemId();
		// Drops that are not tree items, or that land on a read-only box, are ignored without
		// notice.
		if (!(itemId instanceof PluginConfigurationTreeItem)) {
			return;
		}

		if (innerField.isReadOnly()) {
			return;
		}

		MutablePluginConfiguration pc = ((PluginConfigurationTreeItem) itemId).getPluginConfiguration();

		// Only configurations already among the box's items can be set; otherwise the user sees a
		// notification with the configuration's name in italic markup.
		if (innerField.containsId(pc)) {
			// Setting the value fires the box's listeners, so in `ParentConfigurationField` a drop
			// flows through `valueChange` like a manual selection.
			innerField.setValue(pc);
		} else {
			Notification.show("<i>" + pc.toString() + "</i> can not be assigned to the target field.",
							Notification.Type.HUMANIZED_MESSAGE);
		}
	}

	@Override
	public AcceptCriterion getAcceptCriterion() {
		return app.getPluginTreeUI().getDnDAcceptCriterion();
	}

}
