/*
 * Response payload for a user, grouping authentication-method migration details, statistics,
 * optional lock state and free-form context data, tagged with type name user.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user;

import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserAuthenticationMethodData;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.Data;

@JsonTypeName(UserData.USER_TYPE)
@Data
public class UserData {
    public static final String USER_TYPE = "user";

    @Schema(description = "Details about an authentication method migration for the user.")
    private UserAuthenticationMethodData authenticationMethod;

    @Schema(description = "User statistics properties.")
    private UserStatisticsData statistics;

    /**
     * Null means unlocked; otherwise it carries the reason and time.
     */
    @Nullable
    @Schema(description = "Whether or not the user is locked. If missing, the user is not locked.")
    private LockData lock;

    @Schema(description = "The user's context data.")
    private UserContextData contextData;

    /**
     * Lazily creates the context data, then stores the entry; returns this for chaining, and a
     * repeated name overwrites its earlier value.
     */
    public UserData addContextData(String name, Object value) {
        if (contextData == null) {
            contextData = new UserContextData();
        }
        contextData.addValue(name, value);
        return this;
    }
}
