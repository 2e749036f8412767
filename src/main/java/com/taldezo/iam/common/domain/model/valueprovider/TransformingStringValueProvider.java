/*
 * Takes one string from a source provider and passes it through the configured transformers in
 * list order, returning the final result. The source and the transformer list are both resolved
 * through their providers on every call. Changes to either are therefore seen without rebuilding
 * this object.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.transform.StringTransformer;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.TransformingStringValueProviderConfig;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

@LogicForConfig(TransformingStringValueProviderConfig.class)
public class TransformingStringValueProvider implements ValueProvider<String> {

    private final Provider<ValueProvider<String>> source;

    private final Provider<List<StringTransformer>> transformers;

    @Inject
    public TransformingStringValueProvider(
            Provider<ValueProvider<String>> source,
            Provider<List<StringTransformer>> transformers
    ) {
        this.source = source;
        this.transformers = transformers;
    }

    @Override
    public @Nullable String getValue() {
        // The source value may be null and is passed to the first transformer unchanged. With an
        // empty transformer list the reduction yields the identity function, so the input is
        // returned as is. With transformers A then B, andThen gives B(A(input)).
        String input = this.source.get().getValue();

        // chain all transformers in configured order and apply them to the source value
        return this.transformers.get().stream()
                .map(f -> (Function<String, String>) f)
                .reduce(UnaryOperator.identity(), Function::andThen)
                .apply(input);
    }
}
