package com.taldezo.iam.core.misc.impl.activedirectory;

import com.taldezo.iam.core.misc.util.ldap.LdapUtils;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Common definitions for Active Directory objects and attributes.
 */
public enum ActiveDirectory {

    /**
     * Active Directory Domain Services
     */
    DS {
        @Override
        public boolean passwordNeverExpires(final SearchResultEntry ldapUserEntry) {
            // DS keeps these flags as bits of userAccountControl. A missing attribute throws a
            // NullPointerException naming the DN, and a non-numeric value throws
            // NumberFormatException from parseInt.
            final String userAccountControlStr = userAccountControl(ldapUserEntry);
            Objects.requireNonNull(userAccountControlStr, "userAccountControl attribute must not be null for " +
                    ldapUserEntry.getDN());

            final int userAccountControl = Integer.parseInt(userAccountControlStr);
            // This tests one bit only, so other flags don't matter. For example, 66048 (512 +
            // 65536) and 66050 (which also has the disabled bit) both return true, and 512 returns
            // false.
            return (userAccountControl & DONT_EXPIRE_PASSWD) == DONT_EXPIRE_PASSWD;
        }

        @Override
        public boolean isAccountDisabled(SearchResultEntry ldapUserEntry) {
            final String userAccountControlStr = userAccountControl(ldapUserEntry);
            Objects.requireNonNull(userAccountControlStr, "userAccountControl attribute must not be null for " +
                    ldapUserEntry.getDN());

            final int userAccountControl = Integer.parseInt(userAccountControlStr);
            // This tests bit 2 only. For example, 514 (512 + 2) returns true and 512 returns
            // false.
            return (userAccountControl & ACCOUNT_DISABLE) == ACCOUNT_DISABLE;
        }

    },

    /**
     * Active Directory Lightweight Directory Services
     */
    LDS {
        // LDS keeps these as separate boolean attributes instead of bits. A missing attribute
        // counts as false, so the password expires and the account is enabled.
        @Override
        public boolean passwordNeverExpires(final SearchResultEntry ldapUserEntry) {
            return LdapUtils.readBoolean(ldapUserEntry, MSDS_DONT_EXPIRE_PASSWORD, false);
        }

        @Override
        public boolean isAccountDisabled(SearchResultEntry ldapUserEntry) {
            return LdapUtils.readBoolean(ldapUserEntry, MSDS_USER_ACCOUNT_DISABLED, false);
        }
    };


    /**
     * dn() reads this attribute's value, not the entry's own DN, so it returns null when the
     * attribute was not requested.
     */
    private static final String DN = "distinguishedName";

    private static final String OBJECT_CLASS = "objectClass";

    private static final String MEMBER_OF = "memberOf";

    /**
     * Attribute to specify if a user password never expires
     */
    private static final String MSDS_DONT_EXPIRE_PASSWORD = "msDS-UserDontExpirePassword";

    /**
     * Attribute to specify if a user account is disabled
     */
    private static final String MSDS_USER_ACCOUNT_DISABLED = "msDS-UserAccountDisabled";

    /**
     * Specifies the Password Settings Object that applies directly, if one applies
     */
    private static final String MSDS_PSO_APPLIED = "msDS-PSOApplied";

    /**
     * Specifies the users and global groups an applicable Password Settings Object applies to,
     * based on msDS-PSOApplied.
     */
    private static final String MSDS_PSO_APPLIES_TO = "msDS-PSOAppliesTo";

    /**
     * Specifies the Password Settings object that applies to the user.
     */
    private static final String MSDS_RESULTANT_PSO = "msDS-ResultantPSO";

    /**
     * PSO object class.
     */
    private static final String MSDS_PASSWORD_SETTINGS = "msDS-PasswordSettings";

    /**
     * Attribute to specify when a user account will expire
     */
    private static final String ATTR_ACCOUNT_EXPIRES = "accountExpires";

    /**
     * Attribute of the set of control flags for Active Directory user
     * objects contain critical information about the Active Directory
     */
    private static final String ATTR_USER_ACCOUNT_CONTROL = "userAccountControl";

    /**
     * Attribute to specify when the password was last set
     */
    private static final String ATTR_PASSWORD_LAST_SET = "pwdLastSet";

    /**
     * Attribute to specify the time interval a user has to change his password
     */
    private static final String ATTR_MAX_PASSWORD_AGE = "maxPwdAge";

