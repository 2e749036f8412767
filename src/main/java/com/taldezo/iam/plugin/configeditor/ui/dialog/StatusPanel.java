/*
 * Provides a captioned panel whose single horizontal layout is rebuilt on each show call. It
 * either shows a full-width HTML status label with an optional right-hand component, such as an
 * indeterminate progress bar, or a single clickable image. The label is created once and reused.
 * updateStatusMessage only changes its text, so after displayBigButton the label stays hidden
 * until showMessage runs again.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.vaadin.event.MouseEvents;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.v7.ui.ProgressBar;

import jakarta.annotation.Nullable;

public class StatusPanel extends Panel {
    private final HorizontalLayout layout;
    private final Label statusLabel;

    public StatusPanel(String caption) {
        super(caption);
        layout = new HorizontalLayout();
        layout.setSizeFull();
        layout.setMargin(true);
        setContent(layout);
        statusLabel = new Label();
        statusLabel.setWidth(100.0f, Unit.PERCENTAGE);
        // HTML mode means the message strings passed in are rendered as markup, not as plain text.
        statusLabel.setContentMode(ContentMode.HTML);
    }

    /**
     * The progress bar is indeterminate because no progress value is ever set; it only signals
     * that work is going on.
     */
    public void showProgressIndicator(String message) {
        ProgressBar progress = new ProgressBar();
        progress.setIndeterminate(true);
        progress.setEnabled(true);
        progress.setVisible(true);
        showMessage(progress, message);
    }

    public void showMessage(@Nullable Component rightComponent, String message) {
        // The layout is cleared first, so repeated calls replace the previous label and right-hand
        // component instead of stacking them.
        layout.removeAllComponents();
        layout.addComponent(statusLabel);
        layout.setComponentAlignment(statusLabel, Alignment.MIDDLE_LEFT);
        layout.setExpandRatio(statusLabel, 1.0f);

        if (rightComponent != null) {
            layout.addComponent(rightComponent);
            layout.setComponentAlignment(rightComponent, Alignment.MIDDLE_RIGHT);
            // An expand ratio of 0 keeps the right-hand component at its natural width, while the
            // label, with ratio 1, takes the rest.
            layout.setExpandRatio(rightComponent, 0.0f);
        }

        updateStatusMessage(message);
    }

    public void displayBigButton(String caption, ThemeResource icon, MouseEvents.ClickListener listener) {
        // This also removes the status label, so the image becomes the layout's only, centred
        // component.
        layout.removeAllComponents();
        Image bigFatButton = new Image(caption, icon);
        bigFatButton.addStyleName("with-hand");
        bigFatButton.addClickListener(listener);
        bigFatButton.setHeight(40.0f, Unit.PIXELS);
        bigFatButton.setId("goLiveIcon");
        layout.addComponent(bigFatButton);
        layout.setComponentAlignment(bigFatButton, Alignment.MIDDLE_CENTER);
    }

    /**
     * This only sets the text of the shared label and does not re-add it to the layout.
     */
    public void updateStatusMessage(String message) {
        statusLabel.setValue(message);
    }
}
