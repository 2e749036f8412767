package com.taldezo.iam.flow.shared.application.configuration.step.user.data;

import com.taldezo.iam.common.api.domain.model.user.User;

/**
 * Interface for user data item definitions which are set during non-interactive processing.
 */
public interface NonInteractiveUserDataItemDefinition {

    /**
     * Sets the value on the given user.
     *
     * @param user the user on which the value will be set
     */
    void setValueOnUser(User user);

}
