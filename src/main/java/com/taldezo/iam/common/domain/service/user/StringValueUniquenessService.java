package com.taldezo.iam.common.domain.service.user;

import java.util.Optional;

/**
 * Test whether a certain value of a custom field is unique to a single user or not.
 */
public interface StringValueUniquenessService {

    /**
     * Queries wether an attribute value is unique within a user store.
     *
     * @param attributeName the name of the attribute
     * @param attributeValue the value of the attribute for which to search
     * @param excludedUserId if user store contains an attribute which is unique to a single person, exclude this user
     *         from the uniqueness test.
     * @return {@code true} if the user (which is not the user with {@code excludedUserId}) is unique within the user
     *         store, {@code false} otherwise.
     */
    boolean attributeOfUserIsUnique(String attributeName, String attributeValue, Optional<String> excludedUserId);
}
