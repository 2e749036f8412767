/*
 * Log4j configuration in one of two forms: a resolved file path, or a reference to a parameter
 * variable. The two static factories are the only way to create one, because both subclasses are
 * private. Each form returns its own value from one getter and empty from the other.
 */
package com.taldezo.iam.application.parameters.domain.model;

import lombok.EqualsAndHashCode;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

@EqualsAndHashCode
public abstract class Log4jConfig {

    /**
     * Present only for the referenced form.
     */
    public abstract Optional<ParameterVariableSpec> getVariable();

    /**
     * Present only for the resolved form.
     */
    public abstract Optional<Path> getPath();

    public static Log4jConfig resolvedWith(Path path) {
        return new Resolved(path);
    }

    public static Log4jConfig referencedBy(ParameterVariableSpec variable) {
        return new Referenced(variable);
    }

    /**
     * The base class has no fields, so equality depends on the wrapped expression. Lombok's
     * canEqual check keeps a Referenced from equalling a Resolved.
     */
    @EqualsAndHashCode(callSuper = true)
    private static final class Referenced extends Log4jConfig {
        private final ParameterVariableSpec expression;

        public Referenced(ParameterVariableSpec expression) {
            this.expression = Objects.requireNonNull(expression);
        }

        public Optional<ParameterVariableSpec> getVariable() {
            return Optional.of(expression);
        }

        public Optional<Path> getPath() {
            return Optional.empty();
        }

        /**
         * Shows the raw expression text rather than a path.
         */
        public String toString() {
            return expression.expression();
        }

    }

    @EqualsAndHashCode(callSuper = true)
    private static final class Resolved extends Log4jConfig {
        private final Path path;

        /**
         * Rejects a null path, so getPath always returns a present value for this form.
         */
        public Resolved(Path path) {
            this.path = Objects.requireNonNull(path);
        }

        public Optional<ParameterVariableSpec> getVariable() {
            return Optional.empty();
        }

        public Optional<Path> getPath() {
            return Optional.of(path);
        }

        public String toString() {
            return path.toString();
        }

    }


}
