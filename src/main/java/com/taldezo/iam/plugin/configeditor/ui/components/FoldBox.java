/*
 * Collapsible group in the configuration form: a full-width button heading toggles a form layout
 * that holds the group's property fields. Each click flips the layout's visibility, the button's
 * pressed style and the open state stored in the session's PropertyGroupsCache. That state is
 * keyed by an identifier combining the group name and the configuration UUID, so the group can be
 * reopened later. Property names are kept for lookup. Validation flags set by callers appear as a
 * button icon only once setValidationStateOnUI is called.
 */
package com.taldezo.iam.plugin.configeditor.ui.components;

import com.taldezo.iam.plugin.configeditor.session.PropertyGroupsCache;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.NativeButton;
import com.vaadin.ui.VerticalLayout;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a folding box
 */
public class FoldBox extends VerticalLayout implements Button.ClickListener {

    private NativeButton foldButton;
    private FormLayout foldFormLayout;
    private final int orderId;
    private final List<String> properties;
    private boolean hasErrorsOnProperties;
    private boolean hasLicenseViolatingProperties;
    private final String identifier;

    public static String identifierOf(MutablePluginConfiguration pc, String groupId) {
        // Appending the configuration's UUID gives equal group names in different configurations
        // distinct cache keys.
        return groupId + pc.getUuid();
    }

    public FoldBox(MutablePluginConfiguration pc, String groupIdentifier, int order, boolean groupOpen) {
        identifier = identifierOf(pc, groupIdentifier);

        initFoldButton(groupIdentifier);
        initFormLayout();
        // Opening goes through a simulated click, so the open state is also written to the cache;
        // this needs the button and layout, hence it follows their initialisation.
        if (groupOpen) {
            setFoldBoxOpen();
        }
        orderId = order;
        properties = new ArrayList<>();

        addComponent(foldButton);
        addComponent(foldFormLayout);
        setSpacing(false);
        setMargin(false);
    }

    public FoldBox(MutablePluginConfiguration pc, Object propertyId, Component component, String groupIdentifier, int order) {
        this(pc, groupIdentifier, order, false);
        // Stored as a string so that containsPropertyWithName matches by name.
        properties.add(propertyId.toString());
        foldFormLayout.addComponent(component);
    }

    private void initFoldButton(String groupIdentifier) {
        foldButton = new NativeButton(groupIdentifier);
        foldButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        foldButton.addStyleName("group");
        foldButton.addClickListener(this);
    }

    private void initFormLayout() {
        foldFormLayout = new FormLayout();
        foldFormLayout.addStyleName("plugin-fields-form");
        foldFormLayout.setVisible(false);
        foldFormLayout.setSizeFull();
        foldFormLayout.setMargin(new MarginInfo(true,false,true,true));
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The visibility before the toggle is passed on, so closing removes the pressed style and
        // opening adds it.
        boolean isVisible = foldFormLayout.isVisible();
        foldFormLayout.setVisible(!isVisible);
        changeButtonStyle(isVisible);
        PropertyGroupsCache.get().setOpen(identifier, !isVisible);
    }

    private void changeButtonStyle(boolean isVisible) {
        if (isVisible) {
            foldButton.removeStyleName("pressed");
        } else {
            foldButton.addStyleName("pressed");
        }
    }

    public void addComponentToFoldBox(Object propertyId, Component component) {
        properties.add(propertyId.toString());
        foldFormLayout.addComponent(component);
    }

    public int getOrderId() {
        return orderId;
    }

    public void setErrorsOnProperties(boolean hasErrors) {
        this.hasErrorsOnProperties = hasErrors;
    }

    public void setLicenseViolationsOnProperties(boolean hasLicenseViolations) {
        this.hasLicenseViolatingProperties = hasLicenseViolations;
    }

    public void setValidationStateOnUI() {
        // License violations take precedence over errors, so with both flags set the warning icon
        // is shown.
        if (hasLicenseViolatingProperties) {
            foldButton.setIcon(GuiResources.ICON_VALIDATION_WARNING);

        } else if (hasErrorsOnProperties) {
            foldButton.setIcon(GuiResources.ICON_VALIDATION_ERROR);

        } else {
            // A null icon clears any marker set earlier.
            foldButton.setIcon(null);
        }
    }

    public boolean containsPropertyWithName(String propertyName) {
        return properties.contains(propertyName);
    }

    public final void setFoldBoxOpen() {
        // The guard makes the call idempotent, since a further click would close a box that is
        // already open.
        if (!foldFormLayout.isVisible()) {
            foldButton.click();
        }
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    @SuppressFBWarnings(justification = "generated code")
    public String getIdentifier() {
        return identifier;
    }
}
