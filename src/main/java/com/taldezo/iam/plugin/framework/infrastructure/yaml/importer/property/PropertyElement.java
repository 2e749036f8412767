package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property;

import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.Validatable;

/** Base interface for property DTOs during YAML import. */
public interface PropertyElement extends Validatable {

    /** Returns the property name. */
    String name();
}
