/*
 * Holds only string constants, grouped by area of the screen: the main view, the header, dialogs
 * and their buttons, the plugin tree, the configuration panel and the tabs. The class has no state
 * and no behaviour beyond these values. Several values differ from their constant names, and two
 * constants here share one value, so any lookup or test should go through the constant rather than
 * rebuild the string from the name.
 */
package com.taldezo.iam.plugin.configeditor.util;

/**
 * This class collects the ids used by this application to identify its UI components.
 */
public final class ConfigEditorElementIds {
   
   /**
    * Private constructor on a final class: nothing can create or subclass it, so the constants are
    * reached only statically.
    */
   private ConfigEditorElementIds() {
      
   }

   
   /** Ids of top level components (main view). */
   public static final String BANNER                                              = "banner";
   /**
    * Together with BANNER above, these four name the top-level areas of the main view; each value
    * is a distinct camelCase string.
    */
   public static final String HEADER_UI                                           = "headerUI";
   public static final String PLUGIN_TREE_UI                                      = "pluginTreeUI";
   public static final String TABSHEET                                            = "tabsheet";
   public static final String PLUGIN_CONFIGURATION_UI                             = "pluginConfigurationUI";

   
   /** Buttons in the header */
   public static final String ACTIVATE_CONFIG_ICON              = "applyIcon";
   /**
    * Header values do not always follow their constant names: ACTIVATE_CONFIG_ICON above resolves
    * to "applyIcon", not to anything containing "activate".
    */
   public static final String RELOAD_CONFIG_ICON                = "reloadIcon";
   public static final String NEW_CONFIG_ICON                   = "newConfigIcon";
   public static final String UPLOAD_CONFIG_ICON                = "uploadConfigIcon";
   public static final String DOWNLOAD_CONFIG_ICON              = "downloadConfigIcon";
   public static final String SAVE_ICON                         = "saveIcon";
   public static final String RESTORE_ICON                      = "restoreIcon";
   public static final String SECURE_EXTERNAL_STORAGE_MANAGER_ICON = "secureExternalStorageManagerIcon";
   public static final String VALIDATION_ENVIRONMENT            = "validationEnvironment";
   /**
    * VALIDATION_GLOBAL_ICON and the selection icon below resolve to values without an "Icon"
    * suffix, so an id built from the constant name would not match.
    */
   public static final String VALIDATION_GLOBAL_ICON            = "validationGlobal";
   public static final String VALIDATION_SELECTION_ICON         = "validationSelection";
   public static final String CONFIG_FILE_LABEL                 = "configFileLabel";
   /**
    * The constant says CONFIGURATION, but the value shortens it to "configEnvironmentSelector".
    */
   public static final String CONFIGURATION_ENVIRONMENT_SELECTOR = "configEnvironmentSelector";

   /** UI elements that belong to Windows/Dialogs. */
   public static final String WORK_ON_DRAFT_DIALOG                        = "workOnDraftDialog";
   /**
    * Dialog ids in this group end in "Dialog" in their values as well as in their names.
    */
   public static final String OPEN_OR_IMPORT_SNIPPET_DIALOG               = "openOrImportSnippetDialog";
   public static final String IMPORT_SNIPPET_ERROR_DIALOG                 = "importSnippetErrorDialog";
   public static final String IMPORT_SNIPPET_MODIFICATION_SUMMARY_DIALOG  = "importSnippetModificationSummaryDialog";
   /**
    * SELECT_CONFIG_DIALOG resolves to "loadConfigTemplateDialog", so searching for the literal id
    * will not lead to this constant's name, or the other way round.
    */
   public static final String SELECT_CONFIG_DIALOG                        = "loadConfigTemplateDialog";
   public static final String UPLOAD_CONFIG_DIALOG                        = "uploadConfigDialog";
   public static final String DOWNLOAD_CONFIG_DIALOG                      = "downloadConfigDialog";
   public static final String RESTORE_CONFIG_DIALOG                       = "restoreConfigDialog";
   public static final String SECURE_EXTERNAL_STORAGE_MANAGER_DIALOG     = "secureExternalStorageManagerDialog";
   /**
    * The value shortens "Confirmation" to "Confirm": "secureExternalStorageManagerConfirmDialog".
    */
   public static final String SECURE_EXTERNAL_STORAGE_CONFIRMATION_DIALOG= "secureExternalStorageManagerConfirmDialog";
   /**
    * The value drops the "reload" part of the name and is just "unsavedChangesDialog".
    */
   public static final String RELOAD_UNSAVED_CHANGES_DIALOG               = "unsavedChangesDialog";

