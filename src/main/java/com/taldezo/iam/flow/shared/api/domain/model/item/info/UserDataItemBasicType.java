package com.taldezo.iam.flow.shared.api.domain.model.item.info;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Ids are lower case with hyphens, e.g. DATE_AND_TIME has the id date-and-time.
 */
public enum UserDataItemBasicType implements UserDataItemType {

    /**
     * A string that can be used to login.
     */
    LOGIN_NAME("login-name", false),
    /**
     * Password.
     */
    PASSWORD("password", true),
    /**
     * A string.
     */
    STRING("string", false),
    /**
     * true or false.
     */
    BOOLEAN("boolean", false),
    /**
     * A date.
     */
    DATE("date", false),
    /**
     * An instant in time consisting of a date and a time of day.
     */
    DATE_AND_TIME("date-and-time", false),
    /**
     * An enum.
     */
    ENUM("enum", false);

    private final String id;
    /**
     * Only PASSWORD sets this, overriding the default of false from UserDataItemType.
     */
    private final boolean sensitive;

    @SuppressFBWarnings(justification = "generated code")
    UserDataItemBasicType(final String id, final boolean sensitive) {
        this.id = id;
        this.sensitive = sensitive;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public String getId() {
        return this.id;
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public boolean isSensitive() {
        return this.sensitive;
    }
}
