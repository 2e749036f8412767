/*
 * Builds one combined script from the injected loader's user management extensions by reading each
 * extension's resource from the classpath, and stores the result in the cache on first use. Once
 * the cache state is LOADED, later calls skip loading and return the cached value. A resource that
 * is missing or fails to read is logged and skipped, so it does not fail the whole load.
 */
package com.taldezo.iam.admin.infrastructure.service.ume;

import com.taldezo.iam.admin.api.infrastructure.UserManagementExtension;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

@SuppressFBWarnings({"NP_LOAD_OF_KNOWN_NULL_VALUE", "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE"})
public class UserManagementExtensionClasspathLoader {
    private static final ELogger LOG = ELoggerFactory.getLogger(UserManagementExtensionClasspathLoader.class);

    private final Provider<UserManagementExtensionCache> cache;
    private final Provider<UserManagementExtensionLoader> loader;

    @Inject
    public UserManagementExtensionClasspathLoader(
            Provider<UserManagementExtensionCache> cache, Provider<UserManagementExtensionLoader> loader) {
        this.cache = cache;
        this.loader = loader;
    }

    public Optional<UserManagementExtensionResourceContent> loadUserManagementExtensions() {

        // Resources are read only when the state is NEW; init then marks the cache LOADED.
        if (cache.get().getCacheState().equals(UserManagementExtensionCache.CacheState.NEW)) {
            // Extensions with a null resourcePath are dropped. Each remaining resource text ends
            // with a newline, so 'a()' and 'b()' concatenate to 'a()\nb()\n', and stripTrailing
            // removes the final newline and any other trailing whitespace. The set's iteration
            // order decides the order of the parts.
            String content = loader.get().loadUserManagementExtensions().stream()
                    .filter(ume -> ume.resourcePath() != null)
                    .map(this::tryGetResource)
                    .flatMap(Optional::stream)
                    .reduce("", String::concat)
                    .stripTrailing();

            // A blank result, including the case where no extension has a readable resource, is
            // cached as an empty Optional, so later calls still skip loading.
            cache.get()
                    .init(
                            content.isBlank()
                                    ? Optional.empty()
                                    : Optional.of(new UserManagementExtensionResourceContent(content)));
        }
        return cache.get().getResource();
    }

    private Optional<String> tryGetResource(UserManagementExtension userManagementExtension) {
        // The stream is opened through the extension's own class. A relative path therefore
        // resolves against that class's package, and a path starting with a slash resolves from
        // the root of its class loader.
        try (InputStream inputStream =
                userManagementExtension.getClass().getResourceAsStream(userManagementExtension.resourcePath())) {
            if (inputStream != null) {
                // Reads the whole resource as UTF-8 and appends a newline so adjacent scripts stay
                // on separate lines after concatenation.
                return Optional.of(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8)
                        .concat("\n"));
            } else {
                LOG.error(
                        LogTypes.RESOURCE_NOT_FOUND,
                        "Failed to load JavaScript resource from Classpath: No resource found in path");
            }
        } catch (IOException e) {
            LOG.error(LogTypes.RESOURCE_NOT_FOUND, "Failed to load JavaScript resource from Classpath", e);
        }
        return Optional.empty();
    }
}