    /**
     * Attribute to specify when a user account has been locked. Note that the value contains an
     * 18-digit number (FILETIME / 100’s of nanoseconds since 1/1/1601)
     */
    private static final String ATTR_LOCKOUT_TIME = "lockoutTime";

    /**
     * Attribute to specify how often the user entered an incorrect password
     */
    private static final String ATTR_BAD_PWD_COUNT = "badPwdCount";

    /**
     * Attribute on the domain root for minimum password age
     */
    private static final String DOMAIN_MINIMUM_PASSWORD_AGE = "minPwdAge";

    /**
     * Attribute on the domain root for maximum password age
     */
    private static final String DOMAIN_MAXIMUM_PASSWORD_AGE = "maxPwdAge";

    /**
     * Attribute on the domain root for minimum password length
     */
    private static final String DOMAIN_MINIMUM_PASSWORD_LENGTH = "minPwdLength";

    /**
     * Attribute on the domain root for password complexity enabled
     */
    private static final String DOMAIN_PASSWORD_COMPLEXITY_ENABLED = "pwdProperties";

    /**
     * Attribute on the domain root for password history
     */
    private static final String DOMAIN_PASSWORD_HISTORY_LENGTH = "pwdHistoryLength";

    /**
     * Attribute for minimum password age on an PasswordSettings object
     */
    private static final String MSDS_MINIMUM_PASSWORD_AGE = "msDS-MinimumPasswordAge";

    /**
     * Attribute for maximum password age on an PasswordSettings object
     */
    private static final String MSDS_MAXIMUM_PASSWORD_AGE = "msDS-MaximumPasswordAge";

    /**
     * Attribute for minimum password length on an PasswordSettings object
     */
    private static final String MSDS_MINIMUM_PASSWORD_LENGTH = "msDS-MinimumPasswordLength";

    /**
     * Attribute for password complexity enabled on an PasswordSettings object
     */
    private static final String MSDS_PASSWORD_COMPLEXITY_ENABLED = "msDS-PasswordComplexityEnabled";

    /**
     * Attribute used to determine which PasswordSettings object has precedence if several of them apply to the same user.
     */
    private static final String MSDS_PASSWORD_SETTINGS_PRECEDENCE = "msDS-PasswordSettingsPrecedence";

    /**
     * Attribute to specify the last time the user logged on to this domain controller
     */
    private static final String ATTR_LAST_LOGON = "lastLogon";

    /**
     * Attribute that specifies the last time an incorrect password was used during a logon attempt
     * on the computer. The information is stored as the number of 100 nanosecond intervals that
     * have elapsed since midnight on January 1, 1601.
     */
    private static final String ATTR_BAD_PASSWORD_TIME = "badPasswordTime";

    /**
     * Attribute name to set a password in Active Directory
     */
    private static final String ATTR_PASSWORD = "unicodePwd";

    /**
     * Flag indicating that the account is disabled.
     */
    private static final int ACCOUNT_DISABLE = 2; // 0x0000 0000 0000 0002 = account disabled

    /**
     * Controls the account's password expiration.
     */
    private static final int DONT_EXPIRE_PASSWD = 65536; // 0x0000 0000 0001 0000 = password doesn't expire

    /**
     * Constant for the maximum 64bit integer Active Directory uses to indicate that an account
     * never expires
     */
    private static final String ACCOUNT_NEVER_EXPIRE_VALUE = "9223372036854775807";

    /**
     * Number of milliseconds between January 1, 1601 and January 1, 1970, used to convert from
     * AD timestamp to java Dates and back
     */
    private static final long DIFF_NET_JAVA_FOR_DATE_AND_TIMES = 11644473600000L;

    /**
     * Number of seconds per day.
     */
    private static final long SECONDS_PER_DAY = 24L * 60L * 60L;

    /**
     * Number of AD ticks per millisecond.
     */
    private static final long WIN32_TICKS_PER_MILLI = 10000L;

    /**
     * Number of WIN32 ticks per second.
     */
    private static final long WIN32_TICKS_PER_SECOND = WIN32_TICKS_PER_MILLI * 1000L;

    /**
     * Gets the distinguished name of a user.
     *
     * @param entry LDAP user entry
     * @return distinguished name
     */
    public String dn(Entry entry) {
        return entry.getAttributeValue(DN);
    }

