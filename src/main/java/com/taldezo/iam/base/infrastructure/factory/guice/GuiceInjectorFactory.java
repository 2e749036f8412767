/*
 * Creates child injectors of a parent injector and then validates how the child's modules use
 * servlet scopes. Each validation failure goes to error(String), which throws FailureException in
 * strict mode and otherwise only logs, so the injector is still returned. The parent is either
 * supplied directly or read from the servlet context, where an injector is expected under the
 * Injector class name.
 */
package com.taldezo.iam.base.infrastructure.factory.guice;

import static com.taldezo.iam.base.infrastructure.factory.guice.GuicePrivateElements.privateElements;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.google.inject.servlet.ServletModule;
import com.google.inject.util.Modules;

import jakarta.servlet.ServletContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import lombok.NonNull;

public final class GuiceInjectorFactory {

    private static final ELogger LOG = ELoggerFactory.getLogger(GuiceInjectorFactory.class);

    private final Injector parentInjector;
    private final GuiceBindingsValidator bindingsValidator;
    /**
     * Called on every reported failure rather than read once at construction.
     */
    private final BooleanSupplier strictModeEnabled;

    public static Injector createGlobalInjector() {
        // Stage.PRODUCTION builds singletons eagerly, and the require-@Inject module makes
        // constructors without @Inject unusable for injection.
        return Guice.createInjector(Stage.PRODUCTION, new ServletModule(), Modules.requireAtInjectOnConstructorsModule());
    }

    public static GuiceInjectorFactory guiceInjectorFactory(@NonNull Injector parentInjector) {
        return new GuiceInjectorFactory(parentInjector, Optional.empty());
    }

    public static GuiceInjectorFactory factoryFromGlobalInjector(ServletContext servletContext) {
        // Fails with NullPointerException carrying this message when the attribute is absent, and
        // with ClassCastException if it holds another type.
        Injector injector = (Injector) Objects.requireNonNull(servletContext.getAttribute(Injector.class.getName()),
                "global injector not found in servlet context");
        return new GuiceInjectorFactory(injector, Optional.empty());
    }

    public Injector createInjector(Module... modules) {
        return createInjector(Arrays.asList(modules));
    }

    public Injector createInjector(Iterable<? extends Module> modules) {
        // The injector is built before the checks because the collision check walks the new
        // injector's exposed bindings; in strict mode a failed check throws and the injector is
        // never returned.
        Injector injector = parentInjector.createChildInjector(modules);

        checkServletScopesUsage(modules, injector);

        return injector;
    }

    private void checkServletScopesUsage(Iterable<? extends Module> modules, Injector injector) {
        // In strict mode a failure in the first check throws before the collision check runs;
        // otherwise both checks run and log.
        ensureModuleForConfigHaveNoServletScopes(modules);
        ensureUnexposedBindingsWithServletScopesDoNotCollide(injector);
    }

    private void ensureModuleForConfigHaveNoServletScopes(Iterable<? extends Module> modules) {

        Collection<? extends Module> illegalModulesForConfig = bindingsValidator.moduleForConfigUsingServletScopes(modules);
        error(illegalModulesForConfig);
    }

    private void error(Collection<? extends Module> illegalModules) {
        if (!illegalModules.isEmpty()) {
            // The message lists each offending module by its class's canonical name.
            error(
                    String.format(
                            "The following modules %s are annotated with @ModuleForConfig and defines bindings which are @RequestScoped or @SessionScoped, which is not permitted.",
                            illegalModules.stream()
                                    .map(module -> module.getClass().getCanonicalName())
                                    .collect(Collectors.toList())
                    )
            );
        }
    }

    private void ensureUnexposedBindingsWithServletScopesDoNotCollide(Injector injector) {

        // privateElements(injector) also collects private elements exposed through ancestor
        // injectors, so collisions with bindings in the parent are found too.
        GuiceKeySourceMap offendingBindings = bindingsValidator.unexposedBindingsWithServletScopesCollision(privateElements(injector));

        error(offendingBindings);
    }

    private void error(GuiceKeySourceMap offendingBindings) {
        if (!offendingBindings.isEmpty()) {
            // The key-to-sources listing comes from GuiceKeySourceMap.toString.
            error(String.format(
                    "Invalid combination of unexposed bindings and servlet scope (@RequestScoped or @ServletScoped) across several Private Modules was detected. "
                            + "Either expose the offending binding or remove the servlet scope. "
                            + "Invalid Guice bindings for:\n%s",
                    offendingBindings
            ));
        }
    }

    private void error(String reason) {
        if (strictModeEnabled.getAsBoolean()) {
            throw new FailureException(reason);
        }

        LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, reason);
    }

    @VisibleForTesting
    GuiceInjectorFactory(@NonNull Injector parentInjector, @NonNull Optional<BooleanSupplier> strictModeEnabled) {
        this.parentInjector = parentInjector;
        this.bindingsValidator = GuiceBindingsValidator.bindingsValidator();

        this.strictModeEnabled = strictModeEnabled.orElse(IamSystemProperties::isStrictMode);
    }
}
