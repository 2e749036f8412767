package com.taldezo.iam.plugin.framework.infrastructure.yaml.util;

/**
 * Provides the tokens used for the yaml document.
 */
@SuppressWarnings("unused")
public final class SharedYamlTokens {

    /**
     * Tokens used in the representation of an IdP configuration document.
     */
    public static final class BaseDocumentTokens {
        /**
         * These strings are the literal keys of the document format; changing a value changes
         * which key is written or looked up.
         */
        public static final String SCHEMA_VERSION_TOKEN = "schemaVersion";
        /**
         * Shares the string "type" with PluginTokens.PLUGIN_TYPE_TOKEN; the constants are
         * independent, so editing one leaves the other unchanged.
         */
        public static final String DOCUMENT_TYPE_TOKEN = "type";
        public static final String METADATA_TOKEN = "metadata";
        public static final String SPECIFICATION_TOKEN = "spec";
        public static final String MODIFICATIONS_TOKEN = "modifications";
    }

    /**
     * Tokens used for the representation of a metadata entry in an IdP configuration document.
     */
    public static final class MetadataTokens {
        public static final String IAM_VERSION_TOKEN = "iamVersion";
        public static final String CONFIG_HISTORY_TOKEN = "history";
    }

    /**
     * Tokens used for the representation of a history entry in an IdP configuration document.
     */
    public static final class HistoryTokens {
        public static final String DATE_TIME_TOKEN = "datetime";
        public static final String HISTORY_AUTHOR_TOKEN = "author";
        public static final String HISTORY_COMMENT_TOKEN = "comment";
    }

    /**
     * Tokens used for the representation of plugins in an IdP configuration document.
     */
    public static final class PluginTokens {
        public static final String PLUGIN_ID_TOKEN = "id";
        public static final String PLUGIN_DISPLAY_NAME_TOKEN = "displayName";
        public static final String PLUGIN_TYPE_TOKEN = "type";
        public static final String PLUGIN_PARENT_TOKEN = "parentRef";
        /**
         * "comment" is also the value of HistoryTokens.HISTORY_COMMENT_TOKEN and
         * ModificationTokens.MODIFICATION_COMMENT_TOKEN; each constant is declared separately.
         */
        public static final String PLUGIN_COMMENT_TOKEN = "comment";
        public static final String PLUGIN_PROPERTIES_TOKEN = "properties";
        public static final String PLUGIN_REFERENCE_TOKEN = "ref";
    }

    /**
     * Tokens used for the representation of properties in an IdP configuration document.
     */
    public static final class PropertyTokens {
        /**
         * "value" is also ModificationTokens.VALUE_TOKEN, and "plugin" below is also
         * ModificationTokens.PLUGIN_TOKEN; equal strings, separate constants.
         */
        public static final String SIMPLE_PROPERTY_TOKEN = "value";
        public static final String SECURE_SIMPLE_PROPERTY_TOKEN = "storageId";
        public static final String PLUGIN_PROPERTY_TOKEN = "plugin";
        public static final String SIMPLE_LIST_PROPERTY_TOKEN = "valueList";
        public static final String PLUGIN_LIST_PROPERTY_TOKEN = "pluginList";
        public static final String PLUGIN_MAP_PROPERTY_TOKEN = "pluginMap";
        /**
         * Context and env keys are declared again in ModificationTokens with the same strings;
         * each copy has to be edited on its own.
         */
        public static final String CONTEXT_TOKEN = "context";
        public static final String ENVIRONMENT_TOKEN = "env";
        public static final String VARIABLE_TOKEN = "var";
    }

    /**
     * Tokens used for the representation of config variable elements
     */
    public static final class ConfigVariableTokens {
        public static final String VAR_NAME_TOKEN = "name";
        public static final String VAR_SENSITIVE_TOKEN = "sensitive";
    }

    /**
     * Tokens used for the representation of modifications in an IdP configuration document.
     */
    public static final class ModificationTokens {
        public static final String CONNECT_TO_LIST_TOKEN = "connectToList";
        public static final String CONNECT_TO_MAP_TOKEN = "connectToMap";
        public static final String CONNECT_PLUGIN_TOKEN = "connectPlugin";
        public static final String REMOVE_PROPERTY_TOKEN = "removeProperty";
        public static final String SET_SIMPLE_PROPERTY_TOKEN = "setSimpleProperty";
        public static final String INSERT_SIMPLE_LIST_ELEMENT_TOKEN = "insertSimpleListElement";
        public static final String REMOVE_LIST_ELEMENT_TOKEN = "removeListElement";
        public static final String SOURCE_TOKEN = "source";
        public static final String DESTINATION_TOKEN = "destination";
        public static final String PLUGIN_TOKEN = "plugin";
        public static final String DESTINATION_TYPE_TOKEN = "destinationType";
        public static final String PLUGIN_TYPE_TOKEN = "pluginType";
        public static final String PROPERTY_TOKEN = "property";
        public static final String VALUE_TOKEN = "value";
        public static final String CONTEXT_TOKEN = "context";
        public static final String ENVIRONMENT_TOKEN = "env";
        public static final String FAIL_ON_ERROR_TOKEN = "failOnError";
        public static final String MODIFICATION_COMMENT_TOKEN = "comment";
        public static final String KEY_TOKEN = "key";
        public static final String INDEX_TOKEN = "index";
        public static final String ELEMENT_TOKEN = "element";
        public static final String INSERT_BEFORE_TOKEN = "insertBefore";
        public static final String INSERT_AFTER_TOKEN = "insertAfter";
    }
}
