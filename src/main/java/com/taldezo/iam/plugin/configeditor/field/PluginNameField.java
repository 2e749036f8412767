package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.vaadin.event.MouseEvents;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.TextField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Custom Vaadin {@link CustomField} that is used in plugin detail view for displaying a plugin's name. It also displays an info icon so that by clicking it one gets
 * more information on provided plugin and can be set to display its own information.
 */
public class PluginNameField extends CustomField<String> implements MouseEvents.ClickListener {

    private static final int FIELD_WIDTH = 300;

    private final TextField innerField;
    private final Image infoIcon;

    private String infoText;

    /**
     * Constructs {@link PluginNameField} with empty plugin name.
     */
    @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public PluginNameField() {
        innerField = new TextField();
        innerField.setWidth(FIELD_WIDTH, Unit.PIXELS);

        // Starts empty so that clicking the icon before setInfo passes an empty string, not null,
        // to the docs panel.
        infoText = "";

        infoIcon = new Image(null, GuiResources.ICON_INFO);
        infoIcon.addClickListener(this);
        infoIcon.setHeight(16, Unit.PIXELS);
        infoIcon.setWidth(16, Unit.PIXELS);
        infoIcon.addStyleName("with-hand");
        infoIcon.addStyleName("infoIcon");
    }

    @Override
    protected Component initContent() {
        HorizontalLayout hl = new HorizontalLayout();
        // The layout is 23 px wider than the text field to leave room for the 16 px info icon,
        // e.g. 300 + 23 = 323 px.
        hl.setWidth(FIELD_WIDTH + 23, Unit.PIXELS);
        hl.addComponent(innerField);
        hl.addComponent(infoIcon);
        hl.setComponentAlignment(infoIcon, Alignment.MIDDLE_RIGHT);
        return hl;
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    /**
     * Sets the plugin info.
     *
     * @param info {@link String} value describing the plugin.
     */
    public void setInfo(String info) {
        // The tooltip is rendered as HTML, and the same text is kept for the docs panel shown on
        // click.
        infoIcon.setDescription(info, ContentMode.HTML);
        infoText = info;
    }

    /**
     * Binding goes to the inner text field rather than to this field, so reads and edits use the
     * inner field's property.
     */
    @Override
    public void setPropertyDataSource(Property newDataSource) {
        innerField.setPropertyDataSource(newDataSource);
    }

    @Override
    public Property<?> getPropertyDataSource() {
        return innerField.getPropertyDataSource();
    }

    public TextField getInnerField() {
        return innerField;
    }

    @Override
    public void click(MouseEvents.ClickEvent event) {
        // Only clicks on the info icon react. The casts require the current UI to be a
        // ConfigEditorApplication.
        if (event.getSource() == infoIcon) {
            ((ConfigEditorApplication) UI.getCurrent()).displayDocsText(infoText);
            ((ConfigEditorApplication) UI.getCurrent()).selectDocsPanelInViewsTab();
        }
    }
}
