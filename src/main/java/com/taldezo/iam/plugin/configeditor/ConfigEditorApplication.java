/*
 * Runs the configuration editor as a Vaadin UI. It builds the screen: a snippet banner, a header,
 * toggles, the plugin tree on the left, and on the right the plugin detail forms above a tab sheet
 * of panels. It listens to the session's config loader and rebuilds tree, header, forms and
 * validation whenever a configuration is loaded. All state the components share sits in one
 * ConfigEditorState object, and selections flow through selectConfiguration, which updates that
 * state, the URI fragment, the tree and the detail forms before recomputing the selected plugin's
 * errors. Validation checks the module roots for the environment chosen in the header and merges
 * tree errors with license violations. init must run first, because it resolves the loader and
 * watcher and creates every component the other methods use.
 */
package com.taldezo.iam.plugin.configeditor;

import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.reflection.ReflectionHelper;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.configeditor.shared.application.ConfigEditorProperties;
import com.taldezo.iam.configeditor.shared.domain.IamModuleConfigRoot;
import com.taldezo.iam.configeditor.shared.infrastructure.ConfigFileModificationWatcher;
import com.taldezo.iam.core.misc.authorization.AccessControllerException;
import com.taldezo.iam.core.misc.util.config.ActiveLicenseEnvironment;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.config.manipulator.ConfigManipulationService;
import com.taldezo.iam.plugin.config.manipulator.DuplicateDisplayNamesDuringSnippetImportException;
import com.taldezo.iam.plugin.config.manipulator.DuplicateIdsDuringSnippetImportException;
import com.taldezo.iam.plugin.config.manipulator.DuplicatesDuringSnippetImportException;
import com.taldezo.iam.plugin.config.manipulator.OnDisplayNameConflict;
import com.taldezo.iam.plugin.config.manipulator.SnippetImportResult;
import com.taldezo.iam.plugin.configeditor.data.ConfigContainer;
import com.taldezo.iam.plugin.configeditor.data.ConfigEditorState;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelection;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSpecificPropertyBean;
import com.taldezo.iam.plugin.configeditor.data.ErrorBean;
import com.taldezo.iam.plugin.configeditor.data.PluginConfigurationFormItem;
import com.taldezo.iam.plugin.configeditor.data.PluginFieldsFormItem;
import com.taldezo.iam.plugin.configeditor.field.TransparentDnDWrapper;
import com.taldezo.iam.plugin.configeditor.session.ConfigEditorSessionAccessor;
import com.taldezo.iam.plugin.configeditor.ui.FileDropHandler;
import com.taldezo.iam.plugin.configeditor.ui.components.FoldBox;
import com.taldezo.iam.plugin.configeditor.ui.components.HeaderUI;
import com.taldezo.iam.plugin.configeditor.ui.components.PluginConfigurationForm;
import com.taldezo.iam.plugin.configeditor.ui.components.PluginDetailTabsheet;
import com.taldezo.iam.plugin.configeditor.ui.components.PluginFieldsForm;
import com.taldezo.iam.plugin.configeditor.ui.dialog.ApplyConfigDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.ConfirmationDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.EditRootNodeDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.FileUploadDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.LoadConfigTemplateDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.LoadWorkingCopyDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.OpenOrImportSnippetDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.SaveWorkingCopyDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.SnippetImportErrorDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.SnippetImportModificationSummaryDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.UnsavedChangesDialog;
import com.taldezo.iam.plugin.configeditor.ui.notifications.NotificationMessage;
import com.taldezo.iam.plugin.configeditor.ui.panel.PanelsTabSheet;
import com.taldezo.iam.plugin.configeditor.ui.plugintrees.PluginTreeUI;
import com.taldezo.iam.plugin.configeditor.ui.visibility.UiToggles;
import com.taldezo.iam.plugin.configeditor.util.ConfigMimeTypes;
import com.taldezo.iam.plugin.configeditor.util.shortcuts.ShortCutActionHeaderUI;
import com.taldezo.iam.plugin.configeditor.util.shortcuts.ShortCutActionPluginTree;
import com.taldezo.iam.plugin.configeditor.util.shortcuts.ShortCutActionViewTabSheet;
import com.taldezo.iam.plugin.configeditor.util.shortcuts.ShortCutHandler;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.application.service.license.LicenseManager;
import com.taldezo.iam.plugin.framework.domain.model.verification.exception.PluginPropertyLicenseViolationException;
import com.taldezo.iam.plugin.framework.infrastructure.service.validation.ConfigTreeValidationService;
import com.taldezo.iam.plugin.framework.misc.PluginFramework;
import com.taldezo.iam.plugin.framework.misc.config.CombiningWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.taldezo.iam.plugin.framework.misc.config.ConfigurationEnvironmentGlobalPluginWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.ConfigurationEnvironmentPropertiesWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.ParentWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.config.SubtreeWalker;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginDictionary;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginDictionaryLoader;
import com.taldezo.iam.plugin.framework.misc.template.ConfigTemplateService;
import com.taldezo.iam.plugin.framework.misc.template.ConfigurationTemplate;
import com.taldezo.iam.plugin.framework.misc.util.ConfigPersistenceException;
import com.taldezo.iam.plugin.framework.misc.util.PluginConfigurationDictionaryUtils;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider;
import com.taldezo.iam.system.config.ConfigFormat;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.vaadin.annotations.Theme;
import com.vaadin.annotations.Widgetset;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.CustomizedSystemMessages;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.server.SystemMessagesProvider;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.WrappedSession;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.ui.Window;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

@Theme("medusa")
@Widgetset("com.vaadin.v7.Vaadin7WidgetSet")
@SuppressWarnings({"serial", "java:S7133", "java:S1215", "java:S101"})
public class ConfigEditorApplication extends UI implements Page.PopStateListener { // NOSONAR

    // Pattern used to stamp config file names; CONFIG_FILE_TIMESTAMP_PATTERN below matches exactly
    // this shape.
    public static final String CONFIG_FILE_NAME_DATEFORMAT_STRING = "yyyy-MM-dd_HH-mm-ss-SSS";
    // Matches a four-digit year, then two digits each for month, day, hour, minute and second,
    // then three for milliseconds, joined by dashes and one underscore; the word boundaries let it
    // find such a stamp inside a longer file name.
    public static final Pattern CONFIG_FILE_TIMESTAMP_PATTERN = Pattern.compile("\\b\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}-\\d{3}\\b");
    // Fixed locale, so formatting and parsing with the date format above do not depend on the JVM
    // default locale.
    public static final Locale CONFIG_FILE_NAME_DATEFORMAT_LOCALE = Locale.ENGLISH;
    private static final String APPLICATION_TITLE = "Airlock IAM Configuration Editor";
    // Text of the banner above the header; it is shown only while the loaded document is a
    // snippet.
    private static final String CONFIG_SNIPPET_EDIT_MODE_MSG = "You are in config snippet edit mode and cannot activate this config.";
    public static final String DEFAULT_WORKINGCOPY_DIR = "workingcopies";
    public static final String DEFAULT_DELETED_CONFIGS_DIR = ".deleted-configs";
    private static final ELogger LOG = ELoggerFactory.getLogger(ConfigEditorApplication.class);
    /**
     * The maximum width in pixels for the medium media breakpoint which is used for responsive design.
     */
    private static final int MEDIA_BREAKPOINT = 1000;
    // Same pixel width that buildLayout gives the left pane of the horizontal split.
    public static final int INITIAL_HORIZTIONAL_SPLIT_POS = 275;
    private LicenseManager licenseManager;
    // One state instance shared with HeaderUI and PanelsTabSheet, so all of them read the same
    // config container, selection, environment selection and error sets.
    private final ConfigEditorState state = new ConfigEditorState();
    private PluginTreeUI pluginTreeUI;
    private HeaderUI headerUI;
    private Label banner;
    private HorizontalSplitPanel horizontalSplit;
    private VerticalSplitPanel verticalSplit;
    private PanelsTabSheet panelsTabSheet;
    private PluginConfigurationForm pluginConfigForm;
    private LoadWorkingCopyDialog loadWorkingCopyDialog;
    private SaveWorkingCopyDialog saveWorkingCopyDialog;
    private LoadConfigTemplateDialog loadConfigTemplateDialog;
    // disabled while the trees are updated programmatically
    private boolean handleTreeEvents;
    // When false, updateValidationState returns at once; displayPluginConfigurationDetails clears
    // it while it rebuilds the forms.
    private boolean handleValidation = true;
    // When false, updateTrees does nothing; it is cleared together with handleValidation during
    // form rebuilds.
    private boolean handleTreeUpdates = true;
    private ConfigLoader configLoader;
    private ConfigFileModificationWatcher configFileModificationWatcher;
    private PluginDetailTabsheet pluginDetailTabsheet;
    // Decides whether a plugin chosen from the error or environment panels is also selected in the
    // tree (see selectConfigurationButUnselectTreeItems).
    private boolean linkPluginTreeWithEditor = ConfigEditorProperties.configEditorProperties().getPluginTrackingDefault();
    // Kept in a field so that detach can unregister exactly the instance that init registered.
    private final ConfigurationLoadListener configurationLoadListener = new ApplicationConfigLoadListener();
    // Loaded in init before buildLayout, because HeaderUI takes it in its constructor; it also
    // answers apply permission and whether config changes are logged.
    private ApplicationRootInfo applicationRootInfo;