    public boolean hasMsdsPsoAppliesTo(Entry entry) {
        return entry.hasAttribute(MSDS_PSO_APPLIES_TO);
    }

    /**
     * This returns null when the attribute is absent; hasMsdsPsoAppliesTo tells the two cases
     * apart.
     */
    public String[] msdsPsoAppliesTo(Entry entry) {
        return entry.getAttributeValues(MSDS_PSO_APPLIES_TO);
    }

    public Filter passwordSettingsFilter() {
        return Filter.createEqualityFilter(OBJECT_CLASS, MSDS_PASSWORD_SETTINGS);
    }

    public boolean hasMsdsPsoApplied(Entry entry) {
        return entry.hasAttribute(MSDS_PSO_APPLIED);
    }

    public String[] msdsPsoApplied(Entry entry) {
        // The attribute must be present; call hasMsdsPsoApplied first, because getAttribute
        // returns null when it is missing.
        return entry.getAttribute(MSDS_PSO_APPLIED).getValues();
    }

    public boolean hasMsdsResultantPso(Entry entry) {
        return entry.hasAttribute(MSDS_RESULTANT_PSO);
    }

    public String msdsResultantPso(Entry entry) {
        // The attribute must be present; call hasMsdsResultantPso first. Only the first value is
        // returned.
        return entry.getAttribute(MSDS_RESULTANT_PSO).getValue();
    }

    public boolean hasMemberOf(Entry entry) {
        return entry.hasAttribute(MEMBER_OF);
    }

    public String[] memberOf(Entry entry) {
        return entry.getAttributeValues(MEMBER_OF);
    }

    /**
     * Checks if a users password never expires.
     *
     * @param ldapUserEntry LDAP user entry
     * @return true if the password never expires
     */
    public abstract boolean passwordNeverExpires(SearchResultEntry ldapUserEntry);

    /**
     * Checks if a users account is disabled.
     *
     * @param ldapUserEntry LDAP user entry
     * @return true if the account is disabled
     */
    public abstract boolean isAccountDisabled(SearchResultEntry ldapUserEntry);

    /**
     * Calculates the Date when the password of an entry will expire.
     *
     * @param ldapUserEntry LDAP user entry
     * @return Date object or null if password will never expire
     */
    public Date passwordExpiresAtDate(final SearchResultEntry ldapUserEntry) {
        final String pwdLastSet = pwdLastSet(ldapUserEntry);
        final String maxPwdAgeStr = maxPwdAge(ldapUserEntry);

        // A missing pwdLastSet or maxPwdAge gives null, which is the same result as "never
        // expires". A pwdLastSet of "0" is not excluded here and converts to the AD epoch plus the
        // max age.
        if (passwordNeverExpires(ldapUserEntry) || pwdLastSet == null || maxPwdAgeStr == null
                || String.valueOf(Long.MIN_VALUE).equals(maxPwdAgeStr)) {
            return null;
        }

        // getNumberOfDays drops partial days, so the expiry date lands on whole days after the
        // last set time.
        return DateUtils.addDays(getDateTimeFrom(pwdLastSet), getNumberOfDays(maxPwdAgeStr));
    }

    /**
     * Checks if a user has the password change at login flag set.
     *
     * @param ldapUserEntry    LDAP user entry
     * @return true if the password change at login flag is set
     */
    public boolean hasPasswordToBeChangedAtLogin(final SearchResultEntry ldapUserEntry) {
        final String pwdLastSet = pwdLastSet(ldapUserEntry);
        // The comparison is case-sensitive and null-safe, so a missing pwdLastSet returns false.
        return Strings.CS.equals("0", pwdLastSet);
    }

    /**
     * Calculates the last successful set Date for the users account password.
     *
     * @param ldapUserEntry LDAP user entry
     * @return Date object or null if the password has to be changed at login or the attribute is not set
     */
    public Date passwordWasLastSetAtDate(final SearchResultEntry ldapUserEntry) {
        final String pwdLastSet = pwdLastSet(ldapUserEntry);

        // A null pwdLastSet passes this check and also gives null, through getDateTimeFrom.
        if ("0".equals(pwdLastSet)) {
            return null;
        }

        return getDateTimeFrom(pwdLastSet);
    }

