/*
 * Produces the final user management extension script by combining the layout file with the
 * classpath extensions. Layout content comes first, then the cached classpath content, joined by a
 * newline. If both are absent or the joined text is blank, the result is an empty Optional.
 */
package com.taldezo.iam.admin.infrastructure.service.ume;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UserManagementExtensionService {
    private final Provider<UserManagementExtensionLayoutLoader> layoutLoader;
    private final Provider<UserManagementExtensionClasspathLoader> classpathLoader;

    @Inject
    public UserManagementExtensionService(
            Provider<UserManagementExtensionLayoutLoader> layoutLoader,
            Provider<UserManagementExtensionClasspathLoader> classpathLoader) {
        this.layoutLoader = layoutLoader;
        this.classpathLoader = classpathLoader;
    }

    public Optional<UserManagementExtensionResourceContent> getUserManagementExtension() {
        // Both loaders run on every call: the layout file is reread each time, while the classpath
        // side returns its cached value after the first load.
        Optional<UserManagementExtensionResourceContent> fromLayout = layoutLoader.get().loadUserManagementExtensions();
        Optional<UserManagementExtensionResourceContent> fromCache =
                classpathLoader.get().loadUserManagementExtensions();

        // For example, layout 'x()' and classpath 'y()' give 'x()\ny()'; when only one is present,
        // no separator is added.
        String concatenatedUmes = Stream.of(fromLayout, fromCache)
                .flatMap(Optional::stream)
                .map(UserManagementExtensionResourceContent::content)
                .collect(Collectors.joining("\n"));

        return concatenatedUmes.isBlank()
                ? Optional.empty()
                : Optional.of(new UserManagementExtensionResourceContent(concatenatedUmes));
    }
}
