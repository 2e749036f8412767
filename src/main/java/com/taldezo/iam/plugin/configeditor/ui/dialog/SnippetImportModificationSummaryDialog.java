/*
 * Shows a modal summary of a snippet import: a one-line verdict taken from the result's failure
 * and skip flags, and a grid with one row per modification showing its status icon and id,
 * identifier and message. An OK button closes the window. The constructor configures the window,
 * the label, the grid and the button, then builds the layout and adds the window to the current
 * UI. Creating an instance is therefore enough to show it, and this needs a current UI on the
 * calling thread.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.config.manipulator.ModificationResult;
import com.taldezo.iam.plugin.config.manipulator.SnippetImportResult;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.renderers.ComponentRenderer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.List;

public class SnippetImportModificationSummaryDialog extends Window {

    /**
     * The components are created when the fields are initialised, so the initialize methods can
     * configure them before buildLayout places them.
     */
    private final Grid<ModificationResult> modificationResultGrid = new Grid<>();
    private final Label summaryMessage = new Label();
    private final Button okButton = new Button("OK");

    @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public SnippetImportModificationSummaryDialog(SnippetImportResult importResult) {
        configureWindow();
        initializeSummaryMessage(importResult);
        initializeModificationResultGrid(importResult.modificationResults());
        initializeOkButton();
        setContent(buildLayout());
        // Registering with the UI comes last, so the window first appears with its content already
        // set.
        UI.getCurrent().addWindow(this);
    }

    private void initializeSummaryMessage(SnippetImportResult importResult) {
        summaryMessage.setId("importSnippetModificationSummaryLabel");
        summaryMessage.setValue(getSummaryMessage(importResult));
    }

    private void configureWindow() {
        setId("importSnippetModificationSummaryDialog");
        setWidth(800.0f, Unit.PIXELS);
        setHeight(450.0f, Unit.PIXELS);
        setCaption("Snippet Import Summary");
        setResizable(false);
        setModal(true);
    }

    /**
     * Failures take precedence over skips: a result with both flags reports the import as aborted.
     * The success message is used only when neither flag is set.
     */
    private static String getSummaryMessage(SnippetImportResult importResult) {
        if (importResult.hasFailures()) {
            return "Snippet import aborted due to modification errors";
        }
        if (importResult.hasSkipped()) {
            return "Snippet import successful, skipping some modifications";
        }
        return "Snippet imported successfully with modifications";
    }

    private void initializeModificationResultGrid(List<ModificationResult> modificationResults) {
        modificationResultGrid.setSizeFull();
        // Rows get identity-based ids, so results whose fields are equal still appear as separate
        // rows.
        modificationResultGrid.setDataProvider(createInstanceIdentityDataProvider(modificationResults));

        // Each row gets a freshly built icon-plus-label component, which ComponentRenderer places
        // in the cell.
        modificationResultGrid.addColumn(result -> statusComponent(result), new ComponentRenderer())
                .setCaption("Status")
                .setExpandRatio(0)
                .setSortable(false)
                .setResizable(false);

        modificationResultGrid.addColumn(ModificationResult::identifier)
                .setCaption("Modification")
                .setExpandRatio(0)
                .setResizable(false)
                .setSortable(false);

        // This is the only column with a non-zero expand ratio, so the message column takes all
        // width left over by the two fixed-width columns.
        modificationResultGrid.addColumn(ModificationResult::message)
                .setCaption("Message")
                .setExpandRatio(1)
                .setResizable(false)
                .setSortable(false);
    }

    /**
     * Overriding getId with System.identityHashCode makes the provider tell items apart by
     * instance instead of by equals and hashCode.
     */
    private static ListDataProvider<ModificationResult> createInstanceIdentityDataProvider(List<ModificationResult> modificationResults) {
        return new ListDataProvider<>(modificationResults) {
            @Override
            public Object getId(ModificationResult item) {
                return System.identityHashCode(item);
            }
        };
    }

    private static HorizontalLayout statusComponent(ModificationResult result) {
        Image icon = statusIcon(result);
        // The text next to the icon is the status's id string.
        Label status = new Label(result.status().getId());

        HorizontalLayout layout = new HorizontalLayout(icon, status);
        layout.setSpacing(true);
        layout.setMargin(false);
        layout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
        return layout;
    }

    private static Image statusIcon(ModificationResult result) {
        // The switch expression covers the three statuses without a default: VALID maps to the OK
        // icon, SKIPPED to the warning icon and FAILED to the error icon.
        final ThemeResource iconResource = switch (result.status()) {
            case VALID -> GuiResources.ICON_VALIDATION_OK;
            case SKIPPED -> GuiResources.ICON_VALIDATION_WARNING;
            case FAILED -> GuiResources.ICON_VALIDATION_ERROR;
        };
        // The image has no caption and a fixed 16x16 pixel size, so it lines up with the status
        // label in the same row.
        Image image = new Image(null, iconResource);
        image.setWidth(16, Unit.PIXELS);
        image.setHeight(16, Unit.PIXELS);
        return image;
    }

    private void initializeOkButton() {
        okButton.setId("primaryButton");
        okButton.addStyleName("primary");
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // along with the component that holds it.
        okButton.addClickListener((Button.ClickListener & Serializable) ignored -> close());
    }

    private VerticalLayout buildLayout() {
        VerticalLayout main = new VerticalLayout();
        main.setSizeFull();
        main.setSpacing(true);
        main.addComponent(summaryMessage);
        main.addComponent(modificationResultGrid);
        // Giving the grid an expand ratio of 1 lets it fill the vertical space between the summary
        // label above and the right-aligned OK button below.
        main.setExpandRatio(modificationResultGrid, 1.0f);
        main.addComponent(okButton);
        main.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);
        return main;
    }
}