    /**
     * Checks if a users account is locked.
     *
     * @param ldapUserEntry LDAP user entry
     * @return true if the account is locked
     */
    public boolean isAccountLocked(final SearchResultEntry ldapUserEntry) {
        final String lockoutTime = LdapUtils.readString(ldapUserEntry, ATTR_LOCKOUT_TIME, null);

        // A missing value and "0" both mean not locked. unlockUser() writes "0".
        return lockoutTime != null && !"0".equals(lockoutTime);
    }

    /**
     * Checks if a users account never expires.
     *
     * @param ldapUserEntry LDAP user entry
     * @return true if the account never expires
     */
    public boolean doesAccountNeverExpire(final SearchResultEntry ldapUserEntry) {
        final String accountExpires = LdapUtils.readString(ldapUserEntry, ATTR_ACCOUNT_EXPIRES, null);

        // Both 0 and the maximum 64-bit value mean "never". A missing attribute (null) returns
        // false, so it is treated as expiring.
        return "0".equals(accountExpires) || ACCOUNT_NEVER_EXPIRE_VALUE.equals(accountExpires);
    }

    /**
     * Calculates the Date when the account of an entry will expire.
     *
     * @param ldapUserEntry LDAP user entry
     * @return Date object or null if account will never expire
     */
    public Date accountExpiresAtDate(final SearchResultEntry ldapUserEntry) {
        final String accountExpires = LdapUtils.readString(ldapUserEntry, ATTR_ACCOUNT_EXPIRES, null);

        // When the attribute is missing, the check above is false and getDateTimeFrom(null) gives
        // null. A never-expire value must not reach the conversion, because the maximum value
        // would turn into a far-future date.
        return doesAccountNeverExpire(ldapUserEntry) ? null : getDateTimeFrom(accountExpires);
    }

    /**
     * Reads the last bad password timestamp if available.
     *
     * @param ldapUserEntry LDAP user entry
     * @return timestamp or null
     */
    public Date badPwdTimestamp(final SearchResultEntry ldapUserEntry) {
        final String badPwdTime = LdapUtils.readString(ldapUserEntry, ATTR_BAD_PASSWORD_TIME, null);

        // Null when absent. A non-numeric value throws NumberFormatException.
        return getDateTimeFrom(badPwdTime);
    }

    /**
     * Reads the user's last logon timestamp if available.
     *
     * @param ldapUserEntry LDAP user entry
     * @return timestamp or null
     */
    public Date lastLogon(final SearchResultEntry ldapUserEntry) {
        final String lastLogon = LdapUtils.readString(ldapUserEntry, ATTR_LAST_LOGON, null);

        return getDateTimeFrom(lastLogon);
    }

    /**
     * Creates a modification that will unlock an account.
     *
     * @return Modification object
     */
    public Modification unlockUser() {
        // "0" is the value isAccountLocked treats as not locked.
        return new Modification(ModificationType.REPLACE, ATTR_LOCKOUT_TIME, "0");
    }

    /**
     * Creates a modification that will enforce a password change at next logon.
     *
     * @return Modification object
     */
    public Modification enforcePasswordChange() {
        // "0" is the value hasPasswordToBeChangedAtLogin checks for.
        return new Modification(ModificationType.REPLACE, ATTR_PASSWORD_LAST_SET, "0");
    }

    /**
     * Creates a modification that will reset the password last set time.
     *
     * @return Modification object
     */
    public Modification resetPwdLastSet() {
        // This writes "-1", not the "0" that enforcePasswordChange uses.
        return new Modification(ModificationType.REPLACE, ATTR_PASSWORD_LAST_SET, "-1");
    }

    /**
     * Creates a modification that will set a new password.
     *
     * @param newPassword plaintext password
     * @return Modification object
     */
    public Modification changeAndEncodePassword(String newPassword) {
        // The value is binary, the quoted UTF-16LE form from encodePassword, not the plaintext.
        return new Modification(ModificationType.REPLACE, ATTR_PASSWORD,
                encodePassword(newPassword));
    }

    /**
     * REPLACE overwrites the whole bit field, so the caller must pass the full combined value. For
     * example, to enable an account with value 514, pass 512 (514 with bit 2 cleared).
     */
    public Modification setUserAccountControl(String userAccountControl){
        return new Modification(ModificationType.REPLACE,ATTR_USER_ACCOUNT_CONTROL,userAccountControl);
    }

