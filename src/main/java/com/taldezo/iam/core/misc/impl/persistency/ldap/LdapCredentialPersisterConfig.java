package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.taldezo.iam.core.misc.util.ldap.LdapSearchContext;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchFilter;
import com.taldezo.iam.core.misc.util.ldap.PoolingLDAPInterface;

import java.util.List;

/**
 * Abstracts all necessary config values needed to read/write otp credentials (and similar) from/to LDAP.
 *
 */
public interface LdapCredentialPersisterConfig {

    String getSpecialDateTimePattern();

    boolean isSpecialDateTimePatternUseLocalTimezone();

    List<String> getReadOnlyAttributes();

    PoolingLDAPInterface getConnectionPool();

    /**
     * The filter contains a user-id token that is replaced per lookup.
     */
    LdapSearchFilter getSearchFilterWithUserIdToken();

    /**
     * @return the search contexts to be used
     */
    List<LdapSearchContext> getSearchContexts();

    /**
     * Retrieve the name of the serial attribute.
     *
     * @return the name of the serial attribute of the LDAP entry
     */
    String getSerialAttribute();

    String getStringCredentialDataAttribute();

    String getBinaryCredentialDataAttribute();

    /**
     * Retrieve the name of the boolean attribute indicating whether the token is active or not.
     *
     * @return the name of the attribute indicating whether the token is active or not
     */
    String getActiveAttribute();

    /**
     * Retrieve the name of the date attribute indicating the date on which the token of this user has been
     * delivered.
     *
     * @return the name of the delivery date attribute
     */
    String getDeliveryDateAttribute();

    /**
     * @return the name of the generation date attribute.
     */
    String getGenerationDateAttribute();

    /**
     * The next-attributes mirror serial, string data, binary data, delivery date and generation
     * date one to one, for a following credential.
     */
    String getNextSerialAttribute();

    String getNextStringCredentialDataAttribute();

    String getNextBinaryCredentialDataAttribute();

    String getNextDeliveryDateAttribute();

    String getNextGenerationDateAttribute();

    /**
     * These three attributes together describe an ordered credential: the flag, the user and the
     * date.
     */
    String getOrderedAttribute();

    String getOrderedUserAttribute();

    String getOrderedDateAttribute();

    /**
     * @return the attribute names for the configured context data.
     */
    List<String> getContextDataAttributes();

    /**
     * Gets the configured template for the DN of entries to update.
     *
     * @return the update DN template
     */
    String getUpdateDnTemplate();

    String getUseridAttribute();

    /**
     * The page size used when results are fetched in pages.
     */
    int getSearchResultPageSize();

    /**
     * @return a list containing the names of different deliveryDates stored separate (from the general
     *         deliveryDate-attribute) for other credentials.
     */
    List<String> getOtherCredentialsDeliveryDatesAttributes();

    /**
     * @return the filter to use for iterating credentials
     */
    LdapSearchFilter getIteratorSearchFilter();
}
