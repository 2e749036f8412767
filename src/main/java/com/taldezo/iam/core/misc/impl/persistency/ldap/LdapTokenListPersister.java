/*
 * Reads and writes one user's token-list record in an LDAP directory through a pooled connection,
 * and lists the user ids of all matching entries. A single-user lookup searches the configured
 * search contexts with the user filter. convertToTokenUserStructure then maps the found entry's
 * configured attributes onto a SimpleTokenUserStructure. Persisting repeats that lookup and pairs
 * each field of the caller's structure with the freshly read value to collect Modification items,
 * then sends one ModifyRequest to the searched DN or to a DN built from a template. Fields are
 * filled either through the annotated plug-in properties or through the nested builder.
 * initialize, marked to run after configuration activation, pushes the date format and the
 * read-only names into the base class.
 */
package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.persistency.SimpleTokenUserStructure;
import com.taldezo.iam.core.misc.persistency.TokenListIterator;
import com.taldezo.iam.core.misc.persistency.TokenListPersister;
import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.tanserver.core.TokenListHasher;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchContext;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchFilter;
import com.taldezo.iam.core.misc.util.ldap.LdapUtils;
import com.taldezo.iam.core.misc.util.ldap.PoolingLDAPInterface;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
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
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *     User persister (extended) and iterator using a LDAP directory (also Active Directory) as repository. <p>Access to the directory is done using UnboundID LDAP SDK.</p>
 * <p>
 *     This plug-in binds to the LDAP server using a technical user. With this technical user, users are searched, read and updated. Make sure the
 *     technical user has enough access rights to perform these actions.</p><p>
 *     Note that setting passwords is done in an LDAP specific way
 *     such that it only works in conjunction with the password hash plug-in <code>IdentityPasswordHash</code>.<br/>
 *     <i>		Make sure that users of this implementation (e.g. Loginapp and password change applications) use the <code>IdentityPasswordHash</code>
 *     		plug-in as password hash function.	</i>
 * </p>
 * <p>
 *     The method <code>changeUsername(String oldUsername, String newUsername)</code> is not implemented and will  throw a <code>NotImplementedException</code>.</p><h4>Working with Microsoft Active
 *     Directory (MSAD)</h4>
 *     When setting passwords using this plug-in and an MSAD, the following settings must be used:
 *     <ul>
 *         <li>
 *             Set <code>password-attribute</code> to <code>UnicodePwd</code>.
 *         </li>
 *         <li>
 *             Set <code>password-attribute-is-string</code> to <code>FALSE</code>.
 *         </li>
 *         <li>
 *             Set <code>ad-like-password-set</code> to <code>TRUE</code>. This will tell this plug-in
 *             that it has to deal with an MSAD and therefore set the password slightly different.
 *             (It encodes the new password specially for MSAD.)
 *         </li>
 *     </ul>
 */
@Plugin(displayName = "LDAP Token List Persister", description =
          "User persister (extended) and iterator using a LDAP directory (also Active Directory) as repository. <p>Access to the directory is done using UnboundID LDAP SDK.</p> " +
          "<p>" +
          "\tThis plug-in binds to the LDAP server using a technical user. With this technical user, users are searched, read and updated. Make sure the " +
          "\ttechnical user has enough access rights to perform these actions." +
          "</p>" +
          "<p> " +
          "\tNote that setting passwords is done in an LDAP specific way " +
          "\tsuch that it only works in conjunction with the password hash plug-in <code>IdentityPasswordHash</code>." +
          "<br/> " +
          "\t<i>" +
          "\t\tMake sure that users of this implementation (e.g. Loginapp and password change applications) use the <code>IdentityPasswordHash</code> " +
          "\t\tplug-in as password hash function." +
          "\t</i> " +
          "</p> " +
          "<p>" +
          " The method <code>changeUsername(String oldUsername, String newUsername)</code> is not implemented and will  " +
          "throw a <code>NotImplementedException</code>." +
          "</p>" +
          "<h4>Working with Microsoft Active Directory (MSAD)</h4>" +
          " When setting passwords using this plug-in and an MSAD, the following settings must be used:" +
          " <ul> " +
          "  <li> " +
          "  \tSet <code>password-attribute</code> to <code>UnicodePwd</code>. " +
          "  </li> " +
          "  <li> " +
          "  \tSet <code>password-attribute-is-string</code> to <code>FALSE</code>. " +
          "  </li> " +
          "  <li> " +
          "    Set <code>ad-like-password-set</code> to <code>TRUE</code>. This will tell this plug-in " +
          "    that it has to deal with an MSAD and therefore set the password slightly different. " +
          "    (It encodes the new password specially for MSAD.) " +
          "  </li> " +
          "</ul> ")
@Groups(groupSequence = {"Basic Settings", "Insert and Update Settings", "Advanced Settings", "LDAP Attributes",
        "Context Data"}, openGroups = "Basic Settings")
public class LdapTokenListPersister extends LdapPersisterBase implements TokenListPersister, TokenListIterator {

   // Placeholder name that is replaced by the uid, written as ${userId}, both in the user search
   // filter expression and in the update DN template. It also appears as an example value for the
   // user id attribute.
   private static final String USER_ID_NAME = "userId";

