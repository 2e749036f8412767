/*
 * Holds the classpath-loaded user management extension content, which may be empty, alongside a
 * state flag. init may run only once and moves the state from NEW to LOADED; getResource returns
 * the stored value, or an empty Optional before init.
 */
package com.taldezo.iam.admin.infrastructure.service.ume;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;

import java.util.Optional;

public class UserManagementExtensionCache {
    private CacheState cacheState = CacheState.NEW;
    private Optional<UserManagementExtensionResourceContent> cachedContent = Optional.empty();

    public enum CacheState {
        NEW,
        LOADED,
    }

    @Inject
    public UserManagementExtensionCache() {}

    public void init(Optional<UserManagementExtensionResourceContent> content) {
        // A second init throws IllegalStateException, so the first stored content is never
        // replaced.
        if (cacheState.equals(CacheState.LOADED)) {
            throw new IllegalStateException();
        }
        cachedContent = content;
        cacheState = CacheState.LOADED;
    }

    public Optional<UserManagementExtensionResourceContent> getResource() {
        return cachedContent;
    }

    @SuppressFBWarnings(justification = "generated code")
    public CacheState getCacheState() {
        return cacheState;
    }
}
