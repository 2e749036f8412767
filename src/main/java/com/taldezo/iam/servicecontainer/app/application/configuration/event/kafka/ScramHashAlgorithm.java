/*
 * Lists the SCRAM hash choices, SHA-256 and SHA-512; each constant carries a technical name and a
 * display value, exposed by Lombok getters for EnumPropertyTranslator.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ScramHashAlgorithm implements EnumPropertyTranslator {
    SHA_256("SHA-256", "SHA-256"),
    SHA_512("SHA-512", "SHA-512");

    private final String technicalName;
    private final String displayValue;
}
