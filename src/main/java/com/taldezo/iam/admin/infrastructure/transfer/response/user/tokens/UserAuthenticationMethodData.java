/*
 * Response payload describing a user's active authentication method, optional mappings from
 * additional method names to their active methods, and an optional pending migration to next
 * methods. Lombok generates the accessors and a no-arg constructor. hasAuthMethodsBlock combines
 * the two private checks with the activeMethod null test to tell whether any of the three parts
 * carries content.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

@Data
@JsonTypeName(UserAuthenticationMethodData.AUTHENTICATION_METHOD_TYPE)
@NoArgsConstructor
@Schema(description = "Details about a user's authentication method.")
public class UserAuthenticationMethodData {
    public static final String AUTHENTICATION_METHOD_TYPE = "user.authentication-method";

    @Schema(description = "The active authentication method of a user.")
    @Nullable
    private String activeMethod;

    /**
     * Include.ALWAYS makes Jackson write this property even when it is null, overriding any
     * broader non-null inclusion setting.
     */
    @Schema(nullable = true, description = "Contains mappings from additional auth method names to their active auth methods.", extensions = @Extension(properties = {
            @ExtensionProperty(name = "x-internal", value = "true") }))
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @Nullable
    private Map<String, String> additionalActiveAuthMethods;

    @Schema(description = "The (optional) migration to another authentication method.")
    @Nullable
    private UserAuthenticationMethodMigration migration;

    @JsonIgnore
    public boolean hasAuthMethodsBlock() {
        // Example: a null activeMethod, an empty map and a migration with an until date but no
        // next methods give false, while any non-null activeMethod gives true.
        return activeMethod != null || hasMigrationDefined() || hasAdditionalActiveAuthMethod();
    }

    private boolean hasAdditionalActiveAuthMethod() {
        return additionalActiveAuthMethods != null && !additionalActiveAuthMethods.isEmpty();
    }

    /**
     * A migration counts only when it lists next methods, so an until date on its own is ignored.
     */
    private boolean hasMigrationDefined() {
        return migration != null && !migration.isEmpty();
    }

    @Data
    @NoArgsConstructor
    public static final class UserAuthenticationMethodMigration {

        @ArraySchema(arraySchema = @Schema(description = "The next authentication methods of the user."))
        private List<String> nextMethods;

        @Schema(description = "The date until which the migration has to be done.")
        @Nullable
        private Date until;

        /**
         * JsonIgnore stops Jackson from exposing this boolean getter as an extra empty property in
         * the JSON.
         */
        @JsonIgnore
        public boolean isEmpty() {
            // CollectionUtils treats both a null and an empty list as empty.
            return CollectionUtils.isEmpty(nextMethods);
        }

    }

}
