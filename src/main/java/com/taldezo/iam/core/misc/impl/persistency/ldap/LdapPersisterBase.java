package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchContext;
import com.taldezo.iam.core.misc.util.ldap.LdapUtils;
import com.taldezo.iam.core.misc.util.ldap.PoolingLDAPInterface;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.util.Base64;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.FastDateFormat;

public abstract class LdapPersisterBase {
	/** name of the objectGUID attribute. */
	public static final String ATTR_OBJECT_GUID = "objectGUID";

	/** name of the ImmutableID attribute. */
	public static final String ATTR_IMMUTABLE_ID = "ImmutableID";

	/** The default byte array encoding scheme for UTF-8 strings. */
	protected static final Charset DEFAULT_BYTE_ENCODING_SCHEME = LdapUtils.BYTE_ENCODING_SCHEME;

	private static final String AD_USER_ACCOUNT_CONTROL_ATTRIBUTE = "userAccountControl";

	private static final String AD_PWD_LAST_SET_ATTRIBUTE = "pwdLastSet";

	private static final String AD_LOCKOUT_TIME_ATTRIBUTE = "lockoutTime";

	/* configuration attribute names */
	static final String LDAP_ATTRIBUTES = "LDAP Attributes";

	static final String INSERT_AND_UPDATE = "Insert and Update Settings";

	static final String CONTEXT_DATA = "Context Data";


	/** bit-mask value to be ANDed with the 32bit Integer value of the AD attribute userAccountControl. */
	private static final int AD_DISABLED_FLAG = 2;

	/** the constant separator used for the persistence of Java Set objects in LDAP. */
	private static final String SET_SEPARATOR = ",";

	private static final String NO_PLACE_HOLDER = "";

	private static final ELogger LOG = ELoggerFactory.getLogger(LdapPersisterBase.class);

	/** An optional non-standard date format used for the storage in LDAP. */
	private volatile FastDateFormat specialLdapDateFormat;

	/** holds all attributes for create and search operations that are read-only in LDAP. */
	private Set<String> readOnlyAttributeNames = new HashSet<>();

	/** binary attributes contain a be64 encoded value of the binary data. */
	private Set<String> binaryAttributeNames;

	/** An additional set of LDAP attributes to request explicitly when searching an entry. */
	private Set<String> attributesToRequest;

	/** Constructs object with empty sets of additional and binary attributes. */
	protected LdapPersisterBase() {
		this.attributesToRequest = new HashSet<>();
		this.binaryAttributeNames = new HashSet<>();
	}

	/** Constructs object with the given additional and binary attributes. */
	protected LdapPersisterBase(Set<String> attributesToRequest, Set<String> binaryAttributeNames) {
		// The given sets are kept as references, not copied, so later changes by the caller affect
		// searches and binary handling.
		this.attributesToRequest = attributesToRequest;
		this.binaryAttributeNames = binaryAttributeNames;
	}


/********************************************************************************************************
*
*	Initialization
*
*********************************************************************************************************/

	public static void checkDateFormatString(String key, PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context) throws ConfigurationException {
		String formatString = StringPropertyValueReader.effectiveStringConfigValue(config, key, env, context);
		// A blank pattern means no special format and passes without a check. A pattern is
		// validated with its UTC variant, and a failure is reported against the configuration key.
		if (StringUtils.isNotBlank(formatString)) {
			try {
				LdapPersisterBase.makeSpecialLdapDateFormat(formatString, false);
			} catch (InitializeException e) {
				throw new PropertyConstraintViolationException(key, config, env, context, e.getMessage(), e);
			}
		}
	}

	/**
	 * If useLocalTimezone is false, the format is built for UTC instead of the default time zone.
	 * An invalid pattern throws IllegalArgumentException, which is wrapped as InitializeException.
	 */
	protected static FastDateFormat makeSpecialLdapDateFormat(String dateFormatPattern, boolean useLocalTimezone)
			throws InitializeException {
		try {
			FastDateFormat df = FastDateFormat.getInstance(dateFormatPattern, Locale.getDefault());
			if (!useLocalTimezone) {
				df = FastDateFormat.getInstance(dateFormatPattern, TimeZone.getTimeZone("UTC"));
			}
			return df;
		} catch (IllegalArgumentException e) {
			throw new InitializeException(
					"Date format pattern \"" + dateFormatPattern + "\" is not valid.",
					e);
		}
	}

	protected void setSpecialDateFormat(FastDateFormat df) {
		this.specialLdapDateFormat = df;
	}

	/**
	 * @param attributeNames the names of the attributes that can only be read or ignored in LDAP.
	 */
	protected void setReadOnlyAttributeNames(List<String> attributeNames) {
		if (attributeNames == null) {
			this.readOnlyAttributeNames = new HashSet<>();
		} else {
			this.readOnlyAttributeNames = new HashSet<>(attributeNames);
		}
	}

	/**
	 * @param attributeNames the names of the attributes that should be stored as binary attributes in LDAP.
	 */
	protected void setBinaryAttributeNames(List<String> attributeNames) {
		if (attributeNames == null) {
			this.binaryAttributeNames = new HashSet<>();
		} else {
			this.binaryAttributeNames = new HashSet<>(attributeNames);
		}
	}