   // Receives LDAP failures as trace messages before they are rethrown wrapped in
   // PersisterException.
   private static final ELogger LOG = ELoggerFactory.getLogger(LdapTokenListPersister.class);

   // The one pool handed to every inherited search and modify helper in this class, for lookups,
   // id iteration and writes alike.
   @PluginProperty(description = "The connection pool connecting to the LDAP directory (or active directory).", optional = false)
   @GroupProperty(groupIdentifier = "Basic Settings")
   private PoolingLDAPInterface connectionPool;

   // The property requires at least one element, and the contexts are used in list order. The same
   // list serves the single-user lookup, the id iteration and the lookup that precedes every
   // write.
   @PluginListProperty(description = "Defines a list of search contexts (search trees with search levels) to use when looking for token list records. " +
                                     "The search contexts are used in the defined order.", optional = false, minElements = 1)
   @GroupProperty(groupIdentifier = "Basic Settings")
   private List<LdapSearchContext> searchContexts;

   // Only its expression string is handed to the inherited lookup, together with USER_ID_NAME and
   // the uid. The placeholder substitution therefore happens in that helper, not in this class.
   @PluginProperty(description =
         "The LDAP search filter expression to extract a single user given its username. You must make sure, that the query - performed relative to the specified " +
         "search-tree - results in exactly one entry. Use the variable notation <code>${userId}</code> to specify the user id in the search filter. The format and " +
         "interpretation of filter follows RFC 2254.", optional = false)
   @GroupProperty(groupIdentifier = "Basic Settings")
   private LdapSearchFilter searchFilter;

   // When this property is null, getIteratorSearchFilter falls back to the inherited default
   // filter. It is used only by getAllUserIds.
   @PluginProperty(description =
         "The LDAP search filter expression applied when iterating over users (only used if used as <code>UserIterator</code>). " +
         " If no filter is given, all entries in the specified search tree are returned from the directory. The format and " +
         "interpretation of filter follows RFC 2254.", optional = true)
   @GroupProperty(groupIdentifier = "Basic Settings")
   private LdapSearchFilter iteratorSearchFilter;

   // Read only by getAllUserIds, to take the id out of each entry found during iteration. Lookups
   // by uid go through searchFilter and never read this attribute.
   @StringProperty(description =
         "The LDAP attribute which holds the user id. This is in most cases the same attribute used in the search filter.",
                   exampleValues = {"cn", "sAMAccountName", USER_ID_NAME}, optional = false)
   @GroupProperty(groupIdentifier = "Basic Settings")
   private String useridAttribute;

   // When blank, the modify request targets the DN of the search result. When set, the DN built
   // from it replaces that DN, yet the search must still succeed first, because the stored values
   // are read from the found entry.
   @StringProperty(description =
         "Distinguished name (DN) template used for updating the user in the LDAP directory. Use ${" + USER_ID_NAME + "} to specify the user id. " +
         "The resulting DN must uniquely identify the user's LDAP entry." +
         "<p><b>Note:</b> Usually it is not necessary (and not recommended) using an update template because it requires that the resulting DN is unique " +
         "which is often not possible when searching with scope \"subtree\". " +
         "This setting, however, can be very useful if the user directory service has no notion of \"full names\" and can therefore not determine " +
         "the DN of search result by it-self.</p>",
                   optional = true, exampleValues = {"uid=${" + USER_ID_NAME + "},ou=users,o=test", "cn=${" + USER_ID_NAME + "},cn=users,dc=exchangeserver,dc=yourcompany,dc=com"})
   @GroupProperty(groupIdentifier = "Insert and Update Settings")
   private String updateDnTemplate;

   // Holds the bytes produced by TokenListHasher.hashedTokenListToBytes, which are decoded again
   // with hashedTokenListFromBytes. When the entry has no value here, the structure gets a null
   // token list.
   @StringProperty(description = "The LDAP attribute with the binary hash values of the current token list. <br/>The corresponding attribute must be able to store binary data.",
                   exampleValues = {"tokenList", "matrixCard"}, optional = false)
   @GroupProperty(groupIdentifier = "LDAP Attributes")
   private String tokenListAttribute;

   // Same byte encoding as the current list, but maps to the structure's new token list on both
   // read and write.
   @StringProperty(description = "The LDAP attribute with the binary hash values of the next token list. <br/>The corresponding attribute must be able to store binary data.",
                   exampleValues = {"nextTokenList", "matrixCardNext"}, optional = false)
   @GroupProperty(groupIdentifier = "LDAP Attributes")
   private String nextTokenListAttribute;

   // Read with a default of true, so an entry that gives no value for this flag is loaded as
   // active.
   @StringProperty(description = "The name of the LDAP attribute column with the flag indicating whether the tokenlist is active or not. Inactive tokenlists may not be "
         + "used by the callers.<br/> If the column is not specified, all tokenlists are considered to be active. ", optional = true, exampleValues = {"active",
         "matrixCardActive"})
   @GroupProperty(groupIdentifier = "LDAP Attributes")
   private String activeAttribute;

