/*
 * Shows a fixed-width modal window holding a metadata panel built with the session's editor user
 * name and the current date, plus a right-aligned Save button. The dialog listens to its own
 * button. A click adds the panel's history item to the application's configuration dictionary,
 * writes the working copy to the working copy directory in the active configuration format,
 * refreshes the application and closes the window.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.session.ConfigEditorSessionAccessor;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

public class SaveWorkingCopyDialog extends Window implements Component.Listener {

    private static final int DEFAULT_FIELD_WIDTH = 350;

    private final ConfigEditorApplication app;

    private final ConfigMetaDataPanel configCommentPanel;

    private final Button saveButton;

    /**
     * The warning is suppressed because Window methods such as setWidth and setCaption run while
     * the object is still being constructed.
     */
    @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public SaveWorkingCopyDialog(final ConfigEditorApplication app) {
        this.app = app;
        setWidth(450, Sizeable.Unit.PIXELS);
        setCaption("Save Configuration Working Copy");
        setModal(true);
        setResizable(false);

        VerticalLayout vl = new VerticalLayout();

        configCommentPanel = new ConfigMetaDataPanel(false, ConfigEditorSessionAccessor.getEditorUserName(), new Date());
        vl.addComponent(configCommentPanel);

        saveButton = new Button("Save");
        saveButton.addStyleName("primary");
        saveButton.setId("primaryButton");
        // As a general component listener, the dialog gets every event the button fires, so
        // componentEvent has to pick out clicks itself.
        saveButton.addListener(this);
        vl.addComponent(saveButton);
        vl.setComponentAlignment(saveButton, Alignment.MIDDLE_RIGHT);

        setContent(vl);
        configCommentPanel.focusOnCommentField();
    }

    @Override
    public void componentEvent(final Component.Event event) {
        // Both the source and the event type are checked, so only a click on this button triggers
        // the save.
        if (event.getSource() == saveButton && event instanceof Button.ClickEvent) {
            // Steps run in order: record history, write the working copy, refresh the application,
            // then close.
            app.getConfigurationDictionary().addHistoryItem(configCommentPanel.getHistoryItem());
            app.getConfigContainer().saveWorkingCopy(app.getWorkingCopyDirectory(), IamSystemProperties.activeConfigFormat());
            app.refresh();
            close();
        }
    }
}
