/*
 * Wraps a delegate value-map provider. Each call copies the delegate's current map into a new
 * mutable map, appending the configured suffix to every key and passing every value through a
 * chain of string transformers. The delegate, the transformers and the settings are all looked up
 * through injection providers each time they are used.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.transform.StringTransformer;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.TransformingValueMapProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * A ValueMapProvider which applies transformations to another (delegate) ValueMapProvider
 */
@LogicForConfig(TransformingValueMapProviderConfig.class)
public class TransformingValueMapProvider implements ValueMapProvider {

    private final Provider<ValueMapProvider> valueProvider;
    private final Provider<List<StringTransformer>> transformations;
    private final Provider<TransformingValueMapProviderSettings> settings;


    @Inject
    public TransformingValueMapProvider(Provider<ValueMapProvider> valueProvider,
                                        Provider<List<StringTransformer>> transformations,
                                        Provider<TransformingValueMapProviderSettings> settings) {
        this.valueProvider = valueProvider;
        this.transformations = transformations;
        this.settings = settings;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        Map<String, Object> values = new HashMap<>();
        // Appending one suffix to every key keeps distinct keys distinct, so no entry overwrites
        // another. For example, with suffix "-old" the key "email" becomes "email-old".
        valueProvider.get().provideValueMap().forEach((key, value) -> values.put(
                appendSuffix(key),
                applyTransformations(value)));
        return values;
    }

    private String appendSuffix(final String key) {
        return key + settings.get().suffix();
    }

    private Object applyTransformations(final Object input) {
        // When non-string transformation is off, any value that is not a String, null included, is
        // returned unchanged.
        if (!settings.get().transformNonStringValues && !(input instanceof String)) {
            return input;
        }

        // The transformers are folded, starting from identity, into one function that applies them
        // in list order: with A then B, the value becomes B(A(value)). An empty list leaves the
        // string as is. Objects.toString first turns a non-string value into its string form,
        // while null stays null.
        return transformations
                .get()
                .stream()
                .<Function<String, String>>map(transformer -> transformer)
                .reduce(UnaryOperator.identity(), Function::andThen)
                .apply(Objects.toString(input, null));
    }


    public record TransformingValueMapProviderSettings(String suffix, boolean transformNonStringValues) {
    }
}