   // Read through the inherited readDate and written through updateDateValue, which are the same
   // helpers used for every date attribute in this class. The default is null.
   @StringProperty(description = "Name of the LDAP attribute with the timestamp of the start of an ongoing challenge.", optional = true, suggestedValues = {"challengeOpenSince",
                                                                                                                                                         "matrixChalOpenSince"})
   @GroupProperty(groupIdentifier = "LDAP Attributes")
   private String challengeOpenSinceAttribute;

   // Read as an int with a default of 0 when the entry has no value.
   @StringProperty(description = "Name of the LDAP attribute with the number of unanswered challenges.", optional = true, suggestedValues = {"unansweredChallenges",
                                                                                                                                           "matrixOpenChals"})
   @GroupProperty(groupIdentifier = "LDAP Attributes")
   private String unansweredChallengesAttribute;

   // Read with a null default and written back like the other dates whenever a structure is
   // persisted.
   @StringProperty(description =
         "The name of the LDAP attribute column with the date and time of the latest tokenlist delivery.", optional = true, exampleValues = {"latestTokenListDelivery",
         "matrixCardDeliveryDate"})
   @GroupProperty(groupIdentifier = "LDAP Attributes")
   private String deliveryDateAttribute;

   // Only read, never written by makeTokenUserStructurePersistent. Each configured name fills one
   // position of the array given to the structure, in list order, and a missing value leaves null
   // at that position.
   @StringListProperty(description =
         "Comma-separated list of LDAP attribtues with the delivery dates of other credentials. This information may be used in order to delay the delivery time " +
         "for credentials so no two credentials of the same user are delivered the same day.", optional = true,
                exampleElements = {"passwordDelivery", "passwordDelivery", "iakDelivery"})
   @GroupProperty(groupIdentifier = "LDAP Attributes")
   private List<String> otherCredentialsDeliveryDatesAttributes;

   // On read it fills latestListGenerationDate. On write it is given the later of the two token
   // lists' generation dates rather than the structure's own field. A blank name skips that write
   // entirely.
   @StringProperty(description = "The name of the LDAP attributes with the date and time of the latest tokenlist generation or assignment.", optional = true,
                   exampleValues = {"tokenListGenerationDate", "matrixCardGenerationDate"})
   @GroupProperty(groupIdentifier = "LDAP Attributes")
   private String generationDateAttribute;

   // Read with a default of false when the entry has no value.
   @StringProperty(description = "The name of the LDAP attribute with the flag indicating whether a new tokenlist should be generated for the user. ", optional = true,
                   exampleValues = {"orderNewTokenlist", "matrixCardOrdered"})
   @GroupProperty(groupIdentifier = "LDAP Attributes")
   private String orderedAttribute;

   // Read as a string with a null default, and written back through updateStringValue.
   @StringProperty(description = "The name of the LDAP attribute with the user by whom a new tokenlist was ordered to be generated for the user. ",
                   optional = true, exampleValues = {"orderNewTokenlistUser", "orderMatrixCardUser"})
   @GroupProperty(groupIdentifier = "LDAP Attributes")
   private String orderedUserAttribute;

   // Read and written as a date with a null default.
   @StringProperty(description = "The name of the LDAP attribute with the date of when a new tokenlist was ordered to be generated for the user. ", optional = true,
                   exampleValues = {"orderNewTokenlistDate", "orderMatrixCardDate"})
   @GroupProperty(groupIdentifier = "LDAP Attributes")
   private String orderedDateAttribute;

   // The same list drives readContextData when loading and updateContextDataContainer when saving.
   // An attribute left out of it is therefore neither loaded into the container nor written back.
   @StringListProperty(description = "A list of attribute names that are loaded into the context data container of the token list. This can be used to transport " +
                                     "arbitrary information such as user address information to calling plug-ins.",
                       optional = true, exampleElements = {"authMethod", "sn", "givenname", "street", "l"})
   @GroupProperty(groupIdentifier = "Context Data")
   private List<String> contextDataAttributes;

   // Not consulted directly here. initialize hands it to the base class through
   // setReadOnlyAttributeNames.
   @StringListProperty(description = "A list of attribute names that are to be treated read-only.",
                       optional = true, exampleElements = {"authMethod", "lockReason", "sn"})
   @GroupProperty(groupIdentifier = "Context Data")
   private List<String> readOnlyAttributes;

   // Passed only to the id iteration search; single-user lookups never receive it. A value of 0
   // disables paging, and the property definition rejects negative values.
   @IntegerProperty(description =
         "If set to a value greater than zero, \"paging\" is enabled for LDAP searches: This property defines " +
         "the amount of entries to fetch at once when searching in a directory. This setting may be useful if the LDAP directory " +
         "server limits the amount of entries in a search result.<br/>" +
         "If the property is set to zero (the default), paging is disabled.", optional = true, defaultValue = 0,
                    exampleValues = {0, 500, 1000}, minValue = 0)
   @GroupProperty(groupIdentifier = "Advanced Settings")
   private int searchResultPageSize;

