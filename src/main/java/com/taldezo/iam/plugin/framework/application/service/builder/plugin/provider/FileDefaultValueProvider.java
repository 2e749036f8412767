package com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider;

import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;

import java.io.File;
import java.util.Optional;

/**
 * Provides plugin default property values for the Java property type {@link File} annotated
 * with {@link FileProperty}.
 */
public class FileDefaultValueProvider extends DefaultValueProvider<File, FileProperty> {
    @Override
    protected Optional<File> getDefaultValue(Class<File> fieldType, FileProperty annotation) {
        String defaultValue = annotation.defaultValue();

        // An empty path means "no default".
        if (defaultValue.isEmpty()) {
            return Optional.empty();
        }

        // The file is neither checked nor created here. A relative path resolves against the
        // working directory when the file is used.
        return Optional.of(new File(defaultValue));
    }
}
