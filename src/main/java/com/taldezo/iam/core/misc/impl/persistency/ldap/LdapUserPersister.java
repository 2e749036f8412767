/*
 * Implements an LDAP-backed user persister plugin: configuration fields are filled by the plugin
 * framework or by the generated builder, checked by static validators, and then read by an
 * `LdapUserPersisterService` through the getters of the implemented config interface. The static
 * validator reads raw configuration values through the property value readers and rejects
 * combinations of roles, context-data and read-only settings that contradict each other. After
 * configuration activation, `initialize` builds the service from this instance and lets it load
 * the settings. Every user operation (lookup, persist, delete, insert, search, count) is handed on
 * unchanged to that service. The only mutable state shared between these paths is the `service`
 * field, so `initialize` must run before any delegating method.
 */
package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.NotImplementedException;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchContext;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchFilter;
import com.taldezo.iam.core.misc.util.ldap.PoolingLDAPInterface;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Persister supporting LDAP as repository.
 */
@Plugin( description = "User persister (extended) and iterator using a LDAP directory (also Active Directory) as repository. "
    + "<p>"
    + "\tThis plug-in binds to the LDAP server using a technical user. With this technical user, "
    + "users are searched, read and updated. Make sure the "
    + "\ttechnical user has enough access rights to perform these actions."
    + "</p>"
    + "<p> "
    + "\tNote that setting passwords is done in an LDAP specific way "
    + "\tsuch that it only works in conjunction with the password hash"
    + " plug-in <code>IdentityPasswordHash</code>."
    + "</p> "
    + "<p> "
    + "The method <code>changeUsername(String oldUsername, String newUsername)</code>"
    + " is not implemented and will "
    + " throw a <code>NotImplementedException</code>."
    + "</p>"
    + "<h4>Working with Microsoft Active Directory (MSAD)</h4>"
    + " When setting passwords using this plug-in and an MSAD, the following settings must be used: "
    + "<ul>"
    + "   <li>"
    + "   \tSet <code>password-attribute</code> to <code>UnicodePwd</code>."
    + "   </li>"
    + "   <li>"
    + "   \tSet <code>password-attribute-is-string</code> to <code>FALSE</code>."
    + "   </li>"
    + "   <li>"
    + "     Set <code>ad-like-password-set</code> to <code>TRUE</code>. This will tell this plug-in"
    + "     that it has to deal with an MSAD and therefore set the password slightly different."
    + "     (It encodes the new password specially for MSAD.)"
    + "   </li>"
    + " </ul>"
    + " ",
    displayName = "LDAP User Persister"
)
@Groups(groupSequence = {
    "Basic Settings",
    "Insert and Update Settings",
    "Advanced Settings",
    LdapUserPersister.MSAD_SETTINGS,
    "LDAP Attributes",
    "Context Data",
    LdapUserPersister.USER_ROLES
}, openGroups = {
    "Basic Settings"
}
)
@NoArgsConstructor
public class LdapUserPersister implements LicenseUserCounter, ExtendedUserPersister, LdapUserPersisterConfig {

    // Compile-time constant, so annotations can use it as a group identifier. The `@Groups`
    // sequence on the class and the `@GroupProperty` of every role-related field both refer to it,
    // so changing this text moves all of them to the renamed group together.
    static final String USER_ROLES = "User Role Settings";
    // Compile-time constant used the same way as `USER_ROLES`. It ties the directory-specific
    // boolean flags below to one group that keeps its place in the class-level `@Groups` sequence.
    static final String MSAD_SETTINGS = "MSAD-specific Settings";

    // Protected so that classes in this package and subclasses can refer to it. Its text is the
    // same as the `${userId}` variable named in the search filter and DN template property
    // descriptions.
    protected static final String USER_ID_NAME = "userId";