    private UiToggles uiToggles;

    @Override
    protected void init(VaadinRequest vaadinRequest) {
        // Loader and watcher are resolved first, because everything below, including the listeners
        // and the watch, goes through them.
        configLoader = ConfigEditorSessionAccessor.resolve(ConfigLoader.class);
        configFileModificationWatcher = ConfigEditorSessionAccessor.resolve(ConfigFileModificationWatcher.class);
        applicationRootInfo = loadApplicationRootInfo();
        // Creating the wrapped session if none exists, so the timeout can always be set.
        setSessionIdleTimeout(vaadinRequest.getWrappedSession(true));
        initLoadingIndicatorConfig();
        buildLayout();

        // Registered after buildLayout, because the listener touches the tree, header and tab
        // sheets, and before loadActiveConfig, so that the first load event reaches this UI and
        // the header.
        configLoader.addConfigurationLoadListener(configurationLoadListener);
        configLoader.addConfigurationLoadListener(headerUI);

        // Must be set before the first load, because validation during
        // switchEditorToNewConfiguration calls the license manager.
        licenseManager = ActiveLicenseEnvironment.activeLicenseManager();
        configLoader.loadActiveConfig();
        // On each change of the active config file, the watcher callback shows an error
        // notification through showConfigFileModificationMessage.
        startWatchingConfigFile("configEditor (init by request)", IamSystemProperties.getPluginConfig());

        // The intersection cast makes the lambda Serializable, so the provider can be serialized
        // along with the service.
        VaadinService.getCurrent().setSystemMessagesProvider((SystemMessagesProvider & Serializable) ssi -> {
            CustomizedSystemMessages msgs = new CustomizedSystemMessages();
            // do not show the session expired notification
            msgs.setSessionExpiredNotificationEnabled(false);

            return msgs;
        });
    }

    private void initLoadingIndicatorConfig() {
        // Requests that finish within 800 ms complete without showing the loading indicator.
        getLoadingIndicatorConfiguration().setFirstDelay(800);
    }

    // Loads the admin application's root info by class name at run time; a missing class or a
    // failing constructor becomes a RuntimeException that keeps the original message and cause, so
    // init fails with it.
    @VisibleForTesting
    public static ApplicationRootInfo loadApplicationRootInfo() {
        try {
            Class<?> clazz = Class.forName("com.taldezo.iam.admin.app.infrastructure.AdminAppApplicationRootInfo");
            return (ApplicationRootInfo) ReflectionHelper.newInstance(clazz);
        } catch (ClassNotFoundException | RuntimeException e) {
            throw new RuntimeException("Could not load application root info: " + e.getMessage(), e);
        }
    }

    // Math.toIntExact throws ArithmeticException for a timeout beyond Integer.MAX_VALUE seconds
    // instead of silently truncating it.
    private void setSessionIdleTimeout(WrappedSession session) {
        // always use the timeout of the default context
        session.setMaxInactiveInterval(
                Math.toIntExact(Config.getSessionIdleTimeout(ConfigurationContext.defaultContext()).toSeconds()));
    }

    @Override
    public void detach() {
        // Stops the loader resolved in init from calling this listener after the UI has been
        // detached.
        super.detach();
        this.configLoader.removeConfigurationLoadListener(configurationLoadListener);
    }

