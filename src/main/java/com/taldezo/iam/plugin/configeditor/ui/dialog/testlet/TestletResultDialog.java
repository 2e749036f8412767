/*
 * Modal window that shows the outcome of a testlet run: a colored HTML result message and, when
 * the result carries an exception, a Detail panel with its message and a stack trace revealed by
 * Show more. One constructor runs the testlet on a background thread and fills the window in when
 * the run ends, using UI polling so the browser fetches the update. The other constructor only
 * displays a result it is given. Closing the window stops polling and closes the testlet if one
 * was run.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog.testlet;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Optional;

@SuppressWarnings("serial")
public class TestletResultDialog extends Window {

    private Label resultInfoLabel;
    private Button showDetailsButton;
    private Label messageLabel;
    private Label detailsLabel;
    private Panel messagePanel;

    /**
     * These are empty only in the display-only constructor, where no test runs.
     */
    private final Optional<Testlet> testlet;
    private final Optional<MutablePluginConfiguration> pluginConfiguration;
    private final ConfigurationEnvironment configurationEnvironment;
    private final ConfigurationContext configurationContext;

    public TestletResultDialog(String windowTitle, Testlet testlet, MutablePluginConfiguration pluginConfiguration, ConfigurationEnvironment configurationEnvironment, ConfigurationContext configurationContext) {
        this.testlet = Optional.of(testlet);
        this.pluginConfiguration = Optional.of(pluginConfiguration);
        this.configurationContext = configurationContext;
        this.configurationEnvironment = configurationEnvironment;
        setId("testletDialog");
        configureWindow(windowTitle);
        // The layout must exist before the test starts, because both result paths write into its
        // labels and panel.
        buildLayout();
        performTest();
    }

    /**
     * Shows the given result without running a testlet.
     **/
    public TestletResultDialog(String windowTitle, Testlet.TestletResult testResult) {
        this.testlet = Optional.empty();
        this.pluginConfiguration = Optional.empty();
        // These are filled with the default context and the common environment so the final fields
        // are set, but no test runs to read them.
        this.configurationContext = ConfigurationContext.defaultContext();
        this.configurationEnvironment = ConfigurationEnvironment.common();
        configureWindow(windowTitle);
        buildLayout();
        updateTestletResult(testResult);
    }

    private void updateTestletResult(Testlet.TestletResult result) {
        resultInfoLabel.setValue(result.getHtmlMessage());
        // The style name comes from the result type and sets the label's color.
        resultInfoLabel.setStyleName(result.getResultType().getColor());
        // The Detail panel and Show more stay hidden unless an exception came with the result, and
        // the stack trace label stays hidden until Show more is clicked.
        if (result.getThrowable().isPresent()) {
            Throwable throwable = result.getThrowable().get();
            messagePanel.setVisible(true);
            showDetailsButton.setVisible(true);
            messageLabel.setValue(throwable.getMessage());
            detailsLabel.setValue(Testlet.TestletResult.getStacktraceAsHtml(throwable));
        }
        // Replaces the window title passed to the constructor with the result's testlet title.
        setCaption(result.getTestletTitle());
    }

    private void configureWindow(String caption) {
        setStyleName("testlet-result");
        setCaption(caption);
        setModal(true);
        setResizable(false);
    }

    private void buildLayout() {
        resultInfoLabel = makeInfoLabel();
        messageLabel = new Label();
        showDetailsButton = makeShowDetailsButton();
        detailsLabel = makeDetailsLabel();
        messagePanel = messageLayout();
        VerticalLayout main = new VerticalLayout();
        main.addComponent(resultInfoLabel);
        main.addComponent(messagePanel);
        main.addComponent(makeFooterWithButton());
        setContent(main);
    }

    private Panel messageLayout() {
        VerticalLayout messageLayout = new VerticalLayout();
        messageLayout.addComponent(messageLabel);
        messageLayout.addComponent(detailsLabel);
        messageLayout.setSpacing(false);

        Panel panel = new Panel("Detail");
        panel.setVisible(false);
        panel.setContent(messageLayout);
        panel.setWidth("100%");
        return panel;
    }

    private HorizontalLayout makeFooterWithButton() {
        HorizontalLayout hl = new HorizontalLayout();
        hl.setSpacing(false);
        Button button = new Button("Close", (Button.ClickListener & Serializable) event -> close());
        button.setId("cancelButton");
        button.focus();
        hl.setWidth("100%");
        hl.addComponent(showDetailsButton);
        hl.addComponent(button);
        hl.setComponentAlignment(button, Alignment.MIDDLE_RIGHT);
        return hl;
    }

    private Button makeShowDetailsButton() {
        Button button = new Button("Show more");
        button.setVisible(false);
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            // The button hides itself, since the details can only be shown once.
            event.getButton().setVisible(false);
            detailsLabel.setVisible(true);
            // Since the content grows by showing the label, we recenter the dialog.
            center();
        });
        return button;
    }

    private Label makeDetailsLabel() {
        Label label = new Label();
        label.setWidth(100.0F, Sizeable.Unit.PERCENTAGE);
        label.setVisible(false);
        label.setContentMode(ContentMode.HTML);
        return label;
    }

    private Label makeInfoLabel() {
        Label label = new Label("Please wait ...");
        label.setContentMode(ContentMode.HTML);
        return label;
    }

    @Override
    public void close() {
        // Stops the one-second polling in case the window closes before the background thread
        // finishes.
        UI.getCurrent().setPollInterval(-1);
        // Lets a testlet that was run release whatever it holds, and does nothing in display-only
        // mode.
        testlet.ifPresent(Testlet::close);
        super.close();
    }

    private void performTest() {
        // UI.getCurrent() is bound to the request thread, so the UI is captured here for use
        // inside the background thread.
        final UI ui = UI.getCurrent();
        // the test runs in a background thread; polling lets the client pick up the result set via ui.access()
        ui.setPollInterval(1000);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Testlet.TestletResult result;
                try {
                    // The missing-value checks throw IllegalStateException, which the Throwable
                    // catch turns into an error result.
                    Testlet test = testlet.orElseThrow(() -> new IllegalStateException("The testlet must be present"));
                    PluginConfiguration pc = pluginConfiguration.orElseThrow(() -> new IllegalStateException("The plugin configuration must be present"));
                    result = test.performTest(pc, configurationEnvironment, configurationContext);
                } catch (PropertyConfigurationException e) {
                    // The message depends on how many properties the exception names. Example: one
                    // property named url gives "Could not run test because of property
                    // 'url':<br/>" followed by the description, and none gives the description
                    // alone after "Could not run test:".
                    if (e.getPropertyNames().isEmpty()) {
                        result = new Testlet.TestletResult(Testlet.TestletResult.TestResult.FAILED, "Error",
                                "Could not run test:<br/>" + e.getDescription());
                    } else if (e.getPropertyNames().size() == 1) {
                        result = new Testlet.TestletResult(Testlet.TestletResult.TestResult.FAILED, "Error",
                                "Could not run test because of property '" + e.getPropertyNames().getFirst()
                                        + "':<br/>" + e.getDescription());
                    } else {
                        // Several names are joined through the collection's toString.
                        result = new Testlet.TestletResult(Testlet.TestletResult.TestResult.FAILED, "Error",
                                "Could not run test because of properties " + e.getPropertyNames()
                                        + ":<br/>" + e.getDescription());
                    }
                } catch (Throwable e) {
                    // Keeping the throwable in the result makes the Detail panel and stack trace
                    // appear.
                    result = new Testlet.TestletResult("Error", "Error executing test: " + e.getMessage(), e);
                }
                // Every path through the try reaches this point, so both success and failure are
                // handed to the window.
                updateUi(result);
            }

            private void updateUi(Testlet.TestletResult result) {
                // access locks the session before touching components, which the background thread
                // may not do directly, and polling stops once the result is in.
                ui.access(() -> {
                    updateTestletResult(result);
                    ui.setPollInterval(-1);
                });
            }
        }).start();
    }
}