   /**
    * Sits apart from the other dialog ids but follows the same "...Dialog" pattern.
    */
   public static final String CREATE_CONFIG_ENVIRONMENT_DIALOG            = "createConfigEnvironmentDialog";

   /**
    * These panel and field ids use short generic values such as "validationPanel", "statusPanel"
    * and "idField", which carry none of the prefixes of their constant names.
    */
   public static final String ACTIVATION_VALIDATION_PANEL                 = "validationPanel";
   public static final String ACTIVATION_STATUS_PANEL                     = "statusPanel";
   public static final String RESTORE_CONFIGURATION_DIALOG_COMMENT_PANEL  = "commentPanel";
   /**
    * "newSecretField" is also the value of CHANGE_SECRET_VALUE_NEW_SECRET, so these two constants
    * name components by the same string.
    */
   public static final String EXTERNAL_STORAGE_NEW_SECRET_FIELD           = "newSecretField";
   public static final String EXTERNAL_STORAGE_CONFIRM_FIELD              = "confirmationField";
   public static final String EXTERNAL_STORAGE_ID_FIELD                   = "idField";
   
   /**
    * This group mixes list, button and icon ids; UPLOAD_UPLOAD_BUTTON resolves to plain
    * "uploadButton".
    */
   public static final String CONFIGURATION_ENVIRONMENT_LIST              = "configurationEnvironmentList";
   public static final String ACTIVATION_RETRY_BUTTON                     = "retryButton";
   public static final String UPLOAD_UPLOAD_BUTTON                        = "uploadButton";
   public static final String DOWNLOAD_BUTTON                             = "downloadButton";
   public static final String GO_LIVE_ICON                                = "goLiveIcon";
   
   public static final String IMPORT_SNIPPET_ID_SUFFIX_FIELD = "importSnippetIdSuffixField";
   
   /** Buttons inside dialogs. */
   public static final String DIALOG_PRIMARY_BUTTON                       = "primaryButton";
   /**
    * DIALOG_PRIMARY_BUTTON and DIALOG_CANCEL_BUTTON hold generic values that are not tied to one
    * dialog, unlike the specific button ids that follow.
    */
   public static final String DIALOG_CANCEL_BUTTON                        = "cancelButton";
   public static final String CREATE_PLUGIN_BUTTON                        = "createPlugin";
   public static final String CREATE_AND_EDIT_PLUGIN_BUTTON               = "createAndEditPlugin";
   /**
    * The working-copy load and delete buttons resolve to "loadConfigButton" and
    * "deleteConfigButton", not to strings with "workingCopies".
    */
   public static final String LOAD_WORKING_COPIES_LOAD_BUTTON             = "loadConfigButton";
   public static final String LOAD_WORKING_COPIES_DELETE_BUTTON           = "deleteConfigButton";
   
   public static final String OPEN_OR_IMPORT_SNIPPET_BUTTON               = "openOrImportSnippetButton";
   /**
    * The storage manager buttons use "ExternalSecret" in their values, for example
    * "addExternalSecretButton", rather than the SECURE_STORAGE_MANAGER prefix of their names.
    */
   public static final String SECURE_STORAGE_MANAGER_ADD_BUTTON           = "addExternalSecretButton";
   public static final String SECURE_STORAGE_MANAGER_CHANGE_BUTTON        = "changeExternalSecretButton";
   public static final String SECURE_STORAGE_MANAGER_DELETE_BUTTON        = "deleteExternalSecretButton";
   public static final String TEST_REGEX_BUTTON                           = "testRegexButton";
   