   // Checked by validateConfiguration and turned into a date format by initialize. When it is
   // blank, initialize sets the special format to null.
   @StringProperty(description =
         "Optional special date formatter / parser pattern used to read and write timestamps in a different way than in standard LDAP. " +
         "This may be useful if timestamps are stored in some proprietary way as strings " +
         "in a directory.<br/>" +
         "The used timezone is UTC or the local one if the flag <code>special-date-time-pattern-use-local-timezone " +
         "ist set to true.<p>" +
         "If this property is not defined, the LDAP-standard pattern <code>yyyyMMddHHmmss.SSS'Z'</code> is used.</p>", optional = true,
                   suggestedValues = {"yyyyMMddHHmmss", "yyyyMMddHHmmss'Z'", "MM-dd-yyyy HH:mm:ss"})
   @GroupProperty(groupIdentifier = "Advanced Settings")
   private String specialDateTimePattern;

   // Matters only together with a non-blank specialDateTimePattern, because initialize reads it
   // only in that branch.
   @BooleanProperty(
         description = "Optional flag telling the plug-in that the special date formatter should use the local timezone.",
         optional = true, defaultValue = "false")
   @GroupProperty(groupIdentifier = "Advanced Settings")
   private boolean specialDateTimePatternUseLocalTimezone;

   // Configuration-time check that delegates to the inherited checkDateFormatString for the
   // specialDateTimePattern property. A pattern problem is therefore reported as a
   // ConfigurationException during validation rather than at activation.
   @ConfigurationValidator
   static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
         throws ConfigurationException
   {
      checkDateFormatString("specialDateTimePattern", config, env, context);
   }

   // Runs after configuration activation and must precede reads and writes that depend on the
   // base-class date format. A blank pattern explicitly sets the format to null, so a format from
   // an earlier call does not remain in effect.
   @AfterConfigActivation
   void initialize() throws InitializeException {
      if (StringUtils.isNotBlank(specialDateTimePattern)) {
         setSpecialDateFormat(makeSpecialLdapDateFormat(specialDateTimePattern, specialDateTimePatternUseLocalTimezone));
      } else {
         setSpecialDateFormat(null);
      }
      // Hands the read-only list to the base class; no other method in this class reads
      // readOnlyAttributes.
      setReadOnlyAttributeNames(readOnlyAttributes);
   }

   // Collects the useridAttribute value of every entry that matches the iterator filter across all
   // search contexts, paging by searchResultPageSize. LDAPException is logged and rethrown as
   // PersisterException.
   @Override
   public List<String> getAllUserIds() throws PersisterException {
      try {
         return getIdsBySearch(this.connectionPool, this.useridAttribute, this.searchContexts, getIteratorSearchFilter(), searchResultPageSize);
      } catch (LDAPException e) {
         LOG.error(LogTypes.TRACE_MESSAGE, "getAllUserIds() - LDAP exception", e);
         // The message carries the LDAP text, and the cause keeps the full exception for callers
         // that unwrap it.
         throw new PersisterException("LDAP error: " + e.getMessage(), e);
      }
   }

   // Finds exactly one entry for uid with the user filter and converts it. NotFoundException and
   // NotUniqueException are declared and pass through unchanged; only LDAPException is caught,
   // logged and wrapped.
   @Override
   public TokenUserStructure getTokenUserStructure(String uid) throws NotFoundException,
         NotUniqueException, PersisterException {
      try {
         SearchResultEntry searchEntry = getLdapEntryBySearch(connectionPool, searchFilter.getFilterExpression(), USER_ID_NAME, uid, this.searchContexts);
         // The caller's uid, not the directory's user id attribute, becomes the structure's user
         // name.
         return convertToTokenUserStructure(uid, searchEntry);
      } catch (LDAPException e) {
         LOG.error(LogTypes.TRACE_MESSAGE, "getTokenUserStructure() - ldap exception", e);
         throw new PersisterException("naming exception: " + e.getMessage(), e);
      }
   }