    // Marked mandatory (`optional = false`). This class never opens a connection itself; it only
    // hands the pool on through `getConnectionPool`, so all directory traffic goes through
    // whatever the service does with it.
    @PluginProperty(
        description = "The connection pool connecting to the LDAP directory (or active directory).",
        optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PoolingLDAPInterface connectionPool;

    // Requires at least one element (`minElements = 1`). `getSearchContexts` returns this list
    // itself rather than a copy, so the service sees exactly the configured order and any change
    // it makes to the list is visible here.
    @PluginListProperty(
        description = "Defines a list of search contexts (search trees with search levels) to use when looking for users."
            + " The search contexts are used in the defined order."
            + "<p>Note that new users (using \"insertUser(...)\")"
            + " will be added to one tree only. See property \"Insert DN Template\".</p>",
        optional = false, minElements = 1
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<LdapSearchContext> searchContexts;

    // Mandatory single-user lookup filter. The only getter for it is
    // `getSearchFilterWithUserIdToken`, whose name differs from the field, so a search for this
    // field's name alone will not find where the service reads it.
    @PluginProperty(
        description = "The LDAP search filter expression to extract a single user given its username."
            + " You must make sure, that the query - performed relative to the specified search-tree -"
            + " results in exactly one entry. Use the variable notation <code>${userId}</code> to specify the user id"
            + " in the search filter. The format and interpretation of filter follows RFC 2254.",
        optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private LdapSearchFilter searchFilter;

    // Optional, so it stays null when not configured, and `getIteratorSearchFilter` then returns
    // null unchanged. `userCountSearchFilter` is described as being applied in addition to this
    // filter when users are counted.
    @PluginProperty(
        description = "The LDAP search filter expression applied when iterating over users"
            + " (only used if used as <code>UserIterator</code>)."
            + " If no filter is given, all entries in the specified search tree are returned from the directory."
            + " The format and interpretation of filter follows RFC 2254.",
        optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private LdapSearchFilter iteratorSearchFilter;

    // Mandatory attribute name returned by `getUseridAttribute`. The field name spells "userid" in
    // lower case while the getter follows it exactly, so both must be renamed together.
    @StringProperty(
        description = "The LDAP attribute which holds the user id. This is in most cases the same attribute"
            + " used in the search filter.",
        suggestedValues = {"cn", "sAMAccountName", "userPrincipalName", "uid"},
        optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String useridAttribute;

    // Optional DN template returned unchanged by `getUpdateDnTemplate`. It may contain `${userId}`
    // and context-data variables; this class does no substitution itself and only passes the raw
    // template on.
    @StringProperty(
        description = "Distinguished name (DN) template used for updating the user in the LDAP directory."
            + " Use ${userId} to specify the user id. Use ${xxx} to use the context data value with name xxx."
            + " The resulting DN must uniquely identify the user's LDAP entry."
            + "<p><b>Note:</b> Usually it is not necessary (and not recommended) using an update template because"
            + " it requires that the resulting DN is unique which is often not possible when searching with scope "
            + "\"subtree\". This setting, however, can be very useful if the user directory service has no notion "
            + "of \"full names\" and can therefore not determine the DN of search result by it-self.</p>",
        exampleValues = {
            "uid=${userId},ou=users,o=test",
            "cn=${userId},cn=users,dc=exchangeserver,dc=yourcompany,dc=com"},
        optional = true)
    @GroupProperty(groupIdentifier = "Insert and Update Settings")
    private String updateDnTemplate;

    // Optional DN template returned by `getInsertDnTemplate`. According to its description it
    // takes precedence over `updateDnTemplate` for inserts, but the choice between the two is not
    // made in this class; both getters simply return their own field.
    @StringProperty(
        description = "Distinguished name (DN) template used for inserting new users into the LDAP directory."
            + " Use ${userId} to specify the user id (username). Use ${xxx} to use the context data value with name xxx."
            + " The resulting DN must be a correct DN for a newly inserted user. If an update-dn-template is set (see "
            + "separate configuration property), then this property has usually the same value."
            + "<p>A DN-template is essential if users are inserted using this persister. If this plugin only reads and "
            + "updates user data, this property is optional. If users have to be inserted, either this property or the "
            + "property \"update-dn-template\" is mandatory. If both are defined, this property has precedence over the "
            + "\"update-dn-template\" when inserting users.</p>",
        exampleValues = {
            "uid=${userId},ou=users,o=test",
            "cn=${userId},cn=users,dc=exchangeserver,dc=yourcompany,dc=com"
        },
        optional = true)
    @GroupProperty(groupIdentifier = "Insert and Update Settings")
    private String insertDnTemplate;

    // The annotation default `inetOrgPerson` only applies when the framework fills the field. A
    // builder call that omits this argument stores null, and `getInsertObjectClasses` returns that
    // null.
    @StringListProperty(
        description = "Object class used for newly inserted users."
            + " (At least one object class must be structural.)"
            + "<p><b>Note:</b> When inserting a new entry into an LDAP, the object class defines a number of"
            + " mandatory attributes. You must make sure that the corresponding attributes are inserted by"
            + " adding the corresponding values to the new user's context data container and/or mapping"
            + " other user values to the required attributes (e.g. map the user name to the cn attribute)."
            + "</p>"
            + "<p>This property is only used if users are inserted using this plugin."
            + "</p>",
        exampleElements = {"inetOrgPerson", "medusaUser"},
        optional = true,
        defaultValue = "inetOrgPerson"
    )
    @GroupProperty(groupIdentifier = "Insert and Update Settings")
    private List<String> insertObjectClasses;

    // Used together with `authMethodAttribute`. `getDefaultAuthMethod` returns the raw string; the
    // suggested values are only offered in the configuration UI, and nothing here restricts the
    // value to them.
    @StringProperty(
        description = "The default authentication method value used when inserting new users that have no auth method set."
            + " This is only used if an authentication method attribute is configured.",
        suggestedValues = {"PASSWORD", "MATRIX", "MTAN", "OATH_OTP", "CERTIFICATE", "CRONTO", "EMAILOTP", "SECURID", "SECOVID"},
        optional = true
    )
    @GroupProperty(groupIdentifier = "Insert and Update Settings")
    private String defaultAuthMethod;

    // Counterpart of `defaultAuthMethod` for `nextAuthMethodAttribute`. It is returned unchanged
    // by `getDefaultNextAuthMethod` and is null when unset.
    @StringProperty(
        description = "The default next authentication method value used when inserting new users that have no next auth method set."
            + " This is only used if a next authentication method attribute is configured.",
        suggestedValues = {"PASSWORD", "MATRIX", "MTAN", "OATH_OTP", "CERTIFICATE", "EMAILOTP", "SECURID", "SECOVID"},
        optional = true
    )
    @GroupProperty(groupIdentifier = "Insert and Update Settings")
    private String defaultNextAuthMethod;

    // Optional list, but if configured it needs at least one element (`minElements = 1`).
    // `getAdditionalInsertData` returns the list itself; the duplicate-attribute check mentioned
    // in its description is not done in this class.
    @PluginListProperty(
        description = "A List of additional user insert data. If the same attribute is already defined,"
            + " an exception will be thrown.",
        optional = true, minElements = 1
    )
    @GroupProperty(groupIdentifier = "Insert and Update Settings")
    private List<LdapAttribute> additionalInsertData;

    // Exposed through `getPasswordAttributeForPersister` rather than a getter named after the
    // field. How the value is written depends on the two flags that follow,
    // `passwordAttributeIsString` and `adLikePasswordHandling`.
    @StringProperty(
        description = "The LDAP attribute which holds the password or its hash value.",
        exampleValues = {"password", "unicodePwd"},
        optional = true
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String passwordAttribute;

    // Primitive boolean, so it is false both by the annotation default and when a builder call
    // omits it. `isPasswordAttributeIsString` returns it unchanged.
    @BooleanProperty(
        description = "Optional flag indicating whether the password attribute is "
            + "string type or not. Usually, the password attribute is stored in"
            + " an LDAP directory as a binary hash value and has to be treated "
            + "differently from string passwords.",
        optional = true,
        defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private boolean passwordAttributeIsString;

    // Primitive flag returned by `isAdLikePasswordHandling`. When the builder is used, false is
    // stored unless the caller sets it explicitly, which matches the annotation default.
    @BooleanProperty(
        description = "Optional flag telling the plug-in that is has to deal with a "
            + "Microsoft Active Directory (MSAD). Set this property to <code>TRUE</code>"
            + " when using an active directory.",
        optional = true,
        defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = MSAD_SETTINGS)
    private boolean adLikePasswordHandling;

    // From here on, each optional attribute-name field stays null when not configured, and its
    // getter returns that null unchanged. The service therefore receives null, not an empty
    // string, for every feature that is not mapped to a directory attribute.
    @StringProperty(
        description = "The name of the LDAP attribute holding the force password flag.",
        optional = true,
        exampleValues = {"forcePwdChange"}
    )

    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String forcePasswordChangeAttribute;

    // Returned by `getOrderPasswordAttribute`. It belongs with `passwordOrderUserAttribute` and
    // `passwordOrderDateAttribute`, but each of the three is configured and returned on its own
    // with no cross-check.
    @StringProperty(
        description = "The name of the LDAP attribute holding the order password flag."
            + " This attribute is used for batch processes generating password letters and alike.",
        optional = true,
        exampleValues = {"orderNewPassword"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String orderPasswordAttribute;

    // Returned by `getPasswordOrderUserAttribute`. No validator in this class requires it to be
    // set together with `orderPasswordAttribute`.
    @StringProperty(
        description = "The name of the LDAP attribute holding the user by whom the new password was ordered."
            + " This attribute is used for batch processes generating password letters and alike.",
        optional = true,
        exampleValues = {"passwordOrderUser"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String passwordOrderUserAttribute;

    // Returned by `getPasswordOrderDateAttribute`. How dates in this attribute are parsed follows
    // `specialDateTimePattern` only if the service applies that pattern; this class just passes
    // both values on.
    @StringProperty(
        description = "The name of the LDAP attribute holding the date when the new password was ordered."
            + " This attribute is used for batch processes generating password letters and alike.",
        optional = true,
        exampleValues = {"passwordOrderDate"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String passwordOrderDateAttribute;

    // Returned by `getLatestPasswordChangeDateAttribute`. The example value given in the
    // annotation is the same as the field name.
    @StringProperty(
        description = "The name of the LDAP attribute holding the date of the latest password change.",
        optional = true,
        exampleValues = {"latestPasswordChangeDateAttribute"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String latestPasswordChangeDateAttribute;

    // Returned by `getNextEnforcedPasswordChangeDateAttribute`. It is not tied to
    // `activeDirectoryEnforcePasswordChangeFlagSupported` by any check in this class.
    @StringProperty(
        description = "The name of the LDAP attribute holding the date of the next enforced password change.",
        optional = true,
        exampleValues = {"nextEnforcedPasswordChangeDateAttribute"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String nextEnforcedPasswordChangeDateAttribute;

    // Returned by `getPasswordGenerationDateAttribute` with no processing.
    @StringProperty(
        description = "The name of the LDAP attribute holding the password generation date."
            + " This attribute is used for batch processes generating password letters and alike.",
        optional = true,
        exampleValues = {"passwordGenerationDate"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String passwordGenerationDateAttribute;

    // Returned by `getPasswordDeliveryDateAttribute` with no processing.
    @StringProperty(
        description = "The name of the LDAP attribute holding the password delivery date."
            + " This attribute is used for batch processes generating password letters and alike.",
        optional = true,
        exampleValues = {"passwordDeliveryDate"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String passwordDeliveryDateAttribute;

    // Returned by `getFailedPasswordResetsAttribute`. When left null, the service receives null
    // for this counter.
    @StringProperty(
        description = "<p>The name of the LDAP attribute holding the number of failed password reset attempts"
            + " for flow-based password reset.</p>"
            + "<p><b>Security note:</b> If this column is not specified, "
            + "failed password reset attempts are not counted, which enables brute-force attacks.</p>",
        optional = true,
        suggestedValues = {"failedPasswordResets"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String failedPasswordResetsAttribute;

    // List of attribute names returned by reference from
    // `getOtherCredentialsDeliveryTimestampAttributes`. Its example
    // "smart_card_delivery_date,pin_delivery_date" is a single element containing a comma; this
    // class does not split it.
    @StringListProperty(
        optional = true,
        exampleElements = {"latest_token_delivery", "latest_list_delivery", "smart_card_delivery_date",
            "smart_card_delivery_date,pin_delivery_date"},
        description = "list of column names with the delivery dates of other credentials.<br/>"
            + "The type of every referenced column is either a <code>DATE</code> or <code>TIMESTAMP</code>.<br/>"
            + "This information can be used by components that care about not delivering more than one"
            + " user credential at the same time.<br/>"
            + "If this column is not specified, no delivery dates are provided to callers.")
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private List<String> otherCredentialsDeliveryTimestampAttributes;

    // Paired with `defaultAuthMethod`: the default is only meaningful when this attribute is
    // configured, but no validator here enforces that pairing.
    @StringProperty(
        description = "The name of the LDAP attribute holding the user's authentication method.",
        optional = true,
        exampleValues = {"authMethod"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String authMethodAttribute;

    // Paired with `defaultNextAuthMethod` in the same way as `authMethodAttribute`. It is returned
    // by `getNextAuthMethodAttribute`.
    @StringProperty(
        description = "The name of the LDAP attribute holding the user's authentication method after migration.",
        optional = true,
        exampleValues = {"nextAuthMethod"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String nextAuthMethodAttribute;

    // Returned by `getAuthMigrationDateAttribute`; it has no validation of its own.
    @StringProperty(
        description = "The name of the LDAP attribute holding the date until which the migration"
            + " of the auth method has to be performed.",
        optional = true,
        exampleValues = {"authMigrationDate"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String authMigrationDateAttribute;

    // Returned by `getLockedAttribute`. Its interplay with `activeDirectoryLockedFlagSupported`,
    // which per its description makes the locked flags read-only, is decided by the service, not
    // here.
    @StringProperty(
        description = "The name of the LDAP attribute holding the locked status flag.",
        optional = true,
        exampleValues = {"locked"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String lockedAttribute;

    // Returned by `getLockReasonAttribute`. It is independent of `lockedAttribute` as far as this
    // class is concerned.
    @StringProperty(
        optional = true,
        exampleValues = {"lockReason"},
        description = "The name of the LDAP attribute contains the reason why the users is locked."
            + "<br/>This can be the hole description of the reason or a key to the string resource."
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String lockReasonAttribute;

    // Returned by `getLockDateAttribute` without any format handling.
    @StringProperty(
        optional = true,
        exampleValues = {"lockDate"},
        description = "The name of the LDAP attribute contains the timestamp of the user locking."
            + "<br/>."
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String lockDateAttribute;

    // Returned by `getValidAttribute`. Its description states it is only read; this class contains
    // no write path either way, so that rule lives in the service.
    @StringProperty(
        description = "The name of the LDAP attribute telling if the user is valid or not."
            + " This attribute is only read but not written"
            + " (i.e. cannot be changed on the directory).",
        optional = true,
        exampleValues = {"valid"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String validAttribute;

    // Returned by `getNotValidBeforeAttribute`. Like `notValidAfterAttribute`, it is affected by
    // `activeDirectoryDisabledFlagSupported` according to that flag's description.
    @StringProperty(
        optional = true,
        exampleValues = {"notValidBefore"},
        description = "The name of the LDAP attribute indicating the point in time before which a user is considered"
            + " not valid yet. The attribute must contain a timestamp."
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String notValidBeforeAttribute;

    // Returned by `getNotValidAfterAttribute` unchanged.
    @StringProperty(
        optional = true,
        exampleValues = {"notValidAfter"},
        description = "The name of the LDAP attribute indicating the point in time after which a user is considered"
            + " not valid anymore. The attribute must contain a timestamp."
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String notValidAfterAttribute;

    // Returned by `getFailedLoginAttribute`. It is null when unset, which its description ties to
    // failed logins not being counted.
    @StringProperty(
        description = "The name of the LDAP attribute holding the number of failed logins."
            + " If this attribute is not specified, the number of failed logins is not counted and the "
            + "user is not locked after a certain amount of failed logins even if the maximum number "
            + "of failed logins is specified in the authenticator.",
        optional = true,
        exampleValues = {"failedLogins"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String failedLoginAttribute;

    // Returned by `getFailedLoginBeforeLatestSuccessfulLoginAttribute` unchanged.
    @StringProperty(
        description = "The name of the LDAP attribute holding the number of failed logins"
            + " before the latest successful login. If this attribute is not specified, the number"
            + " of failed logins before the latest successful login is not counted.",
        optional = true,
        exampleValues = {"failedLoginsBeforeLatestSuccessfulLogin"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String failedLoginBeforeLatestSuccessfulLoginAttribute;

    // Returned by `getFailedTokenCountsAttribute` unchanged.
    @StringProperty(
        description = "The name of the LDAP attribute holding the failed attempts on authentication"
            + " tokens (for the flow-based REST API). "
            + "<em>If this attribute is not specified, the failed token attempts are not counted.</em>",
        optional = true,
        exampleValues = {"failedTokenCounts"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String failedTokenCountsAttribute;

    // Returned by `getTotalLoginsAttribute` unchanged.
    @StringProperty(
        description = "The name of the LDAP attribute holding the total number of successful logins."
            + " If this attribute is not specified, the total number of logins is not counted.",
        optional = true,
        exampleValues = {"totalLogins"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String totalLoginsAttribute;

    // Returned by `getLatestLoginAttemptAttribute` unchanged.
    @StringProperty(
        description = "The name of the LDAP attribute holding the date and time of the latest login attempt.",
        optional = true,
        exampleValues = {"latestLoginAttempt"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String latestLoginAttemptAttribute;

    // Returned by `getLatestSuccessfulLoginAttribute`. It is independent of
    // `secondLatestSuccessfulLoginAttribute`; no check requires both to be set.
    @StringProperty(
        description = "The name of the LDAP attribute holding the date and time of the latest successful login.",
        optional = true,
        exampleValues = {"latestSuccessfulLogin"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String latestSuccessfulLoginAttribute;

    // Returned by `getSecondLatestSuccessfulLoginAttribute` unchanged.
    @StringProperty(
        description = "The name of the LDAP attribute holding the date and time of the second latest successful login.",
        optional = true,
        exampleValues = {"secondLatestSuccessfulLogin"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String secondLatestSuccessfulLoginAttribute;

    // Returned by `getFirstLoginAttribute` unchanged.
    @StringProperty(
        description = "The name of the LDAP attribute holding the date and time of the very first login.",
        optional = true,
        exampleValues = {"firstLogin"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String firstLoginAttribute;

    // Returned by `getUnlockAttemptsAttribute` unchanged.
    @StringProperty(
        description = "The name of the LDAP attribute holding the number of failed unlock attempts.",
        optional = true,
        exampleValues = {"unlockAttempts"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String unlockAttemptsAttribute;

    // Returned by `getLatestUnlockAttemptAttribute` unchanged.
    @StringProperty(
        description = "The name of the LDAP attribute holding the date and time of the latest unlock attempt.",
        optional = true,
        exampleValues = {"latestUnlockAttempt"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String latestUnlockAttemptAttribute;

    // Returned by `getSelfRegisteredAttribute` unchanged.
    @StringProperty(description = "The name of the LDAP attribute holding the flag indicating if a user is self-registered.",
        optional = true, exampleValues = {"selfRegisteredFlag"})
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String selfRegisteredAttribute;

    // Returned by `getSelfRegistrationDateAttribute` unchanged.
    @StringProperty(
        description = "The name of the LDAP attribute holding the self-registration date (if applicable).",
        optional = true,
        exampleValues = {"selfRegistrationDate"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String selfRegistrationDateAttribute;

    // Returned by `getChannelVerificationResendsAttribute` unchanged.
    @StringProperty(description = "Name of the LDAP attribute holding the number of completed resends of the channel "
        + "verification token during the user's self-registration.",
        suggestedValues = {"channelVerificationResends"},
        optional = true)
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String channelVerificationResendsAttribute;

    // Value half of a pair with `lastGSIDDateAttribute`. Each has its own getter, and either may
    // be configured without the other.
    @StringProperty(
        description = "Name of the LDAP attribute holding the last global session id.",
        optional = true,
        suggestedValues = {"lastGsidValue"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String lastGSIDValueAttribute;

    // Returned by `getLastGSIDDateAttribute` unchanged.
    @StringProperty(
        description = "Name of the LDAP attribute holding the last update timestamp for the global session id.",
        optional = true,
        suggestedValues = {"lastGsidDate"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String lastGSIDDateAttribute;

    // Returned by `getSecretQuestionsEnabledAttribute` unchanged.
    @StringProperty(
        description = "Name of the LDAP attribute holding the secret questions enable/disable flag.",
        optional = true,
        suggestedValues = {"secretQuestionsEnabled"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String secretQuestionsEnabledAttribute;

    // Primitive flag exposed by `isActiveDirectoryLockedFlagSupported`. No validator here checks
    // it against `lockedAttribute`.
    @BooleanProperty(
        description = "Optional flag telling the plug-in that the locked state is managed by MSAD setting"
            + " the UserAccountControl attribute. If enabled, the locked flags are read only.",
        optional = true,
        defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = MSAD_SETTINGS)
    private boolean activeDirectoryLockedFlagSupported;

    // Primitive flag exposed by `isActiveDirectoryDisabledFlagSupported`. According to its
    // description it affects `validAttribute` and both validity-date attributes.
    @BooleanProperty(
        description = "Optional flag telling the plug-in to use the MSAD UserAccountControl attribute to handle"
            + " enable/disable. If enabled, the valid flag and the valid-from- and valid-to-dates cannot be written"
            + " into the directory by this plugin.",
        optional = true,
        defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = MSAD_SETTINGS)
    private boolean activeDirectoryDisabledFlagSupported;

    // Primitive flag exposed by `isActiveDirectoryEnforcePasswordChangeFlagSupported`. According
    // to its description it makes `forcePasswordChangeAttribute` read-only.
    @BooleanProperty(
        description = "Optional flag telling the plug-in to use the MSAD pwdLastSet attribute"
            + " to handle enforced password change. If enabled the password change enforced flag is read only.",
        optional = true,
        defaultValue = "false"

    )
    @GroupProperty(groupIdentifier = MSAD_SETTINGS)
    private boolean activeDirectoryEnforcePasswordChangeFlagSupported;

    // When true, `getContextDataAttributes` appends "objectGUID" to the returned list.
    // `checkObjectGUIDConstraints` therefore rejects that name in `contextDataAttributes` or
    // `readOnlyAttributes`, compared ignoring case.
    @BooleanProperty(
        description = "If enabled, the \"objectGUID\" attribute will be added <i>read-only</i>"
            + " as context data attribute in its canonical form, e.g. \"abcdef12-3456-7890-abcd-ef1234567890\".",
        optional = true,
        defaultValue = "false",
        displayName = "Add objectGUID To Context Data"
    )
    @GroupProperty(groupIdentifier = MSAD_SETTINGS)
    private boolean addObjectGuidToContextData;

    // Works the same way as `addObjectGuidToContextData`, but for the literal "ImmutableID", and
    // is checked by `checkImmutableIDConstraints`. The two flags are independent and may both be
    // on.
    @BooleanProperty(
        description = "If enabled, the \"ImmutableID\" attribute will be added <i>read-only</i> as context data attribute,"
            + " representing the Base64-Encoded objectGUID.",
        optional = true,
        defaultValue = "false",
        displayName = "Add ImmutableID To Context Data"
    )
    @GroupProperty(groupIdentifier = MSAD_SETTINGS)
    private boolean addImmutableIDToContextData;

    // `checkContextDataDnStorage` rejects a configuration where this name also appears in
    // `contextDataAttributes`. That comparison uses `List.contains`, so it is case-sensitive,
    // unlike the objectGUID and ImmutableID checks.
    @StringProperty(
        description = "The name of the attribute to store the user's DN into."
            + "<br/>This DN is in the format \"uid=user,ou=People,dc=company,dc=ch\"",
        optional = true,
        exampleValues = {"dn"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String userDNContextDataAttribute;

    // Property key passed to the value readers for `userDNContextDataAttribute`. Its text equals
    // the field name, so renaming the field means changing this string too.
    private static final String USER_DN_CONTEXT_DATA_ATTRIBUTE_FIELD = "userDNContextDataAttribute";

    // Read by `getContextDataAttributes`, which copies it into a new list; that getter requires
    // the field to be non-null, because the `ArrayList` copy constructor rejects null. The other
    // getters return lists by reference, but this one never does.
    @StringListProperty(
        description = "A list of attribute names that are loaded into the context data container of the user."
            + " This can be used to transport arbitrary information such as user address information to calling plug-ins."
            + "<br/><b>Note:</b> Context data attributes are string based."
            + " Values will be read as strings and are converted to string when written. "
            + "In case the referenced attribute contains multiple values, the values will be read as a list of strings."
            + "<br/>"
            + "<p><b>Notice:</b> When using Active Directory and needing the special attribute \"objectGUID\""
            + " or \"ImmutableID\", please enable it in the \"MSAD-specific Settings\" instead to ensure proper encoding.</p>",
        optional = true,
        exampleElements = {"authMethod", "sn", "givenname", "street", "l"})
    @GroupProperty(groupIdentifier = "Context Data")
    private List<String> contextDataAttributes;

    // Property keys for the two context-data flags, passed to the boolean reader and to
    // `PropertyDisplayNameReader` by `validateAttributeIsNotInContextDataNorReadOnlyAttributes`.
    // Each string must stay equal to its field name.
    private static final String FIELD_ADD_OBJECT_GUID_TO_CONTEXT_DATA = "addObjectGuidToContextData";
    private static final String FIELD_ADD_IMMUTABLE_ID_TO_CONTEXT_DATA = "addImmutableIDToContextData";
    // Key for `contextDataAttributes`. It is used both to read the list in the validators and to
    // name the property that a constraint violation is reported against.
    private static final String CONTEXT_DATA_ATTRIBUTES_FIELD = "contextDataAttributes";

    // Decides the role edit mode: when `rolesAttribute` is non-blank, `getRoleEditMode` and
    // `checkRoleEditabilityConfigConstraints` both test membership here with case-sensitive
    // `contains`. `getRoleEditMode` then dereferences this field, so it must be non-null at that
    // point.
    @StringListProperty(
        description = "A list of attribute names that must not be written to. ",
        optional = true,
        exampleElements = {"authMethod", "sn", "givenname", "street", "l"})
    @GroupProperty(groupIdentifier = "Context Data")
    private List<String> readOnlyAttributes;

    // Key used by three validators to read the read-only attribute list.
    private static final String READ_ONLY_ATTRIBUTES_FIELD = "readOnlyAttributes";

    // Central to role handling. A non-blank value that is not listed in `readOnlyAttributes` makes
    // roles writable (`RoleEditMode.USER_ROLES`). The same condition forbids the RDN, search base,
    // static roles and nested resolution settings in `checkRoleEditabilityConfigConstraints`.
    @StringProperty(description = "Name of the LDAP attribute holding a list of roles granted to the user"
        + " after successful authentication."
        + "<br/>The attribute can have multiple values (= multiple occurrences of the attribute in the"
        + " directory; not a comma-separated list of values).<p>Note that there are other ways to retrieve"
        + " a user's roles from the directory. See configuration properties <code>roles-search-*</code>"
        + " and <code>static-roles</code>.</p>",
        exampleValues = {"roles", "userRoles"},
        optional = true
    )
    @GroupProperty(groupIdentifier = USER_ROLES)
    private String rolesAttribute;

    // Key for `rolesAttribute`, shared by the nested-resolution and editability checks. It is also
    // the property named in their violation messages.
    private static final String ROLES_ATTRIBUTE_FIELD = "rolesAttribute";

    // Returned by `getRolesAttributeRdn`. Setting it while `rolesAttribute` is writable is
    // rejected at validation.
    @StringProperty(description = "When using the property <code>roles-attribute</code> and when the role value is given as a"
        + " full DN, e.g. \"cn=admin,dc=groups,dc=auth,o=acme\", you can specify the RDN which identifies"
        + " the role name. In the previous example if you specify \"cn\" as the RDN then the value \"admin\""
        + " will be extracted.",
        exampleValues = {"cn", "role"},
        optional = true,
        displayName = "Roles Attribute RDN"
    )
    @GroupProperty(groupIdentifier = USER_ROLES)
    private String rolesAttributeRdn;

    // Key read by `checkRoleEditabilityConfigConstraints` to test whether the RDN is set.
    private static final String ROLES_ATTRIBUTE_RDN_FIELD = "rolesAttributeRdn";

    // Range 0 to 30 by annotation. Any value above zero counts as "nested roles configured": it
    // then requires a non-blank `rolesAttribute`, and it is rejected while that attribute is
    // writable.
    @IntegerProperty(description = "When using"
        + " the property <code>roles-attribute</code>"
        + " you can specify the depth of nested role resolution. "
        + "<p/>That is, if the user has a role <code>superusers</code>,"
        + " which again has a role <code>users</code> then both roles are returned."
        + " A value of 0 turns off nested role resolution and looks for roles only on the current user object.",
        exampleValues = {3, 5},
        defaultValue = 0,
        minValue = 0,
        maxValue = 30,
        optional = true
    )
    @GroupProperty(groupIdentifier = USER_ROLES)
    private int rolesNestedResolutionDepth;

    // Key for the depth. It is read twice during validation, once in each of the two role checks,
    // and both compare the value with `> 0`.
    private static final String ROLES_NESTED_RESOLUTION_DEPTH_FIELD = "rolesNestedResolutionDepth";

    // Valid only together with a positive depth: `checkNestedRoleResolutionConfiguration` rejects
    // true when the depth is 0. Like every primitive flag, a builder call that omits it stores
    // false.
    @BooleanProperty(description = "When using the property"
        + " <code>rolesNestedResolutionDepth</code> with a value &gt;0"
        + " you can specify whether all nested roles are selected or only the top-most roles."
        + "<p/>"
        + "For example, assume the user has a role <code>superusers</code>,"
        + " which has a role <code>users</code>, which again has a role"
        + " <code>basicusers</code>. "
        + "If this property is <i>enabled</i> and the resolution depth is at least 2"
        + " then only the role <code>basicusers</code> is returned."
        + " If this property is <i>enabled</i> and the resolution depth is set to"
        + " 1 the role <code>users</code> is returned."
        + " If this property is <i>disabled</i> all visited roles are returned"
        + " (all three if the resolution depth is at least 2).",
        defaultValue = "false",
        optional = true
    )
    @GroupProperty(groupIdentifier = USER_ROLES)
    private boolean rolesNestedResolutionTopOnly;

    // Key passed to `checkNestedRoleResolutionConfiguration` for the top-only flag.
    private static final String ROLES_NESTED_RESOLUTION_TOP_ONLY_FIELD = "rolesNestedResolutionTopOnly";

    // Returned by reference from `getStaticRoles`. A non-empty list conflicts with a writable
    // `rolesAttribute`; an empty list does not, because the check uses
    // `CollectionUtils.isNotEmpty`.
    @StringListProperty(description = "List of roles granted to authenticated users. <p>Note that there are other ways"
        + " to retrieve a user's roles from the directory. See configuration properties <code>roles-search-*</code>"
        + " and <code>roles-attribute</code>.</p>",
        exampleElements = {"admin", "employee", "customer"},
        optional = true
    )
    @GroupProperty(groupIdentifier = USER_ROLES)
    private List<String> staticRoles;

    // Key used to read the static roles list in the editability check.
    private static final String STATIC_ROLES_FIELD = "staticRoles";

    // Returned by `getRolesSearchBase`. Only this one of the four `roles-search-*` settings takes
    // part in the writable-roles conflict check; level, filter and attribute are not checked
    // there.
    @StringProperty(description = "Together with the attributes <code>roles-search-level</code>,"
        + " <code>roles-search-filter</code>, and <code>roles-search-attribute</code>"
        + " this forms a flexible way to retrieve a user's role from the LDAP directory."
        + " The selected roles are granted to the user after successful authentication."
        + "<br/> This attribute specifies the search context (subtree) where roles are searched."
        + " It must identify a subtree in the directory."
        + "<p>Note that there are other ways to retrieve a user's roles from the directory."
        + " See configuration properties <code>roles-search-*</code>"
        + " and <code>roles-attribute</code>.</p>",
        exampleValues = {"CN=roles,dc=exchangeserver,dc=company,dc=com"},
        optional = true
    )
    @GroupProperty(groupIdentifier = USER_ROLES)
    private String rolesSearchBase;

    // Key used to test whether the roles search base is blank.
    private static final String ROLES_SEARCH_BASE_FIELD = "rolesSearchBase";

    // Enum setting returned by `getRolesSearchLevel`. The annotation default "onelevel" is applied
    // by the framework; a builder call that omits it stores null.
    @EnumProperty(description = "Together with the attributes"
        + " <code>roles-search-base</code>, <code>roles-search-filter</code>,"
        + " and <code>roles-search-attribute</code>"
        + " this forms a flexible way to retrieve a user's role from the LDAP directory."
        + " The selected roles are granted to the user after successful authentication."
        + "<br/>"
        + " This attribute specifies whether the search scope is the node selected"
        + " by the configuration property <code>roles-search-base</code> only"
        + " or whether the serach scope is the whole subtree."
        + "<p>Note that there are other ways to retrieve a user's roles from the directory."
        + " See configuration properties <code>roles-search-*</code> and"
        + " <code>roles-attribute</code>.</p>",
        defaultValue = "onelevel",
        optional = true
    )
    @GroupProperty(groupIdentifier = USER_ROLES)
    private LdapSearchContext.SearchLevel rolesSearchLevel;

    // Raw filter text returned by `getRolesSearchFilter`. The `${DN}`, `${userId}` and
    // `${attribute}` placeholders are not resolved in this class.
    @StringProperty(description = "Together with the attributes"
        + " <code>roles-search-base</code>, <code>roles-search-level</code>,"
        + " and <code>roles-search-attribute</code>"
        + " this forms a flexible way to retrieve a user's role from the LDAP directory."
        + " The selected roles are granted to the user after successful authentication."
        + "<br/> This attribute specifies an arbitrary filter applied when searching the roles."
        + " In the filter, you can refer to the user's DN by <code>${DN}</code>, the username"
        + " by <code>${userId}</code> and you can use any attribute value listed of the context data container"
        + " (values of attributes listed in configuration property <code>context-data-attribute</code>)"
        + " by referring to it in the following way: <code>${attribute-name}</code>. "
        + "<p>Note that there are other ways to retrieve a user's roles from the directory."
        + " See configuration properties <code>roles-search-*</code> and <code>roles-attribute</code>.</p>",
        exampleValues = {"(member=${DN})", "(userId=${userId})",  "&(userId=${userId})(memberOf=CN=@VPNMail,OU=${town},DC=company,DC=com))"},
        optional = true
    )
    @GroupProperty(groupIdentifier = USER_ROLES)
    private String rolesSearchFilter;

    // Returned by `getRolesSearchAttribute` with no validation here.
    @StringProperty(description = "Together with the attributes"
        + " <code>roles-search-base</code>, <code>roles-search-level</code>,"
        + " and <code>roles-search-filter</code>"
        + " this forms a flexible way to retrieve a user's role from the LDAP directory."
        + " The selected roles are granted to the user after successful authentication."
        + "<br/> This attribute specifies the name of the"
        + " attribute with the role name in the result of the search. The attribute must select a string type attribute. "
        + "<p>Note that there are other ways to retrieve a user's roles from the directory."
        + " See configuration properties <code>roles-search-*</code> and <code>roles-attribute</code>.</p>",
        exampleValues = {"role", "cn"},
        optional = true
    )
    @GroupProperty(groupIdentifier = USER_ROLES)
    private String rolesSearchAttribute;

    // Already compiled `Pattern` objects, returned by reference from `getRoleFilters`. Their case
    // sensitivity is tied by the annotation to the `matchRolesCaseSensitive` property through
    // `MATCH_ROLES_CASE_SENSITIVE_FIELD`.
    @RegexListProperty(
        description = "Allows filtering of retrieved user roles. If configured, only roles that match at least"
            + " one of the filter patterns are assigned to the user. Static roles are not filtered. ",
        matchAgainstWholeInput = false,
        caseSensitivity = RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY,
        caseSensitivityProperty = MATCH_ROLES_CASE_SENSITIVE_FIELD,
        exampleElements = {"OWA", "admin"},
        optional = true
    )
    @GroupProperty(groupIdentifier = USER_ROLES)
    private List<Pattern> roleFilters;

    // This class has no getter for it; it takes effect through the `caseSensitivityProperty`
    // reference on `roleFilters`. A builder call that omits it stores false, not the annotated
    // default true.
    @BooleanProperty(
        description = "If enabled, roles are matched against the role filters considering the case (the default).",
        defaultValue = "true",
        optional = true
    )
    @GroupProperty(groupIdentifier = USER_ROLES)
    private boolean matchRolesCaseSensitive;

    // Declared after its use in the `roleFilters` annotation. Java allows that for a static final
    // compile-time constant, but the text must still equal the field name it refers to.
    private static final String MATCH_ROLES_CASE_SENSITIVE_FIELD = "matchRolesCaseSensitive";

    // Minimum 0 and default 0 by annotation. `getSearchResultPageSize` returns the raw number;
    // whether paging is used is decided outside this class.
    @IntegerProperty(
        description = "If set to a value greater than zero and if the LDAP server supports the SimplePaging control,"
            + " paging is enabled for LDAP searches."
            + "<br/>This property defines the amount of entries to fetch per page."
            + " When loading a large number of entries, paging improves performance."
            + " This setting may also be useful if the LDAP directory server"
            + " limits the amount of entries in a search result."
            + "<br/>If the property is set to zero (the default)"
            + " or if the server does not announce support of the SimplePaging control,"
            + " paging is disabled and all results will be loaded at once.",
        defaultValue = 0,
        exampleValues = {0, 500, 1000},
        minValue = 0,
        optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int searchResultPageSize;

    // Checked during validation by `LdapPersisterBase.checkDateFormatString`, which runs first in
    // `validateConfiguration`. `getSpecialDateTimePattern` returns null when the pattern is unset.
    @StringProperty(
        description = "Optional special date formatter / parser pattern used to read and write timestamps"
            + " in a different way than in standard LDAP. This may be useful if timestamps are stored"
            + " in some proprietary way as strings in a directory."
            + "<br/>The used timezone is UTC"
            + " or the local one if the flag <code>special-date-time-pattern-use-local-timezone ist set to true."
            + "<p>If this property is not defined, the LDAP-standard pattern <code>yyyyMMddHHmmss.SSS'Z'</code>"
            + " is used.</p>",
        suggestedValues = {
            "yyyyMMddHHmmss",
            "yyyyMMddHHmmss'Z'",
            "MM-dd-yyyy HH:mm:ss"
        },
        optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String specialDateTimePattern;

    // Key passed to the date-format check.
    private static final String SPECIAL_DATE_TIME_PATTERN_FIELD = "specialDateTimePattern";

    // Returned by `isSpecialDateTimePatternUseLocalTimezone`. It is paired with
    // `specialDateTimePattern`, but no check requires that pattern to be set.
    @BooleanProperty(
        description = "Optional flag telling the plug-in that the special date formatter should use the local timezone.",
        defaultValue = "false",
        optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean specialDateTimePatternUseLocalTimezone;

    // Returned by `isSuppressSubstringSearch`. It presumably matters for `getMatchingUserIds`
    // searches, but this class itself only passes the flag on.
    @BooleanProperty(
        description = "If enabled, substring string searches are suppressed, i.e. "
            + "attributes do only match a filter if the whole filter string matches."
            + "<br/>This may greatly improve search performance in large directories.",
        defaultValue = "false",
        optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean suppressSubstringSearch;

    // Optional and returned by `getUserCountSearchFilter`. Combining it with
    // `iteratorSearchFilter` for `countLicenseRelevantUsers` happens in the service.
    @PluginProperty(
        description = "The LDAP search filter expression applied (in addition to the \"Iterator Search Filter\""
            + " expression if present) to count the users."
            + " If no filter expression is given, the \"Iterator Search Filter\" expression is used to determine"
            + " the user count. If also no \"Iterator Search Filter\" expression is given the default filter is"
            + " used to determine the user count. The format and interpretation of filter follows RFC 2254."
            + "<p>Note: The user count is relevant for the product license. This filter should"
            + " therefore describe the set of users who should be able to authenticate by Airlock IAM.</p>",
        optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private LdapSearchFilter userCountSearchFilter;

    // Returned by reference from `getUserChangeEventListeners`. This class never calls the
    // listeners itself.
    @PluginListProperty(
        optional = true,
        description = "This property defines a list of UserChangeEventListeners"
            + " that listen to one or more events posted by a user persister"
            + " and perform corresponding actions, e.g. to keep consistency with other tables."
    )
    @GroupProperty(groupIdentifier = "Event Listener Settings")
    private List<UserChangeEventListener> userChangeEventListeners;

    // The only runtime state. It stays null until `initialize` assigns it, and every delegating
    // method dereferences it, so calling any of them before activation throws a
    // `NullPointerException`.
    private LdapUserPersisterService service;

    // Lombok generates a builder over this constructor, alongside the no-argument constructor the
    // framework uses. Builder arguments that are left out become null, 0 or false; annotation
    // defaults such as `matchRolesCaseSensitive = true` are not applied. The constructor does not
    // create the service, so `initialize` is still required.
    @Builder
    public LdapUserPersister(PoolingLDAPInterface connectionPool, List<LdapSearchContext> searchContexts,
        LdapSearchFilter searchFilter, LdapSearchFilter iteratorSearchFilter, String useridAttribute,
        String updateDnTemplate, String insertDnTemplate, List<String> insertObjectClasses,
        String defaultAuthMethod, String defaultNextAuthMethod, List<LdapAttribute> additionalInsertData,
        String passwordAttribute, boolean passwordAttributeIsString, boolean adLikePasswordHandling,
        String forcePasswordChangeAttribute, String orderPasswordAttribute, String passwordOrderUserAttribute,
        String passwordOrderDateAttribute, String latestPasswordChangeDateAttribute,
        String nextEnforcedPasswordChangeDateAttribute, String passwordGenerationDateAttribute,
        String passwordDeliveryDateAttribute, String failedPasswordResetsAttribute,
        List<String> otherCredentialsDeliveryTimestampAttributes, String authMethodAttribute,
        String nextAuthMethodAttribute, String authMigrationDateAttribute, String lockedAttribute,
        String lockReasonAttribute, String lockDateAttribute, String validAttribute, String notValidBeforeAttribute,
        String notValidAfterAttribute, String failedLoginAttribute,
        String failedLoginBeforeLatestSuccessfulLoginAttribute, String failedTokenCountsAttribute,
        String totalLoginsAttribute, String latestLoginAttemptAttribute, String latestSuccessfulLoginAttribute,
        String secondLatestSuccessfulLoginAttribute, String firstLoginAttribute, String unlockAttemptsAttribute,
        String latestUnlockAttemptAttribute, String selfRegisteredAttribute, String selfRegistrationDateAttribute,
        String channelVerificationResendsAttribute, String lastGSIDValueAttribute, String lastGSIDDateAttribute,
        String secretQuestionsEnabledAttribute, boolean activeDirectoryLockedFlagSupported,
        boolean activeDirectoryDisabledFlagSupported, boolean activeDirectoryEnforcePasswordChangeFlagSupported,
        boolean addObjectGuidToContextData, boolean addImmutableIDToContextData, String userDNContextDataAttribute,
        List<String> contextDataAttributes, List<String> readOnlyAttributes, String rolesAttribute,
        String rolesAttributeRdn, int rolesNestedResolutionDepth, boolean rolesNestedResolutionTopOnly,
        List<String> staticRoles, String rolesSearchBase, LdapSearchContext.SearchLevel rolesSearchLevel,
        String rolesSearchFilter, String rolesSearchAttribute, List<Pattern> roleFilters,
        boolean matchRolesCaseSensitive, int searchResultPageSize, String specialDateTimePattern,
        boolean specialDateTimePatternUseLocalTimezone, boolean suppressSubstringSearch,
        LdapSearchFilter userCountSearchFilter, List<UserChangeEventListener> userChangeEventListeners) {
        // Every argument is stored as given, lists included, without copying or null checks; later
        // getters hand the same references back out.
        this.connectionPool = connectionPool;
        this.searchContexts = searchContexts;
        this.searchFilter = searchFilter;
        this.iteratorSearchFilter = iteratorSearchFilter;
        this.useridAttribute = useridAttribute;
        this.updateDnTemplate = updateDnTemplate;
        this.insertDnTemplate = insertDnTemplate;
        this.insertObjectClasses = insertObjectClasses;
        this.defaultAuthMethod = defaultAuthMethod;
        this.defaultNextAuthMethod = defaultNextAuthMethod;
        this.additionalInsertData = additionalInsertData;
        this.passwordAttribute = passwordAttribute;
        this.passwordAttributeIsString = passwordAttributeIsString;
        this.adLikePasswordHandling = adLikePasswordHandling;
        this.forcePasswordChangeAttribute = forcePasswordChangeAttribute;
        this.orderPasswordAttribute = orderPasswordAttribute;
        this.passwordOrderUserAttribute = passwordOrderUserAttribute;
        this.passwordOrderDateAttribute = passwordOrderDateAttribute;
        this.latestPasswordChangeDateAttribute = latestPasswordChangeDateAttribute;
        this.nextEnforcedPasswordChangeDateAttribute = nextEnforcedPasswordChangeDateAttribute;
        this.passwordGenerationDateAttribute = passwordGenerationDateAttribute;
        this.passwordDeliveryDateAttribute = passwordDeliveryDateAttribute;
        this.failedPasswordResetsAttribute = failedPasswordResetsAttribute;
        this.otherCredentialsDeliveryTimestampAttributes = otherCredentialsDeliveryTimestampAttributes;
        this.authMethodAttribute = authMethodAttribute;
        this.nextAuthMethodAttribute = nextAuthMethodAttribute;
        this.authMigrationDateAttribute = authMigrationDateAttribute;
        this.lockedAttribute = lockedAttribute;
        this.lockReasonAttribute = lockReasonAttribute;
        this.lockDateAttribute = lockDateAttribute;
        this.validAttribute = validAttribute;
        this.notValidBeforeAttribute = notValidBeforeAttribute;
        this.notValidAfterAttribute = notValidAfterAttribute;
        this.failedLoginAttribute = failedLoginAttribute;
        this.failedLoginBeforeLatestSuccessfulLoginAttribute = failedLoginBeforeLatestSuccessfulLoginAttribute;
        this.failedTokenCountsAttribute = failedTokenCountsAttribute;
        this.totalLoginsAttribute = totalLoginsAttribute;
        this.latestLoginAttemptAttribute = latestLoginAttemptAttribute;
        this.latestSuccessfulLoginAttribute = latestSuccessfulLoginAttribute;
        this.secondLatestSuccessfulLoginAttribute = secondLatestSuccessfulLoginAttribute;
        this.firstLoginAttribute = firstLoginAttribute;
        this.unlockAttemptsAttribute = unlockAttemptsAttribute;
        this.latestUnlockAttemptAttribute = latestUnlockAttemptAttribute;
        this.selfRegisteredAttribute = selfRegisteredAttribute;
        this.selfRegistrationDateAttribute = selfRegistrationDateAttribute;
        this.channelVerificationResendsAttribute = channelVerificationResendsAttribute;
        this.lastGSIDValueAttribute = lastGSIDValueAttribute;
        this.lastGSIDDateAttribute = lastGSIDDateAttribute;
        this.secretQuestionsEnabledAttribute = secretQuestionsEnabledAttribute;
        this.activeDirectoryLockedFlagSupported = activeDirectoryLockedFlagSupported;
        this.activeDirectoryDisabledFlagSupported = activeDirectoryDisabledFlagSupported;
        this.activeDirectoryEnforcePasswordChangeFlagSupported = activeDirectoryEnforcePasswordChangeFlagSupported;
        this.addObjectGuidToContextData = addObjectGuidToContextData;
        this.addImmutableIDToContextData = addImmutableIDToContextData;
        this.userDNContextDataAttribute = userDNContextDataAttribute;
        this.contextDataAttributes = contextDataAttributes;
        this.readOnlyAttributes = readOnlyAttributes;
        this.rolesAttribute = rolesAttribute;
        this.rolesAttributeRdn = rolesAttributeRdn;
        this.rolesNestedResolutionDepth = rolesNestedResolutionDepth;
        this.rolesNestedResolutionTopOnly = rolesNestedResolutionTopOnly;
        this.staticRoles = staticRoles;
        this.rolesSearchBase = rolesSearchBase;
        this.rolesSearchLevel = rolesSearchLevel;
        this.rolesSearchFilter = rolesSearchFilter;
        this.rolesSearchAttribute = rolesSearchAttribute;
        this.roleFilters = roleFilters;
        this.matchRolesCaseSensitive = matchRolesCaseSensitive;
        this.searchResultPageSize = searchResultPageSize;
        this.specialDateTimePattern = specialDateTimePattern;
        this.specialDateTimePatternUseLocalTimezone = specialDateTimePatternUseLocalTimezone;
        this.suppressSubstringSearch = suppressSubstringSearch;
        this.userCountSearchFilter = userCountSearchFilter;
        this.userChangeEventListeners = userChangeEventListeners;
    }

    // Creates a fresh service bound to this instance on every call; `initialize` is its only
    // caller in this class. Being protected, a subclass can override it to supply a different
    // service built from the same configuration getters.
    protected LdapUserPersisterService getService() {
        return new LdapUserPersisterService(this);
    }

    // Static, because it works on a raw `PluginConfiguration` before any instance exists, reading
    // each value through the property value readers. The checks run in a fixed order, and the
    // first violation throws, so later checks are skipped for that configuration.
    @ConfigurationValidator
    public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
        ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {

        // The date pattern is validated before any role or context-data rule.
        LdapPersisterBase.checkDateFormatString(SPECIAL_DATE_TIME_PATTERN_FIELD, config, env, context);
        // The constant property names are passed in because this check takes the names as
        // parameters.
        checkNestedRoleResolutionConfiguration(config, env, context,
            ROLES_ATTRIBUTE_FIELD, ROLES_NESTED_RESOLUTION_DEPTH_FIELD,
            ROLES_NESTED_RESOLUTION_TOP_ONLY_FIELD);
        // Runs after the nested-resolution check, so a positive depth with a blank
        // `rolesAttribute` is reported there rather than here.
        checkRoleEditabilityConfigConstraints(config, env, context);
        checkContextDataDnStorage(config, env, context,
            USER_DN_CONTEXT_DATA_ATTRIBUTE_FIELD, CONTEXT_DATA_ATTRIBUTES_FIELD);
        // Both checks return at once when their flag is off, so they only cost reads when the
        // feature is enabled.
        checkObjectGUIDConstraints(config, env, context);
        checkImmutableIDConstraints(config, env, context);
    }

    /**
     * @throws PropertyTypeMismatchException if a configured property is not of the expected type
     * @throws PropertyConstraintViolationException if the attribute storing the user's DN is also listed in the
     *      context data attributes
     */
    public static void checkContextDataDnStorage(PluginConfiguration config, ConfigurationEnvironment env,
        ConfigurationContext context,
        String userDnContextDataAttributePropertyName, String contextDataAttributePropertyName)
        throws PropertyTypeMismatchException, PropertyConstraintViolationException {
        // Receives the two property names as parameters, so it works for any configuration that
        // stores the user DN and context-data list under other names. The violation is reported
        // against the context-data property, not the DN property.
        String userDnAttr = StringPropertyValueReader.effectiveStringConfigValue(config,
            userDnContextDataAttributePropertyName, env, context);

        List<String> ctxProperties = StringListPropertyValueReader.effectiveStringListConfigValue(
            config, contextDataAttributePropertyName, env, context);

        // Example: DN attribute "dn" with context data ["sn", "dn"] throws; with ["sn", "DN"] it
        // passes, because `contains` is case-sensitive. A blank DN attribute skips the check
        // entirely.
        if (StringUtils.isNotBlank(userDnAttr) && ctxProperties.contains(userDnAttr)) {
            throw new PropertyConstraintViolationException(contextDataAttributePropertyName, config, env, context,
                "If storing the user's DN in the context attributes, the attribute name must not also be "
                    + "added to the context data attributes.");
        }
    }

    /**
     * @throws PropertyTypeMismatchException if a configured property is not of the expected type
     * @throws PropertyConstraintViolationException when the usage of properties is mutually exclusive
     */
    public static void checkNestedRoleResolutionConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
        ConfigurationContext context,
        String rolesAttributePropertyName, String rolesNestedResolutionDepthPropertyName,
        String rolesNestedResolutionTopOnlyPropertyName)
        throws PropertyTypeMismatchException, PropertyConstraintViolationException {
        // Reads the roles attribute and depth under caller-supplied names and derives a single
        // flag, depth > 0, which both rules below reuse.
        String rolesAttr = StringPropertyValueReader.effectiveStringConfigValue(
            config, rolesAttributePropertyName, env, context);

        boolean nestedRolesConfigured = IntegerPropertyValueReader.effectiveIntegerConfigValue(
            config, rolesNestedResolutionDepthPropertyName, env, context) > 0;
        // Example: depth 3 with a blank roles attribute throws against the roles attribute
        // property; depth 3 with "roles" passes this rule.
        if (nestedRolesConfigured && StringUtils.isBlank(rolesAttr)) {
            throw new PropertyConstraintViolationException(rolesAttributePropertyName, config, env, context,
                "Nested role resolution is configured (property \"" + rolesNestedResolutionDepthPropertyName
                    + "\") but property \"" + rolesAttributePropertyName + "\" is not set.");
        }
        // Example: top-only enabled with depth 0 throws against the depth property; top-only
        // enabled with depth 2 passes. Top-only disabled never fails here, whatever the depth.
        if (BooleanPropertyValueReader.effectiveBooleanPropertyValue(
            config, rolesNestedResolutionTopOnlyPropertyName, env, context) && !nestedRolesConfigured) {
            throw new PropertyConstraintViolationException(rolesNestedResolutionDepthPropertyName,
                config, env, context,
                "Property \"" + rolesNestedResolutionTopOnlyPropertyName
                    + "\" is enabled but nested role resolution is not enabled (property \""
                    + rolesNestedResolutionDepthPropertyName + "\").");
        }
    }

    /**
     * @throws PropertyTypeMismatchException if a configured property is not of the expected type
     * @throws PropertyConstraintViolationException if "rolesAttribute" is writable (not in the read-only attributes)
     *      while other role retrieval settings are configured
     */
    private static void checkRoleEditabilityConfigConstraints(PluginConfiguration config,
        ConfigurationEnvironment env, ConfigurationContext context)
        throws PropertyTypeMismatchException, PropertyConstraintViolationException {
        // Applies only when roles are writable, which is the same test that `getRoleEditMode` uses
        // to return `USER_ROLES`: a non-blank `rolesAttribute` that is absent from the read-only
        // list.
        String rolesAttr = StringPropertyValueReader.effectiveStringConfigValue(
            config, ROLES_ATTRIBUTE_FIELD, env, context);

        boolean nestedRolesConfigured = IntegerPropertyValueReader.effectiveIntegerConfigValue(
            config, ROLES_NESTED_RESOLUTION_DEPTH_FIELD, env, context) > 0;

        List<String> roProperties = StringListPropertyValueReader.effectiveStringListConfigValue(
            config, READ_ONLY_ATTRIBUTES_FIELD, env, context);

        // Example: `rolesAttribute` "userRoles", read-only ["sn"] and a non-blank search base
        // throws. Adding "userRoles" to the read-only list lets it pass, but "UserRoles" would
        // not, because `contains` compares exactly. The remaining conditions are only evaluated
        // once roles are writable.
        if (StringUtils.isNotBlank(rolesAttr) && !roProperties.contains(rolesAttr)
            && (StringUtils.isNotBlank(StringPropertyValueReader.effectiveStringConfigValue(
            config, ROLES_ATTRIBUTE_RDN_FIELD, env, context))
            || StringUtils.isNotBlank(StringPropertyValueReader.effectiveStringConfigValue(
            config, ROLES_SEARCH_BASE_FIELD, env, context))
            || CollectionUtils.isNotEmpty(StringListPropertyValueReader.effectiveStringListConfigValue(
            config, STATIC_ROLES_FIELD, env, context))
            || nestedRolesConfigured)) {
            throw new PropertyConstraintViolationException(ROLES_ATTRIBUTE_FIELD, config, env, context,
                "If user roles are writable, \"rolesAttributeRdn\", \"rolesSearchBase\", \"staticRoles\""
                    + ", and \"rolesNestedResolutionDepth\" must not be set."
                    + " Please add the roles attribute to the list of read-only attributes.");

        }
    }

    /**
     * @param config the plugin configuration to validate
     * @param env the source of the configuration properties
     * @param context the context of the configuration properties
     * @throws ConfigurationException if a configured property is not of the expected type or if a constraint
     *      from this property to another is violated
     */
    private static void checkObjectGUIDConstraints(PluginConfiguration config, ConfigurationEnvironment env,
        ConfigurationContext context) throws ConfigurationException {
        // Binds the shared check to the objectGUID flag and the literal attribute name that
        // `getContextDataAttributes` appends.
        validateAttributeIsNotInContextDataNorReadOnlyAttributes(config, env, context,
            FIELD_ADD_OBJECT_GUID_TO_CONTEXT_DATA, "objectGUID");
    }

    /**
     * @param config the plugin configuration to validate
     * @param env the source of the configuration properties
     * @param context the context of the configuration properties
     * @throws ConfigurationException if a configured property is not of the expected type or if a constraint
     *      from this property to another is violated
     */
    private static void checkImmutableIDConstraints(PluginConfiguration config, ConfigurationEnvironment env,
        ConfigurationContext context) throws ConfigurationException {
        // Same as `checkObjectGUIDConstraints`, but for the ImmutableID flag and name.
        validateAttributeIsNotInContextDataNorReadOnlyAttributes(config, env, context,
            FIELD_ADD_IMMUTABLE_ID_TO_CONTEXT_DATA, "ImmutableID");
    }

    // Shared by the objectGUID and ImmutableID checks. The flag property name is used both to read
    // the value and to look up its display name for the message. The local variable is named after
    // objectGUID but holds whichever flag is passed in.
    private static void validateAttributeIsNotInContextDataNorReadOnlyAttributes(PluginConfiguration config,
        ConfigurationEnvironment env, ConfigurationContext context,
        String booleanFieldToEnableTheAttribute,
        String attributeValue) throws ConfigurationException {
        boolean addObjectGUID = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
            config, booleanFieldToEnableTheAttribute, env, context);

        // With the flag off, the name may appear in either list without complaint.
        if (!addObjectGUID) {
            return;
        }

        // The display name is looked up only once a violation is possible, and only for use in the
        // error message text.
        String flagDisplayName = PropertyDisplayNameReader.propertyDisplayName(config, booleanFieldToEnableTheAttribute);

        List<String> contextDataAttributes = StringListPropertyValueReader
            .effectiveStringListConfigValue(config, CONTEXT_DATA_ATTRIBUTES_FIELD, env, context);
        // The match ignores case because the flag makes `getContextDataAttributes` append the name
        // anyway; "objectguid" listed here would therefore still duplicate the appended
        // "objectGUID". The context-data list is checked before the read-only list.
        if (containsIgnoreCase(contextDataAttributes, attributeValue)) {
            throw new PropertyConstraintViolationException(CONTEXT_DATA_ATTRIBUTES_FIELD, config, env, context,
                "Adding the \"" + attributeValue + "\" field to the context data attributes "
                    + "is not necessary when \"" + flagDisplayName + "\" is enabled.");
        }
        // Reached only when the context-data list passed, so a name listed in both lists is
        // reported against the context-data property.
        List<String> roProperties = StringListPropertyValueReader
            .effectiveStringListConfigValue(config, READ_ONLY_ATTRIBUTES_FIELD, env, context);
        if (containsIgnoreCase(roProperties, attributeValue)) {
            throw new PropertyConstraintViolationException(READ_ONLY_ATTRIBUTES_FIELD, config, env, context,
                "Adding the \"" + attributeValue + "\" field to the read-only attributes "
                    + "is not necessary when \"" + flagDisplayName + "\" is enabled.");
        }
    }

    /**
     * @param list the list that might contain the string, null accepted
     * @param searchString the string to search, null accepted
     * @return true if the list contains the searched string, false if list or searchString is null
     */
    private static boolean containsIgnoreCase(List<String> list, String searchString) {
        // A null list or null search string both count as "not found", so the callers above can
        // pass unconfigured values.
        if (list == null || searchString == null) {
            return false;
        }
        // Null entries in the list are skipped safely, because `equalsIgnoreCase(null)` returns
        // false rather than throwing.
        for (String listEntry : list) {
            if (searchString.equalsIgnoreCase(listEntry)) {
                return true;
            }
        }

        return false;
    }

    // Package-private lifecycle hook run after configuration activation. It replaces any earlier
    // service, so a re-activation discards the old one and builds a new one from the current field
    // values.
    @AfterConfigActivation
    void initialize() throws InitializeException {
        // The service must be assigned before `updateConfig` is called on it; if `updateConfig`
        // throws, `service` still holds the new instance.
        service = getService();
        service.updateConfig();
    }

    // This and the following operations pass their arguments straight to the service and return or
    // rethrow whatever it produces, with no checks or translation here.
    @Override
    public AuthUserBean getPersistentUserByName(String name) throws NotUniqueException, NotFoundException, PersisterException {
        return service.getPersistentUserByName(name);
    }

    @Override
    public void makeUserPersistent(PersistentUser persistentUser)
        throws NotFoundException, NotUniqueException, PersisterException {
        service.makeUserPersistent(persistentUser);
    }

    @Override
    public void deleteUser(String username) throws NotFoundException, NotUniqueException, PersisterException {
        service.deleteUser(username);
    }

    @Override
    public boolean undeleteUser(String username) throws NotFoundException, NotUniqueException, PersisterException {
        return service.undeleteUser(username);
    }

    // Declares `NotImplementedException` in addition to the persister exceptions; whether it is
    // thrown is decided by the service.
    @Override
    public void changeUsername(String oldUsername, String newUsername)
        throws NotFoundException, NotUniqueException, PersisterException, NotImplementedException {
        service.changeUsername(oldUsername, newUsername);
    }

    @Override
    public void insertUser(PersistentUser persistentUser) throws NotUniqueException, PersisterException {
        service.insertUser(persistentUser);
    }

    @Override
    public List<String> getAllUserIds() throws PersisterException {
        return service.getAllUserIds();
    }

    // The column array, search value, strategy and flag are forwarded as is; null handling is left
    // to the service.
    @Override
    public List<String> getMatchingUserIds(String[] contextDataCols, String value, SearchStrategy strategy,
        boolean includeUserId) throws PersisterException {
        return service.getMatchingUserIds(contextDataCols, value, strategy, includeUserId);
    }

    // Declared without checked exceptions, unlike the other delegating calls, and returns the
    // service's value directly.
    @Override
    public int getEfficientUserCountLimit() {
        return service.getEfficientUserCountLimit();
    }

    // Part of the license-counter role of this class; the count itself comes entirely from the
    // service.
    @Override
    public int countLicenseRelevantUsers() throws PersisterException {
        return service.countLicenseRelevantUsers();
    }

    // From here the config getters return stored fields directly, lists by reference and unset
    // values as null, except `getContextDataAttributes`, `getRoleEditMode` and the two fixed-null
    // methods.
    @Override
    public List<Pattern> getRoleFilters() {
        return roleFilters;
    }

    @Override
    public String getSpecialDateTimePattern() {
        return specialDateTimePattern;
    }

    @Override
    public List<String> getReadOnlyAttributes() {
        return readOnlyAttributes;
    }

    @Override
    public boolean isSpecialDateTimePatternUseLocalTimezone() {
        return specialDateTimePatternUseLocalTimezone;
    }

    @Override
    public List<UserChangeEventListener> getUserChangeEventListeners() {
        return userChangeEventListeners;
    }

    @Override
    public List<String> getStaticRoles() {
        return staticRoles;
    }

    @Override
    public String getUpdateDnTemplate() {
        return updateDnTemplate;
    }

    @Override
    public String getNextAuthMethodAttribute() {
        return nextAuthMethodAttribute;
    }

    @Override
    public String getAuthMethodAttribute() {
        return authMethodAttribute;
    }

    @Override
    public String getDefaultAuthMethod() {
        return defaultAuthMethod;
    }

    @Override
    public String getDefaultNextAuthMethod() {
        return defaultNextAuthMethod;
    }

    @Override
    public List<LdapAttribute> getAdditionalInsertData() {
        return additionalInsertData;
    }

    @Override
    public String getAuthMigrationDateAttribute() {
        return authMigrationDateAttribute;
    }

    @Override
    public String getFailedLoginAttribute() {
        return failedLoginAttribute;
    }

    @Override
    public String getFailedLoginBeforeLatestSuccessfulLoginAttribute() {
        return failedLoginBeforeLatestSuccessfulLoginAttribute;
    }

    @Override
    public String getFailedTokenCountsAttribute() {
        return failedTokenCountsAttribute;
    }

    @Override
    public String getTotalLoginsAttribute() {
        return totalLoginsAttribute;
    }

    @Override
    public String getUnlockAttemptsAttribute() {
        return unlockAttemptsAttribute;
    }

    @Override
    public String getSelfRegisteredAttribute() {
        return selfRegisteredAttribute;
    }

    @Override
    public String getSelfRegistrationDateAttribute() {
        return selfRegistrationDateAttribute;
    }

    @Override
    public String getChannelVerificationResendsAttribute() {
        return channelVerificationResendsAttribute;
    }

    @Override
    public String getLastGSIDDateAttribute() {
        return lastGSIDDateAttribute;
    }

    @Override
    public String getLastGSIDValueAttribute() {
        return lastGSIDValueAttribute;
    }

    @Override
    public String getSecretQuestionsEnabledAttribute() {
        return secretQuestionsEnabledAttribute;
    }

    @Override
    public boolean isActiveDirectoryLockedFlagSupported() {
        return activeDirectoryLockedFlagSupported;
    }

    @Override
    public String getLockedAttribute() {
        return lockedAttribute;
    }

    @Override
    public String getLockReasonAttribute() {
        return lockReasonAttribute;
    }

    @Override
    public String getLockDateAttribute() {
        return lockDateAttribute;
    }

    @Override
    public boolean isActiveDirectoryDisabledFlagSupported() {
        return activeDirectoryDisabledFlagSupported;
    }

    @Override
    public String getValidAttribute() {
        return validAttribute;
    }

    @Override
    public String getNotValidBeforeAttribute() {
        return notValidBeforeAttribute;
    }

    @Override
    public String getNotValidAfterAttribute() {
        return notValidAfterAttribute;
    }

    @Override
    public boolean isActiveDirectoryEnforcePasswordChangeFlagSupported() {
        return activeDirectoryEnforcePasswordChangeFlagSupported;
    }

    @Override
    public String getForcePasswordChangeAttribute() {
        return forcePasswordChangeAttribute;
    }

    @Override
    public String getOrderPasswordAttribute() {
        return orderPasswordAttribute;
    }

    @Override
    public String getPasswordOrderUserAttribute() {
        return passwordOrderUserAttribute;
    }

    @Override
    public String getPasswordOrderDateAttribute() {
        return passwordOrderDateAttribute;
    }

    @Override
    public String getPasswordGenerationDateAttribute() {
        return passwordGenerationDateAttribute;
    }

    @Override
    public String getPasswordDeliveryDateAttribute() {
        return passwordDeliveryDateAttribute;
    }

    @Override
    public String getLatestPasswordChangeDateAttribute() {
        return latestPasswordChangeDateAttribute;
    }

    @Override
    public String getFailedPasswordResetsAttribute() {
        return failedPasswordResetsAttribute;
    }

    @Override
    public String getNextEnforcedPasswordChangeDateAttribute() {
        return nextEnforcedPasswordChangeDateAttribute;
    }

    @Override
    public String getLatestLoginAttemptAttribute() {
        return latestLoginAttemptAttribute;
    }

    @Override
    public String getLatestSuccessfulLoginAttribute() {
        return latestSuccessfulLoginAttribute;
    }

    @Override
    public String getSecondLatestSuccessfulLoginAttribute() {
        return secondLatestSuccessfulLoginAttribute;
    }

    @Override
    public String getFirstLoginAttribute() {
        return firstLoginAttribute;
    }

    @Override
    public String getLatestUnlockAttemptAttribute() {
        return latestUnlockAttemptAttribute;
    }

    // The getter name differs from the field name `passwordAttribute`.
    @Override
    public String getPasswordAttributeForPersister() {
        return passwordAttribute;
    }

    @Override
    public boolean isPasswordAttributeIsString() {
        return passwordAttributeIsString;
    }

    @Override
    public boolean isAdLikePasswordHandling() {
        return adLikePasswordHandling;
    }

    @Override
    public boolean isObjectGuidAddedToContextData() {
        return addObjectGuidToContextData;
    }

    @Override
    public boolean isImmutableIdAddedToContextData() {
        return addImmutableIDToContextData;
    }

    @Override
    public String getRolesAttribute() {
        return rolesAttribute;
    }

    // Builds a new list each call, so callers can modify it without touching the field. Example:
    // ["sn", "l"] with only the objectGUID flag on returns ["sn", "l", "objectGUID"]; with both
    // flags on, "ImmutableID" follows "objectGUID". Requires `contextDataAttributes` to be
    // non-null.
    @Override
    public List<String> getContextDataAttributes() {
        List<String> attrs = new ArrayList<>(contextDataAttributes);
        if (isObjectGuidAddedToContextData()) {
            attrs.add("objectGUID");
        }
        if (isImmutableIdAddedToContextData()) {
            attrs.add("ImmutableID");
        }
        return attrs;
    }

    @Override
    public String getInsertDnTemplate() {
        return insertDnTemplate;
    }

    @Override
    public List<String> getInsertObjectClasses() {
        return insertObjectClasses;
    }

    @Override
    public int getSearchResultPageSize() {
        return searchResultPageSize;
    }

    @Override
    public boolean isSuppressSubstringSearch() {
        return suppressSubstringSearch;
    }

    @Override
    public boolean isRolesNestedResolutionTopOnly() {
        return rolesNestedResolutionTopOnly;
    }

    @Override
    public LdapSearchFilter getUserCountSearchFilter() {
        return userCountSearchFilter;
    }

    @Override
    public int getRolesNestedResolutionDepth() {
        return rolesNestedResolutionDepth;
    }

    @Override
    public String getRolesAttributeRdn() {
        return rolesAttributeRdn;
    }

    @Override
    public List<String> getOtherCredentialsDeliveryTimestampAttributes() {
        return otherCredentialsDeliveryTimestampAttributes;
    }

    @Override
    public String getUserDNContextDataAttribute() {
        return userDNContextDataAttribute;
    }

    @Override
    public String getRolesSearchBase() {
        return rolesSearchBase;
    }

    @Override
    public LdapSearchContext.SearchLevel getRolesSearchLevel() {
        return rolesSearchLevel;
    }

    @Override
    public String getRolesSearchAttribute() {
        return rolesSearchAttribute;
    }

    @Override
    public String getRolesSearchFilter() {
        return rolesSearchFilter;
    }

    @Override
    public LdapSearchFilter getIteratorSearchFilter() {
        return iteratorSearchFilter;
    }

    @Override
    public PoolingLDAPInterface getConnectionPool() {
        return connectionPool;
    }

    @Override
    public List<LdapSearchContext> getSearchContexts() {
        return searchContexts;
    }

    @Override
    public String getUseridAttribute() {
        return useridAttribute;
    }

    // Returns the `searchFilter` field under a name that differs from it.
    @Override
    public LdapSearchFilter getSearchFilterWithUserIdToken() {
        return searchFilter;
    }

    // Returns null every time, whatever is configured.
    @Override
    public String getUserAttributeInRolesForRoleUpdate() {
        return null;
    }

    // Returns null every time, like the preceding getter.
    @Override
    public String getRolesAttributeInUserForRoleUpdate() {
        return null;
    }

    // Example: `rolesAttribute` "memberOf" with read-only ["sn"] gives `USER_ROLES`; a blank
    // `rolesAttribute`, or "memberOf" in the read-only list, gives `READ_ONLY`. The comparison is
    // case-sensitive, and `readOnlyAttributes` must be non-null once `rolesAttribute` is
    // non-blank.
    @Override
    public RoleEditMode getRoleEditMode() {
        if (StringUtils.isNotBlank(rolesAttribute) && !readOnlyAttributes.contains(rolesAttribute)) {
            return RoleEditMode.USER_ROLES;
        }
        return RoleEditMode.READ_ONLY;
    }
}
