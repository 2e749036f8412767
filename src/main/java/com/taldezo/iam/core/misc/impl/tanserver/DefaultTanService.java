package com.taldezo.iam.core.misc.impl.tanserver;

import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.notification.LowOnTokensEvent;
import com.taldezo.iam.core.misc.notification.EventNotificator;
import com.taldezo.iam.core.misc.notification.NotificationException;
import com.taldezo.iam.core.misc.persistency.TokenListPersister;
import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.renderer.TokenListRenderer;
import com.taldezo.iam.core.misc.renderer.TokenRendererException;
import com.taldezo.iam.core.misc.renderer.util.TokenOrderInfoUtils;
import com.taldezo.iam.core.misc.tanserver.LogTypes;
import com.taldezo.iam.core.misc.tanserver.core.HashedTokenList;
import com.taldezo.iam.core.misc.tanserver.core.PlainTokenList;
import com.taldezo.iam.core.misc.tanserver.core.TanServerToken;
import com.taldezo.iam.core.misc.tanserver.core.TokenListGenerator;
import com.taldezo.iam.core.misc.tanserver.core.TokenListHasher;
import com.taldezo.iam.core.misc.tanserver.core.TokenType;
import com.taldezo.iam.core.misc.tanserver.service.TanService;
import com.taldezo.iam.core.misc.tanserver.service.TanServiceChallenge;
import com.taldezo.iam.core.misc.tanserver.service.TanServiceException;
import com.taldezo.iam.core.misc.util.locale.LocaleUtil;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.security.util.SeededSecureRandom;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import java.util.zip.CRC32;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Implementation of TanService. Includes functions for generating, storing, and
 * checking token lists. Provides challenge-response based authentication when
 * used with an indexed token list or matrix card. Token list renderers can be
 * used to produce printed token lists (PDF).
 * Token lists and matrix card have the following format: Usually, each token is
 * associated with an index which specifies the position of the token on a list.
 * For easier user identification the index is printed with each token. Indexed
 * token lists and matrix cards are used in challenge-response mode: to
 * authenticate a user, the user has to provide the correct tokens to some
 * indices on the list. The indices to be validated are generated in random
 * order.In "list mode" it suffices that the user knows any token that is stored
 * on the list.
 * <p>
 * <b>Loading, storing, saving token lists data:</b><br>
 * Each token list and its usage status is stored in the form of a token user
 * structure, which is assigned to a specific user (uid). The token user
 * structure stores a list and the number of usages for each token of the list.
 * There are usually two lists stored: one currently active list for
 * authentication and one newly generated list as a replacement for the former.
 * Each time, when the number of tokens on the active list falls below a certain
 * threshold, a new list is ordered and the user is informed. The user then
 * retrieves the new list, prints it and prepares for the next use.<br>
 * <b>Checking response:</b><br>
 * The process of checking the response of challenge and verifying tokens on a
 * token list is outlined in the following diagram: <br>
 *
 * <pre>
 *                                  response
 *                              recieved from uid
 *                                    check
 *                                response
 *                      false           |          true
 *                       +--------------+-------------+------> return true
 *                       |              |
 *              +-------------+         |
 *              |       new list ?      |
 *              +-------------+         |
 *               false          true    |
 *               +---------+-------------- return false
 *               |         |            |
 *               |      check new  -----+----> return true
 *               |       response
 *               |         false
 *               +---------+------------ return false
 * </pre>
 */
@Plugin(displayName = "Default TAN Service", description = "Default implementation of the Tan Service extension point.<br/>"
		+ "This plugin provides TAN service functionality for TAN list and matrix card authentication.")
@PluginLicenseRestriction(moduleAffiliation = "Matrixcard")
@Groups(groupSequence = { "Basic Settings", "Advanced Settings" }, openGroups = "Basic Settings")
public class DefaultTanService implements TanService {
	// These bounds match the minValue and maxValue of the tokensPerList property.
	public static final int MIN_TOKENS_PER_LIST = 1;

	public static final int MAX_TOKENS_PER_LIST = 10_000;

	public static final int DEFAULT_MATRIX_TOKENS_PER_LIST = 130;

	public static final int DEFAULT_TANLIST_TOKENS_PER_LIST = 84;

	public static final int DEFAULT_INDEXEDLIST_TOKENS_PER_LIST = 70;

	private static final int DEFAULT_LOW_ON_TOKENS_THRESHOLD = 20;

	private static final int SAMPLE_LOW_ON_TOKENS_THRESHOLD = 10;

	private static final int LIST_VALIDITY_MONTH = 30;

	private static final int LIST_VALIDITY_HALFYEAR = 182;

	private static final int LIST_VALIDITY_YEAR = 365;

	private static final int LIST_VALIDITY_TEN_YEARS = 3650;