   // Re-reads the stored entry, then hands each update helper the new value followed by the value
   // just read, collecting Modification items. All of them are sent in one ModifyRequest, and
   // nothing is sent when the list stays empty. otherCredentialsDeliveryDates and the structure's
   // own latestListGenerationDate are not written; the generation attribute gets the derived later
   // date instead.
   @Override
   public void makeTokenUserStructurePersistent(TokenUserStructure tokenUserStructure) throws NotFoundException,
         NotUniqueException, PersisterException {
      // Declared outside the try so that, after all modifications are built, it can serve as the
      // target DN when no update template is configured.
      DN entryDnFromSearchResult;
      TokenUserStructure tusOnLdap;
      try {
         // get user's LDAP entry by search
         SearchResultEntry searchResult = getLdapEntryBySearch(connectionPool, searchFilter.getFilterExpression(), USER_ID_NAME, tokenUserStructure.getUid(), searchContexts);
         // getParsedDN can throw LDAPException, which is why it sits in the same try as the
         // search. A PersisterException from the conversion on the next line is not caught here
         // and propagates unchanged.
         entryDnFromSearchResult = searchResult.getParsedDN();
         tusOnLdap = convertToTokenUserStructure(tokenUserStructure.getUid(), searchResult);// watch for changes in the directory entry (and in token user structure)
      } catch (LDAPException e) {
         // Any LDAP failure while reloading ends the write before a single modification is built.
         LOG.error(LogTypes.TRACE_MESSAGE, "makeTokenUserStructurePersistent() - failed getting original user entry from LDAP", e);
         throw new PersisterException("naming exception reloading token user structure: " + e.getMessage(), e);
      }
      // Filled by the update helpers below, in the order of the calls. Whether it is empty at the
      // end decides if any request goes to the directory.
      List<Modification> modItems = new ArrayList<>();
      // current token list
      try {
         // Both sides are turned into bytes with the same TokenListHasher encoding before the pair
         // is handed over. An encoding error aborts the whole write, because the request is sent
         // only at the end.
         updateBinaryValue(modItems, tokenListAttribute,
               TokenListHasher.hashedTokenListToBytes(tokenUserStructure.getTokenList()),
               TokenListHasher.hashedTokenListToBytes(tusOnLdap.getTokenList()));
      } catch (IOException e) {
         throw new PersisterException("Cannot binary-encode internal token list representation of current token list: " + e.getMessage(), e);
      }
      // next token list
      try {
         // Same byte-level pairing for the next token list. An IOException here also leaves the
         // directory untouched.
         updateBinaryValue(modItems, nextTokenListAttribute,
               TokenListHasher.hashedTokenListToBytes(tokenUserStructure.getNewTokenList()),
               TokenListHasher.hashedTokenListToBytes(tusOnLdap.getNewTokenList()));
      } catch (IOException e) {
         throw new PersisterException("Cannot binary-encode internal token list representation of next token list: " + e.getMessage(), e);
      }
      // Each remaining call passes the configured attribute name, then the caller's value, then
      // the stored value. The typed helper chosen (boolean, date, int, string) matches how
      // convertToTokenUserStructure reads that attribute.
      updateBooleanValue(modItems, activeAttribute, tokenUserStructure.isActive(), tusOnLdap.isActive());
      updateDateValue(modItems, challengeOpenSinceAttribute, tokenUserStructure.getChallengeOpenSince(), tusOnLdap.getChallengeOpenSince());
      updateIntValue(modItems, unansweredChallengesAttribute, tokenUserStructure.getNumUnansweredChallenges(), tusOnLdap.getNumUnansweredChallenges());
      updateBooleanValue(modItems, orderedAttribute, tokenUserStructure.getOrderListFlag(), tusOnLdap.getOrderListFlag());
      updateStringValue(modItems, orderedUserAttribute, tokenUserStructure.getListOrderedUser(), tusOnLdap.getListOrderedUser());
      updateDateValue(modItems, orderedDateAttribute, tokenUserStructure.getListOrderedDate(), tusOnLdap.getListOrderedDate());
      updateDateValue(modItems, deliveryDateAttribute, tokenUserStructure.getDeliveryDate(), tusOnLdap.getDeliveryDate());
      // The whole block is skipped when no generation date attribute is configured, so no
      // generation date is written in that case.
      if (StringUtils.isNotBlank(generationDateAttribute)) {
         // the later of the token lists' generation dates is stored, not the delivery date
         Date dateFromCurrentTokenList = (tokenUserStructure.getTokenList() == null) ? null : tokenUserStructure.getTokenList().getGenerationDate();
         Date dateFromNewTokenList = (tokenUserStructure.getNewTokenList() == null) ? null : tokenUserStructure.getNewTokenList().getGenerationDate();
         Date laterDate;
         // Picks the later non-null generation date. For example, a current list generated on day
         // 1 and a next list on day 5 give day 5. If only one list has a date, that date is used.
         // Equal dates keep the current list's date, because after() is false for them. When both
         // lists or both dates are null, laterDate is null.
         if (dateFromCurrentTokenList == null && dateFromNewTokenList != null) {
            laterDate = dateFromNewTokenList;
         } else
            if (dateFromCurrentTokenList != null && dateFromNewTokenList == null) {
               laterDate = dateFromCurrentTokenList;
            } else
               if (dateFromCurrentTokenList != null && dateFromNewTokenList != null) {
                  if (dateFromNewTokenList.after(dateFromCurrentTokenList)) {
                     laterDate = dateFromNewTokenList;
                  } else {
                     laterDate = dateFromCurrentTokenList;
                  }
               } else { // both null
                  laterDate = null;
               }
         // Paired with the latestListGenerationDate read from the directory, not with the caller's
         // own latestListGenerationDate.
         updateDateValue(modItems, generationDateAttribute, laterDate, tusOnLdap.getLatestListGenerationDate());
      }

      // context data
      updateContextDataContainer(modItems, contextDataAttributes, tokenUserStructure.getContextDataContainer(), tusOnLdap.getContextDataContainer());

      // update user's LDAP entry

      DN entryDn;
      // A non-blank template replaces the searched DN. Parsing the template result with new DN
      // makes a malformed DN fail here, before any modification is sent.
      if (StringUtils.isNotBlank(updateDnTemplate)) {
         // build update DN directly from template
         try {
            // user DN for updating entry
            entryDn = new DN(LdapUtils.createDnFromTemplate(updateDnTemplate, USER_ID_NAME, tokenUserStructure.getUid()));
         } catch (LDAPException e) {
            // The log line names the template itself, and the rethrown exception keeps the LDAP
            // parse failure as its cause.
            LOG.error(LogTypes.TRACE_MESSAGE, "could not build valid DN from: " + updateDnTemplate, e);
            throw new PersisterException("makeTokenUserStructurePersistent() - could not build DN for updating.", e);
         }
      } else {
         // use DN from search
         entryDn = entryDnFromSearchResult;
      }

      // An unchanged record costs no modify round trip. Otherwise every collected modification
      // goes to entryDn in a single request.
      if (!modItems.isEmpty()) {
         ModifyRequest modRequest = new ModifyRequest(entryDn, modItems);
         // Uses the same pool as the preceding search.
         applyModificationItems(this.connectionPool, modRequest);
      }
   }

