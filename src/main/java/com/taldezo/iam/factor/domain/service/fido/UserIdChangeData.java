/*
 * Immutable pair of a user's old and new ids, built through the Lombok builder, which rejects a
 * null for either field.
 */
package com.taldezo.iam.factor.domain.service.fido;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUsernameChangeEvent;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Builder
@Value
public class UserIdChangeData {

    @NonNull
    UserId oldUserId;

    @NonNull
    UserId newUserId;

    /**
     * Maps a username-change event by turning each user's name into a UserId.
     */
    public static UserIdChangeData userIdChange(AfterUsernameChangeEvent event) {
        return UserIdChangeData.builder()
                .oldUserId(UserId.userId(event.getOldUser().getName()))
                .newUserId(UserId.userId(event.getNewUser().getName()))
                .build();
    }

}
