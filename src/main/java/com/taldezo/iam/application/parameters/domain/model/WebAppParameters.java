/*
 * Shared base for per-module web application settings: URL path, log4j configs, an optional
 * listener class name and two classpath lists. Subclasses call the package-private constructor and
 * supply their module through module(). Lombok generates getters for every field except the
 * listener, which is exposed as an Optional instead.
 */
package com.taldezo.iam.application.parameters.domain.model;

import com.taldezo.iam.system.module.IamModule;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

@Getter
@EqualsAndHashCode
public abstract class WebAppParameters {
    private final String urlPath;
    private final List<Log4jConfig> log4jConfigs;
    @Getter(AccessLevel.NONE)
    private final String applicationListener;
    private final List<Path> classpath;
    private final List<Path> classpathExtension;

    /**
     * Rejects null lists, so a module with no log4j configs or no classpath extension must pass
     * empty lists; urlPath and applicationListener may be null.
     */
    WebAppParameters(String urlPath, List<Log4jConfig> log4jConfigs, String applicationListener, List<Path> classpath, List<Path> classpathExtension) {
        this.urlPath = urlPath;
        this.log4jConfigs = Objects.requireNonNull(log4jConfigs);
        this.applicationListener = applicationListener;
        this.classpath = Objects.requireNonNull(classpath);
        this.classpathExtension = Objects.requireNonNull(classpathExtension);
    }

    /**
     * Wraps the possibly null listener, so callers get an empty Optional instead of null when no
     * listener is configured.
     */
    public final Optional<String> applicationListener() {
        return Optional.ofNullable(applicationListener);
    }

    public abstract IamModule module();

    /**
     * Returns false unless a subclass overrides it; neither ServiceContainerParameters nor
     * TransactionApprovalParameters does.
     */
    public boolean isSpringApplication() {
        return false;
    }

}