   /** Id for the date component. */
   public static final String DATE_AND_TIME = "dateAndTime";
   /**
    * Like DATE_AND_TIME above, AUTHOR is a plain word with no component-type suffix.
    */
   public static final String AUTHOR = "author";
   
   /** Checkboxes in the Search Results tab */
   public static final String SEARCH_PANEL_DESCRIPTION_CHECKBOX_ID                  = "searchPanelDescriptionCheckbox";
   public static final String SEARCH_PANEL_COMMENT_CHECKBOX_ID                      = "searchPanelCommentCheckbox";
   public static final String SEARCH_PANEL_PLUGIN_NAME_CHECKBOX_ID                  = "searchPanelPluginNameCheckbox";
   public static final String SEARCH_PANEL_DISPLAY_NAME_CHECKBOX_ID                 = "searchPanelDisplayNameCheckbox";
   public static final String SEARCH_PANEL_TECHNICAL_IDENTIFIER_CHECKBOX_ID         = "searchPanelTechnicalIdentifierCheckbox";
   /**
    * Unlike its neighbours, this value is the phrase "Property descriptions", with a space, rather
    * than a camelCase id ending in "Checkbox".
    */
   public static final String SEARCH_PANEL_PROPERTY_DESCRIPTIONS_CHECKBOX_ID        = "Property descriptions";
   public static final String SEARCH_PANEL_IN_PROPERTY_NAMES_CHECKBOX_ID            = "searchPanelPropertyNamesCheckbox";
   public static final String SEARCH_PANEL_CONTEXTS_CHECKBOX_ID                     = "searchPanelContextsCheckbox";
   public static final String SEARCH_PANEL_PROPERTY_VALUES_CHECKBOX_ID              = "searchPanelPropertyValuesCheckbox";


   /**
    * Stands outside the search panel group but follows the same "...Checkbox" pattern.
    */
   public static final String IMPORT_SNIPPET_RENAME_ON_CONFLICT_CHECKBOX_ID         = "importSnippetRenameOnConflictCheckbox";

   
   /** Buttons in the Plugin Tree panel on the left */

   public static final String PLUGIN_TREE_NEW_PLUGIN_ICON                     = "newPluginIcon";
   /**
    * The icon above resolves to "newPluginIcon", the same string as
    * PLUGIN_CONFIGURATION_NEW_PLUGIN in ConfigEditorElementLabels; this one resolves to
    * "selectRootNodeIcon".
    */
   public static final String PLUGIN_TREE_ROOT_NODE_ICON                      = "selectRootNodeIcon";
   public static final String PLUGIN_TREE_DELETE_UNCONNECTED_PLUGINS_ICON     = "deleteAllUnconnectedPluginsIcon";
   public static final String PLUGIN_TREE_LINK_WITH_EDITOR_ICON               = "linkWithEditorIcon";
   
   
   /** Plugin Tree specfific dialogs */
   public static final String EDIT_ROOT_NODE_DIALOG                           = "editRootNodeDialog";
   /**
    * The remove-dialog values are bare application or service names, some run together in
    * lowercase and some hyphenated, with no "Dialog" suffix.
    */
   public static final String REMOVE_LOGINAPP_DIALOG                          = "loginapp";
   public static final String REMOVE_ADMINAPP_DIALOG                          = "adminapp";
   public static final String REMOVE_SERVICECONTAINER_DIALOG                  = "servicecontainerapp";
   public static final String REMOVE_TRANSACTION_APPROVAL_DIALOG              = "transaction-approval";
   public static final String REMOVE_GLOBALCONFIG_DIALOG                      = "globalConfig";
   public static final String REMOVE_API_POLICY_SERVICE_DIALOG                = "api-policy-service";
   

