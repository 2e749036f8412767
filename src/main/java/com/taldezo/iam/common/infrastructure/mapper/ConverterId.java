/*
 * Enum of the converter ids that Orika field maps refer to.
 */
package com.taldezo.iam.common.infrastructure.mapper;

/**
 * Ids of the converters that every REST application's bean mapper registers, for use in
 * field maps.
 */
public enum ConverterId {

    /** Writes an enum value as its lower-case name. */
    LOWERCASE_ENUM_CONVERTER("lowercaseEnumConverter");

    private final String id;

    ConverterId(String id) {
        this.id = id;
    }

    /**
     * Field maps must name exactly this string to pick the converter.
     */
    public String getId() {
        return id;
    }
}
