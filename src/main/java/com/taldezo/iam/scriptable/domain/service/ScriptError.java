/*
 * Immutable failure value with a message and an optional exit code, created only through the two
 * factories.
 */
package com.taldezo.iam.scriptable.domain.service;

import jakarta.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Optional;

/**
 * Why a script run failed. The exit code is present only when the script ended itself with
 * <code>os.exit(code)</code>.
 */
@ToString
@EqualsAndHashCode
public final class ScriptError {

    /**
     * Null when the run failed without os.exit; getExitCode wraps it in an Optional.
     */
    @Nullable
    private final Integer exitCode;
    private final String errorMessage;

    private ScriptError(@Nullable Integer exitCode, String errorMessage) {
        this.exitCode = exitCode;
        this.errorMessage = errorMessage;
    }

    public static ScriptError scriptError(String errorMessage) {
        return new ScriptError(null, errorMessage);
    }

    /**
     * Used for os.exit; the code is kept even when it is 0, so os.exit(0) still yields an error
     * that carries exit code 0.
     */
    public static ScriptError scriptError(int exitCode, String errorMessage) {
        return new ScriptError(exitCode, errorMessage);
    }

    public Optional<Integer> getExitCode() {
        return Optional.ofNullable(exitCode);
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
