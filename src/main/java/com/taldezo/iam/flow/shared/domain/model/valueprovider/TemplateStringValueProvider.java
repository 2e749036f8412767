/*
 * Supplies a string by building a TemplateString from a fixed template, a value-map provider and a
 * list of string encoders on each request, then returning that object's value. The constructor
 * only stores its arguments, so the values used are the ones available when getValue is called.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.encoder.StringEncoder;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.TemplateStringValueProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.template.TemplateString;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.List;

/**
 * A value-provider that provides templated strings. Interpolation of parameters happens lazily when {@link #getValue()}
 * is invoked
 *
 * @see TemplateString
 * @see TemplateStringValueProviderConfig
 */
@LogicForConfig(TemplateStringValueProviderConfig.class)
public final class TemplateStringValueProvider implements ValueProvider<String> {

    private final ValueMapProvider valuesProvider;
    private final List<StringEncoder> encoders;
    private final String template;

    @Inject
    public TemplateStringValueProvider(ValueMapProvider valuesProvider,
                                       List<StringEncoder> encoders,
                                       String template) {
        this.valuesProvider = valuesProvider;
        this.encoders = encoders;
        this.template = template;
    }

    @Nullable
    @Override
    public String getValue() {
        // A new TemplateString is created on every call and nothing is cached, so two calls can
        // return different text if the underlying values change in between. The result may be
        // null, as the annotation allows.
        return new TemplateString(template, valuesProvider, encoders).getValue();
    }
}