    /**
     * Retrieves the number of bad password input count from the user entry.
     *
     * @param ldapUserEntry LDAP user entry
     * @param defaultValue  default value which should be used if the attribute could not be read
     * @return the number of bad password input count as integer
     */
    public int badPasswordCount(final Entry ldapUserEntry, final int defaultValue) {
        return LdapUtils.readInt(ldapUserEntry, ATTR_BAD_PWD_COUNT, defaultValue);
    }

    /**
     * This is static because DS's constant body runs in a static context and cannot call a private
     * instance method of the enum.
     */
    private static String userAccountControl(final Entry ldapUserEntry) {
        return LdapUtils.readString(ldapUserEntry, ATTR_USER_ACCOUNT_CONTROL, null);
    }

    private String pwdLastSet(final Entry ldapUserEntry) {
        return LdapUtils.readString(ldapUserEntry, ATTR_PASSWORD_LAST_SET, null);
    }

    /**
     * Retrieves a string representation of the password validity time span (max age) from the user entry.
     *
     * @param ldapUserEntry LDAP user entry
     * @return the string representation (time span) of the password validity time span (max age)
     */
    public String maxPwdAge(final Entry ldapUserEntry) {
        // Null when absent, which makes passwordExpiresAtDate return null.
        return LdapUtils.readString(ldapUserEntry, ATTR_MAX_PASSWORD_AGE, null);
    }

    /**
     * Retrieves the minimum password age attribute from the domain partition root.
     *
     * @param entry domain partition root entry
     * @return min password age
     */
    public Long minPwdAgeAsLong(final Entry entry) {
        // Null when the attribute is absent. The caller decides what that means.
        return entry.getAttributeValueAsLong(DOMAIN_MINIMUM_PASSWORD_AGE);
    }

    /**
     * Retrieves the maximum password age attribute from the domain partition root.
     *
     * @param entry domain partition root entry
     * @return max password age
     */
    public Long maxPwdAgeAsLong(final Entry entry) {
        return entry.getAttributeValueAsLong(DOMAIN_MAXIMUM_PASSWORD_AGE);
    }

    /**
     * Retrieves the minimum password length from the domain partition root.
     *
     * @param entry domain partition root entry
     * @return min password length
     */
    public Integer minPasswordLength(final Entry entry) {
        return entry.getAttributeValueAsInteger(DOMAIN_MINIMUM_PASSWORD_LENGTH);
    }

    /**
     * Retrieves the setting indicating whether complex passwords are enabled from the domain partition root.
     *
     * @param entry domain partition root entry
     * @return true if complex passwords are enabled
     */
    public boolean isPasswordComplexityEnabled(final Entry entry) {
        final Integer value = entry.getAttributeValueAsInteger(DOMAIN_PASSWORD_COMPLEXITY_ENABLED);
        // A missing pwdProperties throws a NullPointerException naming the attribute and the DN.
        Objects.requireNonNull(value, "The password complexity enabled attribute %s is mandatory and cannot be null in entry %s."
                .formatted(DOMAIN_PASSWORD_COMPLEXITY_ENABLED, entry.getDN()));
        // Only bit 0 is tested; other pwdProperties bits are ignored. For example, 3 gives true
        // and 2 gives false.
        return (value & 1) == 1;
    }

    /**
     * Retrieves the password history length from the domain partition root.
     *
     * @param entry domain partition root entry
     * @return password history length
     */
    public Integer pwdHistoryLength(final Entry entry) {
        return entry.getAttributeValueAsInteger(DOMAIN_PASSWORD_HISTORY_LENGTH);
    }

    /**
     * Retrieves the minimum password age attribute from a PasswordSettings object.
     *
     * @param entry PasswordSettings object entry
     * @return min password age
     */
    public Long msdsMinPwdAge(Entry entry) {
        return entry.getAttributeValueAsLong(MSDS_MINIMUM_PASSWORD_AGE);
    }

    /**
     * Retrieves the maximum password age attribute from a PasswordSettings object.
     *
     * @param entry PasswordSettings object entry
     * @return max password age
     */
    public Long msdsMaxPwdAge(Entry entry) {
        return entry.getAttributeValueAsLong(MSDS_MAXIMUM_PASSWORD_AGE);
    }

    /**
     * Retrieves the minimum password length from a PasswordSettings object.
     *
     * @param entry PasswordSettings object entry
     * @return min password length
     */
    public Integer msdsMinPwdLength(Entry entry) {
        return entry.getAttributeValueAsInteger(MSDS_MINIMUM_PASSWORD_LENGTH);
    }