	@PluginProperty(description = "Name of the token list persister plugin used by this plugin to read and write token list information.", optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private TokenListPersister tokenListPersister;

	@EnumProperty(description = "Defines the alphabet (or set of characters) of which a token is composed.<br/>", optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private TokenType.Alphabet tokenAlphabet;

	@IntegerProperty(description = "Specifies the length of each token on the token list.", optional = false, minValue = 1, exampleValues = {
			3, 4, 5, 6 })
	@GroupProperty(groupIdentifier = "Basic Settings")
	private int tokenLength;

	@IntegerProperty(description = "Specifies the total number of tokens per token list.", optional = false, minValue = 1, maxValue = 10_000, exampleValues = {
			70, 84, 130 })
	@GroupProperty(groupIdentifier = "Basic Settings")
	private int tokensPerList;

	@BooleanProperty(description = "When this plugin is used for challenge response authentication (with matrix cards or indexed token lists), this property specifies if tokens may be reused in future challenges. If set to <code>false</code> a single token will never be re-challenged. As a result, the space of remaining tokens will decrease with each successful challenge response.", optional = true, defaultValue = "true")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean reuseChallengeTokens;

	@IntegerProperty(description = "When this plugin is used for challenge response authentication (with matrix cards or indexed token lists), this property specifies the number of indices (or matrix coordinates) to return in a challenge.", optional = false, minValue = 1, exampleValues = {
			1, 2, 3 })
	@GroupProperty(groupIdentifier = "Basic Settings")
	private int indexPositionsPerChallenge;

	@PluginProperty(description = "Specifies the hash function plugin used by this plugin in order to produce hash value of the tokens. Using an insecure hash function (such as the <code>IdentityPasswordHash</code> plugin) results potential security vulnerability in that the token lists may easily be reconstructed from the stored hash values.", optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private PasswordHash hashFunction;

	@IntegerProperty(description = "Specifies the number of unused (remaining) tokens which indicates that a new list should be generated. When the threshold is reached, a new list is ordered, but not yet generated. Generating a new list is handled by a task (normally the TanBatchTask). The value -1 turns this feature off (no threshold).", optional = false, exampleValues = {
			20, 10, -1 }, minValue = -1)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private int lowOnTokensThreshold;

	@StringProperty(description = "String used as event source name for events generated by this service. The event source name is included in events such that events from different sources (for example different tan service instances) can be distinguished.", optional = true, exampleValues = {
			"Instance A", "Prod", "Test" })
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String eventSourceName;

	@PluginProperty(description = "Defines the event notificator that should be informed if a user is low on tokens (see configuration property <code>low-on-tokens-threshold</code>). The event notificator can then handle the event by (for example) sending an email to somebody or starting some asynchronous processing.<br/> Leaving this property unset results in no notification events to be generated.", optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private EventNotificator eventNotificator;

	@BooleanProperty(description = "This property is only relevant for token lists (and not for challenge-response matrix cards or indexed lists). For matrix cards and indexed lists, this feature is always activated.<br/> If this property is set to <code>TRUE</code> and there are both an active and a new list, the new list can be activated any time by using it. If the property is <code>FALSE</code> (default), the new list is only activated after the active list has expired or the all the tokens have been used. ", optional = true, defaultValue = "false")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean activateNewListWithFirstUsage;

	@LongProperty(description = "Specifies the number of days a token list is valid after its generation. After the period has elapsed, the list can no longer be used and is replaced by the new token list (if there is any). If there is no new list, the list is deleted. <br/> If the value -1 is used, the token list does not expire.", optional = true, defaultValue = -1L, minValue = -1L, exampleValues = {
			LIST_VALIDITY_MONTH, LIST_VALIDITY_HALFYEAR, LIST_VALIDITY_YEAR,
			LIST_VALIDITY_TEN_YEARS })
	@GroupProperty(groupIdentifier = "Basic Settings")
	private long maxListValidity;

	@BooleanProperty(description = "If set to <code>true</code> the case of characters is ignored when checking tokens.", defaultValue = "false", optional = true)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean ignoreTokenCase;

	@IntegerProperty(description = "The maximum length of a token entered by the user. "
			+ "If the property <code>ignoreTokenCase</code> is set to true, "
			+ "all combinations of lowercase and uppercase characters are generated and checked against the "
			+ "stored hash value of the token. If a user enters a token that is very long, the generation of all "
			+ "combinations takes a significant amount of time. To prevent the system from being slowed "
			+ "down because of the generation, this property has to be configured if the property "
			+ "<code>ignoreTokenCase</code> is set to true.", optional = true, defaultValue = 10, minValue = 1, exampleValues = {
					4, 6 })
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private int maxTokenLength;

	private TokenListGenerator tokenListGenerator;

	// One shared generator is used for every challenge drawn by all instances.
	private static final Random RANDOM = SeededSecureRandom.getInstance();

	private long maxListValidityMillis;

	// In this class only the unanswered-challenge bookkeeping reads this provider; list expiry
	// uses the system clock.
	private TimeProvider timeProvider = new RealTimeProvider();

	private static final long MAX_CRC = 4294967296L;

	private static final ELogger LOG = ELoggerFactory.getLogger(DefaultTanService.class);

	public DefaultTanService(TokenListPersister tokenListPersister, TokenType.Alphabet tokenAlphabet, int tokenLength,
			int tokensPerList, boolean reuseChallengeTokens, int indexPositionsPerChallenge, PasswordHash hashFunction,
			int lowOnTokensThreshold, String eventSourceName, EventNotificator eventNotificator,
			boolean activateNewListWithFirstUsage, long maxListValidity, boolean ignoreTokenCase, int maxTokenLength) {
		// The constructor only stores values. Derived state is created by initialize.
		super();
		this.tokenListPersister = tokenListPersister;
		this.tokenAlphabet = tokenAlphabet;
		this.tokenLength = tokenLength;
		this.tokensPerList = tokensPerList;
		this.reuseChallengeTokens = reuseChallengeTokens;
		this.indexPositionsPerChallenge = indexPositionsPerChallenge;
		this.hashFunction = hashFunction;
		this.lowOnTokensThreshold = lowOnTokensThreshold;
		this.eventSourceName = eventSourceName;
		this.eventNotificator = eventNotificator;
		this.activateNewListWithFirstUsage = activateNewListWithFirstUsage;
		this.maxListValidity = maxListValidity;
		this.ignoreTokenCase = ignoreTokenCase;
		this.maxTokenLength = maxTokenLength;

	}

	@com.google.common.annotations.VisibleForTesting
	public DefaultTanService setTimeProvider(TimeProvider timeProvider) {
		this.timeProvider = timeProvider;
		return this;
	}

	@Override
	public void orderNewList(String uid) throws TanServiceException {
		Objects.requireNonNull(uid);
		TokenUserStructure u = loadTokenUserStructure(uid);
		// Only the flag is set, with no ordering user; the list itself is generated later by
		// generateNewList.
		u.orderNewList(null);
		updateTokenUserStructure(u);
		AuditLogger.log(DefaultTanService.class, LogTypes.ORDERED_NEW_LIST,
				"set ordered-new-list flag for user \"" + uid + "\"");
	}

	@Override
	public void generateNewList(String uid, TokenListRenderer renderer, String language,
			Map<String, Object> rendererParameters, OutputStream os) throws TanServiceException {
		Objects.requireNonNull(uid);
		Objects.requireNonNull(renderer);
		// Declared outside the try so that the finally block can wipe the plain tokens even when
		// generation or rendering fails.
		PlainTokenList plainList = null;
		try {
			// fetch existing token list information
			TokenUserStructure u = loadTokenUserStructure(uid);
			// generate new token list data;
			plainList = tokenListGenerator.generatePlainTokenList();
			TokenListHasher hasher = new TokenListHasher(hashFunction);
			HashedTokenList hashedList = hasher.hashList(plainList);
			// With no current list, the new list becomes current directly. Otherwise it is stored
			// as the next list, replacing any next list already there.
			if (u.getTokenList() == null) {
				u.setTokenList(hashedList);
				AuditLogger.log(DefaultTanService.class, LogTypes.GENERATED_NEW_LIST,
						"generated new token list \"" + hashedList.getIdentification() + "\" for uid \"" + u.getUid()
								+ "\". Store it as current list.");
			} else {
				u.setNewTokenList(hashedList);
				AuditLogger.log(DefaultTanService.class, LogTypes.GENERATED_NEW_LIST,
						"generated new token list \"" + hashedList.getIdentification() + "\" for uid \"" + u.getUid()
								+ "\". Store it as new list.");
			}
			// Reads the ordering user and date before resetOrderedList clears them. Swapping these
			// two lines would hand empty order info to the renderer.
			TokenOrderInfoUtils.addOrderInfo(rendererParameters, u.getListOrderedUser(), u.getListOrderedDate());
			u.resetOrderedList();
			u.setDeliveryDate(new Date());
			if (LOG.isDebugEnabled()) {
				LOG.debug("setting order-new-list flag to TRUE for user \"" + u.getUid()
						+ "\" because generated new list.");
				LOG.debug("setting token list delivery timestamp of \"" + u.getUid()
						+ "\" to current time because generated new list.");
			}
			// update persisted entity
			updateTokenUserStructure(u);

			AuditLogger.log(DefaultTanService.class, LogTypes.ORDERED_NEW_LIST,
					"set ordered-new-list flag for user \"" + uid + "\"");
			rendererParameters.put("ListId", plainList.getIdentification());
			// The expiration date is the generation time plus the validity in milliseconds. For
			// example, a list generated on the 1st with 30 days validity shows the 31st. The same
			// value is passed a second time as a Date object below.
			rendererParameters.put("ExpirationDate",
					FastDateFormat.getInstance("dd.MM.yyyy")
							.format(new Date(plainList.getGenerationDate().getTime() + maxListValidityMillis)));
			// provide the ExpirationDate again as a Java Date object
			rendererParameters.put("ExpirationDateObject",
					new Date(plainList.getGenerationDate().getTime() + maxListValidityMillis));
			rendererParameters.put("DateString", FastDateFormat.getInstance("dd.MM.yyyy").format(new Date()));
			// The structure is already persisted at this point, so a renderer failure leaves the
			// new list stored but unrendered.
			renderer.renderTokenList(plainList, u, language, rendererParameters, os);
		} catch (TokenRendererException e) {
			throw new TanServiceException("error in token list renderer", e);
		} finally {
			// Stays null only if loading or generation threw; otherwise the plain tokens are
			// cleared on every exit path.
			if (plainList != null) {
				plainList.clear();
			}
		}
	}

	/**
	 * Checks if the input token list has expired.
	 *
	 * @param list
	 *            The token list to check
	 * @return whether the token list has expired
	 */
	private boolean hasListExpired(HashedTokenList list) {
		// The -1 sentinel is tested before the null check, so a null list counts as "not expired"
		// when expiry is off.
		if (maxListValidityMillis == -1) {
			return false;
		}
		Objects.requireNonNull(list, "list must not be null");
		long listGeneratationDate = list.getGenerationDate().getTime();
		long expiryDate = listGeneratationDate + maxListValidityMillis;
		// Strict comparison, so a list is still valid at the exact expiry millisecond. This reads
		// the system clock, not timeProvider.
		return expiryDate < System.currentTimeMillis();
	}

	@Override
	public boolean checkToken(String uid, TanServerToken token) throws TanServiceException {
		// Null arguments are rejected before any persister access.
		if (uid == null) {
			throw new IllegalArgumentException("uid null");
		}
		if (token == null) {
			throw new IllegalArgumentException("token null");
		}

		// Each call reloads the structure, so changes made here are visible to later calls only
		// after updateTokenUserStructure.
		TokenUserStructure u = loadTokenUserStructure(uid);
		if (!u.isActive()) {
			AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
					"token validation failed for user \"" + uid + "\" because: tan user account not active");
			return false;
		}

		// Runs before the expiry check, so a next list that replaces an exhausted current list is
		// itself checked for expiry below. "Exhausted" means fewer unused tokens than
		// indexPositionsPerChallenge, even in list mode.
		if (noCurrentListOrExhausted(u) && nextListExists(u)) {
			activateNextListBecauseCurrentEmptyOrExhausted(uid, u);
		}

		// If the current list has expired and the next list has not, the next list becomes current
		// and validation continues on it.
		if (currentListExists(u) && hasListExpired(u.getTokenList())) {
			// if there are two lists and both have expired
			if (nextListExists(u) && hasListExpired(u.getNewTokenList())) {
				reportBothListsExpired(u);
				return false;
			} else if (!nextListExists(u) || hasListExpired(u.getNewTokenList())) {
				// there is no next list
				reportCurrentListExpiredNoNextListExists(u);
				return false;
			} else {
				activateNextListBecauseCurrentExpired(uid, u);
			}
		}

		HashedTokenList currentList = u.getTokenList();
		if (currentList == null) {
			AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
					"token validation failed for user \"" + uid + "\" because: there is no current token list");
			return false;
		} else if (currentList.getNumberOfUnusedTokens() == 0) {
			AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
					"token validation failed for user \"" + uid + "\" because: there is a current list but it is empty");
			return false;
		}
		// list mode, just check first remaining token until found, then delete
		int tokenIndex = currentList.getUnusedIndices()[0]; // take first remaining
		// In list mode only the first unused token is compared, and a match is always consumed
		// regardless of reuseChallengeTokens. Case folding is not applied here.
		boolean tokenOk = currentList.checkToken(tokenIndex, token.getValue(), hashFunction, true);

		if (tokenOk) {
			checkLowOnTokensThreshold(u);
			updateTokenUserStructure(u);
			return true;
		} else {
			// The next list is tried only with activateNewListWithFirstUsage on. Otherwise a wrong
			// token returns false here with nothing written.
			if (activateNewListWithFirstUsage && nextListExists(u)) {
				HashedTokenList newTokenList = u.getNewTokenList();
				// An expired next list is deleted and persisted. The token is not checked against
				// it.
				if (hasListExpired(newTokenList)) {
					AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
							"New token list " + newTokenList.getIdentification() + " has expired. Deleting list.");
					UserTrailLogger.log(u.getUid(),
							"The next (not current) matrix card/TAN list has expired. Deleted it.");
					u.setNewTokenList(null);
					updateTokenUserStructure(u);
					return false;
				}
				// As with the current list, only the first unused token of the next list is
				// accepted. A match consumes it and makes that list current.
				int tokenIndexOnNewList = newTokenList.getUnusedIndices()[0];
				boolean tokenOkOnNewList = newTokenList.checkToken(tokenIndexOnNewList, token.getValue(), hashFunction,
						true);
				if (tokenOkOnNewList) {
					u.setTokenList(newTokenList);
					u.setNewTokenList(null);
					AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
							"activated new token list " + "\"" + u.getTokenList().getIdentification() + "\""
									+ " for user " + "\"" + uid + "\""
									+ " because: user used first token on new list (and feature activate-new-list-with-first-usage is ON)");
					UserTrailLogger.log(u.getUid(),
							"Activated next matrix card/TAN list because it was used for the first time.");
					checkLowOnTokensThreshold(u);
					updateTokenUserStructure(u);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * @param u
	 *            the user info
	 * @throws TanServiceException
	 *             if the token user structure cannot be updated
	 */
	private void reportCurrentListExpiredNoNextListExists(TokenUserStructure u) throws TanServiceException {
		AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
				"The token list " + u.getTokenList().getIdentification()
						+ " has expired. Deleting list. There is no new list." + " User has no valid token list.");
		UserTrailLogger.log(u.getUid(),
				"The current matrix card/TAN list has expired." + " There is no new matrix card/TAN list to activate.");

		// delete token list from token info
		u.setTokenList(null);
		updateTokenUserStructure(u);
	}

	/**
	 * assumes that there is a current list and a next list and that the current
	 * list has expired.
	 *
	 * @param uid
	 *            the uid
	 * @param u
	 *            the user info
	 * @throws TanServiceException
	 *             if the token user structure cannot be updated
	 */
	private void activateNextListBecauseCurrentExpired(String uid, TokenUserStructure u) throws TanServiceException {
		u.setTokenList(u.getNewTokenList());
		u.setNewTokenList(null);
		AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
				"activated new token list " + "\"" + u.getTokenList().getIdentification() + "\"" + " for user "
						+ "\"" + uid + "\"" + " because: current list has expired");
		UserTrailLogger.log(u.getUid(),
				"The current matrix card/TAN list has expired." + " Activated the next matrix card/TAN list.");
		updateTokenUserStructure(u);
	}

	/**
	 * assumes that there is a current list and a next list and that both lists
	 * have expired.
	 *
	 * @param u
	 *            the user info
	 * @throws TanServiceException
	 *             if the token user structure cannot be updated
	 */
	private void reportBothListsExpired(TokenUserStructure u) throws TanServiceException {
		AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
				"The token list " + u.getTokenList().getIdentification() + " has expired" + " and the new token list "
						+ u.getNewTokenList().getIdentification() + " has also expired."
						+ " Deleting both lists. User has no valid token list.");
		UserTrailLogger.log(u.getUid(),
				"Both the current and the next matrix card/TAN list" + " have expired. Deleted them both.");

		// delete token lists from token info
		u.setTokenList(null);
		u.setNewTokenList(null);
		updateTokenUserStructure(u);
	}

