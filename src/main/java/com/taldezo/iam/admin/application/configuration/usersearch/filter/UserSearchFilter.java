package com.taldezo.iam.admin.application.configuration.usersearch.filter;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;

import java.util.Optional;

/**
 * The root interface of all _filters_.
 * A filter may provide a UI to interact with a user.
 * It is up to the administration application to provide this UI.
 * <p>
 * Example: Admin application may render a text input element for a {@link UserSearchFilter} with a {@link String} as generic parameter.
 *
 * @param <T> The type of the value returned by the filter.
 */
public interface UserSearchFilter<T> {

    /**
     * Check if filter can be used with user store.
     *
     * @param userStore to check
     * @return true if filter can be used with userStore
     */
    boolean isUsableWithStore(UserStore userStore);

    /**
     * An optional default value that may be rendered in a client UI.
     *
     * @return the default value.
     */
    Optional<T> defaultValue();

}