    /**
     * Retrieves the setting indicating whether complex passwords are enabled from a PasswordSettings object.
     *
     * @param entry PasswordSettings object entry
     * @return true if complex passwords are enabled
     */
    public boolean isMsdsPasswordComplexityEnabled(final Entry entry) {
        // A missing or non-boolean value gives null, which is turned into a NullPointerException
        // with the attribute and DN. This keeps the unboxing to boolean from failing without a
        // message.
        return Objects.requireNonNull(entry.getAttributeValueAsBoolean(MSDS_PASSWORD_COMPLEXITY_ENABLED),
                "The password complexity enabled attribute %s is mandatory and cannot be null in entry %s."
                        .formatted(MSDS_PASSWORD_COMPLEXITY_ENABLED, entry.getDN()));
    }

    /**
     * Retrieves the settings precedence from a PasswordSettings object.
     *
     * @param entry PasswordSettings object entry
     * @return settings precedence
     */
    public Integer msdsPasswordSettingPrecedence(final Entry entry) {
        return entry.getAttributeValueAsInteger(MSDS_PASSWORD_SETTINGS_PRECEDENCE);
    }

    /**
     * Returns an encoded value for the active directory password
     * attribute: the quoted password in UTF-16LE.
     *
     * @param password plaintext password
     * @return a byte array representing the encoded  password
     */
    public static byte[] encodePassword(final String password) {
        // The quotes are part of the encoded value. No byte order mark is written. For example,
        // "ab" becomes 4 UTF-16 code units, which is 8 bytes.
        return ("\"" + password + "\"").getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * Gets the throw-away AD Policy Hint control for sending redundant
     * policy-based information in an operation.
     * <p>
     * <b>Note: </b>This is a thread-safe function.
     *
     * @param rootDSE the LDAP servers root entry.
     * @return the AD Policy Hint control or <code>null</code> if the
     * server does not support the control.
     */
    public static Control determineSupportedPolicyHintsControl(final RootDSE rootDSE) {

        Control control = null;

        // The current OID is preferred. The deprecated one is tried only when the current one is
        // not advertised.
        final boolean policyHintsOk =
                rootDSE.supportsControl(PolicyHintsControl.LDAP_SERVER_POLICY_HINTS_OID);
        if (!policyHintsOk) {
            final boolean policyHintsDeprecatedOk =
                    rootDSE.supportsControl(PolicyHintsDeprecatedControl.LDAP_SERVER_POLICY_HINTS_DEPRECATED_OID);
            if (policyHintsDeprecatedOk) {
                control = new PolicyHintsDeprecatedControl();
            }
        } else {
            control = new PolicyHintsControl();
        }

        // This is null when neither OID is advertised, so callers must handle a missing control.
        return control;
    }

    /**
     * Parse string-expressed AD timestamps.
     *
     * @param adDateTimeStr string with the AD timestamp
     * @return java Date
     */
    private static Date getDateTimeFrom(final String adDateTimeStr) {
        if (adDateTimeStr == null) {
            return null;
        }
        // A non-numeric string throws NumberFormatException.
        final long adDateTime = Long.parseLong(adDateTimeStr);
        // The division truncates sub-millisecond ticks. For example, 116444736000000000 / 10000 =
        // 11644473600000, and minus the offset that is 0, the Unix epoch.
        final long milliseconds = adDateTime / WIN32_TICKS_PER_MILLI -
                DIFF_NET_JAVA_FOR_DATE_AND_TIMES;
        return new Date(milliseconds);
    }

    /**
     * Convert a string-expressed date difference in (100-nanoseconds) AD ticks to
     * number of days.
     *
     * @param oneHundredNanosecondInterval interval in hundred nanoseconds
     * @return number of days
     */
    private static int getNumberOfDays(final String oneHundredNanosecondInterval) {
        // The sign is dropped, so negative and positive intervals give the same day count.
        final long interval = Math.abs(Long.parseLong(oneHundredNanosecondInterval));
        final long intervalSecs = interval / WIN32_TICKS_PER_SECOND;
        // Partial days are truncated. For example, 36288000000000 ticks is 3628800 s, which is 42
        // days, and 1 tick less gives 41.
        return (int)(intervalSecs / SECONDS_PER_DAY);
    }
}