	/**
	 * @param u
	 *            the user info
	 * @return {@code true} if {@link TokenUserStructure#getTokenList()} not
	 *         {@code null}
	 */
	private boolean currentListExists(TokenUserStructure u) {
		return u.getTokenList() != null;
	}

	/**
	 * Activates the next list, replacing the current list.
	 * Requires that there is a next list. Assumes that the current list doesn't
	 * exists (is null) or is exhausted.
	 *
	 * @param uid
	 *            the uid
	 * @param u
	 *            the token structure of the user
	 */
	private void activateNextListBecauseCurrentEmptyOrExhausted(String uid, TokenUserStructure u) {
		// Changes only the in-memory structure. Each caller decides whether and when to persist
		// it.
		u.setTokenList(u.getNewTokenList());
		u.setNewTokenList(null);
		AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
				"activated new token list " + "\"" + u.getTokenList().getIdentification() + "\"" + " for user "
						+ "\"" + uid + "\"" + " because: current list is used up (or null)");

		UserTrailLogger.log(u.getUid(),
				"Activated next matrix card/TAN list because current list is used up.");
	}

	/**
	 * @param u
	 *            the user info
	 * @return {code true} if {@link TokenUserStructure#getNewTokenList()} not
	 *         {@code null}
	 */
	private boolean nextListExists(TokenUserStructure u) {
		return u.getNewTokenList() != null;
	}

	/**
	 * <code>true</code> if there is no current list or the number of unused
	 * tokens on the current list are lower than the number of index positions
	 * per challenge.
	 *
	 * @param u
	 *            the user info
	 * @return {@code true} if {@link TokenUserStructure#getTokenList()} is {@code null} or
	 *         {@code getNumberOfUnusedTokens < indexPositionsPerChallenge}.
	 *         {@code false} otherwise
	 */
	private boolean noCurrentListOrExhausted(TokenUserStructure u) {
		// Example: with 3 positions per challenge, a list with 2 unused tokens counts as exhausted
		// even though it is not empty.
		return u.getTokenList() == null || u.getTokenList().getNumberOfUnusedTokens() < indexPositionsPerChallenge;
	}

	@Override
	public TanServerToken getLatestUsedToken(String uid) throws TanServiceException {
		Objects.requireNonNull(uid);
		TokenUserStructure u = loadTokenUserStructure(uid);
		HashedTokenList list = u.getTokenList();
		return (list == null) ? null : list.getLatestUsedToken();
	}

	@Override
	public void deactivateList(String uid) throws TanServiceException {
		Objects.requireNonNull(uid);
		TokenUserStructure u = loadTokenUserStructure(uid);

		// move new list to active or delete active if there is no new list
		u.setTokenList(u.getNewTokenList());
		// With no next list this leaves the user with no current list.
		u.setNewTokenList(null);
		updateTokenUserStructure(u);
	}

	@Override
	public TanServiceChallenge generateChallenge(String uid) throws TanServiceException {
		Objects.requireNonNull(uid, "uid null");
		TokenUserStructure u = loadTokenUserStructure(uid);
		// An inactive account gets no challenge, and the audit entry is written under the
		// token-check log type.
		if (!u.isActive()) {
			AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
					"token validation failed for user " + "\"" + uid + "\"" + " because: list not active");
			return null;
		}

		// 1st sync with new lists and checks for completely used up lists
		if (noCurrentListOrExhausted(u) && nextListExists(u)) {
			activateNextListBecauseCurrentEmptyOrExhausted(uid, u);
			// The activation is persisted at once here, because the challenge returned below
			// refers to the identification of the new current list.
			updateTokenUserStructure(u);
		}

		// A null return means no challenge can be issued. Expired lists found here are deleted and
		// persisted before returning.
		if (currentListExists(u) && hasListExpired(u.getTokenList())) {
			// there is no next list
			if (!nextListExists(u)) {
				AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
						"The token list " + u.getTokenList().getIdentification() + " has expired."
								+ " Deleting list. There is no new list. User has no valid token list.");
				u.setTokenList(null);
				updateTokenUserStructure(u);
				return null;
			}

			// if there are two lists and both have expired
			if (hasListExpired(u.getNewTokenList())) {
				reportBothListsExpired(u);
				return null;
			}

			activateNextListBecauseCurrentExpired(uid, u);
		}

		HashedTokenList currentList = u.getTokenList();
		if (currentList == null) {
			AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
					"token validation failed for user " + "\"" + uid + "\"" + " because: there is no current token list");
			return null;
		} else if (currentList.getNumberOfUnusedTokens() == 0) {
			AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN, "token validation failed for user " + "\""
					+ uid + "\"" + " because: there is a current list but it is empty");
			return null;
		}
		// The challenge is drawn only from indices not yet used. The block above guarantees at
		// least one unused token, and the Validate check in the callee guarantees enough of them.
		int[] challengeIndexPositions = getChallengeIndexPositions(currentList.getUnusedIndices());
		return new SimpleTanServiceChallenge(uid, challengeIndexPositions, currentList.getIdentification());
	}

	/**
	 * The indices (positions) of the tokens that are challenged
	 *
	 * @param unusedIndices
	 *            the unused indices
	 * @return an random array of the unused indices
	 */
	private int[] getChallengeIndexPositions(int[] unusedIndices) {
		// the size of unusedIndices can become smaller after a token list has been checked:
		// when a token is correct, the list of unusedIndices is updated immediately.
		Validate.isTrue(unusedIndices.length >= indexPositionsPerChallenge,
				"Not enough unused indexes remaining on card");

		// get the indexes of unusedIndices which are challenged:
		Set<Integer> indices = getDistinctRandomIndices(indexPositionsPerChallenge, unusedIndices.length);

		// Each drawn number is a position inside unusedIndices, not a token index, so it is mapped
		// back to the token index stored there. For example, unusedIndices {3, 7, 12, 20} with
		// drawn positions {0, 2} gives the challenge {3, 12}. The check above throws
		// IllegalArgumentException when fewer unused indices remain than positions per challenge.
		return indices.stream().mapToInt(i -> unusedIndices[i]).toArray();
	}

	private Set<Integer> getDistinctRandomIndices(int numberOfIndices, int maxIndexExclusive) {
		// A set is used so that one challenge never asks for the same position twice.
		Set<Integer> indices = new HashSet<>();
		// draw random indices until enough distinct ones have been collected
		while (indices.size() < numberOfIndices) {
			// The loop only ends once numberOfIndices distinct values are collected, so it needs
			// numberOfIndices <= maxIndexExclusive; the caller's Validate check ensures this. The
			// returned order is the HashSet iteration order, not the order of the draws.
			indices.add(RANDOM.nextInt(maxIndexExclusive));
		}
		return indices;
	}

	@Override
	public TanServiceChallenge generateChallengeForNonExistingUser(String uid) throws TanServiceException {

		// The challenge is drawn from all positions 0..tokensPerList-1 and the persister is never
		// read. This gives a challenge of the same shape as for a real user. It requires
		// tokensPerList >= indexPositionsPerChallenge, otherwise the Validate check throws.
		int[] challengeIndexPositions = getChallengeIndexPositions(IntStream.range(0, tokensPerList).toArray());
		return new SimpleTanServiceChallenge(uid, challengeIndexPositions, generateListIdForUnknownUser(uid));
	}

	private String generateListIdForUnknownUser(String uid) {
		// with the same uid we want to have the same age each time
		CRC32 crc = new CRC32();
		// CRC32 gives the same value for the same uid bytes on every call. The value is an
		// unsigned 32-bit number in [0, MAX_CRC), so the ratio below is in [0, 1).
		crc.update(uid.getBytes(StandardCharsets.UTF_8));
		// Example: with maxListValidityMillis for 30 days (2,592,000,000 ms) and a CRC of
		// 2,147,483,648 (half of MAX_CRC), the virtual age is 1,296,000,000 ms, which is 15 days.
		// With maxListValidityMillis of -1 the product lies in (-1, 0], and the cast truncates it
		// to 0.
		long userCrc = Math.abs(crc.getValue());

		// user's deterministic age value is between 0 (younger lists) and the list validity (older lists)
		long virtualListAge = (long) ((userCrc / (double) MAX_CRC) * maxListValidityMillis);

		// This is the 2nd day of the current month at 00:00:00.000 in the default time zone. It
		// stays the same for the whole month, so repeated calls for one uid give the same list id
		// within that month.
		Date aboutNow = DateUtils.setDays(DateUtils.setHours(DateUtils.setMinutes(
                DateUtils.setSeconds(DateUtils.setMilliseconds(new Date(), 0), 0), 0), 0), 2);

		// The id is a millisecond timestamp up to one validity period before aboutNow, the same
		// form as a generation-date-based id.
		return Long.toString(aboutNow.getTime() - virtualListAge);
	}

	@Override
	public boolean checkResponse(TanServerToken[] tokens, TanServiceChallenge ch) throws TanServiceException {
		// The response length is checked against the challenge before the user is loaded. A
		// mismatch therefore returns false without any persister access, and it is logged but not
		// audited.
		Objects.requireNonNull(tokens);
		Objects.requireNonNull(ch);
		// check dimensions:
		// set of challenge index positions must match number of tokens in response
		int[] challengeIndexPositions = ch.getChallengeIndexPositions();
		int numIndexPositions = challengeIndexPositions.length;
		if (numIndexPositions != tokens.length) {
			LOG.warn(LogTypes.CHECKED_TOKEN, "token validation failed for user " + "\"" + ch.getUid() + "\""
					+ " because: number of challenge index positions (" + numIndexPositions
					+ ") does not match number of tokens in response (" + tokens.length + ")");
			return false;
		}

		String uid = ch.getUid();
		TokenUserStructure u = loadTokenUserStructure(uid);
		if (!u.isActive()) {
			AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
					"token validation failed for user " + "\"" + uid + "\"" + " because: tan user account not active");
			return false;
		}

		// The next list takes over here when the current list is missing or has fewer unused
		// tokens than one challenge needs. The switch is written only if a later branch of this
		// method calls updateTokenUserStructure.
		if (noCurrentListOrExhausted(u) && nextListExists(u)) {
			activateNextListBecauseCurrentEmptyOrExhausted(uid, u);
		}

		// Expiry is checked after the exhausted-list switch, so a list that was just activated is
		// also checked for expiry.
		if (currentListExists(u) && hasListExpired(u.getTokenList())) {
			// there is no next list
			if (!nextListExists(u)) {
				AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
						"The token list " + u.getTokenList().getIdentification() + " has expired."
								+ " Deleting list. There is no new list. User has no valid token list.");
				u.setTokenList(null);
				updateTokenUserStructure(u);
				return false;
			}

			// if there are two lists and both have expired
			if (hasListExpired(u.getNewTokenList())) {
				reportBothListsExpired(u);
				return false;
			}

			// the current list has expired: the next list becomes the current list
			u.setTokenList(u.getNewTokenList());
			u.setNewTokenList(null);
			AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
					"activated new token list " + "\"" + u.getTokenList().getIdentification() + "\"" + " for user "
							+ "\"" + uid + "\"" + " because: current list has expired");
			UserTrailLogger.log(u.getUid(),
					"The current matrix card/TAN list has expired. Activated the next matrix card/TAN list.");
		}

		HashedTokenList currentList = u.getTokenList();
		if (currentList == null) {
			AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
					"token validation failed for user " + "\"" + uid + "\"" + " because: there is no current token list");
			return false;
		} else if (currentList.getNumberOfUnusedTokens() == 0) {
			AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN, "token validation failed for user " + "\""
					+ uid + "\"" + " because: there is a current list but it is empty");
			return false;
		}

		// The challenge positions are checked against the current list first. Only if that fails
		// is the same response tried against the next list.
		boolean tokensOk = checkTokens(currentList, challengeIndexPositions, tokens);
		if (tokensOk) {
			checkLowOnTokensThreshold(u);
			updateTokenUserStructure(u);
			return true;
		} else {
			// try all tokens on the next list, if there is one
			if (nextListExists(u)) {
				// An expired next list is dropped without being checked. The response fails even
				// if its tokens would have matched.
				if (hasListExpired(u.getNewTokenList())) {
					AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
							"New token list " + u.getNewTokenList().getIdentification() + " has expired. Deleting list.");
					UserTrailLogger.log(u.getUid(),
							"The next (not current) matrix card/TAN list has expired. Deleted it.");
					u.setNewTokenList(null);
					updateTokenUserStructure(u);
					return false;
				}

				// A full match on the next list makes it current at once, which also discards the
				// old current list together with its remaining tokens.
				tokensOk = checkTokens(u.getNewTokenList(), challengeIndexPositions, tokens);
				if (tokensOk) {
					u.setTokenList(
							u.getNewTokenList());
					u.setNewTokenList(null);
					AuditLogger.log(DefaultTanService.class, LogTypes.CHECKED_TOKEN,
							"activated new token list " + "\"" + u.getTokenList().getIdentification() + "\""
									+ " for user " + "\"" + uid + "\""
									+ " because: user used new list for the first time (challenge-response mode)");
					UserTrailLogger.log(u.getUid(),
							"Activated next matrix card/TAN list because it was used for the first time.");
					checkLowOnTokensThreshold(u);
					updateTokenUserStructure(u);
					return true;
				}
			}
			// neither the old list nor the new list contains the tokens
			return false;
		}
	}

	/**
	 * Checks the tokens
	 *
	 * @param tokenList
	 *            the token list
	 * @param challengeIndexPositions
	 *            the challenged indizes
	 * @param tokens
	 *            the tokens of the response
	 * @return {@code true} if all tokens match the challenged positions
	 */
	private boolean checkTokens(HashedTokenList tokenList, int[] challengeIndexPositions, TanServerToken[] tokens) {
		// loop through all tokens in response and verify token
		boolean tokensOk = true;
		for (int i = 0; i < challengeIndexPositions.length; i++) {
			int challengeIndex = challengeIndexPositions[i];
			boolean currentTokenOk = false;
			// Case folding is used only for non-null values no longer than maxTokenLength. Longer
			// values fall through to an exact check. A token of n letters yields up to 2^n
			// candidates, for example 1,024 hash checks for 10 letters.
			if (ignoreTokenCase && tokens[i].getValue() != null && tokens[i].getValue().length() <= maxTokenLength) {
				/**
				 * incorporate tokens with lowercase and uppercase characters in any
				 * position (permutations of case)
				 */
				Set<String> orderedPermutations = generateOrderedPermutations(tokens[i].getValue());
				Iterator<String> orderedPermutationsIterator = orderedPermutations.iterator();
				while (!currentTokenOk && orderedPermutationsIterator.hasNext()) {
					// Stops at the first candidate that matches. When reuse is off, that match
					// marks the position as used on the in-memory list.
					currentTokenOk = tokenList.checkToken(challengeIndex, orderedPermutationsIterator.next(),
							getHashFunction(), !isReuseChallengeTokens());
				}
			} else {
				currentTokenOk = tokenList.checkToken(challengeIndex, tokens[i].getValue(), getHashFunction(),
						!isReuseChallengeTokens());
			}
			// The first wrong token ends the check. When reuse is off, positions matched before it
			// may already be marked used in memory. They are only written if a later branch of the
			// caller persists the structure.
			if (!currentTokenOk) {
				tokensOk = false;
				break;
			}
		}
		return tokensOk;
	}

	/**
	 * Generates a set with all ordered, upper and lower case permutations of the input string.
	 *
	 * @param input
	 *            token value entered by the user.
	 * @return Set with all ordered permutations replacing the input string.
	 */
	Set<String> generateOrderedPermutations(String input) {
		// The result always contains the input itself, because every character is mapped to both
		// its lower and upper form.
		Set<String> allCombinations = new HashSet<>();
		// Covers length 0 and 1. An empty input yields the single entry "". A non-letter yields
		// one entry because the set drops the duplicate.
		if (input.length() <= 1) { // at most 1 letter, no recursion possible
			allCombinations.add(input.toLowerCase(LocaleUtil.getForUserStrings()));
			allCombinations.add(input.toUpperCase(LocaleUtil.getForUserStrings()));
			return allCombinations;
		}
		// Builds the candidates from the suffix's candidates. For "a1b" that gives {a1b, A1b, a1B,
		// A1B}: four entries, not eight, because '1' has no case.
		for (String combination : generateOrderedPermutations(input.substring(1))) {
			allCombinations.add(Character.toLowerCase(input.charAt(0)) + combination);
			allCombinations.add(Character.toUpperCase(input.charAt(0)) + combination);
		}
		return allCombinations;
	}

	/**
	 * Orders a new list if there are <= lowOnTokensThreshold unused tokens, there is no next
	 * list and the ordered flag is not set yet.
	 *
	 * @param u
	 *            the user info
	 * @throws TanServiceException
	 *             if the notification fails
	 */
	private void checkLowOnTokensThreshold(TokenUserStructure u) throws TanServiceException {
		Objects.requireNonNull(u);
		// -1 turns ordering off entirely; no flag is set and no event is fired.
		if (lowOnTokensThreshold == -1) {
			return;
		}
		int unusedTokens = u.getTokenList().getNumberOfUnusedTokens();
		// The bound is inclusive. With a threshold of 20, the order happens when 20 unused tokens
		// remain. The next-list and flag checks limit this to one order per list cycle. Callers
		// must ensure that a current list exists.
		if (unusedTokens <= lowOnTokensThreshold && u.getNewTokenList() == null && !u.getOrderListFlag()) {
			u.orderNewList(null);
			AuditLogger.log(DefaultTanService.class, LogTypes.ORDERED_NEW_LIST,
					"set order-new-list flag for user \"" + u.getUid() + "\" because only " + unusedTokens + " of "
							+ u.getTokenList().getNumberOfTokens() + " are left unused" + " (and there is no new list yet)");
			UserTrailLogger.log(u.getUid(), "Ordered new matrix card/TAN list because only "
							+ unusedTokens + " of "
							+ u.getTokenList().getNumberOfTokens() + " are left unused"
							+ " (and there is no new matrix card/TAN list yet)");
			// The flag is set only in memory at this point. If the notificator throws, the
			// caller's update is skipped, so neither the flag nor the consumed token is written.
			fireLowOnTokensEvent(u);
		}
	}

	/**
	 * @param tokenInfo
	 *            the user info
	 * @throws TanServiceException
	 *             if the event notificator fails
	 */
	private void fireLowOnTokensEvent(TokenUserStructure tokenInfo) throws TanServiceException {
		// With no notificator configured, the order is still flagged but no event is sent.
		if (eventNotificator != null) {
			try {
				eventNotificator.handleEvent(new LowOnTokensEvent(eventSourceName, tokenInfo.getUid(),
						tokenInfo.getTokenList().getIdentification(), tokenInfo.getTokenList().getNumberOfUnusedTokens(),
						tokenInfo.getTokenList().getNumberOfTokens()));
			} catch (NotificationException e) {
				throw new TanServiceException("exception while notifying", e);
			}
		}
	}

	@AfterConfigActivation
	void initialize() throws InitializeException {

		// The token generator and maxListValidityMillis are set only here. An instance built
		// through the constructor or builder has neither until initialize runs.
		initializeTokenGenerator(tokensPerList, TokenType.getFromName(tokenAlphabet), tokenLength);
		// Keeps -1 as the "never expires" sentinel that hasListExpired tests for. Otherwise days
		// are converted, for example 30 days to 2,592,000,000 ms.
		if (maxListValidity == -1) {
			maxListValidityMillis = -1;
		} else {
			maxListValidityMillis = TimeUnit.DAYS.toMillis(maxListValidity);
		}
	}

	private void initializeTokenGenerator(int tokensPerListArg, TokenType tokenTypeArg, int tokenLengthArg) {
		tokenListGenerator = new TokenListGenerator(tokensPerListArg, tokenTypeArg, tokenLengthArg);
	}

	public boolean isReuseChallengeTokens() {
		return reuseChallengeTokens;
	}

	public PasswordHash getHashFunction() {
		return hashFunction;
	}

	@com.google.common.annotations.VisibleForTesting
	public void setTokenListPersister(TokenListPersister tokenListPersisterArg) {
		this.tokenListPersister = tokenListPersisterArg;
	}

	/**
	 * Only for checking in test scenarios, do not use to dynamically set the
	 * number of indices.
	 *
	 * @param i
	 *            the number of index positions per challenge
	 */
	@com.google.common.annotations.VisibleForTesting
	void setIndexPositionsPerChallenge(int i) {
		indexPositionsPerChallenge = i;
	}

	/**
	 * For test only.
	 *
	 * @param b
	 *            if challenge tokens can be reused
	 */
	@com.google.common.annotations.VisibleForTesting
	void setReuseChallengeTokens(boolean b) {
		this.reuseChallengeTokens = b;
	}

	@Override
	public boolean hasToken(String uid) {
		try {
			// A load failure is logged and reported as "no token" instead of being thrown.
			TokenUserStructure u = loadTokenUserStructure(uid);
			if (!u.isActive()) {
				return false;
			}
			HashedTokenList l = u.getTokenList();
			// current list contains unused tokens
			if (l != null && l.getNumberOfUnusedTokens() > 0) {
				return true;
			}
			// A pending next list counts as having a token even when the current list is missing
			// or used up, since it is activated on the next check.
			return nextListExists(u);
		} catch (TanServiceException e) {
			LOG.warn(LogTypes.CONFIGURATION_ERROR,
					"DefaultTanService: Problem loading credentials for user: " + uid, e);
			return false;
		}
	}

	@com.google.common.annotations.VisibleForTesting
	void setIgnoreTokenCase(boolean ignoreTokenCase) {
		this.ignoreTokenCase = ignoreTokenCase;
	}

	private TokenUserStructure loadTokenUserStructure(String uid) throws TanServiceException {
		try {
			return tokenListPersister.getTokenUserStructure(uid);
		} catch (PersisterException e) {
			throw new TanServiceException("failed to load token user structure for user \"" + uid + "\"", e);
		}
	}

	private void updateTokenUserStructure(TokenUserStructure tus) throws TanServiceException {
		try {
			tokenListPersister.makeTokenUserStructurePersistent(tus);
		} catch (PersisterException e) {
			throw new TanServiceException("failed to update token user structure", e);
		}
	}

	@Override
	public boolean hasTooManyUnansweredChallenges(String username, int maxUnansweredChallenges, int timeoutHours)
			throws TanServiceException {
		TokenUserStructure tokenInfo = loadTokenUserStructure(username);
		Date openSince = tokenInfo.getChallengeOpenSince();
		if (openSince == null) {
			return false;
		}
		// Measured from the most recent challenge start, because markBeginningOfNewChallenge
		// overwrites the timestamp each time.
		long millisSinceLastChallenge = timeProvider.getCurrentTime().getTime() - openSince.getTime();
		long timeoutInMillis = TimeUnit.HOURS.toMillis(timeoutHours);
		// Example: with timeoutHours 24 the window is 86,400,000 ms. Once it has passed, the
		// counters are cleared and persisted through a separate load, and the call returns false.
		if (millisSinceLastChallenge > timeoutInMillis) {
			// more than the defined hours has elapsed since user had a login challenge
			// -> reset number of unanswered challenges to zero
			resetOpenChallengeInfo(username);
			return false;
		}
		// Strictly greater, so exactly maxUnansweredChallenges open challenges are still allowed.
		return tokenInfo.getNumUnansweredChallenges() > maxUnansweredChallenges;
	}

	@Override
	public void resetOpenChallengeInfo(String username) throws TanServiceException {
		TokenUserStructure tokenInfo = loadTokenUserStructure(username);
		tokenInfo.resetOpenChallengeTimestampAndCount();
		LOG.info("Resetting information on unanswered challenges for user \"" + username + "\"");
		updateTokenUserStructure(tokenInfo);
	}

	@Override
	public void markBeginningOfNewChallenge(String username) throws TanServiceException {
		TokenUserStructure tokenInfo = loadTokenUserStructure(username);
		tokenInfo.increaseUnansweredChallengesCount();
		// The open-since time moves to now on every new challenge, so the timeout window restarts
		// rather than running from the first unanswered challenge.
		tokenInfo.setChallengeOpenSince(timeProvider.getCurrentTime());
		LOG.debug("Beginning of new challenge for user \"" + username + "\". Currently unanswered challenges: "
				+ tokenInfo.getNumUnansweredChallenges());
		updateTokenUserStructure(tokenInfo);
	}

	@SuppressFBWarnings(justification = "generated code")
	public static DefaultTanServiceBuilder builder() {
		return new DefaultTanServiceBuilder();
	}

	@SuppressFBWarnings(justification = "generated code")
	public DefaultTanService() {
		super();
	}

	@SuppressFBWarnings(justification = "generated code")
	public static class DefaultTanServiceBuilder {
		@SuppressFBWarnings(justification = "generated code")
		private TokenListPersister tokenListPersister;
		@SuppressFBWarnings(justification = "generated code")
		private TokenType.Alphabet tokenAlphabet;
		@SuppressFBWarnings(justification = "generated code")
		private int tokenLength;
		@SuppressFBWarnings(justification = "generated code")
		private int tokensPerList;
		@SuppressFBWarnings(justification = "generated code")
		private boolean reuseChallengeTokens;
		@SuppressFBWarnings(justification = "generated code")
		private int indexPositionsPerChallenge;
		@SuppressFBWarnings(justification = "generated code")
		private PasswordHash hashFunction;
		@SuppressFBWarnings(justification = "generated code")
		private int lowOnTokensThreshold;
		@SuppressFBWarnings(justification = "generated code")
		private String eventSourceName;
		@SuppressFBWarnings(justification = "generated code")
		private EventNotificator eventNotificator;
		@SuppressFBWarnings(justification = "generated code")
		private boolean activateNewListWithFirstUsage;
		@SuppressFBWarnings(justification = "generated code")
		private long maxListValidity;
		@SuppressFBWarnings(justification = "generated code")
		private boolean ignoreTokenCase;
		@SuppressFBWarnings(justification = "generated code")
		private int maxTokenLength;

		@SuppressFBWarnings(justification = "generated code")
		DefaultTanServiceBuilder() {
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder tokenListPersister(TokenListPersister tokenListPersister) {
			this.tokenListPersister = tokenListPersister;
			return this;
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder tokenAlphabet(TokenType.Alphabet tokenAlphabet) {
			this.tokenAlphabet = tokenAlphabet;
			return this;
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder tokenLength(int tokenLength) {
			this.tokenLength = tokenLength;
			return this;
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder tokensPerList(int tokensPerList) {
			this.tokensPerList = tokensPerList;
			return this;
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder reuseChallengeTokens(boolean reuseChallengeTokens) {
			this.reuseChallengeTokens = reuseChallengeTokens;
			return this;
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder indexPositionsPerChallenge(int indexPositionsPerChallenge) {
			this.indexPositionsPerChallenge = indexPositionsPerChallenge;
			return this;
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder hashFunction(PasswordHash hashFunction) {
			this.hashFunction = hashFunction;
			return this;
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder lowOnTokensThreshold(int lowOnTokensThreshold) {
			this.lowOnTokensThreshold = lowOnTokensThreshold;
			return this;
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder eventSourceName(String eventSourceName) {
			this.eventSourceName = eventSourceName;
			return this;
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder eventNotificator(EventNotificator eventNotificator) {
			this.eventNotificator = eventNotificator;
			return this;
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder activateNewListWithFirstUsage(boolean activateNewListWithFirstUsage) {
			this.activateNewListWithFirstUsage = activateNewListWithFirstUsage;
			return this;
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder maxListValidity(long maxListValidity) {
			this.maxListValidity = maxListValidity;
			return this;
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder ignoreTokenCase(boolean ignoreTokenCase) {
			this.ignoreTokenCase = ignoreTokenCase;
			return this;
		}

		/**
		 * @return {@code this}.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanServiceBuilder maxTokenLength(int maxTokenLength) {
			this.maxTokenLength = maxTokenLength;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public DefaultTanService build() {
			// Fields that were never set keep Java defaults. For example, maxListValidity stays 0
			// rather than the -1 given as the property default.
			return new DefaultTanService(tokenListPersister, tokenAlphabet, tokenLength, tokensPerList,
					reuseChallengeTokens, indexPositionsPerChallenge, hashFunction, lowOnTokensThreshold,
					eventSourceName, eventNotificator, activateNewListWithFirstUsage, maxListValidity, ignoreTokenCase,
					maxTokenLength);
		}

		@Override
		@SuppressFBWarnings(justification = "generated code")
		public String toString() {
			return "DefaultTanService.DefaultTanServiceBuilder(tokenListPersister=" + this.tokenListPersister
					+ ", tokenAlphabet=" + this.tokenAlphabet + ", tokenLength=" + this.tokenLength + ", tokensPerList="
					+ this.tokensPerList + ", reuseChallengeTokens=" + this.reuseChallengeTokens
					+ ", indexPositionsPerChallenge=" + this.indexPositionsPerChallenge + ", hashFunction="
					+ this.hashFunction + ", lowOnTokensThreshold=" + this.lowOnTokensThreshold + ", eventSourceName="
					+ this.eventSourceName + ", eventNotificator=" + this.eventNotificator
					+ ", activateNewListWithFirstUsage=" + this.activateNewListWithFirstUsage + ", maxListValidity="
					+ this.maxListValidity + ", ignoreTokenCase=" + this.ignoreTokenCase + ", maxTokenLength="
					+ this.maxTokenLength + ")";
		}
	}
}
