package com.taldezo.iam.common.api.infrastructure;

/**
 * Interface for a hook that will be called after the AIM application has finished it's initialization process during start up time.
 */
public interface ApplicationInitializationHook {

    /**
     * Is invoked after the initialization of the application has finished.
     */
    void onAppInitializationFinished();

}
