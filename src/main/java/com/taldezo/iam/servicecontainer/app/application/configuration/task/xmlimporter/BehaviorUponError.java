/*
 * Lists the two ways the import task can react to a general error. Each constant carries a display
 * text, which Lombok exposes through getDisplayValue for the enum property translator.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Configures the import task's behaviour upon errors.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum BehaviorUponError implements EnumPropertyTranslator {
    SKIP_USER("Skip user and continue import task"),
    ABORT("Stop import task");

    @Getter
    private final String displayValue;
}