   /** UI elements that belong to Windows/Dialogs triggered from the plugin tree. */
   public static final String PLUGIN_TREE_DELETE_ALL_CHILDREN                 = "deleteAllChildrenCheckbox";
   /**
    * The new-plugin field values drop the PLUGIN_TREE prefix, and the parent field also drops
    * "Config": "newPluginParentField".
    */
   public static final String PLUGIN_TREE_COMPOSITION_PANEL                   = "compositionPanel";
   public static final String PLUGIN_TREE_CREATE_NEW_PLUGIN_IDENTIFIER        = "newPluginIdentifier";
   public static final String PLUGIN_TREE_CREATE_NEW_PLUGIN_CLASS_FIELD       = "newPluginClassField";
   public static final String PLUGIN_TREE_CREATE_NEW_PLUGIN_PARENT_CONFIG_FIELD = "newPluginParentField";


   /** IDs for elements in the edit root node plugin tree dialog. */
   public static final String EDIT_ROOT_NODE_MAIN_SETTINGS_COMBOBOX                 = "mainSettingsRootNodeCombobox";
   /**
    * Each root node combobox value starts with the area it selects and ends in "RootNodeCombobox".
    */
   public static final String EDIT_ROOT_NODE_LOGIN_APPLICATION_COMBOBOX             = "loginApplicationRootNodeCombobox";
   public static final String EDIT_ROOT_NODE_ADMIN_TOOL_COMBOBOX                    = "adminToolRootNodeCombobox";
   public static final String EDIT_ROOT_NODE_SERVICE_CONTAINER_COMBOBOX             = "serviceContainerRootNodeCombobox";
   public static final String EDIT_ROOT_NODE_TRANSACTION_APPROVAL_COMBOBOX          = "transactionApprovalRootNodeCombobox";
   public static final String EDIT_ROOT_NODE_API_POLICY_SERVICE_COMBOBOX          = "apiPolicyServiceRootNodeCombobox";

   
   /** Plugin Configuration, main panel properties ids */
   public static final String PLUGIN_CONFIGURATION_COMMENT_FIELD              = "commentField";
   /**
    * The display name field and label resolve to "identifierField" and "identifierLabel", not to
    * display-name strings.
    */
   public static final String PLUGIN_CONFIGURATION_DISPLAY_NAME_FIELD         = "identifierField";
   public static final String PLUGIN_CONFIGURATION_DISPLAY_NAME_LABEL         = "identifierLabel";
   public static final String PLUGIN_CONFIGURATION_TYPE_ROW                   = "typeRow";
   public static final String PLUGIN_CONFIGURATION_PARENT_ROW                 = "parentConfigurationRow";
   public static final String PLUGIN_CONFIGURATION_UUID_FIELD                 = "uuidField";
   public static final String PLUGIN_CONFIGURATION_UUID_LABEL                 = "uuidLabel";
   