    // Offers the snippet choice only when a configuration is already open; because of the
    // short-circuit, the file is not parsed when nothing is loaded. A parse failure in isSnippet
    // goes to the loader's failed event, which ApplicationConfigLoadListener turns into an error
    // notification.
    public void loadUploadedConfigOrImportSnippet(File configFile, ConfigFormat configFormat) {
        try {
            // load or import snippet
            if (state.getConfigContainer().isPresent() && isSnippet(configFile, configFormat)) {
                loadOrImportSnippet(configFile, configFormat, state.getConfigContainer().get());
            } else {
                // load config directly
                loadConfig(configFile, configFormat, true);
            }
        } catch (InitializeException e) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Could not load uploaded config file or snippet: " + e.getMessage(), e);
            configLoader.fireFailedToLoadConfigurationEvent(e);
        }
    }

    // The dialog's button decides: "load" replaces the open configuration with the snippet as a
    // detached config and deletes the uploaded file afterwards, while "import" merges the snippet
    // into the current container; the dialog closes in both cases.
    private void loadOrImportSnippet(File configFile, ConfigFormat configFormat, ConfigContainer currentConfigContainer) {
        OpenOrImportSnippetDialog openOrImportDialog = new OpenOrImportSnippetDialog();
        openOrImportDialog.addLoadConfigButtonListener(() -> {
            if (openOrImportDialog.isLoadSnippet()) {
                loadConfig(configFile, configFormat, true);
                openOrImportDialog.close();
            } else {
                importSnippet(configFile, currentConfigContainer, openOrImportDialog);
                openOrImportDialog.close();
            }
        });
    }

    // The import works on a temporary YAML copy of the open dictionary, so the open configuration
    // changes only when the import reports no failures. Duplicate ID and display-name conflicts
    // each get their own error dialog that points to the option avoiding them, and persistence or
    // I/O errors show their message.
    private void importSnippet(File configFile, ConfigContainer currentConfigContainer, OpenOrImportSnippetDialog dialog) {
        try {
            // create working copy of active config
            File tempConfigFile = temporarilyPersistActiveConfiguration(currentConfigContainer);
            // import snippet into working copy
            ConfigManipulationService manipulationService = createManipulationService(tempConfigFile, currentConfigContainer.getDictionary());
            SnippetImportResult result = manipulationService.importConfigurationSnippet(configFile.toPath(),
                    resolveDisplayNameConflict(dialog),
                    dialog.getIdSuffix());

            // The temporary copy is no longer needed once the result is returned; deleteQuietly
            // ignores a failed delete.
            FileUtils.deleteQuietly(tempConfigFile);

            if (!result.hasFailures()) {
                // Replaces the container's dictionary and fires an ACTIVE load event, which runs
                // the same rebuild as a fresh load through ApplicationConfigLoadListener.
                applyImportResultToActiveConfig(currentConfigContainer, result);
            }
            // the summary dialog is only shown if there are modification results
            if (result.hasModificationResults()) {
                showModificationSummary(result);
            }
        } catch (DuplicateIdsDuringSnippetImportException e) {
            showDuplicateIdsError(e);
        } catch (DuplicateDisplayNamesDuringSnippetImportException e) {
            showDuplicateDisplayNamesError(e);
        } catch (ConfigPersistenceException | IOException e) {
            showGenericImportError(e);
        }
    }

    // Reads the temporary YAML file back into a fresh dictionary that keeps the open dictionary's
    // environment and sensitive-values provider. The provider is passed as a method reference, so
    // it is fetched from the open dictionary only when the loader asks for it.
    @VisibleForTesting
    static ConfigManipulationService createManipulationService(File tempConfigFile, PluginConfigurationDictionary activeDictionary) {
        return new ConfigManipulationService(
                PluginConfigurationDictionaryUtils.loadDictionaryFromFile(tempConfigFile.toPath(),
                        ConfigFormat.YAML_FORMAT,
                        activeDictionary::getSensitiveValuesProvider,
                        activeDictionary.getEnvironment()),
                "plugin dictionary");
    }

    private OnDisplayNameConflict resolveDisplayNameConflict(OpenOrImportSnippetDialog dialog) {
        // The checkbox maps to RENAME; unchecked means FAIL.
        return dialog.isRenameDisplayNameOnConflict() ? OnDisplayNameConflict.RENAME : OnDisplayNameConflict.FAIL;
    }

    private void applyImportResultToActiveConfig(ConfigContainer currentConfigContainer, SnippetImportResult result) {
        currentConfigContainer.updateDictionary(result.dictionary());
        configLoader.fireConfigurationLoadedEvent(ConfigurationLoadListener.ConfigType.ACTIVE, currentConfigContainer);
    }

    private void showModificationSummary(SnippetImportResult result) {
        new SnippetImportModificationSummaryDialog(result);
    }

    private void showDuplicateIdsError(DuplicateIdsDuringSnippetImportException e) {
        new SnippetImportErrorDialog(e.format(DuplicatesDuringSnippetImportException.MULTILINE_FORMATTER,
                "To automatically append a suffix to every ID in the snippet, use the option 'Suffix to append to plugin IDs'."));
    }

    private void showDuplicateDisplayNamesError(DuplicateDisplayNamesDuringSnippetImportException e) {
        new SnippetImportErrorDialog(e.format(DuplicatesDuringSnippetImportException.MULTILINE_FORMATTER,
                "To automatically rename conflicting display names, use the option 'Automatically resolve display name conflicts'."));
    }

    private void showGenericImportError(Exception e) {
        new SnippetImportErrorDialog(e.getMessage());
    }

    // XML files are never treated as snippets and are not read here; any other format is fully
    // parsed to read its document type, and a parse failure surfaces as InitializeException.
    private static boolean isSnippet(File fileToLoad, ConfigFormat configFormat) throws InitializeException {
        if (configFormat == ConfigFormat.XML_FORMAT) {
            return false;
        } else {
            return PluginFramework.getConfigReader(configFormat).readFromFile(fileToLoad).isDocumentTypeSnippet();
        }
    }

    // With unsaved changes, the load waits for the UnsavedChangesDialog: it runs only if the
    // dialog closes confirmed, otherwise the current configuration stays. Without changes it loads
    // at once.
    public void loadConfig(File configFile, ConfigFormat configFormat, boolean deleteConfigAfterLoad) {
        if (isConfigurationModified()) {
            ConfirmationDialog confirmDialog = new UnsavedChangesDialog();
            confirmDialog.setId("unsavedChangesDialog");
            confirmDialog.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                if (confirmDialog.isConfirmed()) {
                    configLoader.loadDetachedConfig(configFile, configFormat, false, deleteConfigAfterLoad);
                }
            });
        } else {
            configLoader.loadDetachedConfig(configFile, configFormat, false, deleteConfigAfterLoad);
        }
    }

    private File temporarilyPersistActiveConfiguration(ConfigContainer configContainer) throws IOException {
        // Created in the system work directory; always YAML, matching the format
        // createManipulationService reads it back with.
        File importBaseConfigFile = File.createTempFile("tmp.iam-config", ".yaml", IamSystemProperties.getWorkDirectory().toFile());
        // Writes through atomicWriteDictionaryToFile, so the reader never sees a half-written
        // copy.
        PluginConfigurationDictionaryUtils.atomicWriteDictionaryToFile(configContainer.getDictionary(), ConfigFormat.YAML_FORMAT, importBaseConfigFile.toPath());
        return importBaseConfigFile;
    }

    // A null container is ignored. The tree gets the container before the state does, and the
    // selection is cleared and the default context restored before the forms update, so no form of
    // the previous configuration survives. Validation and the search and variables panels come
    // last, so they see the new container and the empty selection.
    private void switchEditorToNewConfiguration(ConfigContainer configContainer) {

        if (configContainer != null) {
            // update UI
            pluginTreeUI.setConfiguration(configContainer);
            state.setConfigContainer(configContainer);
            updateHeaderUI(configContainer);
            panelsTabSheet.updateConfigurationEnvironment();
            selectConfiguration(null);
            pluginDetailTabsheet.setDefaultContext();
            updateFormFields();

            // select auto-selected tree
            if (configContainer.getDictionary().isDocumentTypeSnippet()) {
                pluginTreeUI.selectUnconnectedPluginsTree();
            } else {
                pluginTreeUI.selectModulesTree();
            }

            updateValidationState();
            panelsTabSheet.updateSearchPanel();
            panelsTabSheet.updateVariablesPanel();
        }
    }

    private void updateHeaderUI(ConfigContainer configuration) {
        headerUI.enableDownloadConfigMenuItem(true);
        // The second flag hides the save-related icons when isSavingForbidden holds for this
        // configuration.
        headerUI.setConfigDependentHeaderIconsVisibility(true, !isSavingForbidden(configuration));
        headerUI.setConfigFileLabel(configuration.getConfigFileLabel());
        final SortedSet<ConfigurationEnvironment> environmentsFromConfig = configuration.getDictionary().getConfigurationEnvironments();
        // The header compares the instance environment with the environments declared in the
        // loaded configuration.
        headerUI.updateConfigWarning(state.getInstanceEnvironment(), environmentsFromConfig);
        configuration.getDictionary().getSensitiveValuesProvider().ifPresent(headerUI::setSensitiveValuesProvider);
        headerUI.initEnvironmentSelection(environmentsFromConfig);
        headerUI.updateDownloadConfigurationResource();
    }

    // True only for a snippet while the YAML config format is disabled; for example, a full config
    // is never forbidden, and a snippet is forbidden only when that format switch is off.
    private static boolean isSavingForbidden(ConfigContainer configuration) {
        // snippets cannot be saved unless the YAML config format is enabled
        return !IamSystemProperties.isYAMLConfigFormatEnabled() && configuration.getDictionary().isDocumentTypeSnippet();
    }

    // Does nothing without a configuration; otherwise it revalidates and reselects the current
    // plugin (or null), so its forms are rebuilt with fresh data.
    public void refresh() {
        if (state.getConfigContainer().isPresent()) {
            updateValidationState();
            panelsTabSheet.updateConfigurationEnvironment();
            selectConfiguration(state.getSelectedConfiguration().orElse(null));
        }
    }

    // Builds the whole component tree once per UI. setFormContentVisible, called near the end,
    // casts horizontalSplit's second component to the VerticalSplitPanel, so it must run after
    // verticalSplit is attached.
    private void buildLayout() {
        Page.getCurrent().setTitle(APPLICATION_TITLE);
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setSpacing(false);
        mainLayout.setMargin(false);
        // banner with explanatory text about current edit mode: config editing or config import snippet
        banner = new Label(CONFIG_SNIPPET_EDIT_MODE_MSG);
        banner.setId("banner");
        banner.addStyleName("headbanner");
        banner.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        banner.setVisible(false);
        mainLayout.addComponent(banner);
        // header UI
        headerUI = new HeaderUI(state, applicationRootInfo);
        headerUI.setId("headerUI");
        mainLayout.addComponent(headerUI);

        uiToggles = new UiToggles();
        mainLayout.addComponent(uiToggles);

        horizontalSplit = new HorizontalSplitPanel();
        horizontalSplit.addStyleName("mainsplit");

        // Horizontal split: plugin tree on the left, vertical split on the right
        // with the plugin details above the panels tab sheet.
        mainLayout.addComponent(horizontalSplit);
        // An expand ratio of 1 gives the split all the height left over by banner, header and
        // toggles.
        mainLayout.setExpandRatio(horizontalSplit, 1.0f);
        horizontalSplit.setSplitPosition(275, Sizeable.Unit.PIXELS);
        // initial position of hsplit from left in pixels
        pluginTreeUI = new PluginTreeUI();
        pluginTreeUI.addStyleName("plugintreeui");
        pluginTreeUI.setId("pluginTreeUI");
        // Files dropped on the tree go to FileDropHandler, which is given this UI.
        TransparentDnDWrapper pluginTreeDnD = new TransparentDnDWrapper(pluginTreeUI);
        pluginTreeDnD.setDropHandler(new FileDropHandler(this));
        pluginTreeDnD.setStyleName("dndplugintree");
        pluginTreeDnD.setSizeFull();

        horizontalSplit.setSizeFull();
        horizontalSplit.setFirstComponent(pluginTreeDnD);
        // Registered right after the tree is attached, so the first resize event can toggle it.
        addResponsivePluginTreeResizeListener();

        VerticalLayout pluginDetailLayout = new VerticalLayout();
        pluginDetailLayout.setSpacing(false);
        pluginDetailLayout.setMargin(false);
        pluginDetailLayout.addStyleName("plugindetail");
        pluginDetailLayout.setId("pluginConfigurationUI");
        pluginConfigForm = new PluginConfigurationForm(this);
        pluginConfigForm.addStyleName("pluginconfigform");
        pluginDetailLayout.addComponent(pluginConfigForm);

        pluginDetailTabsheet = new PluginDetailTabsheet();
        pluginDetailTabsheet.getTabsheet().setId("pluginContextTabsContainer");
        pluginDetailLayout.addComponent(pluginDetailTabsheet.getTabsheet());

        verticalSplit = new VerticalSplitPanel();
        // With reverse set to true, the 150 px are measured from the bottom, so the panels tab
        // sheet starts 150 px tall and the detail forms get the rest.
        verticalSplit.setSplitPosition(150, Sizeable.Unit.PIXELS, true);
        verticalSplit.setFirstComponent(pluginDetailLayout);

        // The two method references are called when the user clicks an error or an
        // environment-specific property in the panels.
        panelsTabSheet = new PanelsTabSheet(state, this::errorSelected, this::environmentSpecificPropertySelected);
        verticalSplit.setSecondComponent(panelsTabSheet.getContent());
        horizontalSplit.setSecondComponent(verticalSplit);

        // Forms stay hidden until a plugin is selected.
        setFormContentVisible(false);
        // With no configuration loaded yet, either branch of updateValidationState clears the
        // error sets and the error panel.
        updateValidationState();

        // init URI-fragment handling
        UI.getCurrent().setContent(mainLayout);
        // Browser back and forward navigation changes the fragment and reaches uriChanged.
        Page.getCurrent().addPopStateListener(this);
        addActionHandler(new ShortCutHandler(createShortCutsActions()));
    }

    // At 1000 px or narrower the tree is hidden, wider it is shown; for example 900 px hides it
    // and 1200 px shows it. It toggles only when the visibility differs, so repeated resize events
    // on the same side leave it unchanged.
    private void addResponsivePluginTreeResizeListener() {
        getPage().addBrowserWindowResizeListener(((Page.BrowserWindowResizeListener & Serializable) event -> {
            if (event.getWidth() <= MEDIA_BREAKPOINT) {
                if (getUiToggles().isPluginTreeVisible()) {
                    getUiToggles().toggleTree();
                }
            } else {
                if (!getUiToggles().isPluginTreeVisible()) {
                    getUiToggles().toggleTree();
                }
            }
        }));
    }

    // False when no configuration is loaded.
    private boolean isConfigurationModified() {
        return state.getConfigContainer().map(ConfigContainer::isConfigurationModified).orElse(false);
    }

    // A null validation environment means validation is switched off in the header: errors are
    // cleared, icons disabled, trees and error panel refreshed. Otherwise it validates against the
    // chosen environment.
    public void updateValidationState() {
        if (!handleValidation) {
            return;
        }
        if (getValidationEnvironment() == null) {
            state.setGlobalErrors(Collections.emptySet());
            state.setErrorsOfSelectedPlugin(Collections.emptySet());
            headerUI.disableValidationIcons();
            updateTrees();
            state.setValidationEnabled(false);
            panelsTabSheet.updateErrorPanel();
        } else {
            state.setValidationEnabled(true);
            updateValidationState(getValidationEnvironment());
        }
    }

    // Without a configuration only the global icon and global errors are reset. With one, global
    // errors, then the selected plugin's errors, then the trees are updated in that order, because
    // the trees and the plugin's errors read the global set.
    private void updateValidationState(@NonNull Environment environment) {
        if (state.getConfigContainer().isEmpty()) {
            headerUI.disableValidationGlobalIcon();
            state.setGlobalErrors(Collections.emptySet());
        } else {
            Set<ConfigurationException> exceptions = validateConfiguration(environment);
            if (exceptions.isEmpty()) {
                state.setGlobalErrors(Collections.emptySet());
                headerUI.setValidationGlobalSuccessful();
            } else {
                state.setGlobalErrors(exceptions);
                headerUI.setValidationGlobalError(exceptions);
            }
            updateErrorsOfSelectedPlugin();
            updateTrees();
            // Records which plugin the current error sets were computed for.
            state.setLastValidatedConfiguration(state.getSelectedConfiguration().orElse(null));
        }

        panelsTabSheet.updateErrorPanel(); // always update error list
    }

    // The selected plugin's errors are the global errors whose plugin equals the selection and
    // whose context equals the selected context tab, plus license violations for that plugin in
    // the selected environment and tab. With no selection or validation off, the set is emptied
    // and the group markers are still reset.
    private void updateErrorsOfSelectedPlugin() {
        if (state.getSelectedConfiguration().isEmpty() || getValidationEnvironment() == null) {
            state.setErrorsOfSelectedPlugin(Collections.emptySet());
            headerUI.disableValidationSelectionIcon();
            updateGroupValidationErrors();
            return;
        }
        MutablePluginConfiguration selectedPlugin = state.getSelectedConfiguration().orElseThrow();
        ConfigurationContext selectedContext = pluginDetailTabsheet.getSelectedContext();
        Set<ConfigurationException> exceptions = state.getGlobalErrors().stream()
                .filter(e -> e.getPluginConfiguration().equals(selectedPlugin))
                .filter(e -> e.getConfigurationContext().equals(selectedContext))
                .collect(Collectors.toSet());
        exceptions.addAll(getLicenseManager().getConfigLicenseViolations(selectedPlugin, getSelectedConfigurationEnvironment(), selectedContext));
        state.setErrorsOfSelectedPlugin(exceptions);
        if (exceptions.isEmpty()) {
            headerUI.setValidationSelectionSuccessful();
        } else {
            headerUI.setValidationSelectionError(exceptions);
        }
        PluginFieldsForm activePluginFieldsForm = pluginDetailTabsheet.getActivePluginFieldsForm();
        if (activePluginFieldsForm != null) {
            // repaint the active form so that its error markers are refreshed
            activePluginFieldsForm.markAsDirtyRecursive();
        }
        pluginDetailTabsheet.updateConfigurationContextTabCaptions(selectedPlugin);
        // Runs after state.setErrorsOfSelectedPlugin, because the fold boxes read that set.
        updateGroupValidationErrors();
    }


    // Builds the validation environment from the chosen environment, the root directory, the keys
    // known to the sensitive-values provider and the instance environment. Only module roots found
    // by display name are validated; absent roots are filtered out, so a config without them
    // yields no tree errors.
    private Set<ConfigurationException> validateConfiguration(Environment environment) {
        List<String> externalSecretsKeys = getExternalDefinedSecretKeys();
        ValidationEnvironment validationEnvironment = ValidationEnvironment.builder()
                .environment(environment)
                .rootDir(IamSystemProperties.getRootDirectory())
                .externalSecretsKeys(externalSecretsKeys)
                .instanceEnvironment(state.getInstanceEnvironment())
                .build();

        // Validates the subtrees of all module roots present in the configuration
        Set<ConfigurationException> exceptions = new HashSet<>();

        PluginConfigurationDictionary dictionary = state.getConfigContainer().orElseThrow().getDictionary();

        // fetch module roots
        List<PluginConfiguration> roots = Arrays.stream(IamModuleConfigRoot.values())
                        .map(root -> dictionary.getByDisplayName(root.getPluginDisplayName()))
                        .filter(Objects::nonNull)
                        .map(PluginConfiguration.class::cast)
                        .toList();

        // Each collected exception is reduced to its innermost ConfigurationException before it is
        // added.
        validateConfiguration(roots, validationEnvironment).forEach(e -> {
            exceptions.add(getNestedConfigException(e));
        });

        return exceptions;
    }

    /**
     * Instead of 'ConfigurationException: ConfigurationException: ...' we want the first
     * meaningful exception message to avoid redundancy.
     */
    private static ConfigurationException getNestedConfigException(ConfigurationException e) {
        if (e.getCause() == null) {
            return e;
        }
        Throwable cause = e.getCause();
        if (cause instanceof ConfigurationException) {
            return getNestedConfigException((ConfigurationException) cause); // recursive call
        } else {
            return e;
        }
    }

    // Validates the roots' trees in every context of the dictionary for the selected environment,
    // then adds the recursive license violations of each root. The LinkedHashSet keeps the
    // validation errors before the license violations, in the order they were found.
    private Set<ConfigurationException> validateConfiguration(List<PluginConfiguration> plugins, ValidationEnvironment validationEnvironment) {
        Set<ConfigurationContext> contexts = state.getConfigContainer().orElseThrow().getDictionary().getConfigurationContexts();
        ConfigurationEnvironment selectedConfigurationEnvironment = getSelectedConfigurationEnvironment();
        ConfigTreeValidationService validationService = new ConfigTreeValidationService(plugins, selectedConfigurationEnvironment, true);
        Set<ConfigurationException> exceptions = new LinkedHashSet<>(validationService.validateTreeAndCollect(contexts, validationEnvironment));
        plugins.forEach(pc ->
                exceptions.addAll(licenseManager.getConfigLicenseViolationsRecursive(pc, selectedConfigurationEnvironment, contexts))
        );
        return exceptions;
    }

    /**
     * Checks the configuration dictionary for external defined secrets defined by the sensitive values provider.
     */
    private List<String> getExternalDefinedSecretKeys() {
        // An absent provider yields an empty list. It reads the dictionary through
        // getConfigurationDictionary, so it needs a loaded configuration.
        Optional<SensitiveValuesProvider> sensitiveValuesProvider = getConfigurationDictionary().getSensitiveValuesProvider();
        return sensitiveValuesProvider.map(SensitiveValuesProvider::getAllDefinedKeys).orElse(new ArrayList<>());
    }

    // Null means validation is switched off in the header.
    public Environment getValidationEnvironment() {
        return headerUI.getSelectedValidationEnvironment();
    }

    // Templates are always read as XML, and the template file is deleted after the load.
    public void loadConfigTemplate(File templateFile) {
        loadConfig(templateFile, ConfigFormat.XML_FORMAT, true);
    }

    // When the dialog closes, the config format is derived from the uploaded file's MIME type;
    // closing without an upload does nothing.
    public void uploadConfiguration() {
        FileUploadDialog dialog = new FileUploadDialog();
        UI.getCurrent().addWindow(dialog);
        dialog.focus();
        dialog.setId("uploadConfigDialog");

        dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
            FileUploadDialog fileUploadDialog = (FileUploadDialog) e.getSource();
            File uploadedFile = fileUploadDialog.getUploadedFile();
            if (uploadedFile != null) {
                String mimeType = fileUploadDialog.getMimeType();
                ConfigFormat configFormat = ConfigMimeTypes.configFormatForMimeType(mimeType);
                LOG.info("Uploading config file. Mime type is '" + mimeType + "'. Assuming config format " + configFormat);

                loadUploadedConfigOrImportSnippet(uploadedFile, configFormat);
            }
        });
    }

    // Both flags are cleared while the forms are rebuilt, so events fired by the rebuild neither
    // validate nor refresh trees. Afterwards they are set to true whatever they were before, and
    // the selected plugin's errors are computed once.
    private void displayPluginConfigurationDetails(MutablePluginConfiguration pc) {
        handleValidation = false;
        handleTreeUpdates = false;
        if (pc != null) {
            displayTabsheetForPluginConfiguration(pc);
        } else {
            disableTabsheet();
        }
        handleValidation = true;
        handleTreeUpdates = true;
        if (pc != null) {
            updateErrorsOfSelectedPlugin();
        }
    }

    // The data source is set before the tabs are rebuilt, and the content is made visible only
    // after both are done.
    private void displayTabsheetForPluginConfiguration(MutablePluginConfiguration pc) {
        pluginConfigForm.setItemDataSource(new PluginConfigurationFormItem(pc));
        updateTabsheetForPluginConfiguration(pc);
        setFormContentVisible(true);
    }

    // Tab events are switched off first, so cleaning the tab sheet does not act on the vanished
    // plugin.
    private void disableTabsheet() {
        pluginDetailTabsheet.setHandleTabEvents(false);
        pluginConfigForm.setItemDataSource(null);
        pluginDetailTabsheet.clean();
        setFormContentVisible(false);
    }

    // Tab events stay off during the rebuild. The default context is used unless the plugin can
    // carry context-specific values; then the current tab's context is kept. One form is created
    // per usable context, and the context tabs are hidden for plugins that cannot carry
    // context-specific values.
    private void updateTabsheetForPluginConfiguration(MutablePluginConfiguration pc) {
        pluginDetailTabsheet.setHandleTabEvents(false);
        pluginDetailTabsheet.clean();
        boolean suitableForContexts = isSuitableForContexts(pc);
        String selectedContextName = ConfigurationContext.defaultContext().toString();
        if (suitableForContexts) {
            selectedContextName = pluginDetailTabsheet.getSelectedContext().toString();
        }


        Set<ConfigurationContext> contexts = getUsableContexts(suitableForContexts);
        for (ConfigurationContext context : contexts) {
            createFieldsFormForContext(pc, selectedContextName, context, suitableForContexts);
        }
        pluginDetailTabsheet.hideContextTabs(!suitableForContexts);
        pluginDetailTabsheet.updateTabPositions();
        pluginDetailTabsheet.setHandleTabEvents(true);
    }

    // Plugins that can carry context-specific values get every context of the dictionary; all
    // others get a set holding only the default context.
    private Set<ConfigurationContext> getUsableContexts(boolean suitableForContexts) {
        Set<ConfigurationContext> contexts;
        if (suitableForContexts) {
            contexts = state.getConfigContainer().orElseThrow().getDictionary().getConfigurationContexts();
        } else {
            // the user is displaying the plugin fields form of the plugin not suitable for context-specific values.
            // we display only the default context.
            contexts = Sets.newHashSet(ConfigurationContext.defaultContext());
        }
        return contexts;
    }

    // Contexts are matched by their string form. Every context gets a tab, but only the selected
    // one gets a data source.
    private void createFieldsFormForContext(MutablePluginConfiguration pc, String selectedContextName, ConfigurationContext context, boolean suitableForContexts) {
        PluginFieldsForm pff = new PluginFieldsForm(suitableForContexts);
        if (Objects.equals(context.toString(), selectedContextName)) {
            // only render fields for the selected context
            pff.setItemDataSource(new PluginFieldsFormItem(pc, getSelectedConfigurationEnvironment(), context));
        }
        pluginDetailTabsheet.enableStyleForPropertyGroups(pff.getGroupFormLayout().isGroupsInitiated());
        pluginDetailTabsheet.setContextTabCaptions(selectedContextName, context, pff);
    }

    public ConfigurationEnvironment getSelectedConfigurationEnvironment() {
        return getEnvironmentSelection().getSelectedEnvironment();
    }

    public EnvironmentSelection getEnvironmentSelection() {
        return state.getEnvironmentSelection();
    }

    public ConfigurationEnvironment getInstanceEnvironment() {
        return state.getInstanceEnvironment();
    }

    /**
     * @param pc to be inspected plugin configuration
     * @return true, if passed pluginconfiguration is suitable for displaying with contexts
     */
    boolean isSuitableForContexts(MutablePluginConfiguration pc) {
        return IamModuleConfigRoot.contextAwareConfigRoots().stream()
            .map(configRoot -> getConfigurationDictionary().getByDisplayName(configRoot.getPluginDisplayName()))
            .anyMatch(rootConfig -> isPluginConfigConnectedToModuleRoot(pc, rootConfig));
    }

    // Walks the subtree of the module root, following environment properties, parents and global
    // plugins of the selected environment, and stops at the first node equal to the plugin or to
    // its parent. A null root, meaning the module is not configured, gives false.
    private boolean isPluginConfigConnectedToModuleRoot(MutablePluginConfiguration pc, MutablePluginConfiguration moduleRoot) {
        if (moduleRoot != null) {
            ConfigurationEnvironment env = getSelectedConfigurationEnvironment();
            CombiningWalkerScope scope = CombiningWalkerScope.with()
                                                    .scope(new ConfigurationEnvironmentPropertiesWalkerScope(env))
                                                    .scope(new ParentWalkerScope())
                                                    .scope(new ConfigurationEnvironmentGlobalPluginWalkerScope(env)).combine();
            SubtreeWalker walker = new SubtreeWalker(moduleRoot, scope);
            while (walker.hasNext()) {
                MutablePluginConfiguration pcToInspect = walker.next();
                if (pcToInspect.equals(pc) || pcToInspect.equals(pc.getParentConfiguration())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Relies on the layout from buildLayout: the horizontal split's second component is the
    // vertical split, whose first component is the detail layout.
    private void setFormContentVisible(boolean visible) {
        VerticalLayout formContentLayout = (VerticalLayout) ((VerticalSplitPanel) horizontalSplit.getSecondComponent()).getFirstComponent();
        pluginConfigForm.setVisible(visible);
        pluginDetailTabsheet.showHideFormTabSheet(visible, formContentLayout);
    }

    // Throws NoSuchElementException when no configuration is loaded.
    public PluginConfigurationDictionary getConfigurationDictionary() {
        return state.getConfigContainer().orElseThrow().getDictionary();
    }

    // Resolved from the session accessor on every call rather than cached.
    public PluginDictionary getPluginDictionary() {
        PluginDictionaryLoader loader = ConfigEditorSessionAccessor.resolve(PluginDictionaryLoader.class);
        return loader.getPluginDictionary();
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    /**
     * Selects the given configuration. If the plugin tree is not linked with the editor,
     * the tree selection is cleared instead of following the configuration.
     * @param pc configuration which should be displayed
     */
    public void selectConfigurationButUnselectTreeItems(MutablePluginConfiguration pc) {
        // When not linked, the state, URI fragment and detail forms follow the plugin while the
        // tree holds no selection. When linked or given null, it falls through to
        // selectConfiguration.
        if (!isPluginTreeLinkedWithEditor() && pc != null) {
            setSelectedPluginConfiguration(pc);
            pluginTreeUI.unselectPluginConfiguration();
            displayPluginConfigurationDetails(pc);
        } else {
            selectConfiguration(pc);
        }
    }

    // For null, it first clears the tree selection and the forms and resets the title, then runs
    // the common steps with null, which leaves the state empty. The state is set before the tree,
    // so the tree and the URI fragment reflect the new selection.
    public void selectConfiguration(MutablePluginConfiguration pc) {
        if (pc == null) {
            unselectConfiguration();
        }
        setSelectedPluginConfiguration(pc);
        pluginTreeUI.selectPluginConfiguration(pc);
        displayPluginConfigurationDetails(pc);
    }
    
    /**
     * Opens the given parent pluginConfig, then displays its given property.
     */
    public void selectConfigurationField(MutablePluginConfiguration parentConfiguration, PropertyConfiguration propertyConfiguration) {
        // Depends on selectConfiguration having built an active fields form for the parent; the
        // field is found by property name.
        selectConfiguration(parentConfiguration);
        PluginFieldsForm pluginFieldsForm = pluginDetailTabsheet.getActivePluginFieldsForm();
        pluginFieldsForm.showPropertyField(parentConfiguration, propertyConfiguration.getName());
    }

    private void unselectConfiguration() {
        setURIFragment();
        pluginTreeUI.unselectPluginConfiguration();
        displayPluginConfigurationDetails(null);
        state.setSelectedConfiguration(null);
    }

    // Rebuilding the forms resets the tab sheet, so the tab position is saved first, restored
    // afterwards, and tab events are switched back on. It does nothing without a selection.
    public void updateFormFields() {
        state.getSelectedConfiguration().ifPresent(selectedConfiguration -> {
            int selectedPosition = pluginDetailTabsheet.getSelectedTabPosition();
            displayPluginConfigurationDetails(selectedConfiguration);
            pluginDetailTabsheet.setSelectedTab(selectedPosition);
            pluginDetailTabsheet.setHandleTabEvents(true);
        });
    }

    // Tree events are switched off during the rebuild and reselect, so tree listeners that check
    // isHandleTreeEvents do not treat them as user selections. It runs only while updates are
    // allowed and a configuration is loaded.
    public void updateTrees() {
        if (handleTreeUpdates && state.getConfigContainer().isPresent()) {
            setHandleTreeEvents(false);
            pluginTreeUI.updateTrees();
            pluginTreeUI.selectPluginConfiguration(state.getSelectedConfiguration().orElse(null));
            setHandleTreeEvents(true);
        }
    }

    // The field is non-null only while the dialog is open, so a second call while it is open does
    // nothing; the close listener clears it.
    public void showSaveWorkingCopyDialog() {
        if (saveWorkingCopyDialog == null) {
            saveWorkingCopyDialog = new SaveWorkingCopyDialog(this);
            UI.getCurrent().addWindow(saveWorkingCopyDialog);
            saveWorkingCopyDialog.addCloseListener((Window.CloseListener & Serializable) e -> saveWorkingCopyDialog = null);
        }
    }

    // The tab sheet position is reset first, so the panel that gets selected can be seen.
    public void selectErrorPanelInViewsTab() {
        getUiToggles().resetTabsheetPosition();
        panelsTabSheet.selectErrorPanel();
    }

    public void selectDocsPanelInViewsTab() {
        getUiToggles().resetTabsheetPosition();
        panelsTabSheet.selectDocsPanel();
    }

    // Opens at most one dialog at a time, and only when a working copy directory is configured;
    // otherwise it shows a warning.
    public void showLoadWorkingCopyDialog() {
        if (loadWorkingCopyDialog == null) {
            if (getWorkingCopyDirectory() != null) {
                loadWorkingCopyDialog = new LoadWorkingCopyDialog();
                UI.getCurrent().addWindow(loadWorkingCopyDialog);
                loadWorkingCopyDialog.setId("restoreConfigDialog");
                loadWorkingCopyDialog.addCloseListener((Window.CloseListener & Serializable) e -> loadWorkingCopyDialog = null);
            } else {
                Notification.show("Path to working copy directory is not configured.", Notification.Type.WARNING_MESSAGE);
            }
        }
    }

    // Templates are listed on every call. With none found, or no template directory configured, it
    // shows a warning, naming the directory when one is set. An open dialog is reused and only
    // gets the new list.
    public void showLoadConfigTemplateDialog() {
        final List<ConfigurationTemplate> templates = IamSystemProperties.getConfigTemplates()
                .map(ConfigTemplateService::new)
                .map(ConfigTemplateService::listTemplates)
                .orElse(Collections.emptyList());
        if (templates.isEmpty()) {
            Notification.show("No configuration templates could be found!" +
                    IamSystemProperties.getConfigTemplates().map(templatesDir -> " Looking in directory:" + templatesDir).orElse(""),
                    Notification.Type.WARNING_MESSAGE);
            return;
        }
        if (loadConfigTemplateDialog == null) {
            loadConfigTemplateDialog = new LoadConfigTemplateDialog();
            UI.getCurrent().addWindow(loadConfigTemplateDialog.getWindow());
            loadConfigTemplateDialog.getWindow().setId("loadConfigTemplateDialog");
            loadConfigTemplateDialog.getWindow().addCloseListener((Window.CloseListener & Serializable) e -> loadConfigTemplateDialog = null);
        }
        loadConfigTemplateDialog.setTemplates(templates);
    }

    /**
     * @see ConfigEditorSessionAccessor
     */
    public void applyConfiguration() { // NOSONAR
        if (state.getConfigContainer().isEmpty()) {
            Notification.show("No configuration loaded.", Notification.Type.HUMANIZED_MESSAGE);
            return;
        }

        Optional<AdminappSession> session = ConfigEditorSessionAccessor.getCachedAdminappSession();

        if (session.isEmpty()) {
            UI.getCurrent().getPage().reload();
            return;
        }

        if (isApplyConfigAllowed(session.get())) {
            ConfigurationEnvironment previousEnvironment = state.getEnvironmentSelection().getSelectedEnvironment();
            // validate against the instance environment, restore the previous selection afterwards
            state.getEnvironmentSelection().setSelectedEnvironment(state.getInstanceEnvironment());
            showApplyConfigDialog(() -> state.getEnvironmentSelection().setSelectedEnvironment(previousEnvironment));
        } else {
            throw new FailureException("Not allowed to apply configuration.");
        }
    }

    // The 100 ms poll interval lets the browser fetch the result of the background work. The block
    // passed to access runs with the UI's session locked; it validates against the running VM's
    // environment, refreshes the dialog, then restores the old poll interval and runs the caller's
    // follow-up, in that order.
    private void showApplyConfigDialog(Runnable afterValidation) {
        ApplyConfigDialog dialog = new ApplyConfigDialog(applicationRootInfo.shouldLogConfigurationChanges());
        addWindow(dialog);

        // update validation state asynchronously, so the UI does not freeze (validation can take very long)
        int previousPollingInterval = getPollInterval();
        setPollInterval(100);
        // Closing the executor at the end of the try block waits for the submitted task, which
        // only hands the work to access.
        try (ExecutorService service = Executors.newSingleThreadExecutor()) {

            service.execute(() -> access(() -> {
                updateValidationState(Environment.CURRENT_VM);
                dialog.updateValidationPanel();
                setPollInterval(previousPollingInterval);
                afterValidation.run();
            }));
        }
    }

    // Also true when validation is off or no configuration is loaded, because those paths clear
    // the global errors.
    public boolean isValidConfiguration() {
        return this.state.getGlobalErrors().isEmpty();
    }

    /**
     * @return validation errors of plugin selected in tree
     */
    public Set<ConfigurationException> getErrorsOfSelectedPluginConfiguration(){
        return state.getErrorsOfSelectedPlugin();
    }

    // The error's context tab is selected first, so the forms built for the plugin show that
    // context.
    private void errorSelected(ErrorBean error) {
        MutablePluginConfiguration pc = (MutablePluginConfiguration) error.getException().getPluginConfiguration();
        setSelectedContext(error.getException().getConfigurationContext());
        selectConfigurationButUnselectTreeItems(pc);
    }

    public MutablePluginConfiguration getSelectedConfiguration() {
        return state.getSelectedConfiguration().orElse(null);
    }

    // Each change of selection also updates the URI fragment and the page title.
    private void setSelectedPluginConfiguration(MutablePluginConfiguration pc) {
        state.setSelectedConfiguration(pc);
        setURIFragment();
    }

    public Optional<String> getConfigFileToLoad() {
        return configLoader.getConfigFileToLoad();
    }

    public Duration getActivationTimeout() {
        return configLoader.getActivationTimeout();
    }

    public String getWorkingCopyDirectory() {
        return configLoader.getWorkingCopyDirectory();
    }

    public boolean isHandleTreeEvents() {
        return handleTreeEvents;
    }

    // Fragments are identity hash codes of plugin configurations, so they resolve only against
    // objects in the dictionary loaded in this JVM. Empty fragments are ignored. With no
    // configuration, or an open modal window, or a fragment that is not a number, the request is
    // dropped and the fragment reset. A hash equal to the current selection changes nothing, and
    // an unknown hash restores the fragment of the current selection.
    public void uriChanged(Page.PopStateEvent event) {
        String fragment = event.getPage().getUriFragment();
        if (StringUtils.isNotEmpty(fragment)) {
            if (state.getConfigContainer().isEmpty()) {
                // can't reliably navigate without a config... so ignore the request and set the page to nothing
                // saves us from having to worry about our data from the previous config being applied to the new config
                Page.getCurrent().setUriFragment(null);
                return;
            }

            for (Window childWindow : UI.getCurrent().getWindows()) {
                if (childWindow.isModal()) {
                    // can't reliably navigate while a modal window is open... so ignore the request
                    setURIFragment();
                    return;
                }
            }

            int fragmentConfigHash;
            try {
                fragmentConfigHash = Integer.parseInt(fragment);
            } catch (NumberFormatException e) {
                setURIFragment();
                return;
            }

            if (state.getSelectedConfiguration().isPresent() &&
                    System.identityHashCode(state.getSelectedConfiguration().get()) == fragmentConfigHash) {
                // currently selected path matches the new path... so no action
                return;
            }

            MutablePluginConfiguration matchingConfig = state.getConfigContainer().get().getDictionary().getByIdentityHashCode(fragmentConfigHash);
            if (matchingConfig != null) {
                selectConfiguration(matchingConfig);
                return;
            }
            setURIFragment();
        }
    }

    // With a selection, the fragment becomes its identity hash code and the title carries its
    // string form. Without one, the fragment is set to its own current value and the title is
    // reset.
    private void setURIFragment() {
        MutablePluginConfiguration pc = getSelectedConfiguration();
        if (pc != null) {
            Page.getCurrent().setUriFragment(String.valueOf(System.identityHashCode(pc)));
            Page.getCurrent().setTitle(APPLICATION_TITLE + " (" + pc + ")");
        } else {
            Page.getCurrent().setUriFragment(Page.getCurrent().getUriFragment());
            Page.getCurrent().setTitle(APPLICATION_TITLE);
        }
    }

    // An unauthenticated session gives false without asking the root info. An authenticated
    // session without an authentee makes orElseThrow throw NoSuchElementException, and
    // access-control failures become IllegalStateException.
    private boolean isApplyConfigAllowed(AdminappSession session) {
        try {
            return session.isAuthenticated()
                    && applicationRootInfo.isApplyConfigAllowedFor(session.getAuthentee().orElseThrow());
        } catch (AccessControllerException e) {
            throw new IllegalStateException("Error occurred during access control decision.", e);
        }
    }

    // A modified configuration is saved as a draft, with a history entry naming the editor user
    // and the time, before the UI closes; unmodified or absent configurations are not saved.
    @Override
    public void close() {
        if (state.getConfigContainer().isPresent() && isConfigurationModified()) {
            state.getConfigContainer().get().getDictionary().addHistoryItem(new ConfigHistoryItem(
                    ConfigEditorSessionAccessor.getEditorUserName(),
                    new Date(),
                    "Session timeout: Automatically saved draft to prevent data loss."
            ));
            state.getConfigContainer().get().saveDraft();
            LOG.debug("Application closed with unsaved data: Saved draft configuration to prevent data loss.");
        }
        super.close();
    }

    public PluginTreeUI getPluginTreeUI() {
        return pluginTreeUI;
    }

    // Whatever the dialog's outcome, closing it clears the selection, restores the default context
    // and revalidates, since the root may have changed.
    public void setRootNode() {
        if (state.getConfigContainer().isEmpty()) {
            Notification.show("No configuration loaded.", Notification.Type.HUMANIZED_MESSAGE);
        } else {
            EditRootNodeDialog dialog = new EditRootNodeDialog(getConfigurationDictionary());
            dialog.setId("editRootNodeDialog");
            UI.getCurrent().addWindow(dialog);
            dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
                // update GUI
                selectConfiguration(null);
                pluginDetailTabsheet.setDefaultContext();
                updateFormFields();
                updateValidationState();
            });
        }
    }

    @Nullable
    public ConfigContainer getConfigContainer() {
        return state.getConfigContainer().orElse(null);
    }

    // Each fold box's error and license flags are reset before they are recomputed, so a group
    // whose errors were fixed loses its marker; setValidationStateOnUI then renders the result.
    private void updateGroupValidationErrors() {
        PluginFieldsForm pff = pluginDetailTabsheet.getActivePluginFieldsForm();
        if (pff != null) {
            for (FoldBox foldBox : pff.getGroupFormLayout().getPropertyGroups().values()) {
                foldBox.setErrorsOnProperties(false);
                foldBox.setLicenseViolationsOnProperties(false);
                checkFoldBoxOnValidationErrorsAndLicenseViolations(foldBox);
                foldBox.setValidationStateOnUI();
            }
        }
    }

    // Only PropertyConfigurationExceptions carry property names, so other errors never mark a
    // group.
    private void checkFoldBoxOnValidationErrorsAndLicenseViolations(FoldBox foldBox) {
        for (ConfigurationException ce : getErrorsOfSelectedPluginConfiguration()) {
            if (ce instanceof PropertyConfigurationException) {
                PropertyConfigurationException pce = (PropertyConfigurationException) ce;
                List<String> propertyNamesWithError = pce.getPropertyNames();
                setErrorsOnFoldBox(foldBox, pce, propertyNamesWithError);
            }
        }
    }

    private void setErrorsOnFoldBox(FoldBox foldBox, PropertyConfigurationException pce, List<String> propertyNamesWithError) {
        for (String propertyName : propertyNamesWithError) {
            setErrorOnFoldbox(foldBox, pce, propertyName);
        }
    }

    // A box is marked only if it holds one of the failing properties; a license violation sets
    // both the error flag and the license flag.
    private void setErrorOnFoldbox(FoldBox foldBox, PropertyConfigurationException pce, String propertyNameWithError) {
        if (foldBox.containsPropertyWithName(propertyNameWithError)) {
            foldBox.setErrorsOnProperties(true);
            if (pce instanceof PluginPropertyLicenseViolationException) {
                foldBox.setLicenseViolationsOnProperties(true);
            }
        }
    }


    // The three handlers cover the plugin tree, the header and the views tab sheet, and each is
    // given this UI.
    private ShortcutAction[] createShortCutsActions() {
        return new ShortcutAction[]{new ShortCutActionPluginTree(this),
                new ShortCutActionHeaderUI(this),
                new ShortCutActionViewTabSheet(this)};
    }

    public UiToggles getUiToggles() {
        return uiToggles;
    }

    @SuppressFBWarnings(justification = "generated code")
    public HeaderUI getHeaderUI() {
        return headerUI;
    }

    @SuppressFBWarnings(justification = "generated code")
    public HorizontalSplitPanel getHorizontalSplit() {
        return horizontalSplit;
    }

    @SuppressFBWarnings(justification = "generated code")
    public VerticalSplitPanel getVerticalSplit() {
        return verticalSplit;
    }

    public Set<ConfigurationException> getGlobalErrors() {
        return state.getGlobalErrors();
    }

    public void displayDocsText(String text) {
        state.setDocsText(text);
        panelsTabSheet.updateDocsPanel();
    }

    public void setSelectedContext(ConfigurationContext configurationContext) {
        pluginDetailTabsheet.setSelectedContext(configurationContext);
    }

    public ConfigurationContext getSelectedContext() {
        return pluginDetailTabsheet.getSelectedContext();
    }

    // Turning linking on selects the current plugin in the tree at once; turning it off leaves the
    // tree as it is.
    public void setLinkPluginTreeWithEditor(boolean selectPlugins) {
        linkPluginTreeWithEditor = selectPlugins;
        if (linkPluginTreeWithEditor && state.getSelectedConfiguration().isPresent()) {
            pluginTreeUI.selectPluginConfiguration(state.getSelectedConfiguration().get());
        }
    }

    public boolean isPluginTreeLinkedWithEditor() {
        return linkPluginTreeWithEditor;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setHandleTreeEvents(boolean handleTreeEvents) {
        this.handleTreeEvents = handleTreeEvents;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setHandleValidation(boolean handleValidation) {
        this.handleValidation = handleValidation;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setHandleTreeUpdates(boolean handleTreeUpdates) {
        this.handleTreeUpdates = handleTreeUpdates;
    }

    // Refreshes the environment panel and the header's download resource after
    // environment-specific values change.
    public void updateEnvironmentValuesState() {
        panelsTabSheet.updateConfigurationEnvironment();
        headerUI.updateDownloadConfigurationResource();
    }

    // Like errorSelected: the property's context tab is selected before its plugin, so the forms
    // open in that context.
    private void environmentSpecificPropertySelected(EnvironmentSpecificPropertyBean environmentSpecificProperty) {
        setSelectedContext(environmentSpecificProperty.getConfigurationContext());
        selectConfigurationButUnselectTreeItems(environmentSpecificProperty.getPluginConfiguration());
    }

    public void updateVariablesPanel() {
        panelsTabSheet.updateVariablesPanel();
    }

    private void showConfigSnippetEditBanner(boolean isSnippet) {
        banner.setVisible(isSnippet);
    }

    // The watcher's callback is wrapped in access, so the notification is shown with this UI's
    // session locked.
    private void startWatchingConfigFile(final String fileWatcherCreator,
                                         final Path configFile) {
        configFileModificationWatcher.startWatching(fileWatcherCreator, configFile, () ->
                access(() -> showConfigFileModificationMessage(configFile))
        );
    }

    // Reads the whole history of the changed file with the active config format and keeps its last
    // entry; reduce gives empty for an empty history. A read failure is logged and treated as
    // having no entry, and the error notification is shown in every case.
    private void showConfigFileModificationMessage(Path configPath) {
        Optional<ConfigHistoryItem> lastHistoryItem;
        try {
            List<ConfigHistoryItem> history =
                    PluginFramework.getTranslatedConfigReader(IamSystemProperties.activeConfigFormat()).loadConfigHistory(configPath.toFile());
            lastHistoryItem = history.stream().reduce((first, last) -> last);
        } catch (InitializeException e) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to read most recent config history item.", e);
            lastHistoryItem = Optional.empty();
        }

        Notification.show("Active configuration changed.",
                NotificationMessage.externalConfigFileModificationMessage(lastHistoryItem.map(ConfigHistoryItem::getDisplayText)),
                Notification.Type.ERROR_MESSAGE);
    }

    public void pauseWatchingConfigFile() {
        configFileModificationWatcher.pauseWatching();
    }

    /**
     * Resumes watching the config file asynchronously after a delay of one second.
     */
    public void resumeWatchingConfigFile() {
        CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
                // ignore
            }
            configFileModificationWatcher.resumeWatching();
        });
    }

    // Handles the loader's events for this UI: the banner is set first, then the editor is
    // switched to the event's container, then a tray notification is shown.
    private final class ApplicationConfigLoadListener implements ConfigurationLoadListener {
        @Override
        public void newConfigurationLoaded(ConfigurationLoadedEvent event) {
            showConfigSnippetEditBanner(event.getHandler().getDictionary().isDocumentTypeSnippet());
            ConfigEditorApplication.this.switchEditorToNewConfiguration(event.getHandler());
            showConfigLoadedNotification(event);
        }

        @Override
        public void failedToLoadConfig(FailedToLoadConfigurationEvent event) {
            Notification.show("Error: Unable to load the configuration file. Please ensure configuration is a valid XML or YAML file.",
                    Notification.Type.ERROR_MESSAGE);
        }

        /**
         * Refired events show no notification; DRAFT loads get their own message, and every other
         * type gets the generic one.
         */
        private void showConfigLoadedNotification(ConfigurationLoadedEvent event) {
            if (!event.isRefired()) {
                if (event.getConfigType().equals(ConfigType.DRAFT)) {
                    Notification.show("Successfully loaded draft configuration.", Notification.Type.TRAY_NOTIFICATION);
                } else {
                    Notification.show("Successfully loaded configuration.", Notification.Type.TRAY_NOTIFICATION);
                }
            }
        }
    }
}
