package com.taldezo.iam.flow.shared.api.domain.model.item.info;

import java.util.Locale;

/**
 * Sub-types of the {@link UserDataItemBasicType#STRING} type, which identify a special format of the string value.
 *
 */
public enum UserDataItemStringSubType {

    TEXT,

    EMAIL,

    TEL,

    /**
     * A string intended to be used as a password.
     */
    PASSWORD;


    /**
     * Gets the lower case sub-type of the string.
     *
     * @return the lower case of the enum name.
     */
    public String getSubtype() {
        // Locale.ENGLISH keeps the result stable under locales such as Turkish, e.g. EMAIL gives
        // email.
        return this.name().toLowerCase(Locale.ENGLISH);
    }
}
