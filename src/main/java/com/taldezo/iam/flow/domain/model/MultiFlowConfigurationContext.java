/*
 * Keeps the configuration context picked by the first flow of a multi-flow as a multi-flow scoped
 * attribute. Instances come only from the static factory, because the constructor is private. When
 * persisted, only the context's identifier is kept, and the context is rebuilt from it on
 * demapify.
 */
package com.taldezo.iam.flow.domain.model;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.session.MultiFlowScopedFlowAttribute;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Stores the {@link ConfigurationContext} of the initial flow of a multi-flow.
 * Once set, the configuration context cannot be changed by merging in another one.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressWarnings("initialization")
public final class MultiFlowConfigurationContext implements MultiFlowScopedFlowAttribute<MultiFlowConfigurationContext> {

    private final ConfigurationContext context;

    @Override
    public MultiFlowConfigurationContext mergeWith(MultiFlowConfigurationContext newAttribute) {
        // Throws whatever the argument is, even when it equals the stored context.
        throw new FailureException("Initial configuration context cannot be changed.");
    }

    public static MultiFlowConfigurationContext multiFlowConfigurationContext(ConfigurationContext context) {
        return new MultiFlowConfigurationContext(context);
    }

    private static final String IDENTIFIER_KEY = "identifier";

    /**
     * The identifier is the only value written, and it is left out entirely when null.
     */
    public MapifiedValues mapify() {
        return mapifiedValues()
            .putIfPresent(IDENTIFIER_KEY, Optional.ofNullable(context.getIdentifier()))
            .build();
    }


    /**
     * A missing identifier yields ConfigurationContext.defaultContext(). A context mapified with a
     * null identifier therefore comes back as the default context, not as null.
     */
    public static MultiFlowConfigurationContext demapify(MapifiedValues values) {
        return multiFlowConfigurationContext(
            values.transformOptional(IDENTIFIER_KEY, ConfigurationContext::configurationContext)
                .orElseGet(ConfigurationContext::defaultContext)
        );
    }
}