   // Builds a new SimpleTokenUserStructure named by the given user name. A missing value falls
   // back to a per-attribute default: null token lists, dates and ordering user; active true; 0
   // unanswered challenges; ordered flag false. A decoding error in either token list becomes a
   // PersisterException.
   private TokenUserStructure convertToTokenUserStructure(String username, SearchResultEntry entry) throws PersisterException {
      SimpleTokenUserStructure cred = new SimpleTokenUserStructure(username);
      // current token list
      byte[] tokenListBytes = LdapUtils.readBinary(entry, tokenListAttribute, null);
      try {
         // Absent bytes mean no token list, so the decoder runs only on actual data.
         cred.setTokenList(tokenListBytes == null ? null : TokenListHasher.hashedTokenListFromBytes(tokenListBytes));
      } catch (IOException e) {
         throw new PersisterException("Cannot decode binary representation of of current token list: " + e.getMessage(), e);
      }
      // next token list
      byte[] nextTokenListBytes = LdapUtils.readBinary(entry, nextTokenListAttribute, null);
      try {
         // Mirrors the current-list decoding for the next list, with its own error message.
         cred.setNewTokenList(nextTokenListBytes == null ? null : TokenListHasher.hashedTokenListFromBytes(nextTokenListBytes));
      } catch (IOException e) {
         throw new PersisterException("Cannot decode binary representation of of next token list: " + e.getMessage(), e);
      }
      cred.setActive(LdapUtils.readBoolean(entry, activeAttribute, true));
      cred.setChallengeOpenSince(readDate(entry, challengeOpenSinceAttribute, null));
      cred.setNumUnansweredChallenges(LdapUtils.readInt(entry, unansweredChallengesAttribute, 0));
      cred.setOrderListFlag(LdapUtils.readBoolean(entry, orderedAttribute, false));
      cred.setListOrderedUser(LdapUtils.readString(entry, orderedUserAttribute, null));
      cred.setListOrderedDate(readDate(entry, orderedDateAttribute, null));
      cred.setDeliveryDate(readDate(entry, deliveryDateAttribute, null));
      // One slot per configured name, kept even when its value is null, so positions line up with
      // the configured list. For example, names [passwordDelivery, iakDelivery] with only the
      // second present give [null, date]. With no list configured, the array is empty rather than
      // null.
      List<Date> dates = new ArrayList<>();
      if (otherCredentialsDeliveryDatesAttributes != null) {
         for (String attrName : otherCredentialsDeliveryDatesAttributes) {
            dates.add(readDate(entry, attrName, null));
         }
      }
      cred.setOtherCredentialsDeliveryDates(dates.toArray(new Date[]{}));
      // Filled from the stored attribute; on write, this attribute receives the derived later
      // generation date instead.
      cred.setLatestListGenerationDate(readDate(entry, generationDateAttribute, null));
      // read context data
      readContextData(cred.getContextDataContainer(), entry, contextDataAttributes);
      return cred;
   }

   /**
    * Returns the search filter to iterate over all users (the configured one or the default filter)
    */
   private Filter getIteratorSearchFilter() {
      // Only a null property falls back to the inherited default filter.
      if (iteratorSearchFilter != null) {
         return iteratorSearchFilter.getFilter();
      }
      return getDefaultFilter();
   }

   // Constructs an instance outside the plug-in framework. The builder only collects values and
   // calls the all-arguments constructor, so neither validateConfiguration nor initialize is run
   // by it.
   @SuppressFBWarnings(justification = "generated code")
   public static LdapTokenListPersisterBuilder builder() {
      return new LdapTokenListPersisterBuilder();
   }

   // Leaves every field at its Java default: null references, a page size of 0 and the
   // local-timezone flag false.
   @SuppressFBWarnings(justification = "generated code")
   public LdapTokenListPersister() {
   }