	/**
	 * @param attributeNames the names of the additional attributes to request explicitly when searching an entry.
	 */
	protected void setAttributesToRequest(List<String> attributeNames) {
		// Unlike the other setters, null is not accepted here: the HashSet copy constructor throws
		// NullPointerException.
		this.attributesToRequest = new HashSet<>(attributeNames);
	}

	protected boolean isReadOnlyAttribute(String attributeName) {
		// The GUID and ImmutableID attributes are always read-only, on top of the configured
		// names, so no update or add method ever writes them.
		return readOnlyAttributeNames.contains(attributeName)
				|| isGUIDAttribute(attributeName)
				|| isImmutableIDAttribute(attributeName);
	}

	/**
	 * Checks whether the name of the attribute is the objectGUID attribute from Active Directory.
	 * Overwrite this method if another GUID concept is used.
	 *
	 * @param attributeName the name of the LDAP attribute
	 * @return <code>true</code>, if the attribute is the GUID attribute, <code>false</code> otherwise.
	 */
	protected boolean isGUIDAttribute(String attributeName) {
		return false;
	}

	/**
	 * Checks whether the name of the attribute is the ImmutableID attribute from Active Directory.
	 * Overwrite this method if another object ID concept is used.
	 *
	 * @param attributeName the name of the LDAP attribute
	 * @return <code>true</code>, if the attribute is the ImmutableID attribute, <code>false</code> otherwise.
	 */
	protected boolean isImmutableIDAttribute(String attributeName) {
		return false;
	}

	protected boolean isBinaryAttribute(String attributeName) {
		return binaryAttributeNames.contains(attributeName);
	}

	/**
	 * @param ldapInterface   the LDAP interface to use
	 * @param searchTemplate  the used search query
	 * @param placeHolder     the name of the placeholder used for the search value inside of
	 *                        the queryTemplate
	 * @param searchValue     the value of the search parameter
	 * @param searchContexts  the search trees to search under
	 * @return the LDAP entry
	 *
	 * @throws LDAPSearchException if the search operation failed
	 * @throws NotUniqueException if the search resulted in multiple results
	 * @throws NotFoundException if the search resulted in zero results
	 */
	protected SearchResultEntry getLdapEntryBySearch(LDAPInterface ldapInterface, String searchTemplate,
													 String placeHolder, String searchValue,
													 List<LdapSearchContext> searchContexts)
			throws LDAPSearchException, NotUniqueException, NotFoundException {

		String query = searchTemplate;
		// A placeholder equal to NO_PLACE_HOLDER means the template is used verbatim as the query.
		// Otherwise a query left unchanged by the replacement only logs a warning and the search
		// still runs.
		if ( !NO_PLACE_HOLDER.equals(placeHolder)) {
			query = LdapUtils.replacePlaceholderInLdapQuery(searchTemplate, placeHolder, searchValue);
			if (query.equals(searchTemplate)) {
				LOG.warn(LogTypes.CONFIGURATION_ERROR,
						"search template did not include the place holder. "
						+ "You most likely forgot to add the place holder to the search template.");
			}
		}

		// These names are the only attributes requested. An empty set sends no attribute list, and
		// the server then returns its default user attributes.
		String[] attributesToRequest = this.attributesToRequest.toArray(new String[0]);

		LOG.debug("searching contexts: " + searchContexts.toString() + ", query: " + query
				+ ", explicitly configured attributes to request: " + this.attributesToRequest);

		SearchResultEntry foundResult = null;
		for (LdapSearchContext searchContext : searchContexts) {
			try {
				SearchResultEntry result = ldapInterface.searchForEntry(searchContext.getSearchTree(),
						searchContext.getSearchScope(), query, attributesToRequest );
				if (result != null) {
					// Uniqueness is checked across all trees. If two search contexts overlap, the
					// same entry found in both counts as two matches.
					if (foundResult != null) {
						throw new NotUniqueException(
								"More than one entry found in different search trees with search term \""
								+ searchValue + "\"");
					} else {
						foundResult = result;
					}
				}
			} catch (LDAPSearchException e) {
				// searchForEntry reports more than one match in a single tree as
				// SIZE_LIMIT_EXCEEDED, so that code is turned into NotUniqueException; every other
				// search failure is rethrown unchanged.
				if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
					throw new NotUniqueException( "More than one entry found in search tree \""
							+ searchContext.getSearchTree()
							+ "\" with query \"" + query + "\": " + e.getExceptionMessage());
				} else {
					throw e;
				}
 			}
		}

		if (foundResult == null) {
			throw new NotFoundException("no entries found with search term \"" + searchValue + "\"");
		}

