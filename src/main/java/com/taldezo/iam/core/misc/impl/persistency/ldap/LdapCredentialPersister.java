/*
 * Exposes an LDAP directory as a credential store and iterator, configured entirely through
 * annotated fields that the plug-in framework fills in, or through the Lombok builder. Before
 * activation, the static validateConfiguration checks the raw configuration values. After
 * activation, initialize creates an LdapCredentialPersisterService from this instance and calls
 * its updateConfig. The service then reads each setting back through the getters this class
 * implements for LdapCredentialPersisterConfig. The three credential operations only forward to
 * that service, so initialize, or setService in tests, must run before any of them; until then the
 * service field is null.
 */
package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialIterator;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchContext;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchFilter;
import com.taldezo.iam.core.misc.util.ldap.PoolingLDAPInterface;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * This is an LDAP persister class. It extends the persister base class
 * {@link LdapPersisterBase} and implements the methods defined by
 * {@link CredentialPersister} and {@link CredentialIterator}.
 */
@NoArgsConstructor
@Plugin(
        displayName = "LDAP Credential Persister",
        description = "Credential persister and iterator using a LDAP directory (also Active Directory) as repository. " +
        "<p>Access to the directory is done using the UnboudID library.</p> <p>\t" +
        "This plug-in binds to the LDAP server using a technical user. With this technical user, credentials are searched, read and " +
        "updated. Make sure the \ttechnical user has enough access rights to perform these actions.</p>")
