/*
 * Holds two switches, both on by default, that let checkers skip comparing UUIDs or comments.
 * Lombok adds fluent getters and chaining setters, and the private constructor leaves creation to
 * the factories.
 */
package com.taldezo.iam.plugin.framework.domain.service.configchecker;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public final class CheckerOptions {
    private boolean checkUuids = true;
    private boolean checkComments = true;

    private CheckerOptions() {
    }

    public static CheckerOptions ignoreUuids() {
        return new CheckerOptions().checkUuids(false);
    }

    public static CheckerOptions checkAll() {
        return new CheckerOptions();
    }
}
