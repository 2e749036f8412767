package com.taldezo.iam.plugin.configeditor.util;

/**
 * In many User Interfaces, elements that exhibit the same (class, type or anything that can be 'homogeneously' grouped) 
 * are organized as tables, thus, each element has the same id.
 * 
 * This class collects labels that identify those elements.
 */
public final class ConfigEditorElementLabels {
   
   /**
    * No instances; the class only holds constants. A label may be carried by many elements at
    * once, so it does not pick out one component. "newPluginIcon" also appears as
    * ConfigEditorElementIds.PLUGIN_TREE_NEW_PLUGIN_ICON.
    */
   private ConfigEditorElementLabels() {
      
   }

   public static final String PLUGIN_CONFIGURATION_MULTI_VALUE_TABLE       = "multiValueTable";

   /** Buttons to handle specific (strictly local configuration panel tasks). */
   public static final String PLUGIN_CONFIGURATION_NEW_PLUGIN              = "newPluginIcon";
   public static final String PLUGIN_CONFIGURATION_INFO                    = "infoIcon";
   public static final String PLUGIN_CONFIGURATION_NAVIGATE_TO_PLUGIN      = "navigateToPluginIcon";
   public static final String PLUGIN_CONFIGURATION_NEW_ROW                 = "newRowIcon";
   public static final String PLUGIN_CONFIGURATION_DELETE_ROW              = "deleteRowIcon";
   public static final String PLUGIN_CONFIGURATION_UNDEFINE                = "undefineIcon";
   public static final String PLUGIN_CONFIGURATION_DEFAULT_VALUE           = "defaultValueIcon";
   /**
    * Unlike most button values here, this one and "overrideValue" have no "Icon" suffix.
    */
   public static final String PLUGIN_CONFIGURATION_INHERIT_VALUE           = "inheritValue";
   public static final String PLUGIN_CONFIGURATION_OVERRIDE_VALUE          = "overrideValue";
   public static final String PLUGIN_CONFIGURATION_CHANGE_PASSWORD_ICON    = "changePassword";
   public static final String PLUGIN_CONFIGURATION_TESTLET_ICON            = "testletIcon";
   public static final String PLUGIN_CONFIGURATION_PLUS_ICON               = "plusIcon";
   public static final String PLUGIN_CONFIGURATION_REGEX_TEST_ICON         = "regexTestIcon";
   public static final String PLUGIN_CONFIGURATION_DEFINE_VARIABLE         = "defineVariable";
   public static final String PLUGIN_CONFIGURATION_EDIT_VARIABLE           = "editVariable";
   
   public static final String SHOW_PASSWORD                                = "showPassword";
   /**
    * The value, "lookingGlass", does not follow the constant name and must be matched exactly.
    */
   public static final String SHOW_VALUE_IN_SEPARATE_WINDOW_ICON           = "lookingGlass";
   
   /** Dialogs */
   public static final String TEXT_AREA_DIALOG                           = "textAreaDialog";
   
   /** Plugin tree related elements. */
   public static final String PLUGIN_TREE                                  = "pluginTrees";

}
