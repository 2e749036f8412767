/*
 * Holds the attributes of an Active Directory password settings object and validates each value as
 * it is set, throwing NullPointerException for null and IllegalArgumentException (from
 * Validate.isTrue) for out-of-range input. The two password age setters take raw AD time values,
 * which are negative counts of 100-nanosecond intervals, and store them converted to seconds, so
 * the age getters return seconds rather than the input. The maximum age must be set before the
 * minimum age, since the minimum is checked against it. Every getter returns null until its setter
 * has run.
 */
package com.taldezo.iam.core.misc.impl.authen.ldap;

import java.util.Objects;

import org.apache.commons.lang3.Validate;

/**
 * Class used to modify all kinds of Password Settings Objects, e.g. modification of attributes defined in MS-ADTS.
 */
public class ADPasswordSettingsObject {

    /**
     * In AD, all time attributes are encoded as negative numbers of 100-nanosecond intervals. Here, we use a negative
     * int to convert any time attributes from 100-nanosecond intervals to seconds. To convert seconds to days, divide
     * 86400.
     */
    private static final int MS_TIME_FORMAT_NANOSECONDS_FACTOR = -100 * 100 * 1000;

    /*
     * Password settings policy optional attributes (!=null)
     */
    private Integer pwdHistoryLength;

    /**
     * Boxed so it can stay null when never set; the setter takes a primitive, so once set this is
     * never null.
     */
    private Boolean pwdComplexityEnabled;

    private Integer minimumPwdLength;

    /**
     * Stored in seconds after conversion, not in the raw AD format passed to the setter.
     */
    private Long minimumPwdAge;

    private Long maximumPwdAge;

    /*
     * Password settings policy OU (not optional attribute)
     */
    private String distinguishedName;

    private Integer passwordSettingsPrecedence;

    public void setDN(final String dn) {
        Objects.requireNonNull(dn, "The distinguished name attribute is mandatory and cannot be null.");

        this.distinguishedName = dn;
    }

    public String getDN() {
        return distinguishedName;
    }

    public void setPasswordSettingsPrecedence(final Integer precedence) {
        Objects.requireNonNull(precedence,
                "The password settings precedence attribute is mandatory and cannot be null.");
        // Zero and negative precedences are rejected.
        Validate.isTrue(precedence > 0);

        this.passwordSettingsPrecedence = precedence;
    }

    public Integer getPasswordSettingsPrecedence() {
        return passwordSettingsPrecedence;
    }

    public void setPwdHistoryLength(final Integer pwdHistoryLength) {
        Objects.requireNonNull(pwdHistoryLength,
                "The password history length attribute is mandatory and cannot be null.");
        Validate.isTrue(pwdHistoryLength >= 0 && pwdHistoryLength <= 1024);

        this.pwdHistoryLength = pwdHistoryLength;
    }

    public Integer getPwdHistoryLength() {
        return pwdHistoryLength;
    }

    public void setPwdComplexityEnabled(final boolean pwdComplexityEnabled) {
        this.pwdComplexityEnabled = pwdComplexityEnabled;
    }

    public Boolean isPwdComplexityEnabled() {
        return pwdComplexityEnabled;
    }

    public void setMinimumPwdLength(final Integer minimumPwdLength) {
        Objects.requireNonNull(minimumPwdLength,
                "The minimum password length attribute is mandatory and cannot be null.");
        Validate.isTrue(minimumPwdLength >= 0 && minimumPwdLength <= 255);

        this.minimumPwdLength = minimumPwdLength;
    }

    public Integer getMinimumPwdLength() {
        return minimumPwdLength;
    }

    public void setMinimumPwdAge(final Long minimumPwdAge) {
        Objects.requireNonNull(minimumPwdAge, "The minimum password age attribute is mandatory and cannot be null.");
        // Reads the already converted maximum, so calling this before setMaximumPwdAge fails here
        // with a NullPointerException.
        Objects.requireNonNull(getMaximumPwdAge(),
                "The attribute \"msdsMaxPwdAge\" must be set BEFORE \"msdsMinPwdAge\".");

        // Dividing by -10,000,000 turns the negative count into positive seconds, truncating
        // toward zero: -864000000000 becomes 86400, one day.
        final long timeInSeconds = (minimumPwdAge) / MS_TIME_FORMAT_NANOSECONDS_FACTOR;
        Validate.isTrue(timeInSeconds >= 0 && timeInSeconds <= getMaximumPwdAge(),
                "The minimum password age must be a positive value and lesser or equal to the maximum password age.");
        this.minimumPwdAge = timeInSeconds;
    }

    public Long getMinimumPwdAge() {
        return minimumPwdAge;
    }

    public void setMaximumPwdAge(final Long maximumPwdAge) {
        Objects.requireNonNull(maximumPwdAge, "The maximum password age attribute is mandatory and cannot be null.");

        // A raw value between -9999999 and 0, or any positive value, yields zero or negative
        // seconds and is rejected below.
        final long timeInSeconds = (maximumPwdAge) / MS_TIME_FORMAT_NANOSECONDS_FACTOR;
        Validate.isTrue(timeInSeconds > 0, "The attribute \"msdsMaxPwdAge\" must be greater than zero.");
        this.maximumPwdAge = timeInSeconds;
    }

    public Long getMaximumPwdAge() {
        return maximumPwdAge;
    }
}