@Groups(
        groupSequence = {
                "Basic Settings",
                "Insert and Update Settings",
                "Advanced Settings",
                "LDAP Attributes",
                "Context Data"
        },
        openGroups = {"Basic Settings"}
)
public class LdapCredentialPersister extends LdapPersisterBase
        implements CredentialPersister, CredentialIterator, LdapCredentialPersisterConfig {
    // Required pool through which every directory access runs. The service receives it through
    // getConnectionPool rather than from this field directly.
    @PluginProperty(description = "The connection pool connecting to the LDAP directory (or active directory).",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PoolingLDAPInterface connectionPool;

    // At least one context is demanded by the property constraint. The list is handed out
    // unchanged by getSearchContexts, so the order configured here is the order in which the
    // service sees the contexts.
    @PluginListProperty(
            description = "Defines a list of search contexts (search trees with search levels) to use when looking for " +
                    "credential records. The search contexts are used in the defined order.",
            optional = false,
            minElements = 1
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<LdapSearchContext> searchContexts;

    // Filter for looking up one user, containing the ${userId} token. Its getter is named
    // getSearchFilterWithUserIdToken, not after the field, which matters when searching for its
    // callers.
    @PluginProperty(
            description = "The LDAP search filter expression to extract a single credential object given the user's name. " +
                    "You must make sure, that the query - performed relative to the specified search-tree - results in " +
                    "exactly one entry. Use the variable notation <code>${userId}" +
                    "</code> to specify the user id in the search filter. The format and interpretation " +
                    "of filter follows RFC 2254.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private LdapSearchFilter searchFilter;

    // Optional, so under the no-args constructor it stays null unless configured.
    // getIteratorSearchFilter then returns null rather than an empty filter.
    @PluginProperty(
            description = "The LDAP search filter expression applied when iterating over credential nodes (only used if" +
                    " used as <code>CredentialIterator</code>).  If no filter " +
                    "is given, all entries in the specified search tree are returned from the directory. The format " +
                    "and interpretation of filter follows RFC 2254.",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private LdapSearchFilter iteratorSearchFilter;

    // Required name of the attribute holding the user id. It is exposed through
    // getUseridAttribute, with the lower-case "id" kept in the getter name.
    @StringProperty(
            description = "The LDAP attribute which holds the username. This is in most cases the same attribute used " +
                    "in the search filter.",
            suggestedValues = {
                    "cn",
                    "sAMAccountName",
                    "userId"},
            optional = false
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String useridAttribute;

    // Optional DN template with a ${userId} token. Left null when unset, and returned as-is by
    // getUpdateDnTemplate.
    @StringProperty(
            description = "Distinguished name (DN) template used for updating the node in the LDAP directory. Use ${userId} " +
                    "to specify the user id. The resulting DN must uniquely identify the credential's LDAP entry.<p>" +
                    "<b>Note:</b> Usually it is not necessary (and not recommended) using an update template because " +
                    "it requires that the resulting DN is unique which is often not possible when searching with scope " +
                    "\"subtree\". This setting, however, can be very useful if the user directory service has no notion" +
                    " of \"full names\" and can therefore not determine the DN of search result by it-self.</p>",
            optional = true,
            exampleValues = {
                    "uid=${userId},ou=users,o=test",
                    "cn=${userId},cn=users,dc=exchangeserver,dc=yourcompany,dc=com"
            }
    )
    @GroupProperty(groupIdentifier = "Insert and Update Settings")
    private String updateDnTemplate;

    // validateConfiguration requires exactly one of this attribute and
    // stringCredentialDataAttribute to be non-blank. Setting both, or neither, is rejected.
    @StringProperty(
            description = "The LDAP attribute with binary credential data for the current inner item. <br/>The presence " +
                    "of this property indicates that the credential data is stored in binary form and not in string form. If" +
                    " this property is set, this class returns (and expects) instances of CredentialBean returning false" +
                    " in method \"CredentialBean.isCredentialDataStringType()\". <br/>You cannot specify both this property and " +
                    "property \"col-string-credential-type\".",
            suggestedValues = {
                    "currentCredentialBinaryData",
                    "currentTokenBinaryData"},
            optional = true
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String binaryCredentialDataAttribute;

    // validateConfiguration only rejects this attribute when nextStringCredentialDataAttribute is
    // also non-blank. Leaving both "next" data attributes blank passes validation.
    @StringProperty(
            description = "The LDAP attribute with binary credential data for the next inner item. <br/>The presence of " +
                    "this property indicates that the credential data is stored in binary form and not in string form. If" +
                    " this property is set, this class returns (and expects) instances of CredentialBean returning false" +
                    " in method \"CredentialBean.isCredentialDataStringType()\". <br/>You cannot specify both this property " +
                    "and property \"col-string-credential-type\".",
            suggestedValues = {
                    "nextCredentialBinaryData",
                    "nextTokenBinaryData"},
            optional = true
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String nextBinaryCredentialDataAttribute;

    // String-typed counterpart of binaryCredentialDataAttribute. After validation, exactly one of
    // the two holds a non-blank name.
    @StringProperty(
            description = "The LDAP attribute with string-type credential data for the current inner item.<br/>The " +
                    "presence of this property indicates that the credential data is stored as string and not in binary form. If" +
                    " this property is set, this class returns (and expects) instances of CredentialBean returning true" +
                    " in method \"CredentialBean.isCredentialDataStringType()\". <br/>You cannot specify both this property " +
                    "and property \"col-binary-credential-type\".",
            suggestedValues = {
                    "currentCredentialStringData",
                    "currentTokenStringData"},
            optional = true
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String stringCredentialDataAttribute;

    // String-typed counterpart of nextBinaryCredentialDataAttribute. At most one of the two may be
    // non-blank, and both may be blank.
    @StringProperty(
            description = "The LDAP attribute with string-type credential data for the next inner item.<br/>The " +
                    "presence of this property indicates that the credential data is stored as string and not in binary form. If" +
                    " this property is set, this class returns (and expects) instances of CredentialBean returning true" +
                    " in method \"CredentialBean.isCredentialDataStringType()\". <br/>You cannot specify both this property " +
                    "and property \"col-binary-credential-type\".",
            suggestedValues = {
                    "nextCredentialStringData",
                    "nextTokenStringData"},
            optional = true
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String nextStringCredentialDataAttribute;

    // Optional, so null when not configured. It is paired with nextSerialAttribute for the next
    // inner item.
    @StringProperty(
            description = "The name of the LDAP attribute with the credential serial number for the current inner item.",
            optional = true,
            suggestedValues = {
                    "currentCredentialSerialNumber",
                    "currentTokenSerialNumber"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String serialAttribute;

    // Optional serial attribute for the next item. It has no validation rule tying it to
    // nextSerialAttribute or to the next data attributes.
    @StringProperty(
            description = "The name of the LDAP attribute with the credential serial number for the next inner item.",
            optional = true,
            suggestedValues = {
                    "nextCredentialSerialNumber",
                    "nextTokenSerialNumber"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String nextSerialAttribute;

    // Optional; null when unset. Each configured attribute name reaches the service only through
    // its matching getter.
    @StringProperty(
            description = "The name of the LDAP attribute column with the flag indicating whether the credential is active " +
                    "or not. Inactive credentials may not be used by the callers.<br/> If the column is not specified, all credentials" +
                    " are considered to be active. ",
            optional = true,
            suggestedValues = {
                    "credentialActive",
                    "tokenActive"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String activeAttribute;

    // Optional delivery-date attribute for the current item. Its value may be read with
    // specialDateTimePattern when that pattern is set.
    @StringProperty(
            description = "The name of the LDAP attribute column with the date and time of the (latest) credential delivery of the current inner CredentialData item.",
            optional = true,
            suggestedValues = {
                    "currentCredentialDeliveryDate",
                    "currentTokenDeliveryDate"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String deliveryDateAttribute;

    // Optional delivery-date attribute for the next item, exposed by getNextDeliveryDateAttribute.
    @StringProperty(
            description = "The name of the LDAP attribute column with the date and time of the credential delivery of the next inner CredentialData item.",
            optional = true,
            suggestedValues = {
                    "nextCredentialDeliveryDate",
                    "nextTokenDeliveryDate"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String nextDeliveryDateAttribute;

    // Optional list of attribute names. It is null, not empty, when unconfigured under the no-args
    // constructor, and getOtherCredentialsDeliveryDatesAttributes passes it on unchanged.
    @StringListProperty(
            description = "Comma-separated list of LDAP attribtues with the delivery dates of other credentials. This information may " +
                    "be used in order to delay the delivery time for credentials so no two credentials of the same user are delivered the same day.",
            optional = true,
            exampleElements = {
                    "passwordDelivery",
                    "iakDelivery"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private List<String> otherCredentialsDeliveryDatesAttributes;

    // Optional generation or assignment date attribute for the current item.
    @StringProperty(
            description = "The name of the LDAP attributes with the date and time of the credential generation or " +
                    "assignment of the current CredentialData item.",
            optional = true,
            suggestedValues = {
                    "currentCredentialGenerationDate",
                    "matrixLetterGeneration",
                    "cardAssignmentDate"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String generationDateAttribute;

    // Optional generation date attribute for the next item. The suggested values overlap with
    // generationDateAttribute, and nothing here forbids both fields naming the same attribute.
    @StringProperty(
            description = "The name of the LDAP attributes with the date and time of the credential generation or " +
                    "assignment of the next CredentialData item.",
            optional = true,
            suggestedValues = {
                    "nextCredentialGenerationDate",
                    "matrixLetterGeneration",
                    "cardAssignmentDate"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String nextGenerationDateAttribute;

    // Optional attribute name for the ordered flag. It is grouped with orderedUserAttribute and
    // orderedDateAttribute, but each of the three is configured independently.
    @StringProperty(
            description = "The name of the LDAP attribute with the " +
                    "flag indicating whether a new credential should be generated or assigned for the user. ",
            optional = true,
            suggestedValues = {
                    "credentialOrdered",
                    "orderNewTokenlist",
                    "tokenLetterOrdered"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String orderedAttribute;

    // Optional attribute naming who placed the order, exposed by getOrderedUserAttribute.
    @StringProperty(
            description = "The name of the LDAP attribute with the user by whom the new credential was ordered to be " +
                    "generated or assigned for the user. ",
            optional = true,
            suggestedValues = {
                    "orderNewTokenlistUser",
                    "tokenLetterOrderedUser"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String orderedUserAttribute;

    // Optional attribute for the order date, exposed by getOrderedDateAttribute.
    @StringProperty(
            description = "The name of the LDAP attribute with the date when the new credential was ordered to be " +
                    "generated or assigned for the user. ",
            optional = true,
            suggestedValues = {
                    "orderNewTokenlistDate",
                    "tokenLetterOrderedDate"}
    )
    @GroupProperty(groupIdentifier = "LDAP Attributes")
    private String orderedDateAttribute;

    // Optional list of extra attributes to copy into the credential's context data. It is null
    // when unset under the no-args constructor.
    @StringListProperty(
            description = "A list of attribute names that are loaded into the context data container of the credential."
                    + " This can be used to transport arbitrary information such as address information to calling plug-ins.",
            optional = true,
            exampleElements = {
                    "authMethod",
                    "sn",
                    "givenname",
                    "street",
                    "l"}
    )
    @GroupProperty(groupIdentifier = "Context Data")
    private List<String> contextDataAttributes;

    // Optional list of attribute names, handed to the service unchanged by getReadOnlyAttributes.
    @StringListProperty(
        description = "A list of attribute names that are to be treated read-only.",
        optional = true,
        exampleElements = {
            "authMethod",
            "lockReason",
            "sn"})
    @GroupProperty(groupIdentifier = "Context Data")
    private List<String> readOnlyAttributes;

    // Bounded from zero to Integer.MAX_VALUE by the property constraint. Zero is the configured
    // default and also the Java default for an int field, so both the no-args constructor and a
    // builder call without this value leave paging off.
    @IntegerProperty(
            description = "If set to a value greater than zero, \"paging\" is enabled for LDAP searches: This property defines the amount of entries to fetch at once when searching in a directory. This setting may be useful if the LDAP directory server limits the amount of entries in a search result.<br/>If the property is set to zero (the default), paging is disabled.",
            optional = true,
            defaultValue = 0,
            exampleValues = {
                    0,
                    500,
                    1000},
            minValue = 0,
            maxValue = Integer.MAX_VALUE)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private int searchResultPageSize;

    // Checked by checkDateFormatString at the start of validateConfiguration. A null value here
    // means the LDAP-standard timestamp form applies.
    @StringProperty(
            description = "Optional special date formatter / parser pattern used to read and write timestamps in a" +
                    " different way than in standard LDAP. This may be useful if timestamps are stored in some" +
                    " proprietary way as strings in a directory." +
                    "<br/>The used timezone is UTC or the local one if the flag <code>" +
                    "special-date-time-pattern-use-local-timezone ist set to true." +
                    "<p>If this property is not defined, the LDAP-standard pattern <code>" +
                    "yyyyMMddHHmmss.SSS'Z'</code> is used.</p>",
            optional = true,
            suggestedValues = {
                    "yyyyMMddHHmmss",
                    "yyyyMMddHHmmss'Z'",
                    "MM-dd-yyyy HH:mm:ss"})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String specialDateTimePattern;

    // Only has an effect together with specialDateTimePattern. It defaults to false, both by its
    // annotation and as an unset boolean field.
    @BooleanProperty(
            description = "Optional flag telling the plug-in that the special date formatter should use the local " +
                    "timezone.",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean specialDateTimePatternUseLocalTimezone;

    // Not annotated, so the framework never configures it. It is set only by initialize or
    // setService and stays null before either, so every delegating method would fail with a
    // NullPointerException.
    private LdapCredentialPersisterService service;

    // Lombok derives the builder from this constructor's parameters, so each builder setter maps
    // one-to-one onto a field. The service is not among them, and a built instance still needs
    // initialize or setService before use. Anything left out of the builder call becomes null,
    // zero or false.
    @Builder
    public LdapCredentialPersister(PoolingLDAPInterface connectionPool, List<LdapSearchContext> searchContexts,
            LdapSearchFilter searchFilter, LdapSearchFilter iteratorSearchFilter, String useridAttribute,
            String updateDnTemplate, String binaryCredentialDataAttribute, String nextBinaryCredentialDataAttribute,
            String stringCredentialDataAttribute, String nextStringCredentialDataAttribute, String serialAttribute,
            String nextSerialAttribute, String activeAttribute, String deliveryDateAttribute,
            String nextDeliveryDateAttribute, List<String> otherCredentialsDeliveryDatesAttributes,
            String generationDateAttribute, String nextGenerationDateAttribute, String orderedAttribute,
            String orderedUserAttribute, String orderedDateAttribute, List<String> contextDataAttributes,
            List<String> readOnlyAttributes, int searchResultPageSize, String specialDateTimePattern,
            boolean specialDateTimePatternUseLocalTimezone) {
        // Lists are stored as given, not copied, so later changes by the caller to a passed list
        // show up in this instance's getters.
        this.connectionPool = connectionPool;
        this.searchContexts = searchContexts;
        this.searchFilter = searchFilter;
        this.iteratorSearchFilter = iteratorSearchFilter;
        this.useridAttribute = useridAttribute;
        this.updateDnTemplate = updateDnTemplate;
        this.binaryCredentialDataAttribute = binaryCredentialDataAttribute;
        this.nextBinaryCredentialDataAttribute = nextBinaryCredentialDataAttribute;
        this.stringCredentialDataAttribute = stringCredentialDataAttribute;
        this.nextStringCredentialDataAttribute = nextStringCredentialDataAttribute;
        this.serialAttribute = serialAttribute;
        this.nextSerialAttribute = nextSerialAttribute;
        this.activeAttribute = activeAttribute;
        this.deliveryDateAttribute = deliveryDateAttribute;
        this.nextDeliveryDateAttribute = nextDeliveryDateAttribute;
        this.otherCredentialsDeliveryDatesAttributes = otherCredentialsDeliveryDatesAttributes;
        this.generationDateAttribute = generationDateAttribute;
        this.nextGenerationDateAttribute = nextGenerationDateAttribute;
        this.orderedAttribute = orderedAttribute;
        this.orderedUserAttribute = orderedUserAttribute;
        this.orderedDateAttribute = orderedDateAttribute;
        this.contextDataAttributes = contextDataAttributes;
        this.readOnlyAttributes = readOnlyAttributes;
        this.searchResultPageSize = searchResultPageSize;
        this.specialDateTimePattern = specialDateTimePattern;
        this.specialDateTimePatternUseLocalTimezone = specialDateTimePatternUseLocalTimezone;
    }

    // Builds a fresh service on each call, passing this instance as its configuration source.
    // initialize obtains its service only through this method, so overriding it replaces the
    // service that initialize installs.
    protected LdapCredentialPersisterService getService() {
        return new LdapCredentialPersisterService(this);
    }

    // Static, so it checks the raw configuration through PluginConfiguration rather than this
    // instance's fields. Those fields may not be injected yet when it runs. For example, binary
    // "currentTokenBinaryData" with string blank gives true == false and passes. Both blank gives
    // false == false and throws. Both set gives true == true and throws.
    @ConfigurationValidator
    public static void validateConfiguration(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment)
            throws ConfigurationException {
        // Runs before the data attribute checks, so any exception it raises ends validation before
        // they are reached.
        checkDateFormatString("specialDateTimePattern", config, env, context);

        // StringUtils.isNotBlank treats null, "" and whitespace-only values alike, so an unset
        // property and one set to spaces both count as absent.
        String binData = config.getSimplePropertyConfigurationValue("binaryCredentialDataAttribute", env, context);
        String strData = config.getSimplePropertyConfigurationValue("stringCredentialDataAttribute", env, context);
        // Comparing the two booleans for equality acts as an exclusive-or test. Validation passes
        // only when exactly one attribute is non-blank.
        if (StringUtils.isNotBlank(binData) == StringUtils.isNotBlank(strData)) {
            // The violation is always reported against binaryCredentialDataAttribute, whether both
            // attributes are set or both are missing.
            throw new PropertyConstraintViolationException("binaryCredentialDataAttribute", config, env, context,
                    "either \"binaryCredentialDataAttribute\" or \"stringCredentialDataAttribute\" must be set.");

        }
        // The next-item pair uses a weaker rule than the current pair: it is rejected only when
        // both are non-blank.
        String binNextData = config.getSimplePropertyConfigurationValue("nextBinaryCredentialDataAttribute", env, context);
        String strNextData = config.getSimplePropertyConfigurationValue("nextStringCredentialDataAttribute", env, context);
        // With both next attributes blank, this condition is false and the configuration is
        // accepted.
        if (StringUtils.isNotBlank(binNextData) && StringUtils.isNotBlank(strNextData)) {
            // Reported against nextBinaryCredentialDataAttribute even though the conflict involves
            // both properties.
            throw new PropertyConstraintViolationException("nextBinaryCredentialDataAttribute", config, env, context,
                    "either \"nextBinaryCredentialDataAttribute\" or \"nextStringCredentialDataAttribute\" must be set.");

        }

    }

    // Called by the framework after the configuration has been activated, so all annotated fields
    // are populated by then. It overwrites any service previously set through setService.
    @AfterConfigActivation
    void initialize() throws InitializeException {
        // The service is assigned before updateConfig runs, so if updateConfig throws, the field
        // still holds that new service.
        service = getService();
        // Loads the settings into the service through this instance's getters. Any failure
        // propagates out of initialize.
        service.updateConfig();
    }

    // Lets a test supply its own service without calling initialize. A later call to initialize
    // replaces it with a fresh one from getService.
    @VisibleForTesting
    void setService(LdapCredentialPersisterService service) {
        this.service = service;
    }

    // Pure delegation. NotUniqueException, NotFoundException and PersisterException all come from
    // the service, and a null service gives a NullPointerException instead.
    @Override
    public CredentialBean getPersistentCredentialByUsername(String uid)
            throws NotUniqueException, NotFoundException, PersisterException {
        return service.getPersistentCredentialByUsername(uid);
    }

    // Forwards the user name and the in-memory bean unchanged. The same null-service precondition
    // applies as for the lookup.
    @Override
    public void makeCredentialPersistent(String username, CredentialBean credentialInMemory)
            throws NotFoundException, NotUniqueException, PersisterException {
        service.makeCredentialPersistent(username, credentialInMemory);
    }

    // Backs the CredentialIterator role. It forwards to the service, which has the iterator filter
    // and the page size available through this instance's getters.
    @Override
    public List<String> getAllUserIds() throws PersisterException {
        return service.getAllUserIds();
    }

    // Returns the raw pattern, which is null when unset. Its syntax has already been checked at
    // validation time.
    @Override
    public String getSpecialDateTimePattern() {
        return specialDateTimePattern;
    }

    // False unless configured, and meaningful only when getSpecialDateTimePattern returns a value.
    @Override
    public boolean isSpecialDateTimePatternUseLocalTimezone() {
        return specialDateTimePatternUseLocalTimezone;
    }

    // Returns the stored list itself, so changes made through it by a caller affect this instance.
    @Override
    public List<String> getReadOnlyAttributes() {
        return readOnlyAttributes;
    }

    // Gives the service the pool it uses for directory access.
    @Override
    public PoolingLDAPInterface getConnectionPool() {
        return connectionPool;
    }

    // Returns the field searchFilter. The getter name reflects the ${userId} token the filter is
    // expected to contain.
    @Override
    public LdapSearchFilter getSearchFilterWithUserIdToken() {
        return searchFilter;
    }

    // Returns the same list instance that was configured or built, keeping its order.
    @Override
    public List<LdapSearchContext> getSearchContexts() {
        return searchContexts;
    }

    // Null when no serial attribute is configured.
    @Override
    public String getSerialAttribute() {
        return serialAttribute;
    }

    // After validation, either this or getBinaryCredentialDataAttribute is non-blank, never both.
    @Override
    public String getStringCredentialDataAttribute() {
        return stringCredentialDataAttribute;
    }

    // Counterpart of getStringCredentialDataAttribute under the same exactly-one rule.
    @Override
    public String getBinaryCredentialDataAttribute() {
        return binaryCredentialDataAttribute;
    }

    // Null when unset. Per the property description, that case means every credential counts as
    // active.
    @Override
    public String getActiveAttribute() {
        return activeAttribute;
    }

    // Current-item delivery date attribute, or null.
    @Override
    public String getDeliveryDateAttribute() {
        return deliveryDateAttribute;
    }

    // Current-item generation date attribute, or null.
    @Override
    public String getGenerationDateAttribute() {
        return generationDateAttribute;
    }

    // Next-item serial attribute, or null; validateConfiguration places no rule on it.
    @Override
    public String getNextSerialAttribute() {
        return nextSerialAttribute;
    }

    // May be blank together with getNextBinaryCredentialDataAttribute, since validation only
    // forbids both being set.
    @Override
    public String getNextStringCredentialDataAttribute() {
        return nextStringCredentialDataAttribute;
    }

    // At most one of this and getNextStringCredentialDataAttribute is non-blank after validation.
    @Override
    public String getNextBinaryCredentialDataAttribute() {
        return nextBinaryCredentialDataAttribute;
    }

    // Next-item delivery date attribute, or null.
    @Override
    public String getNextDeliveryDateAttribute() {
        return nextDeliveryDateAttribute;
    }

    // Next-item generation date attribute, or null.
    @Override
    public String getNextGenerationDateAttribute() {
        return nextGenerationDateAttribute;
    }

    // Ordered-flag attribute name, or null.
    @Override
    public String getOrderedAttribute() {
        return orderedAttribute;
    }

    // Name of the attribute recording who placed the order, or null.
    @Override
    public String getOrderedUserAttribute() {
        return orderedUserAttribute;
    }

    // Name of the attribute recording when the order was placed, or null.
    @Override
    public String getOrderedDateAttribute() {
        return orderedDateAttribute;
    }

    // Returns the stored list, which is null rather than empty when nothing was configured through
    // the no-args path.
    @Override
    public List<String> getContextDataAttributes() {
        return contextDataAttributes;
    }

    // Null when no template is configured; no validation is applied to the template here.
    @Override
    public String getUpdateDnTemplate() {
        return updateDnTemplate;
    }

    // Required setting, so after framework injection it holds the configured attribute name.
    @Override
    public String getUseridAttribute() {
        return useridAttribute;
    }

    // Zero means paging is disabled. Any positive value is the page size, up to Integer.MAX_VALUE.
    @Override
    public int getSearchResultPageSize() {
        return searchResultPageSize;
    }

    // The stored list unchanged, or null when unset.
    @Override
    public List<String> getOtherCredentialsDeliveryDatesAttributes() {
        return otherCredentialsDeliveryDatesAttributes;
    }

    // Null when no iterator filter is configured. Per the property description, searches then
    // return every entry in the search tree.
    @Override
    public LdapSearchFilter getIteratorSearchFilter() {
        return iteratorSearchFilter;
    }
}
