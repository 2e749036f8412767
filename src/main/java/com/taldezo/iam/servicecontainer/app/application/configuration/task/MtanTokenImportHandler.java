/*
 * Imports mTAN phone-number tokens for one user from parsed XML entries. It works through the mTAN
 * handler held by mtanSettings, and the validator requires that handler to be a
 * TokenDataMtanHandler. handleTokens first turns the entries into a map keyed by phone number,
 * normalized if configured; a single blank or unparseable number aborts the whole import with no
 * changes. cleanUpExistingTokens then deletes stored items whose number is not in the map and
 * attaches the matching stored item to each remaining entry. handleTokenImport then creates items
 * for unmatched numbers and stores every entry, writing user-trail and audit lines for each delete
 * and store. Handler errors are logged, not thrown.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandlerException;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanSettings;
import com.taldezo.iam.core.misc.impl.authen.mtan.TokenDataMtanHandler;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.TokenImportHandler;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.XMLInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.text.ParseException;
import java.util.AbstractMap.SimpleEntry;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Plugin(
		description = "Handles the import of mTAN tokens. It reads all mTAN tokens from the provided list of tokens."
				+ " For each item in the list, it updates the corresponding mTAN item if there already exists a token"
				+ " with the same phone number for the given user. If no such item exists, it creates a new item."
				+ " The handler assumes that all mTAN items of the user are contained in the list, i.e., already"
				+ " existing items with a phone number that is not contained in the provided list are deleted."
				+ " Already existing items that have no phone number are deleted as well. If the list is empty, the"
				+ " handler does not change any existing items.",
		displayName = "mTAN Token Import Handler"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MtanTokenImportHandler implements TokenImportHandler {

	private static final ELogger LOG = ELoggerFactory.getLogger(MtanTokenImportHandler.class);
	/**
	 * Names of the XML attributes read from each XMLInfo entry. The number attribute is required;
	 * the label attribute is optional.
	 */
	public static final String NUMBER_ATTRIBUTE = "number";
	public static final String LABEL_ATTRIBUTE = "label";
	/**
	 * Recorded as the acting user when stored items are deleted during cleanup.
	 */
	static final String EXECUTING_USER = "XML Token Import";

	@PluginProperty(
			description = "Defines settings concerning mTAN. In particular, it provides access to the configured"
					+ " MtanHandler to read and write mTAN tokens. Furthermore, it provides phone number normalization"
					+ " settings. All imported phone numbers are normalized according to these settings while existing"
					+ " phone numbers in storage are assumed to be normalized according to these same settings already.",
			globalPluginReference = "globalMtanSettings",
			optional = false
	)
	private MtanSettings mtanSettings;

	/**
	 * Equals the mtanSettings field name. The validator reads the property by this name and names
	 * it in its error.
	 */
	private static final String MTAN_SETTINGS_FIELD = "mtanSettings";

	/**
	 * When true, a user who already exists gets no changes at all, not even deletions.
	 */
	@BooleanProperty(
			description = "If enabled, existing values in the DB are not updated with values read from the file.",
			optional = true,
			defaultValue = "false"
	)
	private Boolean onlyImportForNewUsers;

	/**
	 * When false, numbers are used exactly as written, both as map keys and when compared with
	 * stored numbers.
	 */
	@BooleanProperty(
			description = "If enabled, the phone number entered by the user is normalized before being stored. "
					+ "Normalizing means that it is transformed into the international form like \"+41761234567\"<br/>"
					+ "A default country code (see separate property) must be specified if this feature is enabled.",
			optional = true,
			defaultValue = "true"
	)
	private boolean normalizePhoneNumbers;

	/**
	 * Reads the effective mtanSettings plugin configuration and its nested mtanHandler, and passes
	 * only if the handler class is TokenDataMtanHandler or a subclass. A handler class that cannot
	 * be loaded raises a ConfigurationException. Any other outcome raises a
	 * PropertyConfigurationException that points at mtanSettings.
	 */
	@ConfigurationValidator
	public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {

		PluginConfiguration mtanSettings =
				PluginPropertyValueReader.effectivePluginPropertyValue(config, MTAN_SETTINGS_FIELD, env, context);
		PluginConfiguration mtanHandler =
				mtanSettings.getPluginPropertyConfigurationValue("mtanHandler", env, context);
		// A missing handler skips the type check and ends in the same error as a wrong handler
		// type.
		if (mtanHandler != null) {
			try {
				if (TokenDataMtanHandler.class.isAssignableFrom(mtanHandler.getPluginClass())) {
					return;
				}
			} catch (InitializeException e) {
				throw new ConfigurationException(config, env, context, "Cannot load plugin class of Mtan Handler.");
			}
		}
		throw new PropertyConfigurationException(config, env, context,
				"This token import handler can only be used with an MTAN Handler of type \"Token Data Mtan Handler\".",
				new String[] { MTAN_SETTINGS_FIELD });
	}

	/**
	 * The checks run in a fixed order. An empty list returns before anything else, so stored items
	 * are kept. Next comes the new-user flag, and only after that is the input parsed.
	 */
	@Override
	public void handleTokens(PersistentUser user, List<XMLInfo> xmlTokens, boolean isUserNew) {
		if (xmlTokens.isEmpty()) {
			return;
		}

		if (onlyImportForNewUsers && !isUserNew) {
			LOG.info(String.format(
					"Not importing any tokens for user %s because user already exists and flag 'Only Import For New " +
							"Users' is enabled.",
					LogUtil.quote(user.getName())));
			return;
		}

		// An empty map here can only come from an entry with a blank or unparseable number,
		// because any other non-empty input yields at least one map entry.
		Map<String, MTanImportToken> mtanImportTokenMap = getMtanImportTokenMap(user.getName(), xmlTokens);
		if (mtanImportTokenMap.isEmpty()) {
			LOG.warn(LogTypes.SERVER_INFO_SYS,
					"Error while importing new mTAN token data for user \"" + user.getName() +
							"\": import contains invalid phone numbers.");
			return;
		}

		handleTokenImport(user, mtanImportTokenMap);
	}

	/**
	 * A LinkedHashMap keeps file order, and that is the order in which items are later created and
	 * stored. Two entries that end up with the same key collapse into one, and the later entry's
	 * token replaces the earlier one, label included.
	 */
	private Map<String, MTanImportToken> getMtanImportTokenMap(String username, List<XMLInfo> xmlTokens) {
		Map<String, MTanImportToken> map = new LinkedHashMap<>();
		for (XMLInfo xmlinfo : xmlTokens) {
			String phoneNumberToImport = xmlinfo.getValue(NUMBER_ATTRIBUTE);
			if (StringUtils.isBlank(phoneNumberToImport)) {
				LOG.warn(LogTypes.SERVER_INFO_SYS, "The imported phone number for user \"" + username + "\" is empty.");
				// The import is all-or-nothing. One blank number discards every entry, even those
				// already parsed.
				return Collections.emptyMap();
			}

			Optional<Entry<String, MTanImportToken>> entryFromXMLInfo = getEntryFromXMLInfo(phoneNumberToImport,
					username, xmlinfo);
			if (entryFromXMLInfo.isEmpty()) {
				return Collections.emptyMap();
			}
			map.put(entryFromXMLInfo.get().getKey(), entryFromXMLInfo.get().getValue());
		}
		return map;
	}

	/**
	 * Returns empty only when normalization throws ParseException. The label is set only when the
	 * attribute is present, so a missing label leaves the stored item's label untouched later.
	 */
	private Optional<Entry<String, MTanImportToken>> getEntryFromXMLInfo(String phoneNumberToImport,
			String username, XMLInfo xmlinfo) {
		try {
			String normalizedPhoneNumber = normalizePhoneNumberIfConfigured(phoneNumberToImport);

			MTanImportToken token = new MTanImportToken();
			if (xmlinfo.hasAttribute(LABEL_ATTRIBUTE)) {
				token.setLabel(xmlinfo.getValue(LABEL_ATTRIBUTE));
			}
			return Optional.of(new SimpleEntry<>(normalizedPhoneNumber, token));
		} catch (ParseException e) {
			LOG.warn(LogTypes.SERVER_INFO_SYS,
					"The imported phone number for user \"" + username + "\" cannot be parsed.");
			// The warning leaves the number out. The raw number appears only in the debug line.
			LOG.debug("The imported phone number \"" + phoneNumberToImport + "\" for user \"" + username +
					"\" cannot be parsed.");
			return Optional.empty();
		}
	}

	/**
	 * Cleanup must run first because it attaches stored items to the map; without it every entry
	 * would create a new item. A handler exception partway through the loop stops the remaining
	 * entries, and items already stored stay stored.
	 */
	private void handleTokenImport(PersistentUser user, Map<String, MTanImportToken> mtanImportTokenMap) {
		try {
			cleanUpExistingTokens(user, mtanImportTokenMap);
			for (Entry<String, MTanImportToken> mtanImportTokenEntry : mtanImportTokenMap.entrySet()) {
				MtanItem item = getMtanItemWithPhoneNumber(user, mtanImportTokenEntry);
				updateToken(user, mtanImportTokenEntry.getValue(), item);
			}
		} catch (MtanHandlerException e) {
			LOG.warn(LogTypes.SERVER_INFO_SYS,
					"Error while importing new mTAN token data for user \"" + user.getName() + "\"", e);
		}
	}

	/**
	 * An entry with no attached item is a number the user does not have yet. A new item is made
	 * for it after a capacity check. Hitting the limit throws, which ends the whole loop in
	 * handleTokenImport.
	 */
	private MtanItem getMtanItemWithPhoneNumber(PersistentUser user,
			Entry<String, MTanImportToken> mtanImportTokenEntry) throws MtanHandlerException {
		if (mtanImportTokenEntry.getValue().getMtanItem().isEmpty()) {
			if (!mtanSettings.getMtanHandler().canAddMoreItems(user.getName())) {
				throw new MtanHandlerException("Cannot create new mTAN item for user \"" + user.getName() +
						"\" because the maximum number of mTAN tokens is reached.");
			}
			MtanItem item = mtanSettings.getMtanHandler().createMtanItem(user.getName(), user.getName());
			item.setMobilePhoneNumber(mtanImportTokenEntry.getKey());
			return item;
		} else {
			return mtanImportTokenEntry.getValue().getMtanItem().get();
		}
	}

	/**
	 * Every stored item is either deleted or linked to an import entry, so after this method the
	 * stored set is the imported numbers plus any already present.
	 */
	private void cleanUpExistingTokens(PersistentUser user, Map<String, MTanImportToken> mtanImportTokenMap) {
		try {
			List<MtanItem> allMtanItems = findExistingMTanTokens(user);
			for (MtanItem item : allMtanItems) {
				// The comparison is an exact string match, so a stored number written in a
				// different form than the imported key is deleted and then created again.
				if (!mtanImportTokenMap.containsKey(item.getMobilePhoneNumber())) {
					mtanSettings.getMtanHandler()
							.deleteMtanItem(item, user.getName(), EXECUTING_USER, Collections.emptyList());
					UserTrailLogger.log(user.getName(),
							"Delete mTAN token with phone number \"" + item.getMobilePhoneNumber() +
									"\" before import from xml file");
					AuditLogger.log(LogTypes.SERVER_INFO_SYS,
							"Delete mTAN token before import from xml file, username \"" + user.getName()
									+ "\", phone number \"" + item.getMobilePhoneNumber() + "\"");
				} else {
					// Linking the stored item makes the later step update it instead of creating a
					// duplicate.
					mtanImportTokenMap.get(item.getMobilePhoneNumber()).setMtanItem(item);
				}
			}
		} catch (MtanHandlerException e) {
			LOG.warn(LogTypes.SERVER_INFO_SYS,
					"Error while cleaning-up existing tokens before importing new mTAN token data for user \""
							+ user.getName() + "\"", e);
			// Clearing the map makes handleTokenImport store nothing. Deletions that succeeded
			// before the failure are not undone.
			mtanImportTokenMap.clear();
		}
	}

	/**
	 * The label is updated first, then the item is stored. The log lines are written only when
	 * storeMtanItem does not throw.
	 */
	private void updateToken(PersistentUser user, MTanImportToken mtanToken, MtanItem mtanItem)
			throws MtanHandlerException {
		updateTokenLabel(mtanItem, mtanToken);
		mtanSettings.getMtanHandler().storeMtanItem(user.getName(), mtanItem);
		UserTrailLogger.log(user.getName(),
				"Imported mTAN token with phone number \"" + mtanItem.getMobilePhoneNumber() + "\" from xml file.");
		AuditLogger.log(LogTypes.SERVER_INFO_SYS,
				"Imported mTAN token from xml file, username \"" + user.getName() + "\", phone number \"" + mtanItem
						.getMobilePhoneNumber() + "\"");
	}

	/**
	 * An absent label keeps whatever label the item already has, so a reimport without labels does
	 * not clear them.
	 */
	private static void updateTokenLabel(MtanItem mtanItem, MTanImportToken mtanToken) {
		if (mtanToken.getLabel().isPresent()) {
			mtanItem.setLabel(mtanToken.getLabel().get());
		}
	}


	/**
	 * Normalizes the phone number if normalization is enabled, otherwise returns it unchanged.
	 *
	 * @param phoneNumber the phone number to normalize
	 */
	private String normalizePhoneNumberIfConfigured(String phoneNumber) throws ParseException {
		// Uses the default country code from mtanSettings for numbers written without one.
		if (normalizePhoneNumbers) {
			return PhoneUtils.normalizePhoneNumber(phoneNumber, mtanSettings.getDefaultCountryCode().getCode());
		}
		return phoneNumber;
	}

	private List<MtanItem> findExistingMTanTokens(PersistentUser user) throws MtanHandlerException {
		return mtanSettings.getMtanHandler().getMtanItemsForUser(user.getName());
	}

	/**
	 * Mutable holder for one imported number. It is created with an optional label in
	 * getEntryFromXMLInfo and gains the matching stored item in cleanUpExistingTokens.
	 */
	private static class MTanImportToken {

		private Optional<MtanItem> mtanItem = Optional.empty();
		private Optional<String> label = Optional.empty();

		public void setLabel(String label) {
			this.label = Optional.of(label);
		}

		public void setMtanItem(MtanItem item) {
			this.mtanItem = Optional.of(item);
		}

		public Optional<MtanItem> getMtanItem() {
			return mtanItem;
		}

		public Optional<String> getLabel() {
			return label;
		}

	}

}
