/*
 * Edits a single string in a seven-row text area bound directly to the data source, with a
 * magnifier icon that opens the value in a separate dialog. setPropertyDataSource and
 * getPropertyDataSource pass straight through to the inner TextArea. When the dialog closes with a
 * non-null value, that value is written into the inner field.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.ui.dialog.TextAreaDialog;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.vaadin.event.MouseEvents;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Image;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.TextArea;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

@SuppressWarnings("java:S110") // Disable checks for Sonar because of Vaadin hierarchy
public class MedusaTextAreaField extends MedusaField<StringProperty, String> {
    private static final String OPEN_DIALOG_ICON_TOOLTIP = "Show value in a separate window.";

    /**
     * This field is the icon's click listener, so clicks reach click() and open the dialog.
     */
    private final Image openDialogIcon = makeIcon(GuiResources.ICON_ZOOMIN, OPEN_DIALOG_ICON_TOOLTIP, "with-hand", this);

    @SuppressFBWarnings(
            value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public MedusaTextAreaField(PropertyAdapter<StringProperty> propertyAdapter) {
        super(propertyAdapter);
        openDialogIcon.addStyleName("lookingGlass");

        getFieldLayout().addComponent(openDialogIcon);
        getFieldLayout().setComponentAlignment(openDialogIcon, Alignment.MIDDLE_LEFT);
    }

    @Override
    public AbstractField<String> createInnerField() {
        // Unbuffered and immediate, so edits go straight to the bound property; null is shown as
        // an empty text.
        TextArea field = new TextArea();
        field.setWidth("100%");
        field.setImmediate(true);
        field.setBuffered(false);
        field.setNullRepresentation("");
        field.setRows(7);
        return field;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void setPropertyDataSource(Property newDataSource) {
        // The inner TextArea itself is bound to the data source, not this wrapper.
        getInnerField().setPropertyDataSource(newDataSource);
        updateUiAndValidate();
    }

    @Override
    public Property<?> getPropertyDataSource() {
        return getInnerField().getPropertyDataSource();
    }

    @Override
    public void click(MouseEvents.ClickEvent event) {
        // The superclass handles its own icons first; only the magnifier icon opens the dialog.
        super.click(event);
        if (event.getSource() == openDialogIcon) {
            openDialog();
        }
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // propagateNullValueIfFieldIsUndefined is called before the superclass handles the change.
        propagateNullValueIfFieldIsUndefined();
        super.valueChange(event);
    }

    private void openDialog() {
        ConfigurableProperty cp = getConfigurableProperty();
        // The dialog receives the display name, the current value and the read-only flag.
        TextAreaDialog dialog = new TextAreaDialog(cp.getDisplayName(), getValue(), cp.isReadOnly());
        dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
            // A null result leaves the value unchanged; otherwise the value is set on the inner
            // field, which writes it to the bound property.
            if (dialog.getNewValue() != null) {
                getInnerField().setValue(dialog.getNewValue());
            }
        });
    }

}
