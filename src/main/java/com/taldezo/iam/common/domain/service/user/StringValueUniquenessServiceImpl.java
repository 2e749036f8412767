/*
 * Decides, by querying the UserStore, whether a string custom field value is held by no user other
 * than an optional excluded one. With complex-query support, the store counts matching users whose
 * id differs from the excluded one. Otherwise the ids of all matching users are loaded and checked
 * in memory.
 */
package com.taldezo.iam.common.domain.service.user;

import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.base.api.domain.model.store.query.StringField;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.capability.UserStoreCapabilities;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.google.common.collect.Lists;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

/**
 * A default implemention which queries the {@link UserStore} directly.
 */
public class StringValueUniquenessServiceImpl implements StringValueUniquenessService {

    private final UserStore userStore;

    @Inject
    public StringValueUniquenessServiceImpl(UserStore userStore) {
        this.userStore = userStore;
    }

    @Override
    public boolean attributeOfUserIsUnique(String attributeName, String attributeValue, Optional<String> excludedUserId) {
        // Both branches use this equality restriction on the named custom field, and they use the
        // identity field to exclude or compare user ids.
        Restriction hasConfiguredContextDataValue = userStore.schema().customFields().string(attributeName).equal(attributeValue);
        StringField<PersistentUser> userIdField = userStore.schema().identity();

        if (UserStoreCapabilities.COMPLEX_QUERIES.isSupportedBy(userStore)) {
            List<Restriction> restrictions = Lists.newArrayList(hasConfiguredContextDataValue);
            if (excludedUserId.isPresent()) {
                restrictions.add(userIdField.notEqual(excludedUserId.get()));
            }
            int usersWithSameAttributeValue = userStore.find()
                    .whereAllOf(restrictions)
                    .aggregate(userStore.schema().count());
            // For example, if the value is held only by excluded user "u1", the count is 0 and the
            // value is unique; if user "u2" also holds it, the count is 1 and it is not unique.
            return usersWithSameAttributeValue == 0;
        } else {
            // Without complex queries, only the identity of each matching user is selected, but
            // every match is loaded into the list.
            List<String> usersWithSameContextData = userStore.find()
                    .where(hasConfiguredContextDataValue)
                    .select(userIdField.selector())
                    .list();

            // for first user - the user is unique as there is no other user with this data
            if (excludedUserId.isEmpty()) {
                return usersWithSameContextData.isEmpty();
            }

            // for non-first users - the user is unique if all contextdata belong to the same person
            return usersWithSameContextData.stream().allMatch(userId -> userId.equals(excludedUserId.get()));
        }
    }
}
