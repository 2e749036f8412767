/*
 * Finds the local user whose custom context data field equals the credential attribute of the same
 * name. findMatchingUser reads that attribute, queries the user store for identities with that
 * field value, and loads the user only when exactly one identity matches. A null field name turns
 * matching off.
 */
package com.taldezo.iam.oauth2.domain.service.accountlinking;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.google.common.collect.ImmutableList;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Builder
@RequiredArgsConstructor
public final class UserLookupRepository {

    UserStore userStore;
    /**
     * Names both the credential attribute and the user custom field compared against it; when
     * null, no user is ever matched.
     */
    @Nullable
    String matchingContextDataField;

    public Optional<PersistentUser> findMatchingUser(OAuth2Credential credential) {
        List<String> matchingUsers = matchingUsers(credential);
        // More than one match fails instead of picking one, because the link target would be
        // ambiguous.
        if (matchingUsers.size() > 1) {
            throw new FailureException("Error finding matching user. Multiple users with the same context data value found.");
        }
        if (!matchingUsers.isEmpty()) {
            return userStore.findByIdentity(matchingUsers.getFirst());
        } else {
            return Optional.empty();
        }
    }

    private List<String> matchingUsers(OAuth2Credential credential) {
        Optional<String> linkContextDataField = linkContextDataFieldValue(credential);
        // A missing value returns an empty list without querying the store, so the final result is
        // empty.
        if (linkContextDataField.isEmpty()) {
            return ImmutableList.of();
        }
        Restriction userWithMatchingContextDataValue = userStore.schema().customFields()
                .string(matchingContextDataField).equal(linkContextDataField.get());
        // Only the identity is selected here; the full user is loaded afterwards through
        // findByIdentity.
        return userStore.find()
                .where(userWithMatchingContextDataValue)
                .select(userStore.schema().identity().selector())
                .list();
    }

    private Optional<String> linkContextDataFieldValue(OAuth2Credential credential) {
        if (matchingContextDataField != null) {
            Object attributeValue = credential.getAttributeValue(matchingContextDataField);
            if (attributeValue != null) {
                // Non-string values such as numbers are rejected instead of converted, because the
                // custom field is compared as a string.
                if (!(attributeValue instanceof String)) {
                    throw new ViolationException("Linking context data field from provider can not be compared.");
                }
                else return Optional.of((String) attributeValue);
            }
        }
        return Optional.empty();
    }
}