   // Assigns each argument to the field of the same name without checks or copying, so the lists
   // stay shared with the caller. The special date format and the read-only names are not pushed
   // to the base class until initialize runs.
   @SuppressFBWarnings(justification = "generated code")
   @SuppressWarnings("squid:S00107")
   public LdapTokenListPersister(PoolingLDAPInterface connectionPool, List<LdapSearchContext> searchContexts, LdapSearchFilter searchFilter, LdapSearchFilter iteratorSearchFilter,
         String useridAttribute, String updateDnTemplate, String tokenListAttribute, String nextTokenListAttribute, String activeAttribute, String challengeOpenSinceAttribute,
         String unansweredChallengesAttribute, String deliveryDateAttribute, List<String> otherCredentialsDeliveryDatesAttributes, String generationDateAttribute,
         String orderedAttribute, String orderedUserAttribute, String orderedDateAttribute, List<String> contextDataAttributes, List<String> readOnlyAttributes, int searchResultPageSize, String specialDateTimePattern, boolean specialDateTimePatternUseLocalTimezone) {
      this.connectionPool = connectionPool;
      this.searchContexts = searchContexts;
      this.searchFilter = searchFilter;
      this.iteratorSearchFilter = iteratorSearchFilter;
      this.useridAttribute = useridAttribute;
      this.updateDnTemplate = updateDnTemplate;
      this.tokenListAttribute = tokenListAttribute;
      this.nextTokenListAttribute = nextTokenListAttribute;
      this.activeAttribute = activeAttribute;
      this.challengeOpenSinceAttribute = challengeOpenSinceAttribute;
      this.unansweredChallengesAttribute = unansweredChallengesAttribute;
      this.deliveryDateAttribute = deliveryDateAttribute;
      this.otherCredentialsDeliveryDatesAttributes = otherCredentialsDeliveryDatesAttributes;
      this.generationDateAttribute = generationDateAttribute;
      this.orderedAttribute = orderedAttribute;
      this.orderedUserAttribute = orderedUserAttribute;
      this.orderedDateAttribute = orderedDateAttribute;
      this.contextDataAttributes = contextDataAttributes;
      this.readOnlyAttributes = readOnlyAttributes;
      this.searchResultPageSize = searchResultPageSize;
      this.specialDateTimePattern = specialDateTimePattern;
      this.specialDateTimePatternUseLocalTimezone = specialDateTimePatternUseLocalTimezone;
   }

   // Mutable holder for every constructor argument. Each setter returns this for chaining. Fields
   // never set keep their Java defaults, which build passes on as they are; an unset page size,
   // for example, becomes 0 and disables paging.
   @SuppressFBWarnings(justification = "generated code")
   @SuppressWarnings("squid:S00107")
   public static class LdapTokenListPersisterBuilder {

      @SuppressFBWarnings(justification = "generated code")
      private PoolingLDAPInterface connectionPool;
      @SuppressFBWarnings(justification = "generated code")
      private List<LdapSearchContext> searchContexts;
      @SuppressFBWarnings(justification = "generated code")
      private LdapSearchFilter searchFilter;
      @SuppressFBWarnings(justification = "generated code")
      private LdapSearchFilter iteratorSearchFilter;
      @SuppressFBWarnings(justification = "generated code")
      private String useridAttribute;
      @SuppressFBWarnings(justification = "generated code")
      private String updateDnTemplate;
      @SuppressFBWarnings(justification = "generated code")
      private String tokenListAttribute;
      @SuppressFBWarnings(justification = "generated code")
      private String nextTokenListAttribute;
      @SuppressFBWarnings(justification = "generated code")
      private String activeAttribute;
      @SuppressFBWarnings(justification = "generated code")
      private String challengeOpenSinceAttribute;
      @SuppressFBWarnings(justification = "generated code")
      private String unansweredChallengesAttribute;
      @SuppressFBWarnings(justification = "generated code")
      private String deliveryDateAttribute;
      @SuppressFBWarnings(justification = "generated code")
      private List<String> otherCredentialsDeliveryDatesAttributes;
      @SuppressFBWarnings(justification = "generated code")
      private String generationDateAttribute;
      @SuppressFBWarnings(justification = "generated code")
      private String orderedAttribute;
      @SuppressFBWarnings(justification = "generated code")
      private String orderedUserAttribute;
      @SuppressFBWarnings(justification = "generated code")
      private String orderedDateAttribute;
      @SuppressFBWarnings(justification = "generated code")
      private List<String> contextDataAttributes;
      @SuppressFBWarnings(justification = "generated code")
      private List<String> readOnlyAttributes;
      /**
       * Primitive, so an unset value reaches the persister as 0, which matches the property's
       * declared default.
       */
      @SuppressFBWarnings(justification = "generated code")
      private int searchResultPageSize;
      @SuppressFBWarnings(justification = "generated code")
      private String specialDateTimePattern;
      /**
       * Primitive, so an unset value reaches the persister as false.
       */
      @SuppressFBWarnings(justification = "generated code")
      private boolean specialDateTimePatternUseLocalTimezone;

