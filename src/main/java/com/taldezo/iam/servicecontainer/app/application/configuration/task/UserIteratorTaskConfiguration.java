package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;

/**
 * Supplies a task with the users to iterate over and the persister that stores them, possibly
 * after modification.
 */
public interface UserIteratorTaskConfiguration {

    /**
     * The user iterator provider.
     * 
     * @return the provider's instance.
     */
    public UserIterator getUserIterator();

    /**
     * The persisting user potentially after a modification.
     * 
     * @return The persister
     */
    public UserPersister getUserPersister();
}
