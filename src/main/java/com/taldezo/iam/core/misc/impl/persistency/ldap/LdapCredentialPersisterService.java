/*
 * Reads and writes a user's credential record stored as attributes of a single LDAP entry. Lookups
 * search the configured contexts with a filter whose userId token is replaced by the user id.
 * convertToCredential maps the found entry into a CredentialBean with current data and optional
 * next data. makeCredentialPersistent reloads that entry, diffs it attribute by attribute against
 * the in-memory bean and sends all differences in one modify request. updateConfig copies the
 * special date pattern and the read-only attribute names from the configuration into the base
 * class. getAllUserIds pages through every entry matched by the iterator filter.
 */
package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.persistency.CredentialBeanImpl;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialIterator;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.util.ldap.LdapUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of the CredentialPersister and CredentialIterator interfaces based on LDAP.
 */
public class LdapCredentialPersisterService
        extends LdapPersisterBase
        implements CredentialPersister, CredentialIterator {
    
    /** name of the userId search token */
    private static final String            USER_ID_NAME = "userId";
    
    private static final ELogger           LOG          = ELoggerFactory.getLogger(LdapCredentialPersisterService.class);
    
    /** the service configuration */
    private final LdapCredentialPersisterConfig config;
    
    
    /**
     * Constructor.
     * 
     * @param config
     *            service configuration
     */
    public LdapCredentialPersisterService(LdapCredentialPersisterConfig config) {
        super();
        
        // Every method reads from config, so a missing config fails here at construction instead
        // of on the first LDAP call.
        Objects.requireNonNull(config, "service config is null");
        
        this.config = config;
    }
    
    /**
     * Pushes the current configuration into base-class state: the special date format and the
     * read-only attribute list are both replaced on each call.
     */
    protected void updateConfig() throws InitializeException {
        updateSpecialDateFormat();
        updateReadOnlyAttributeNames();
    }
    
    /**
     * A blank pattern (null, empty or whitespace) sets the format to null, so a format from an
     * earlier call does not linger. Otherwise the pattern is passed along with the config's
     * local-timezone flag.
     */
    private void updateSpecialDateFormat() throws InitializeException {
        if (StringUtils.isNotBlank(config.getSpecialDateTimePattern())) {
            super.setSpecialDateFormat(makeSpecialLdapDateFormat(config.getSpecialDateTimePattern(),
                    config.isSpecialDateTimePatternUseLocalTimezone()));
        } else {
            super.setSpecialDateFormat(null);
        }
    }
    
    private void updateReadOnlyAttributeNames() {
        super.setReadOnlyAttributeNames(config.getReadOnlyAttributes());
    }
    
    @Override
    public CredentialBean getPersistentCredentialByUsername(String uid)
            throws NotUniqueException, NotFoundException, PersisterException {
        // The uid replaces the userId token of the configured filter, and the search covers all
        // configured contexts. An LDAPException becomes a PersisterException that keeps the SDK
        // message and cause.
        try {
            SearchResultEntry searchEntry = getLdapEntryBySearch(config.getConnectionPool(),
                    config.getSearchFilterWithUserIdToken().getFilterExpression(),
                    USER_ID_NAME,
                    uid,
                    config.getSearchContexts());
            return convertToCredential(searchEntry);
        } catch (LDAPException e) {
            throw new PersisterException("naming exception: " + e.getMessage(), e);
        }
    }
    
    @Override
    public void makeCredentialPersistent(String username, CredentialBean credentialInMemory)
            throws NotFoundException, NotUniqueException, PersisterException {
        
        Objects.requireNonNull(username, "username must not be null");
        Objects.requireNonNull(credentialInMemory, "credentialInMemory must not be null");
        
        // Both are assigned inside the try block, and the catch always throws. That keeps them
        // definitely assigned for the diff below.
        DN entryDnFromSearchResult; //from search
        CredentialBean credentialInLdap; //from search
        
        // The entry is re-read rather than trusted from an earlier load, so the diff is taken
        // against the state LDAP holds right now.
        try {
            SearchResultEntry searchResult = getLdapEntryBySearch(config.getConnectionPool(),
                    config.getSearchFilterWithUserIdToken().getFilterExpression(),
                    USER_ID_NAME,
                    username,
                    config.getSearchContexts());
            entryDnFromSearchResult = searchResult.getParsedDN();
            credentialInLdap = convertToCredential(searchResult);
        } catch (LDAPException e) {
            throw new PersisterException("naming exception reloading credential: " + e.getMessage(), e);
        }
        
        // When the beans are equal, no modifications are built and nothing is written.
        if (credentialInMemory.equals(credentialInLdap)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("makeCredentialPersistent() - nothing to do, credential in memory is equal to db: " +
                        credentialInMemory.toString());
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("makeCredentialPersistent() - updating from memory: " + credentialInMemory.toString() +
                        ", to LDAP: " + credentialInLdap.toString());
            }
            
            // Collects one Modification per differing attribute. Each update helper receives this
            // list, the attribute name, the in-memory value and the LDAP value, in that order.
            List<Modification> modItems = new ArrayList<>();
            
            // The current data of both sides is compared field by field: serial number, then data,
            // then the delivery and generation dates.
            CredentialData currentInMemory = credentialInMemory.getInitializedCurrent();
            CredentialData currentOnLdap = credentialInLdap.getInitializedCurrent();
            
            updateStringValue(modItems,
                    config.getSerialAttribute(),
                    currentInMemory.getSerialNumber(),
                    currentOnLdap.getSerialNumber());
            
            //update data (prefer string access mode if available):
            if (StringUtils.isNotBlank(config.getStringCredentialDataAttribute())) {
                //string mode:
                updateStringValue(modItems,
                        config.getStringCredentialDataAttribute(),
                        currentInMemory.getStringData(),
                        currentOnLdap.getStringData());
            } else {
                //binary mode:
                updateBinaryValue(modItems,
                        config.getBinaryCredentialDataAttribute(),
                        currentInMemory.getBinaryData(),
                        currentOnLdap.getBinaryData());
            }
            
            updateDateValue(modItems,
                    config.getDeliveryDateAttribute(),
                    currentInMemory.getDeliveryDate(),
                    currentOnLdap.getDeliveryDate());
            
            updateDateValue(modItems,
                    config.getGenerationDateAttribute(),
                    currentInMemory.getGenerationDate(),
                    currentOnLdap.getGenerationDate());
            
            CredentialData nextInMemory = credentialInMemory.getNext();
            CredentialData nextOnLdap = credentialInLdap.getNext();
            // When neither side has next data, none of the next attributes are compared or
            // touched.
            if (nextInMemory != null || nextOnLdap != null) {
                //use 'dummy' objects instead of null to unset outdated values in LDAP:
                if (nextInMemory == null) {
                    // For example, if next data exists only in LDAP, the in-memory side becomes an
                    // empty CredentialData. Each next attribute is then compared against an unset
                    // value.
                    nextInMemory = new CredentialData();
                }
                if (nextOnLdap == null) {
                    nextOnLdap = new CredentialData();
                }
                
                updateStringValue(modItems,
                        config.getNextSerialAttribute(),
                        nextInMemory.getSerialNumber(),
                        nextOnLdap.getSerialNumber());
                
                //update data (prefer string access mode if available):
                if (StringUtils.isNotBlank(config.getNextStringCredentialDataAttribute())) {
                    //string mode:
                    updateStringValue(modItems,
                            config.getNextStringCredentialDataAttribute(),
                            nextInMemory.getStringData(),
                            nextOnLdap.getStringData());
                } else {
                    //binary mode
                    updateBinaryValue(modItems,
                            config.getNextBinaryCredentialDataAttribute(),
                            nextInMemory.getBinaryData(),
                            nextOnLdap.getBinaryData());
                }
                
                updateDateValue(modItems,
                        config.getNextDeliveryDateAttribute(),
                        nextInMemory.getDeliveryDate(),
                        nextOnLdap.getDeliveryDate());
                
                updateDateValue(modItems,
                        config.getNextGenerationDateAttribute(),
                        nextInMemory.getGenerationDate(),
                        nextOnLdap.getGenerationDate());
            }
            
            // The active flag, order flag, order user and order date belong to the bean itself,
            // not to current or next, so they are compared directly on the beans.
            updateBooleanValue(modItems,
                    config.getActiveAttribute(),
                    credentialInMemory.isActive(),
                    credentialInLdap.isActive());
            updateBooleanValue(modItems,
                    config.getOrderedAttribute(),
                    credentialInMemory.getOrderCredentialFlag(),
                    credentialInLdap.getOrderCredentialFlag());
            updateStringValue(modItems,
                    config.getOrderedUserAttribute(),
                    credentialInMemory.getCredentialOrderUser(),
                    credentialInLdap.getCredentialOrderUser());
            updateDateValue(modItems,
                    config.getOrderedDateAttribute(),
                    credentialInMemory.getCredentialOrderDate(),
                    credentialInLdap.getCredentialOrderDate());
            
            // Only the attributes listed in the config's context data attributes are diffed
            // between the two context data containers.
            updateContextDataContainer(modItems,
                    config.getContextDataAttributes(),
                    credentialInMemory.getContextDataContainer(),
                    credentialInLdap.getContextDataContainer());
            
            DN entryDn;
            // With an update template, the written DN is built from the username. Without one, the
            // DN of the entry found by the search is used.
            if (StringUtils.isNotBlank(config.getUpdateDnTemplate())) {
                try {
                    // The username replaces the userId token in the template. If the result does
                    // not parse as a DN, the LDAPException is wrapped.
                    entryDn = new DN(LdapUtils.createDnFromTemplate(config.getUpdateDnTemplate(), USER_ID_NAME, username));
                } catch (LDAPException e) {
                    throw new PersisterException("makeCredentialPersistent() - could not build DN for updating.", e);
                }
            } else {
                entryDn = entryDnFromSearchResult;
            }
            
            // The beans can differ while producing no modifications, for example in the
            // other-credentials delivery dates, which are read here but never written. An empty
            // list sends no request.
            if (!modItems.isEmpty()) {
                ModifyRequest modRequest = new ModifyRequest(entryDn, modItems);
                applyModificationItems(config.getConnectionPool(), modRequest);
            }
        }
    }
    
    @Override
    public List<String> getAllUserIds() throws PersisterException {
        try {
            // Reads the userid attribute of each entry under the search contexts, using the
            // configured page size.
            return getIdsBySearch(
                    config.getConnectionPool(),
                    config.getUseridAttribute(),
                    config.getSearchContexts(),
                    getIteratorSearchFilter(),
                    config.getSearchResultPageSize());
        } catch (LDAPException e) {
            throw new PersisterException("LDAP error: " + e.getMessage(), e);
        }
    }
    
    /**
     * A configured string data attribute takes precedence over the binary one, for both current
     * and next data. The same choice is made in makeCredentialPersistent, so reads and writes use
     * the same attribute.
     */
    private CredentialBean convertToCredential(SearchResultEntry attrs) {
        CredentialBean cred;
        
        //read current credential data (prefer string access mode if available):
        if (StringUtils.isNotBlank(config.getStringCredentialDataAttribute())) {
            //string mode:
            cred = new CredentialBeanImpl(LdapUtils.readString(attrs,
                    config.getStringCredentialDataAttribute(),
                    null));
        } else {
            //binary mode:
            cred = new CredentialBeanImpl(LdapUtils.readBinary(attrs,
                    config.getBinaryCredentialDataAttribute(),
                    null));
        }
        
        // The active flag is read with a default of true and the order flag with a default of
        // false.
        cred.setActive(LdapUtils.readBoolean(attrs, config.getActiveAttribute(), true));
        cred.setOrderCredentialFlag(LdapUtils.readBoolean(attrs, config.getOrderedAttribute(), false));
        cred.setCredentialOrderUser(LdapUtils.readString(attrs, config.getOrderedUserAttribute(), null));
        
        cred.setCredentialOrderDate(readDate(attrs, config.getOrderedDateAttribute(), null));
        
        // Adds one date per configured attribute, in configuration order, with null where the date
        // is absent. Positions in the array therefore match positions in the attribute list.
        if (config.getOtherCredentialsDeliveryDatesAttributes() != null) {
            List<Date> dates = new ArrayList<>();
            for (String attrName : config.getOtherCredentialsDeliveryDatesAttributes()) {
                Date d = readDate(attrs, attrName, null);
                dates.add(d);
            }
            cred.setOtherCredentialsDeliveryDates(dates.toArray(new Date[0]));
        }
        
        readContextData(cred.getContextDataContainer(), attrs, config.getContextDataAttributes());
        
        // The serial number and the dates are set on the bean's current data after the bean is
        // built from the credential data.
        CredentialData current = cred.getInitializedCurrent();
        current.setSerialNumber(LdapUtils.readString(attrs, config.getSerialAttribute(), null));
        
        current.setDeliveryDate(readDate(attrs, config.getDeliveryDateAttribute(), null));
        
        current.setGenerationDate(readDate(attrs, config.getGenerationDateAttribute(), null));
        
        // Starts from an empty CredentialData. The serial number, delivery date and data are set
        // only when their attribute yields a non-null value.
        CredentialData next = new CredentialData();
        String nextSn = LdapUtils.readString(attrs, config.getNextSerialAttribute(), null);
        if (nextSn != null) {
            next.setSerialNumber(nextSn);
        }
        Date deliveryDate = readDate(attrs, config.getNextDeliveryDateAttribute(), null);
        if (deliveryDate != null) {
            next.setDeliveryDate(deliveryDate);
        }
        Date genDate = readDate(attrs, config.getNextGenerationDateAttribute(), null);
        // Unlike the other next fields, the generation date is set even when it is null.
        next.setGenerationDate(genDate);
        
        //read next credential data (prefer string access mode if available):
        if (StringUtils.isNotBlank(config.getNextStringCredentialDataAttribute())) {
            //string mode:
            String data = LdapUtils.readString(attrs, config.getNextStringCredentialDataAttribute(), null);
            if (data != null) {
                next.setData(data);
            }
        } else {
            //binary mode:
            byte[] data = LdapUtils.readBinary(attrs, config.getNextBinaryCredentialDataAttribute(), null);
            if (data != null) {
                next.setData(data);
            }
        }
        
        // When no next attribute produced a value, the next data is not attached. The bean then
        // compares in makeCredentialPersistent as having no next data.
        if (!next.isDummy()) {
            cred.setNext(next);
        }
        return cred;
    }
    
    /**
     * A configured iterator filter takes precedence; otherwise the base class's default filter is
     * used.
     */
    private Filter getIteratorSearchFilter() {
        if (config.getIteratorSearchFilter() != null) {
            return config.getIteratorSearchFilter().getFilter();
        }
        
        return getDefaultFilter();
    }
    
}
