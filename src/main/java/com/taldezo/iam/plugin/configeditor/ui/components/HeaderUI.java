/*
 * Builds the config editor's header bar and turns toolbar clicks into calls on the current
 * ConfigEditorApplication. The constructor assembles the layout: a line with the configuration
 * file label and a warning icon, and a toolbar row that holds the action icons, the environment
 * selector and the validation toolbar. Click events from every icon come back to layoutClick,
 * which dispatches on the event source. The application then drives the header's state through
 * public methods. These enable the icons that need a loaded configuration, show the environment
 * warning, delegate validation status to ValidationToolbar, and attach or remove the
 * single-environment file downloader.
 */
package com.taldezo.iam.plugin.configeditor.ui.components;

import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.core.misc.authorization.AccessControllerException;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.configeditor.ApplicationRootInfo;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.ConfigurationLoadListener;
import com.taldezo.iam.plugin.configeditor.data.ConfigContainer;
import com.taldezo.iam.plugin.configeditor.data.ConfigEditorState;
import com.taldezo.iam.plugin.configeditor.session.ConfigEditorSessionAccessor;
import com.taldezo.iam.plugin.configeditor.ui.DownloadConfigurationResource;
import com.taldezo.iam.plugin.configeditor.ui.dialog.ExportConfigurationDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.SecureExternalStorageManager;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.application.service.IncludeAllFilter;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.vaadin.event.LayoutEvents;
import com.vaadin.server.FileDownloader;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public final class HeaderUI extends HorizontalLayout implements LayoutEvents.LayoutClickListener, ConfigurationLoadListener {

    private Label configFileLabel;
    private Embedded configWarningIcon;
    private IconWithLabel reloadIcon;
    private IconWithLabel applyIcon;
    private IconWithLabel restoreIcon;
    private IconWithLabel saveIcon;
    private IconWithLabel newConfigIcon;
    private IconWithLabel uploadConfigIcon;
    private IconWithLabel downloadConfigIcon;
    private IconWithLabel secureExternalStorageManagerIcon;
    private HorizontalLayout secureExternalStorageManagerIconLayout;
    private SensitiveValuesProvider sensitiveValuesProvider;
    private final ValidationToolbar validationToolbar;
    private final ConfigurationEnvironmentSelector environmentSelector;
    /**
     * Present only when the session user may apply configurations. Load events are forwarded to
     * it, and when it is empty those events do nothing here.
     */
    private final Optional<ActivateButtonUpdater> activateButtonUpdater;
    /**
     * Non-null exactly while a FileDownloader extends the download icon.
     * updateDownloadConfigurationResource uses it to attach the downloader at most once and to
     * detach it again.
     */
    private FileDownloader configFileDownloader;
    private final ApplicationRootInfo applicationRootInfo;

    /**
     * The selector and validation toolbar must exist before makeHeader, because makeToolbar reads
     * their layouts. applicationRootInfo must be assigned before isApplyConfigAllowed, which
     * dereferences it.
     */
    public HeaderUI(ConfigEditorState state, ApplicationRootInfo applicationRootInfo) {
        environmentSelector = new ConfigurationEnvironmentSelector(state.getEnvironmentSelection(), state.getInstanceEnvironment());
        validationToolbar = new ValidationToolbar(state.getEnvironmentSelection(), state.getInstanceEnvironment());
        configureComponent();
        addComponent(makeHeader());
        // Disables download, reload, save and restore until a configuration is loaded, overriding
        // the enabled state the download icon was created with.
        setVisibilities();
        this.applicationRootInfo = applicationRootInfo;
        if (isApplyConfigAllowed()) {
            activateButtonUpdater = Optional.of(new ActivateButtonUpdater(applyIcon, state.getInstanceEnvironment()));
            state.getEnvironmentSelection().addListener(activateButtonUpdater.get());
        } else {
            activateButtonUpdater = Optional.empty();
        }
        // Registered regardless of the apply permission, unlike the activate updater above.
        state.getEnvironmentSelection().addListener(new ExternalSecretButtonUpdater(secureExternalStorageManagerIcon,
                state.getInstanceEnvironment()));
    }

    @Override
    public void newConfigurationLoaded(ConfigurationLoadListener.ConfigurationLoadedEvent event) {
        activateButtonUpdater.ifPresent(updater -> updater.newConfigurationLoaded(event));
    }

    @Override
    public void failedToLoadConfig(ConfigurationLoadListener.FailedToLoadConfigurationEvent event) {
        activateButtonUpdater.ifPresent(updater -> updater.failedToLoadConfig(event));
    }

    /**
     * Returns false when there is no cached admin session, when it is not authenticated, or when
     * the access check throws AccessControllerException. Only an authenticated session's authentee
     * is checked against applicationRootInfo.
     */
    private boolean isApplyConfigAllowed() {
        Optional<AdminappSession> session = ConfigEditorSessionAccessor.getCachedAdminappSession();
        try {
            return session.isPresent() && session.get().isAuthenticated() && applicationRootInfo.isApplyConfigAllowedFor(session.get().getAuthentee().orElseThrow());
        } catch (AccessControllerException e) {
            return false;
        }
    }

    private void configureComponent() {
        setSpacing(false);
        setWidth("100%");
        addStyleName("headerui");
        // MarginInfo takes top, right, bottom, left, so only a left margin is applied.
        setMargin(new MarginInfo(false, false, false, true));
    }

    private void setVisibilities() {
        setConfigDependentHeaderIconsVisibility(false, false);
    }

    private VerticalLayout makeHeader() {
        final VerticalLayout leftHeader = new VerticalLayout();
        leftHeader.setMargin(false);
        leftHeader.addComponent(makeHeaderLine());
        leftHeader.addComponent(makeToolbar());
        return leftHeader;
    }

    private HorizontalLayout makeHeaderLine() {
        configFileLabel = new Label("");
        // HTML content mode means strings passed to setConfigFileLabel are rendered as markup, not
        // as plain text.
        configFileLabel.setContentMode(ContentMode.HTML);
        configFileLabel.setId("configFileLabel");

        configWarningIcon = new Embedded(null, GuiResources.ICON_VALIDATION_WARNING);
        configWarningIcon.setWidth(16, Unit.PIXELS);
        // Hidden until updateConfigWarning finds environment-specific values that the instance
        // cannot use.
        configWarningIcon.setVisible(false);

        HorizontalLayout instanceLabelLayout = new HorizontalLayout(configFileLabel, configWarningIcon);

        HorizontalLayout hl = new HorizontalLayout();
        hl.setSpacing(false);
        hl.addStyleName("toolbar-header");
        hl.setWidth("100%");
        hl.addComponent(instanceLabelLayout);
        return hl;
    }

    private HorizontalLayout makeToolbar() {
        HorizontalLayout toolbarWithLogo = new HorizontalLayout();
        toolbarWithLogo.addStyleName("toolbar");
        toolbarWithLogo.setWidth(100, Unit.PERCENTAGE);

        final HorizontalLayout iconToolBar = makeIconToolbar();
        final HorizontalLayout environmentSelectionLayout = environmentSelector.getLayout();
        final HorizontalLayout validationUI = validationToolbar.getLayout();

        final HorizontalLayout uiElements = new HorizontalLayout();
        uiElements.setSpacing(false);
        uiElements.setWidth("100%");

        uiElements.addComponent(iconToolBar);
        uiElements.setComponentAlignment(iconToolBar, Alignment.MIDDLE_LEFT);

        uiElements.addComponent(environmentSelectionLayout);
        uiElements.setComponentAlignment(environmentSelectionLayout, Alignment.MIDDLE_RIGHT);

        uiElements.addComponent(validationUI);
        uiElements.setComponentAlignment(validationUI, Alignment.MIDDLE_RIGHT);

        // With ratios 2:1:1, the icon toolbar takes half of the free width and the environment
        // selector and validation toolbar a quarter each.
        uiElements.setExpandRatio(iconToolBar, 2f);
        uiElements.setExpandRatio(environmentSelectionLayout, 1f);
        uiElements.setExpandRatio(validationUI, 1f);

        uiElements.addStyleName("toolbar-elements");

        toolbarWithLogo.addComponent(uiElements);
        return toolbarWithLogo;
    }

    public void setConfigFileLabel(String label) {
        configFileLabel.setValue(label);
    }

    public void updateConfigWarning(ConfigurationEnvironment instanceEnvironment,
            Set<ConfigurationEnvironment> environmentsFromConfig) {
        // The warning applies only to an instance using the common environment with more than one
        // environment in the configuration. For example, a common instance and a configuration
        // holding two environments gives size 2, so the icon and its tooltip are shown; a single
        // environment hides it.
        if (instanceEnvironment.isCommonEnvironment() && environmentsFromConfig.size() > 1) {
            configWarningIcon.setDescription("The configuration contains environment specific values but your IAM instance " +
                    "does not support environments. The configuration can therefore not be activated. Enable environments by " +
                    "editing the instance configuration.");
            configWarningIcon.setVisible(true);
        } else {
            configWarningIcon.setVisible(false);
        }
    }

    /**
     * Every icon gets this header as its click listener, so layoutClick must compare the event
     * source against each field created here. Apply, reload, save and restore start disabled. New,
     * upload and download are created enabled.
     */
    private HorizontalLayout makeIconToolbar() {
        HorizontalLayout toolbar = new HorizontalLayout();
        toolbar.addStyleName("toolbar-buttons");
        toolbar.setWidth("100%");

        applyIcon = new IconWithLabel(GuiResources.ICON_APPLY, GuiResources.ICON_APPLY_DISABLED, "Activate",
                "Apply the current configuration in the editor to the running Airlock IAM modules.", this);
        applyIcon.disable();
        applyIcon.setId("applyIcon");
        toolbar.addComponent(applyIcon);
        toolbar.setExpandRatio(applyIcon, 1f);

        reloadIcon = new IconWithLabel(GuiResources.ICON_RELOAD, GuiResources.ICON_RELOAD_DISABLED, "Reload",
                "Discard open changes and re-load the active configuration (= reset GUI to reflect active configuration).", this);
        reloadIcon.disable();
        toolbar.addComponent(reloadIcon);
        toolbar.setExpandRatio(reloadIcon, 1f);
        reloadIcon.setId("reloadIcon");

        addSpace(toolbar);

        newConfigIcon = new IconWithLabel(GuiResources.ICON_NEW_CONFIG, GuiResources.ICON_NEW_CONFIG_DISABLED, "New",
                "Choose a configuration template to create a new one.", this);
        newConfigIcon.setId("newConfigIcon");
        toolbar.addComponent(newConfigIcon);
        toolbar.setExpandRatio(newConfigIcon, 1f);

        uploadConfigIcon = new IconWithLabel(GuiResources.ICON_UPLOAD_CONFIG, GuiResources.ICON_UPLOAD_CONFIG_DISABLED,
                "Upload", "Upload a configuration.", this);
        uploadConfigIcon.setId("uploadConfigIcon");
        toolbar.addComponent(uploadConfigIcon);
        toolbar.setExpandRatio(uploadConfigIcon, 1f);

        downloadConfigIcon = new IconWithLabel(GuiResources.ICON_DOWNLOAD_CONFIG,
                GuiResources.ICON_DOWNLOAD_CONFIG_DISABLED, "Download", "Download the current configuration.", this);
        toolbar.addComponent(downloadConfigIcon);
        toolbar.setExpandRatio(downloadConfigIcon, 1f);
        downloadConfigIcon.setId("downloadConfigIcon");

        addSpace(toolbar);

        saveIcon = new IconWithLabel(GuiResources.ICON_SAVE_WORKINGCOPY, GuiResources.ICON_SAVE_WORKINGCOPY_DISABLED, "Save",
                "Save a working copy.", this);
        saveIcon.disable();
        saveIcon.setId("saveIcon");
        toolbar.addComponent(saveIcon);
        toolbar.setExpandRatio(saveIcon, 1f);

        restoreIcon = new IconWithLabel(GuiResources.RESTORE_HISTORY, GuiResources.RESTORE_HISTORY_DISABLED, "Restore",
                "Restore a previously saved working copy.", this);
        restoreIcon.disable();
        restoreIcon.setId("restoreIcon");
        toolbar.addComponent(restoreIcon);
        toolbar.setExpandRatio(restoreIcon, 1f);

        addSpace(toolbar);

        secureExternalStorageManagerIcon = new IconWithLabel(GuiResources.ICON_SECURE_STORAGE_MANAGER,
                GuiResources.ICON_SECURE_STORAGE_MANAGER_DISABLED,
                "External Secrets", "Manage externally stored secrets.", this);
        secureExternalStorageManagerIcon.setId("secureExternalStorageManagerIcon");

        Label secureStorageManagerSpacer = new Label();

        secureExternalStorageManagerIconLayout = new HorizontalLayout(secureExternalStorageManagerIcon,
                secureStorageManagerSpacer);
        secureExternalStorageManagerIconLayout.setSpacing(false);
        // Stays hidden until setSensitiveValuesProvider supplies the provider that the click
        // handler passes to SecureExternalStorageManager.
        secureExternalStorageManagerIconLayout.setVisible(false);
        toolbar.addComponent(secureExternalStorageManagerIconLayout);
        toolbar.setExpandRatio(secureExternalStorageManagerIconLayout, 1f);

        return toolbar;
    }

    /**
     * Enables or disables the icons that depend on a loaded configuration.
     *
     * @param configLoaded whether a configuration is loaded
     * @param isSaveAllowed whether saving a working copy is allowed
     */
    public void setConfigDependentHeaderIconsVisibility(boolean configLoaded, boolean isSaveAllowed) {
        // Despite the method name, this toggles enabled state, not visibility. Restore is enabled
        // whenever a configuration is loaded, while save also needs isSaveAllowed.
        if (configLoaded) {
            downloadConfigIcon.enable();
            reloadIcon.enable();
            if (isSaveAllowed) {
                saveIcon.enable();
            } else {
                saveIcon.disable();
            }
            restoreIcon.enable();
        } else {
            downloadConfigIcon.disable();
            reloadIcon.disable();
            saveIcon.disable();
            restoreIcon.disable();
        }
    }

    /**
     * Adds an empty label with expand ratio 0.1 against 1 for each icon, producing a narrow gap
     * between icon groups.
     */
    private void addSpace(HorizontalLayout component) {
        final Label space = new Label();
        component.addComponent(space);
        component.setExpandRatio(space, 0.1f);
    }

    @Override
    public void layoutClick(LayoutEvents.LayoutClickEvent event) {
        // Fetched on every click, so the handlers act on the container the application holds at
        // that moment.
        ConfigEditorApplication app = getConfigEditorApplication();
        ConfigContainer configContainer = app.getConfigContainer();
        if (event.getSource() == reloadIcon) {
            if (app.getConfigFileToLoad().isPresent()) {
                // The active configuration file is loaded first, and only then is the stored draft
                // discarded.
                app.loadConfig(new File(app.getConfigFileToLoad().get()), IamSystemProperties.activeConfigFormat(), false);
                configContainer.deleteDraft();
            } else {
                Notification.show("No active configuration file found.", Notification.Type.ERROR_MESSAGE);
            }
        } else if (event.getSource() == applyIcon) {
            app.applyConfiguration();
        } else if (event.getSource() == saveIcon) {
            app.showSaveWorkingCopyDialog();
        } else if (event.getSource() == restoreIcon) {
            app.showLoadWorkingCopyDialog();
        } else if (event.getSource() == newConfigIcon) {
            app.showLoadConfigTemplateDialog();
        } else if (event.getSource() == uploadConfigIcon) {
            app.uploadConfiguration();
        } else if (event.getSource() == downloadConfigIcon) {
            // The export dialog is only shown for multiple environments; a single one is handled by the file downloader
            if (configContainer.getDictionary().getConfigurationEnvironments().size() > 1) {
                ExportConfigurationDialog dialog = new ExportConfigurationDialog(configContainer);
                app.addWindow(dialog);
            }
        } else if (event.getSource() == secureExternalStorageManagerIcon) {
            new SecureExternalStorageManager(SecureExternalStorageManager.ADD_NEW_ID, sensitiveValuesProvider).show();
        }
    }


    public void enableDownloadConfigMenuItem(boolean enable) {
        if (enable) {
            downloadConfigIcon.enable();
        } else {
            downloadConfigIcon.disable();
        }
    }

    public void disableValidationIcons() {
        validationToolbar.disableValidationIcons();
    }

    public boolean isValidationSelectionInErrorState() {
        return validationToolbar.isValidationSelectionInErrorState();
    }

    public boolean isValidationSelectionInSuccessfulState() {
        return validationToolbar.isValidationSelectionInSuccessfulState();
    }

    public void setValidationSelectionSuccessful() {
        validationToolbar.setValidationSelectionSuccessful();
    }

    public void setValidationSelectionError(Set<ConfigurationException> exceptions) {
        validationToolbar.setValidationSelectionError(exceptions);
    }

    public void disableValidationSelectionIcon() {
        validationToolbar.disableValidationSelectionIcon();
    }

    public void disableValidationGlobalIcon() {
        validationToolbar.disableValidationGlobalIcon();
    }

    public void setValidationGlobalSuccessful() {
        validationToolbar.setValidationGlobalSuccessful();
    }

    public void setValidationGlobalError(Set<ConfigurationException> exceptions) {
        validationToolbar.setValidationGlobalError(exceptions);
    }

    /**
     * @return the environment selected for validation.
     */
    public Environment getSelectedValidationEnvironment() {
        return validationToolbar.getSelectedValidationEnvironment();
    }

    private ConfigEditorApplication getConfigEditorApplication() {
        // Requires that the current UI is a ConfigEditorApplication; any other UI makes this cast
        // throw ClassCastException.
        return (ConfigEditorApplication) UI.getCurrent();
    }

    /**
     * Setting the provider is what reveals the External Secrets icon, so that icon cannot be
     * clicked before a provider exists.
     */
    public void setSensitiveValuesProvider(SensitiveValuesProvider sensitiveValuesProvider) {
        this.sensitiveValuesProvider = sensitiveValuesProvider;
        secureExternalStorageManagerIconLayout.setVisible(true);
    }

    public void initEnvironmentSelection(Set<ConfigurationEnvironment> configurationEnvironments) {
        environmentSelector.init(configurationEnvironments);
    }

    /**
     * A missing container counts as zero environments. The downloader is attached when the count
     * becomes exactly one and removed when it changes to anything else. For example, one
     * environment attaches it, and a later reload with three environments removes it, so clicks
     * then open the export dialog.
     */
    public void updateDownloadConfigurationResource() {
        ConfigContainer configContainer = getConfigEditorApplication().getConfigContainer();
        int nrOfEnvs = configContainer == null ? 0 : configContainer.getDictionary().getConfigurationEnvironments().size();
        if (nrOfEnvs == 1 && configFileDownloader == null) {
            // The supplier looks up the container when a download happens, so the downloader
            // serves whichever configuration is loaded at that time, not the one present when it
            // was attached.
            Supplier<ConfigContainer> configFileHandlerSupplier = () -> getConfigEditorApplication().getConfigContainer();
            configFileDownloader =
                    new FileDownloader(new DownloadConfigurationResource(configFileHandlerSupplier, IncludeAllFilter::new));
            configFileDownloader.extend(downloadConfigIcon);
        } else if (nrOfEnvs != 1 && configFileDownloader != null) {
            configFileDownloader.remove();
            configFileDownloader = null;
        }
    }
}