   /** Plugin Configuration UI */
   public static final String CONTEXT_TABS_CONTAINER                          = "pluginContextTabsContainer";
   /**
    * Follows the "...Icon" value pattern also used by the header icons.
    */
   public static final String VISUALIZE_FLOW_ICON                             = "visualizeFlowIcon";

   
   /** Plugin Configuration: Dialogs */
   public static final String PLUGIN_CONFIGURATION_EDIT_VIEW_DIALOG           = "editViewDialog";
   public static final String PLUGIN_CONFIGURATION_TEST_REGEX_DIALOG          = "testRegexDialog";
   public static final String PLUGIN_CONFIGURATION_TESTLET_DIALOG             = "testletDialog";
   
   
   public static final String CHANGE_SECRET_VALUE_STORAGE_MODE                = "storageModeSelect";
   /**
    * Same value as EXTERNAL_STORAGE_NEW_SECRET_FIELD.
    */
   public static final String CHANGE_SECRET_VALUE_NEW_SECRET                  = "newSecretField";
   public static final String CHANGE_SECRET_VALUE_CONFIRM_PASSWORD            = "confirmPassword";
   /**
    * The value names the dialog it opens plus "Opener", with no button or icon suffix.
    */
   public static final String CHANGE_SECRET_VALUE_OPEN_SECURE_EXTERNAL_STORAGE_MANAGER_DIALOG = "secureExternalStorageManagerOpener";
   public static final String CHANGE_SECRET_VALUE_EXTERNAL_SECRET_COMBOBOX    = "externalSecretCombobox";
   
   
   /** Test regex dialog */
   public static final String TEST_REGEX_EXPRESSION_INPUT_FIELD               = "expressionInputField";
   public static final String TEST_REGEX_TEST_STRING_INPUT_FIELD              = "testStringInputField";
   /**
    * The result field resolves to bare "resultField", with no regex prefix.
    */
   public static final String TEST_REGEX_RESULT_STRING_FIELD                  = "resultField";
   
   
   public static final String IMPORT_SNIPPET_MODIFICATION_SUMMARY_LABEL       = "importSnippetModificationSummaryLabel";
   

   /** Tabs and their tab selectors */
   public static final String ERRORS_PANEL                                    = "errorPanel";
   /**
    * ERRORS_PANEL above resolves to the singular "errorPanel", while ERRORS_TAB_SELECTOR below
    * uses "errors".
    */
   public static final String DOCS_PANEL                                      = "docsPanel";
   public static final String SEARCH_PANEL                                    = "searchPanel";
   public static final String ENVIRONMENT_SPECIFIC_PROPERTIES_PANEL           = "envPropertiesPanel";
   public static final String CONFIGURATION_VARIABLES_PANEL                   = "variablesPanel";
   
   /**
    * Each tab has a panel id above and a selector id here; the environment pair shares the
    * "envProperties" stem and the variables pair the "variables" stem.
    */
   public static final String SEARCH_TAB_SELECTOR                             = "searchTabSelector";
   public static final String ERRORS_TAB_SELECTOR                             = "errorsTabSelector";
   public static final String DOCS_TAB_SELECTOR                               = "docsTabSelector";
   public static final String ENVIRONMENT_VALUES_TAB_SELECTOR                 = "envPropertiesTabSelector";
   public static final String CONFIGURATION_VARIABLES_TAB_SELECTOR            = "variablesTabSelector";
   
   
   /** Elements in the Search TAB */
   public static final String SEARCH_TAB_SEARCH_BUTTON                        = "searchButton";
   /**
    * The advanced search link resolves to "advancedSearch", with no component suffix, while its
    * grid resolves to "advancedSearchGrid".
    */
   public static final String SEARCH_TAB_ADVANCED_SEARCH_LINK                 = "advancedSearch";
   public static final String SEARCH_TAB_ADVANCED_SEARCH_GRID                 = "advancedSearchGrid";
   public static final String SEARCH_TAB_QUERY_FIELD                          = "queryField";
   public static final String SEARCH_TAB_SEARCH_RESULT_TABLE                  = "searchResultsTable";
   
   /** Elements in the Error TAB */
   public static final String ERRORS_TAB_ERRORS_TABLE                         = "errorsTable";
   
   /** Elements in the Environment Specific Properties TAB */
   public static final String ENVIRONMENT_SPECIFIC_PROPERTIES_TAB_PROPERTIES_TABLE = "propertiesTable";
   
   /** Elements in the Configuration Variables TAB */
   public static final String CONFIGURATION_VARIABLES_TABLE                   = "variablesTable";
   /**
    * The variable name field and the sensitive checkbox resolve to "variableName" and
    * "variableSensitive", with no field or checkbox suffix.
    */
   public static final String CONFIGURATION_VARIABLES_NAME_FIELD              = "variableName";
   public static final String CONFIGURATION_VARIABLES_SENSITIVE_CHECKBOX      = "variableSensitive";
   
}
