/*
 * Declares a configuration-only mTAN handler for IAK ordering that is backed by the IAM token
 * table. Lombok generates constructors, a builder and getters for its two plugin properties: the
 * required token data provider and an optional per-user cap on mTAN numbers.
 */
package com.taldezo.iam.core.misc.impl.authen.mtan;

import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * An mTAN handler for IAK order which uses the token table of the IAM database.
 * <p>Handles users with multiple mTAN numbers.</p>
 */
@Plugin(
        displayName = "Token Data mTAN Handler for IAK Order",
        description = "An mTAN Handler for IAK ordering that uses the token table of the IAM database."
                + " Supports multiple mTAN numbers per user."
)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
public class TokenDataMtanHandlerForIakOrder implements MtanHandlerForIakOrder {
    private static final ELogger LOG = ELoggerFactory.getLogger(TokenDataMtanHandlerForIakOrder.class);
    
    /**
     * Required property: it is marked non-optional, so a configuration that does not supply a
     * provider does not satisfy the plugin's property constraints.
     */
    @PluginProperty(
            description = "Provider for the token data from the persistency layer.",
            optional = false)
    private TokenDataProvider tokenDataProvider;
    
    /**
     * Optional cap on the number of mTAN numbers per user. It is nullable, and null means there is
     * no limit. When a value is set, it must be at least 1.
     */
    @IntegerProperty(
            description = "The maximum number of mTAN numbers for a user. If no value is specified, "
                    + "a user can have an unlimited number of mTAN numbers.",
            optional = true,
            minValue = 1,
            exampleValues = { 1, 3 }
    )
    @Nullable
    private Integer maxNumberCount;
}
