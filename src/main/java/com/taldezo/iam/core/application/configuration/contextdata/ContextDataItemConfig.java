package com.taldezo.iam.core.application.configuration.contextdata;

/**
 * A context data item configuration, which defines how context data items are handled.
 */
public interface ContextDataItemConfig {

    /**
     * The column name of the database
     *
     * @return the to be queried database column name
     */
    String getDatabaseColumnName();

    /**
     * The name of the context data
     *
     * @return the name of the context data item description
     */
    String getContextDataName();

    /**
     * Used during updates of the context data.
     *
     * @return true if the context data field should be handled readonly
     */
    boolean isReadonlyOnUpdate();

    /**
     * The context data class
     *
     * @return the context data item's class
     */
    Class<?> getContextDataClass();
}