		return foundResult;
	}

	/**
	 * Reads a Date attribute using the configured special date format, if any. If the attribute is <code>null</code>
	 * or not contained in the attSet the default value is returned.
	 *
	 * @param attrs          the attributes to search for the attributeName
	 * @param attributeName  the name of the attribute to read
	 * @param defaultValue   the default value to return, if attribute value is <code>null</code>.
	 * @return the date value of the LDAP attribute.
	 */
	protected Date readDate(SearchResultEntry attrs, String attributeName, Date defaultValue) {
		return LdapUtils.readDate(attrs, this.specialLdapDateFormat, attributeName, defaultValue);
	}

	/**
	 * Reads an attribute and interprets its values as a set of Strings or returns the given default instead.
	 *
	 * @param entry the LDAP entry to search for the attributeName
	 * @param attributeName the name of the attribute to read
	 * @param defaultValue the default value to return, if attribute value is <code>null</code>.
	 * @return the set of string values of the attribute
	 */
	protected Set<String> readStringSet(SearchResultEntry entry, String attributeName, Set<String> defaultValue) {
		return LdapUtils.readStringSet(entry, SET_SEPARATOR, attributeName, defaultValue);
	}

	/**
	 * @param contextDataContainer   the application model user's context data container
	 * @param entry                  the LDAP entry
	 * @param contextAttributeNames  the names of the attributes to read the data from
	 */
	protected void readContextData(Map<String, Object> contextDataContainer,
			SearchResultEntry entry, List<String> contextAttributeNames) {
		Objects.requireNonNull(entry, "entry must not be null");
		Objects.requireNonNull(contextDataContainer, "contextDataContainer must not be null");
		if (CollectionUtils.isEmpty(contextAttributeNames)) {
			return;
		}
		for (String attrName : contextAttributeNames) {
			// The ImmutableID is derived from the objectGUID attribute, not read under its own
			// name, and it is handled before the missing-attribute check.
			if (isImmutableIDAttribute(attrName)) {
				contextDataContainer.put(attrName,
						LdapUtils.readImmutableID(entry.getAttribute(ATTR_OBJECT_GUID), null));
				continue;
			}

			Attribute attribute = entry.getAttribute(attrName);

			// A missing or empty attribute is still put into the map with a null value, so the key
			// is always present afterwards.
			if ((attribute == null) || (attribute.size() == 0)) {
				contextDataContainer.put(attrName, null);
				continue;
			}

			if (isGUIDAttribute(attrName)) {
				contextDataContainer.put(attrName, LdapUtils.readGUID(attribute, null));
				continue;
			}

			// The stored shape depends on the value count: one value gives a single Base64 String,
			// several give a List of Base64 Strings. Readers of the map must handle both shapes.
			if (isBinaryAttribute(attrName)) {
				if (attribute.size() > 1) {
					List<String> values = new ArrayList<>();
					for (byte[] binValue : attribute.getValueByteArrays()) {
						values.add(Base64.encode(binValue));
					}
					contextDataContainer.put(attrName, values);
				} else {
					contextDataContainer.put(attrName, Base64.encode(attribute.getValueByteArray()));
				}
				continue;
			}

			// Non-binary attributes follow the same rule: a single String for one value, a List
			// for more than one.
			if (attribute.size() > 1) {
				// multi-valued attribute
				List<String> values = new ArrayList<>(Arrays.asList(attribute.getValues()));
				contextDataContainer.put(attrName, values);
			} else {
				contextDataContainer.put(attrName, attribute.getValue());
			}
		}
	}

	protected void updateIntValue(List<Modification> modItems, String attributeName,
			int valueInMemory, int valueOnLdap) {
		Objects.requireNonNull(modItems, "modItems must not be null");

		if (StringUtils.isBlank(attributeName) || isReadOnlyAttribute(attributeName)) {
			return;
		}

		if (valueInMemory != valueOnLdap) {
			Modification modification = new Modification(
					ModificationType.REPLACE,
					attributeName,
					Integer.toString(valueInMemory));

			modItems.add(modification);
		}
	}

	/**
	 * Blank or read-only names are skipped silently, the same rule as every add and update helper.
	 */
	protected void addIntValue(Set<Attribute> attrs, String attributeName, int value) {
		Objects.requireNonNull(attrs, "attrs must not be null");
		if (StringUtils.isBlank(attributeName) || isReadOnlyAttribute(attributeName)) {
			return;
		}
		attrs.add(new Attribute(attributeName, Integer.toString(value)));
	}

	protected void updateBooleanValue(List<Modification> modItems, String attributeName,
			boolean valueInMemory, boolean valueOnLdap) {
		Objects.requireNonNull(modItems, "modItems must not be null");

		if (StringUtils.isBlank(attributeName) || isReadOnlyAttribute(attributeName)) {
			return;
		}

		Modification modification =
				new Modification(ModificationType.REPLACE,
								 attributeName,
								 BooleanUtils.toStringTrueFalse(valueInMemory).toUpperCase(Locale.ENGLISH));
		modItems.add(modification);
	}

	protected void addBooleanValue(Set<Attribute> attrs, String attributeName, boolean value) {
		Objects.requireNonNull(attrs, "attrs must not be null");
		if (StringUtils.isBlank(attributeName) || isReadOnlyAttribute(attributeName)) {
			return;
		}
		attrs.add(new Attribute(attributeName, BooleanUtils.toStringTrueFalse(value).toUpperCase(Locale.ENGLISH)));
	}

	protected void updateStringValue(List<Modification> modItems, String attributeName, String valueInMemory,
			String valueOnLdap) {
		Objects.requireNonNull(modItems, "modItems must not be null");
		// Blank in-memory strings count as absent. Example: "  " against "x" on LDAP gives a
		// DELETE, and "  " against a missing value gives no modification.
		String valueToPersist = getStringValueToPersist(valueInMemory);
		if ((StringUtils.isBlank(attributeName))
				|| isReadOnlyAttribute(attributeName)
				|| Strings.CS.equals(valueToPersist, valueOnLdap)) {
			return;
		}

		if (valueToPersist == null) {
			modItems.add(new Modification(ModificationType.DELETE, attributeName));
		} else {
			modItems.add(new Modification(ModificationType.REPLACE, attributeName, valueToPersist));
		}
	}

	@Nullable
	private String getStringValueToPersist(@Nullable String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		return value;
	}

	protected void updateStringListValue(List<Modification> modItems, String attributeName, List<String> valueInMemory,
			List<String> valueOnLdap) {
		Objects.requireNonNull(modItems, "modItems must not be null");
		if (StringUtils.isBlank(attributeName) || isReadOnlyAttribute(attributeName)) {
			return;
		}

		// Blank elements are removed first, and an all-blank or empty list counts as absent.
		// ListUtils.isEqualList compares in order, so a reordered list is written again.
		List<String> valueToPersisit = getStringCollectionValueToPersist(valueInMemory, Collectors.toList());
		if (ListUtils.isEqualList(valueToPersisit, valueOnLdap)) {
			return;
		}

		if (CollectionUtils.isEmpty(valueToPersisit)) {
			modItems.add(new Modification(ModificationType.DELETE, attributeName));
		} else {
			modItems.add(new Modification(ModificationType.REPLACE, attributeName,
					valueToPersisit.toArray(ArrayUtils.EMPTY_STRING_ARRAY)));
		}
	}

	protected void updateStringSetValue(List<Modification> modItems, String attributeName, Set<String> valueInMemory,
			Set<String> valueOnLdap) {
		Objects.requireNonNull(modItems, "modItems must not be null");
		if (StringUtils.isBlank(attributeName) || isReadOnlyAttribute(attributeName)) {
			return;
		}

		// Same as the list variant, except SetUtils.isEqualSet ignores order.
		Set<String> valueToPersisit = getStringCollectionValueToPersist(valueInMemory, Collectors.toSet());
		if (SetUtils.isEqualSet(valueToPersisit, valueOnLdap)) {
			return;
		}

		if (CollectionUtils.isEmpty(valueToPersisit)) {
			modItems.add(new Modification(ModificationType.DELETE, attributeName));
		} else {
			modItems.add(new Modification(ModificationType.REPLACE, attributeName,
					valueToPersisit.toArray(ArrayUtils.EMPTY_STRING_ARRAY)));
		}
	}

	@Nullable
	private <T extends Collection<String>> T getStringCollectionValueToPersist(@Nullable T value,
			Collector<String, ?, T> collector) {
		if (value == null) {
			return null;
		}

		T filteredList = value.stream()
				.map(this::getStringValueToPersist)
				.filter(Objects::nonNull)
				.collect(collector);

		// Null, empty or all-blank input gives null, never an empty collection, so callers only
		// need a single absence check.
		if (CollectionUtils.isEmpty(filteredList)) {
			return null;
		}
		return filteredList;
	}

	protected void addStringValue(Set<Attribute> attrs, String attributeName, String value) {
		Objects.requireNonNull(attrs, "attrs must not be null");
		if (StringUtils.isBlank(attributeName) || isReadOnlyAttribute(attributeName)) {
			return;
		}
		if (StringUtils.isBlank(value)) {
			return;
		}
		attrs.add(new Attribute(attributeName, value));
	}

	/**
	 * Blank elements are removed first; if nothing is left, no attribute is added.
	 */
	protected void addStringListValue(Set<Attribute> attrs, String attributeName, List<String> value) {
		Objects.requireNonNull(attrs, "attrs must not be null");

		List<String> valueToPersisit = getStringCollectionValueToPersist(value, Collectors.toList());
		if (StringUtils.isBlank(attributeName) || isReadOnlyAttribute(attributeName)) {
			return;
		}
		if (CollectionUtils.isEmpty(valueToPersisit)) {
			return;
		}
		attrs.add(new Attribute(attributeName, valueToPersisit));
	}

	protected void updateBinaryValue(List<Modification> modItems, String attributeName,
									byte[] valueInMemory, byte[] valueOnLdap) {
		Objects.requireNonNull(modItems, "modItems must not be null");
		if (StringUtils.isBlank(attributeName) || isReadOnlyAttribute(attributeName)) {
			return;
		}

		// Arrays are compared by content, not by reference; null in memory removes the attribute
		// only when LDAP has a value.
		if ((valueInMemory == null) && (valueOnLdap != null)) {
			modItems.add(new Modification(ModificationType.DELETE, attributeName));
		} else if ((valueInMemory != null) && (!Arrays.equals(valueInMemory, valueOnLdap))) {
			modItems.add(new Modification(ModificationType.REPLACE, attributeName, valueInMemory));
		}
	}

	protected void addBinaryValue(Set<Attribute> attrs, String attributeName,
			byte[] value) {
		Objects.requireNonNull(attrs, "attrs must not be null");
		if ((StringUtils.isBlank(attributeName))
				|| (isReadOnlyAttribute(attributeName))) {
			return;
		}
		if (value != null) {
			attrs.add(new Attribute(attributeName, value));
		}
	}

	protected void updateDateValue(List<Modification> modItems, String attributeName,
			Date valueInMemory, Date valueOnLdap) {
		Objects.requireNonNull(modItems, "modItems must not be null");
		if (StringUtils.isBlank(attributeName) || isReadOnlyAttribute(attributeName)) {
			return;
		}

		// Dates are compared as Date objects, but they are written in the special format if one is
		// set, otherwise in the LdapUtils default format.
		if ((valueInMemory == null) && (valueOnLdap != null)) {
			Modification modification = new Modification(ModificationType.DELETE, attributeName);
			modItems.add(modification);
		} else if ((valueInMemory != null) && (!Objects.equals(valueInMemory, valueOnLdap))) {
			String dateString = formatDate(valueInMemory);

			Modification modification =
					new Modification(ModificationType.REPLACE, attributeName, dateString);
			modItems.add(modification);
		}
	}

	protected void addDateValue(Set<Attribute> attrs, String attributeName, Date value) {
		Objects.requireNonNull(attrs, "attrs must not be null");
		if (StringUtils.isBlank(attributeName) || isReadOnlyAttribute(attributeName)) {
			return;
		}
		if (value != null) {
			String dateString = formatDate(value);
			if (dateString != null) {
				attrs.add(new Attribute(attributeName, dateString));
			}
		}
	}

	private String formatDate(@Nonnull Date value) {
		if (specialLdapDateFormat == null) {
			return LdapUtils.dateToString(value);
		} else {
			return specialLdapDateFormat.format(value);
		}
	}

	@SuppressWarnings("unchecked")
	@SuppressFBWarnings("BC_UNCONFIRMED_CAST_OF_RETURN_VALUE")
	protected void updateContextDataContainer(List<Modification> modifications, List<String> attributeNames,
											  Map<String, Object> contextContainerInMemory,
											  Map<String, Object> contextContainerOnLdap) {
		// Only attributes listed in attributeNames are ever written or deleted; other keys in
		// either map are ignored.
		var knownAttributeNames = new HashSet<>(attributeNames);

		for (Map.Entry<String, Object> memEntry : contextContainerInMemory.entrySet()) {
			String attributeName = memEntry.getKey();
			if ( !knownAttributeNames.contains(attributeName) || isReadOnlyAttribute(attributeName)) {
				continue;
			}

			Object valueInMemory = memEntry.getValue();
			Object valueInLdap = contextContainerOnLdap.get(attributeName);

			// Values are compared with equals, so for lists the order counts: ["a","b"] against
			// ["b","a"] produces a REPLACE.
			if (((valueInMemory == null) && (valueInLdap != null))
					|| ((valueInMemory != null) && (! valueInMemory.equals(valueInLdap)))) {
				// value in memory has changed, or attribute is not on LDAP

				// first check if the attribute should be deleted
				if (valueInMemory == null) {
					modifications.add(new Modification(ModificationType.DELETE, attributeName));
					continue;
				}

				// else sort out the attribute type

				if (isBinaryAttribute(attributeName)) {
					// Binary values are held as Base64 strings, either one string or a List of
					// them, and are decoded back to bytes here.
					if (valueInMemory instanceof List) {
						// multi-valued attribute
						List<byte[]> modList = new ArrayList<>();
						for (Object rawValue : (List<Object>) valueInMemory) {
							try {
								byte[] binaryValue = Base64.decode(rawValue.toString());
								modList.add(binaryValue);
							} catch (ParseException e) {
								LOG.error(LogTypes.SERVER_INFO_SYS, "value of binary attribute \"" + attributeName
										+ "\" is not a valid Base64 encoded string.");
							}
						}
						modifications.add(new Modification(ModificationType.REPLACE, attributeName,
								modList.toArray(new byte[modList.size()][])));

					} else {
						try {
							modifications.add(new Modification(ModificationType.REPLACE, attributeName,
									Base64.decode(valueInMemory.toString())));
						} catch (ParseException e) {
							LOG.error(LogTypes.SERVER_INFO_SYS, "value of binary attribute \"" + attributeName
									+ "\" is not a valid Base64 encoded string.");
						}
					}
					continue;
				}

				// Elements are converted with toString and blank ones are dropped. Example: ["a",
				// " ", "b"] is written as ["a", "b"], and a collection of only blanks becomes a
				// DELETE if the attribute exists on LDAP.
				if (valueInMemory instanceof Collection) {
					List<String> collection = ((Collection<Object>) valueInMemory).stream()
							.map(Object::toString)
							.collect(Collectors.toList());

					List<String> modList = getStringCollectionValueToPersist(collection, Collectors.toList());
					if (CollectionUtils.isNotEmpty(modList)) {
						modifications.add(new Modification(ModificationType.REPLACE, attributeName,
							modList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)));
					} else if (valueInLdap != null) {
						// only blank values left: remove the attribute from LDAP
						modifications.add(new Modification(ModificationType.DELETE, attributeName));
					}
					continue;
				}

				// at this point we have a single-valued attribute that remains String or is boolean
				if (valueInMemory instanceof Boolean) {
					// Booleans are written as the LDAP boolean strings TRUE and FALSE, matching
					// updateBooleanValue.
					modifications.add(new Modification(ModificationType.REPLACE, attributeName,
						((Boolean) valueInMemory) ? "TRUE" : "FALSE"));
				} else {
					String valueToPersist = getStringValueToPersist(valueInMemory.toString());
					if (valueToPersist != null) {
						modifications.add(new Modification(ModificationType.REPLACE, attributeName,
								valueToPersist));
					} else if (valueInLdap != null) {
						modifications.add(new Modification(ModificationType.DELETE,attributeName));
					}
				}
			}
		}

		// delete all attributes that exist on LDAP but are no longer in the map
		// (note: this also works out the case that an attribute was configured to be readOnly,
		// but occurs on LDAP)
		for (Map.Entry<String, Object> ldapEntry : contextContainerOnLdap.entrySet()) {
			// value on LDAP in current transaction
			String attributeName = ldapEntry.getKey();
			if (isReadOnlyAttribute(attributeName)) {
				// we are not allowed to delete the variable from this attribute
				continue;
			}
			// This loop handles keys removed from the in-memory map. A key that is still present
			// but mapped to null was already turned into a DELETE in the first loop.
			if ( knownAttributeNames.contains(attributeName)
					&& (! contextContainerInMemory.containsKey(attributeName))) {

				modifications.add(new Modification(ModificationType.DELETE,attributeName));
			}
		}
	}

	protected void applyModificationItems(LDAPInterface ldapInterface, ModifyRequest modifyRequest) throws PersisterException {
		Objects.requireNonNull(ldapInterface);
		Objects.requireNonNull(modifyRequest);

		// An empty request is not sent to the server at all.
		if ( ! modifyRequest.getModifications().isEmpty()) {
			try {
				LOG.debug("applyModificationItems() - applying LDAP modifications:" + modifyRequest);
				ldapInterface.modify(modifyRequest);
			} catch (LDAPException e) {
				throw new PersisterException("Error applying LDAP modification: " + e.getDiagnosticMessage(), e);
			}
		} else {
			LOG.debug("applyModificationItems() - nothing to update");
		}
	}

	protected void createEntry(LDAPInterface ldapInterface, String dn, Collection<Attribute> attributes)
			throws PersisterException {
		Objects.requireNonNull(ldapInterface);
		Objects.requireNonNull(dn);

		// Null or empty attributes fail here before any LDAP call, because an entry cannot be
		// added without attributes.
		Validate.notEmpty(attributes);

		try {
			LOG.debug("createEntry() - inserting new entry \"" + dn + "\"");
			ldapInterface.add(dn, attributes);
		} catch (LDAPException e) {
			throw new PersisterException("Error inserting LDAP entry: " + e.getMessage(), e);
		}
	}

	protected void deleteEntry(LDAPInterface ldapInterface, String dn) throws PersisterException {
		Objects.requireNonNull(ldapInterface, "LDAP interface must not be null");
		Objects.requireNonNull(dn, "DN must not be null.");

		try {
			LOG.debug("deleteEntry() - deleting: \"" + dn + "\"");
			ldapInterface.delete(dn);
		} catch (LDAPException e) {
			throw new PersisterException("Error deleting LDAP entry: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns a List with the values of the {@code idAttributeName} of the entries resulting from the search.
	 *
	 * @param ldapConnectionPool the LDAP connection, never <code>null</code>.
	 * @param idAttributeName attribute returned by the search in the found entries
	 *                        whose values will be collected into the List returned.
	 * @param searchContexts list of search contexts, containing the info needed for searching.
	 * @param filter this filter defines the search constraints, never <code>null</code>
	 * @param searchResultPageSize paged search request with the passed page size or complete search request
	 *                             in case of a non-positive page size.
	 * @return the List of values of the {@code idAttributeName} of the entries resulting from the search.
	 * @throws LDAPException  if the search operation failed with a non-recoverable error
	 */
	protected List<String> getIdsBySearch(PoolingLDAPInterface ldapConnectionPool,
										  String idAttributeName,
										  List<LdapSearchContext> searchContexts,
										  Filter filter,
										  int searchResultPageSize) throws LDAPException {

		Objects.requireNonNull(idAttributeName, "idAttributeName null");

		try (Stream<SearchResultEntry> results = performLdapSearch(ldapConnectionPool, new String[]{idAttributeName},
				searchContexts, filter, searchResultPageSize)) {

			// Entries that lack the id attribute are skipped, and each entry contributes one value
			// only.
			List<String> ids = results.map(entry -> entry.getAttributeValue(idAttributeName))
					.filter(Objects::nonNull)
					.collect(Collectors.toList());

			LOG.debug("getIdsBySearch() - found " + ids.size() + " IDs.");
			return ids;
		}
	}


	/**
	 * Returns a lazy stream holding a pooled connection when paging is used; the caller owns it
	 * and must close it.
	 */
	protected Stream<SearchResultEntry> getLdapEntriesBySearch(PoolingLDAPInterface ldapConnectionPool,
															   List<String> attributes,
															   List<LdapSearchContext> searchContexts,
															   Filter filter,
															   int searchResultPageSize) {
		Objects.requireNonNull(attributes, "list of return attributes null");
		return performLdapSearch(ldapConnectionPool, attributes.toArray(String[]::new), searchContexts,
				filter, searchResultPageSize);
	}

	/**
	 * Returns the number of entries resulting from the search.
	 *
	 * @param ldapConnectionPool a pooling LDAP interface, never <code>null</code>
	 * @param idAttributeName attribute returned by the search in the found entries,
	 *                        whose values will be collected into the List returned.
	 * @param searchContexts list of search contexts, containing the info needed for searching.
	 * @param filter this filter defines the search constraints, never <code>null</code>
	 * @param searchResultPageSize paged search request with the passed page size or complete search request
	 *                             in case of a non-positive page size.
	 * @return the number of entries resulting from the search.
	 */
	protected int countIdsBySearch(PoolingLDAPInterface ldapConnectionPool, String idAttributeName,
			List<LdapSearchContext> searchContexts, Filter filter, int searchResultPageSize) {

		Objects.requireNonNull(idAttributeName, "idAttributeName null");

		try (Stream<SearchResultEntry> results = performLdapSearch(ldapConnectionPool, new String[]{idAttributeName},
				searchContexts, filter, searchResultPageSize)) {

			// This counts entries, including those that lack the id attribute, so the count can be
			// larger than the size of the list from getIdsBySearch with the same arguments.
			int count = (int) results.count();
			LOG.debug("countIdsBySearch() - counted " + count + " IDs.");
			return count;
		}
	}

	private Stream<SearchResultEntry> performLdapSearch(PoolingLDAPInterface ldapConnectionPool,
														String[] attributes,
														List<LdapSearchContext> searchContexts, Filter filter,
														int searchResultPageSize) {
		Objects.requireNonNull(ldapConnectionPool, "LDAP connection pool null");
		Objects.requireNonNull(searchContexts, "search contexts null");
		Validate.isTrue(!searchContexts.isEmpty(), "Search contexts lists is empty. Must contain contain one entry.");
		Objects.requireNonNull(filter, "filter null");
		// A page size of 0 disables paging; negative values are rejected. Paging is also off when
		// the server does not support simple paging, whatever the size.
		Validate.isTrue(searchResultPageSize >= 0, "searchResultPageSize < 0");
		LOG.debug("performLdapSearch() - searchContexts " + LogUtil.quote(searchContexts.toString())
					+ ", filter: " + LogUtil.quote(filter)
					+ ", page size: " + searchResultPageSize
					+ ", paging supported: " + ldapConnectionPool.isSimplePagingSupported());

		LDAPInterface connection = getConnection(ldapConnectionPool, searchResultPageSize);

		// The stream is lazy: no request is sent until a terminal operation runs, and the contexts
		// are searched one after another in list order.
		Stream<SearchResultEntry> result = searchContexts.stream()
				.flatMap(searchContext ->
					 performLdapSearch(ldapConnectionPool, connection, searchContext, filter, attributes, searchResultPageSize));

		// The dedicated connection is only returned to the pool when the stream is closed. Callers
		// must close the stream, for example with try-with-resources as getIdsBySearch does, or
		// the connection stays checked out.
		return result.onClose(() -> {
			if (connection instanceof LDAPConnection) {
				ldapConnectionPool.releaseConnection((LDAPConnection) connection);
			}
		});

	}

	/**
	 * Paged searches carry a cookie tied to one connection, so they hold one pooled connection for
	 * all search contexts. Unpaged searches go through the pool, which picks a connection per
	 * request.
	 */
	private LDAPInterface getConnection(PoolingLDAPInterface ldapConnectionPool, int searchResultPageSize) {
		if (isDoPaging(searchResultPageSize, ldapConnectionPool)) {
			// allocate fresh LDAPConnection to avoid interference among concurrent paged searches
			try {
				return ldapConnectionPool.getConnection();
			} catch (LDAPException e) {
				throw new StoreFailureException(this, e);
			}
		} else {
			return ldapConnectionPool;
		}
	}

	private Stream<SearchResultEntry> performLdapSearch(PoolingLDAPInterface ldapConnectionPool,
														LDAPInterface connection,
														LdapSearchContext searchContext, Filter filter,
														String[] attributes,
														int searchResultPageSize) {
		Spliterator<SearchResultEntry> spliterator =
				new Spliterators.AbstractSpliterator<>(Long.MAX_VALUE, Spliterator.NONNULL
						| Spliterator.IMMUTABLE | Spliterator.ORDERED) {
					private ASN1OctetString cookie;
					private boolean done;

					@Override
					public boolean tryAdvance(Consumer<? super SearchResultEntry> action) {
						// Pages are fetched while the cookie is null, which is only the case
						// before the first request, or non-empty; an empty cookie from the server
						// means the last page was read. Without paging, done is set after the
						// single request.
						if(!done && ((cookie == null) || cookie.getValueLength() >= 1)) {
							try {
								SearchRequest request = searchRequest();
								SearchResult result = connection.search(request);
								// Each call hands a whole page of entries to the action, not one
								// element. A page with no entries still returns true, so the next
								// page is still requested.
								forEachEntry(result, action);
								if (isDoPaging(searchResultPageSize, ldapConnectionPool)) {
									this.cookie = getPagingCookie(result);
								} else {
									done = true;
								}
								return true;
							} catch (Exception e) {
								// A failed search leaves the dedicated connection in an unknown
								// state, so it goes back to the pool as defunct rather than for
								// reuse.
								if (connection instanceof LDAPConnection) {
									ldapConnectionPool.releaseDefunctConnection((LDAPConnection) connection);
								}
								throw new StoreFailureException(this, e);
							}
						} else {
							return false;
						}
					}

					private SearchRequest searchRequest()
					{
						SearchRequest request = new SearchRequest(
								searchContext.getSearchTree(),
								searchContext.getSearchScope(), filter, attributes);

						if (isDoPaging(searchResultPageSize, ldapConnectionPool)) {
							request.setControls(
									new Control[] { new SimplePagedResultsControl(searchResultPageSize, cookie) });
						}
						return request;
					}

					private void forEachEntry(SearchResult searchResult, Consumer<? super SearchResultEntry> action)
					{
						for (SearchResultEntry entry : searchResult.getSearchEntries()) {
							if (entry != null) {
								action.accept(entry);
							}
						}
					}
				};
		return StreamSupport.stream(spliterator, false);
	}

	private static boolean isDoPaging(int searchResultPageSize, PoolingLDAPInterface ldapConnectionPool) {
		return (searchResultPageSize > 0) && ldapConnectionPool.isSimplePagingSupported();
	}

	private ASN1OctetString getPagingCookie(SearchResult searchResult) {
		for (Control control : searchResult.getResponseControls()) {
			if (control instanceof SimplePagedResultsControl) {
				return ((SimplePagedResultsControl) control).getCookie();
			}
		}
		return null;
	}

	/**
	 * @param entry the LDAP entry containing the {@link #AD_LOCKOUT_TIME_ATTRIBUTE}
	 * @return true if the account is locked, false otherwise.
	 */
	protected boolean isAccountActiveDirectoryLocked(SearchResultEntry entry) {
		// A missing lockoutTime counts as not locked; any non-zero value counts as locked.
		Integer lockoutTime = entry.getAttributeValueAsInteger(AD_LOCKOUT_TIME_ATTRIBUTE);
		if (lockoutTime != null) {
			return (lockoutTime != 0);
		}
		return false;
	}

	/**
	 * @param entry the LDAP entry containing the {@link #AD_USER_ACCOUNT_CONTROL_ATTRIBUTE}.
	 * @return true if the account is disabled, false otherwise.
	 */
	protected boolean isAccountActiveDirectoryDisabled(SearchResultEntry entry) {
		Integer accountControlValue = entry.getAttributeValueAsInteger(AD_USER_ACCOUNT_CONTROL_ATTRIBUTE);
		if (accountControlValue != null) {
			// Example: userAccountControl 514 (512 + 2) has the bit set and counts as disabled;
			// 512 does not. A missing value counts as enabled.
			return ((accountControlValue & AD_DISABLED_FLAG) == AD_DISABLED_FLAG);
		}
		return false;
	}

	/**
	 * If the attribute "pwdLastSet" is set to 0, the password has expired and must be changed.
	 *
	 * @param entry the LDAP entry containing the {@link #AD_PWD_LAST_SET_ATTRIBUTE}
	 * @return true if the account password state is "must change", false otherwise.
	 */
	protected boolean isActiveDirectoryPasswordChangeEnforced(SearchResultEntry entry) {
		String pwdLastSetStringValue = entry.getAttributeValue(AD_PWD_LAST_SET_ATTRIBUTE);
		if (pwdLastSetStringValue != null) {
			LOG.debug("isActiveDirectoryPasswordChangeEnforced() - got str: " + pwdLastSetStringValue
					+ ", date: " + LdapUtils.activeDirectoryStringToDate(pwdLastSetStringValue));

			try {
				// if attribute value is the string "0", we get the number 0 here.
				// if an expiration date is set we get a huge number.
				long attrValue = Long.parseLong(pwdLastSetStringValue);
				return (attrValue == 0L);
			} catch (NumberFormatException e) {
				LOG.debug("isActiveDirectoryPasswordChangeEnforced() - could not parse attribute: "
						+ AD_PWD_LAST_SET_ATTRIBUTE + " value: " + pwdLastSetStringValue);
				return false;
			}
		}
		LOG.debug("isActiveDirectoryPasswordChangeEnforced() - AD attribute: "
				+ AD_PWD_LAST_SET_ATTRIBUTE + " is null.");
		return false;
	}

	/**
	 * Could be overwritten to use a different filter style.
	 * @return default filter for return entries, never null.
	 */
	protected Filter getDefaultFilter() {
		// objectClass is present on every LDAP entry, so this filter matches all entries in scope.
		return Filter.createPresenceFilter("objectClass");
	}
}