      /**
       * Package-private, so code outside the package obtains a builder through
       * LdapTokenListPersister.builder().
       */
      @SuppressFBWarnings(justification = "generated code")
      LdapTokenListPersisterBuilder() {
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder connectionPool(PoolingLDAPInterface connectionPool) {
         this.connectionPool = connectionPool;
         return this;
      }

      /**
       * Keeps the list reference itself; the built persister sees later changes the caller makes
       * to that list.
       */
      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder searchContexts(List<LdapSearchContext> searchContexts) {
         this.searchContexts = searchContexts;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder searchFilter(LdapSearchFilter searchFilter) {
         this.searchFilter = searchFilter;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder iteratorSearchFilter(LdapSearchFilter iteratorSearchFilter) {
         this.iteratorSearchFilter = iteratorSearchFilter;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder useridAttribute(String useridAttribute) {
         this.useridAttribute = useridAttribute;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder updateDnTemplate(String updateDnTemplate) {
         this.updateDnTemplate = updateDnTemplate;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder tokenListAttribute(String tokenListAttribute) {
         this.tokenListAttribute = tokenListAttribute;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder nextTokenListAttribute(String nextTokenListAttribute) {
         this.nextTokenListAttribute = nextTokenListAttribute;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder activeAttribute(String activeAttribute) {
         this.activeAttribute = activeAttribute;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder challengeOpenSinceAttribute(String challengeOpenSinceAttribute) {
         this.challengeOpenSinceAttribute = challengeOpenSinceAttribute;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder unansweredChallengesAttribute(String unansweredChallengesAttribute) {
         this.unansweredChallengesAttribute = unansweredChallengesAttribute;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder deliveryDateAttribute(String deliveryDateAttribute) {
         this.deliveryDateAttribute = deliveryDateAttribute;
         return this;
      }

      /**
       * The list reference is kept as given, and its order later fixes the order of the
       * other-credential dates array.
       */
      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder otherCredentialsDeliveryDatesAttributes(List<String> otherCredentialsDeliveryDatesAttributes) {
         this.otherCredentialsDeliveryDatesAttributes = otherCredentialsDeliveryDatesAttributes;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder generationDateAttribute(String generationDateAttribute) {
         this.generationDateAttribute = generationDateAttribute;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder orderedAttribute(String orderedAttribute) {
         this.orderedAttribute = orderedAttribute;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder orderedUserAttribute(String orderedUserAttribute) {
         this.orderedUserAttribute = orderedUserAttribute;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder orderedDateAttribute(String orderedDateAttribute) {
         this.orderedDateAttribute = orderedDateAttribute;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder contextDataAttributes(List<String> contextDataAttributes) {
         this.contextDataAttributes = contextDataAttributes;
         return this;
      }

      /**
       * The list is stored here, but it reaches the base class only when initialize runs on the
       * built persister.
       */
      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder readOnlyAttributes(List<String> readOnlyAttributes) {
         this.readOnlyAttributes = readOnlyAttributes;
         return this;
      }

      /**
       * The property's minValue of 0 is not applied here; the value reaches the persister exactly
       * as given.
       */
      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder searchResultPageSize(int searchResultPageSize) {
         this.searchResultPageSize = searchResultPageSize;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder specialDateTimePattern(String specialDateTimePattern) {
         this.specialDateTimePattern = specialDateTimePattern;
         return this;
      }

      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersisterBuilder specialDateTimePatternUseLocalTimezone(boolean specialDateTimePatternUseLocalTimezone) {
         this.specialDateTimePatternUseLocalTimezone = specialDateTimePatternUseLocalTimezone;
         return this;
      }

      /**
       * Each call creates a new persister from the builder's current values, so one builder can
       * produce several instances. Those instances share any list references that were set on it.
       */
      @SuppressFBWarnings(justification = "generated code")
      public LdapTokenListPersister build() {
         return new LdapTokenListPersister(connectionPool, searchContexts, searchFilter, iteratorSearchFilter, useridAttribute, updateDnTemplate, tokenListAttribute, nextTokenListAttribute, activeAttribute, challengeOpenSinceAttribute, unansweredChallengesAttribute, deliveryDateAttribute, otherCredentialsDeliveryDatesAttributes, generationDateAttribute, orderedAttribute, orderedUserAttribute, orderedDateAttribute, contextDataAttributes, readOnlyAttributes, searchResultPageSize, specialDateTimePattern, specialDateTimePatternUseLocalTimezone);
      }

      /**
       * Lists every collected value, including the connection pool and the search contexts through
       * their own toString, in constructor argument order.
       */
      @Override
      @SuppressFBWarnings(justification = "generated code")
      public String toString() {
         return "LdapTokenListPersister.LdapTokenListPersisterBuilder(connectionPool=" + connectionPool + ", searchContexts=" + searchContexts + ", searchFilter=" + searchFilter + ", iteratorSearchFilter=" + iteratorSearchFilter + ", useridAttribute=" + useridAttribute + ", updateDnTemplate=" + updateDnTemplate + ", tokenListAttribute=" + tokenListAttribute + ", nextTokenListAttribute=" + nextTokenListAttribute + ", activeAttribute=" + activeAttribute + ", challengeOpenSinceAttribute=" + challengeOpenSinceAttribute + ", unansweredChallengesAttribute=" + unansweredChallengesAttribute + ", deliveryDateAttribute=" + deliveryDateAttribute + ", otherCredentialsDeliveryDatesAttributes=" + otherCredentialsDeliveryDatesAttributes + ", generationDateAttribute=" + generationDateAttribute + ", orderedAttribute=" + orderedAttribute + ", orderedUserAttribute=" + orderedUserAttribute + ", orderedDateAttribute=" + orderedDateAttribute + ", contextDataAttributes=" + contextDataAttributes + ", readOnlyAttributes=" + readOnlyAttributes + ", searchResultPageSize=" + searchResultPageSize + ", specialDateTimePattern=" + specialDateTimePattern + ", specialDateTimePatternUseLocalTimezone=" + specialDateTimePatternUseLocalTimezone + ")";
      }
   }
}
