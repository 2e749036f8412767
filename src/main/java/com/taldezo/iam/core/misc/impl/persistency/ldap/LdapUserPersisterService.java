/*
 * Maps identity users onto entries of an LDAP directory through the UnboundID SDK. It finds users
 * with a filter template, turns entries into AuthUserBeanImpl objects, and writes changes back as
 * attribute modifications built from a diff against a freshly reloaded entry. Every operation
 * reads its settings through getConfig(): attribute names, DN templates, Active Directory flag
 * handling, and one of two role storage modes (role values on the user entry, or membership values
 * on separate role entries). Insert, update and delete post vetoable before-events and
 * after-events on a Guava EventBus that updateConfig() builds, so updateConfig() must run before
 * those methods. Search helpers combine caller filters with an iterator filter to list, match and
 * count user ids.
 */
package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.NotImplementedException;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterInsertUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUpdateUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeInsertUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeUpdateUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.core.misc.persistency.usereventbus.VetoableEvent;
import com.taldezo.iam.core.misc.util.ldap.LdapUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.security.util.SecureComparison;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * User persister implementation that retrieves and updates user data on an LDAP server. It supports a lot of different configuration options
 * that usually require different modes of operation and different maybe limited data sets for different LDAP servers (e.g. Active Directory or
 * LDAP Directory Server, etc.).
 */
public class LdapUserPersisterService extends LdapPersisterBase implements UserPersister, LicenseUserCounter, ExtendedUserPersister {

	/** Constant defining the maximum number of users up to which the persister is allowed to use a less efficient counting strategy. */
	private static final int LICENSE_USER_COUNTING_LIMIT = 10000;

	/**
	 * Token to use in search filters/search base/insert... for the user id
	 */
	public static final String USER_ID_NAME = "userId";
	/**
	 * Placeholder key under which the user's entry DN is offered to the roles search filter,
	 * alongside USER_ID_NAME and the keys of the user's context data.
	 */
	private static final String DN_NAME = "DN";

	/** logger for this class */
	private static final ELogger LOG = ELoggerFactory.getLogger(LdapUserPersisterService.class);

	/** Configuration of this persister. */
	private final LdapUserPersisterConfig config;

	/** Event-based communication to let listeners know about user changes. */
	private EventBus userChangeEventBus;


	/**
	 * Creates a LDAP Persister from an LDAP user persister configuration.
	 */
	public LdapUserPersisterService(@NonNull final LdapUserPersister config) {
		// Passes two empty sets to the base class, in the same positions where the connector
		// constructor passes its attributes to request and its binary attributes.
		super(new HashSet<>(), new HashSet<>());
		// The given configuration is assignable to LdapUserPersisterConfig; the settings copied
		// into the base class and the event bus only reflect it after updateConfig() has run.
		this.config = config;
	}

	/**
	 * Creates a LDAP Persister from an LDAP connector configuration.
	 */
	public LdapUserPersisterService(@NonNull final LdapConnector config) {
		// Copies the connector's lists into new HashSets, so the base class holds its own mutable
		// sets instead of the connector's collections.
		super(new HashSet<>(config.getAttributesToRequest()), new HashSet<>(config.getBinaryAttributes()));
		this.config = config;
	}

	/**
	 * Keeps the roles that pass isRoleMatchingFilters, in their input order; with no filters
	 * configured every role is kept.
	 */
	private String[] filterRoles(final String[] unfilteredRoles) {
		final List<String> filteredRoles = new ArrayList<>();
		for (final String role : unfilteredRoles) {
			if (isRoleMatchingFilters(role)) {
				filteredRoles.add(role);
			}
		}
		return filteredRoles.toArray(String[]::new);
	}

	/**
	 * A role passes when any configured pattern finds a match anywhere in it, because find() is
	 * not anchored. The pattern admin accepts both admin and superadmin, while ^app_ accepts
	 * app_users but not my_app_users. An empty filter list accepts every role.
	 */
	private boolean isRoleMatchingFilters(final String role) {
		if (getConfig().getRoleFilters().isEmpty()) {
			return true;
		}
		for (final Pattern roleFilter : getConfig().getRoleFilters()) {
			if (roleFilter.matcher(role).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the role's formatRole() text with the configured static role strings using the
	 * collection's contains check, so only an identical textual form counts as static.
	 */
	private boolean isStaticRole(final Role role) {
		return getConfig().getStaticRoles().contains(role.formatRole());
	}

	/**
	 * Refreshes the settings the base class keeps copies of and rebuilds the event bus. Insert,
	 * update and delete post on userChangeEventBus, which is null until this method has run.
	 */
	protected void updateConfig() throws InitializeException {
		updateSpecialDateFormat();
		updateReadOnlyAttributeNames();
		resetUserChangeEventBus();
	}

	/**
	 * A non-blank pattern becomes the special LDAP date format, honouring the local-timezone flag;
	 * a blank pattern sets the special format to null in the base class.
	 */
	private void updateSpecialDateFormat() throws InitializeException {
		if (StringUtils.isNotBlank(getConfig().getSpecialDateTimePattern())) {
			super.setSpecialDateFormat(makeSpecialLdapDateFormat(getConfig().getSpecialDateTimePattern(), getConfig()
					.isSpecialDateTimePatternUseLocalTimezone()));
		} else {
			super.setSpecialDateFormat(null);
		}
	}

	/**
	 * The base class keeps the read-only names; insertUser checks them through isReadOnlyAttribute
	 * before writing context data.
	 */
	private void updateReadOnlyAttributeNames() {
		super.setReadOnlyAttributeNames(getConfig().getReadOnlyAttributes());
	}

	/**
	 * Replaces the bus instead of extending it, so listeners registered under an earlier
	 * configuration get no further events. Guava's EventBus delivers events synchronously on the
	 * posting thread, and postVetoableEvent relies on that to read the veto right after posting.
	 */
	private void resetUserChangeEventBus() {
		userChangeEventBus = new EventBus();
		for (final UserChangeEventListener listener : getConfig().getUserChangeEventListeners()) {
			userChangeEventBus.register(listener);
		}
	}

	/**
	 * Searches the configured contexts with the filter template, with its userId token replaced by
	 * name; getLdapEntryBySearch supplies the not-found and not-unique outcomes. The entry's roles
	 * then gain the filtered roles from the separate roles search. Static roles are added last and
	 * never pass through the role filters, so a static role is present even where a filter would
	 * reject it.
	 */
	@Override
	public AuthUserBean getPersistentUserByName(final String name) throws NotUniqueException, NotFoundException, PersisterException {
		try {
			final SearchResultEntry ldapUser = getLdapEntryBySearch(getConfig().getConnectionPool(),
					getConfig().getSearchFilterWithUserIdToken().getFilterExpression(), USER_ID_NAME, name, getConfig().getSearchContexts());
			final AuthUserBeanImpl user = convertToUser(ldapUser);
			addAdditionalFilteredRolesFromLdap(user, ldapUser.getDN());
			// A null static-role list just means that no static roles are added.
			if (getConfig().getStaticRoles() != null) {
				for(String r : getConfig().getStaticRoles()) {
					if(LOG.isDebugEnabled()) {
						LOG.debug("adding static role to user \"" + user.getName() + "\": \"" + r + "\"");
					}
					user.addRole(Role.parseRole(r));
				}
			}
			return user;
		} catch (final LDAPException e) {
			LOG.error(LogTypes.TRACE_MESSAGE, "getPersistentUserByName() - LDAP exception: " + e.getMessage(), e);
			throw new PersisterException("naming exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Steps in order: type check, vetoable BeforeUpdateUserEvent, reload of the stored entry,
	 * beforeUpdate hook, choice of target DN, then role group requests ahead of the user-node
	 * request. The reload is the base of the diff, so only values that differ from what LDAP holds
	 * now are written. AfterUpdateUserEvent receives both the previously stored state and the new
	 * state.
	 */
	@Override
	public void makeUserPersistent(final PersistentUser persistentUser) throws NotFoundException, NotUniqueException, PersisterException {
		Objects.requireNonNull(persistentUser, "persistentUser must not be null");
		if (! (persistentUser instanceof PersistentUserWithPassword)) {
			throw new PersisterException("This persister expects persistent users to be of type (or a subtype) " + PersistentUserWithPassword.class.getName());
		}

		// Posted before any LDAP access, so a vetoing listener stops the update with nothing read
		// or written; the veto surfaces as a PersisterException.
		postVetoableEvent(new BeforeUpdateUserEvent((PersistentUserWithPassword) persistentUser));

		// Reload the user, so that we have a point of reference to start the update process
		final AuthUserBean userInMemory = AuthUserBeanImpl.convert(persistentUser);
		final AuthUserBean userInLdap;
		DN userEntryDnFromSearchResult;
		try {
			final SearchResultEntry searchResult = getLdapEntryBySearch(getConfig().getConnectionPool(),
					getConfig().getSearchFilterWithUserIdToken().getFilterExpression(), USER_ID_NAME, userInMemory.getName(), getConfig().getSearchContexts());
			// The parsed DN of the found entry is the target when no update DN template is
			// configured.
			userEntryDnFromSearchResult = searchResult.getParsedDN();
			userInLdap = convertToUser(searchResult);
			// The reloaded user gets the same extra roles from the roles search as a normal read,
			// but no static roles. Static roles carried by the in-memory user are removed again
			// before any role diff, so they are never written.
			addAdditionalFilteredRolesFromLdap(userInLdap, searchResult.getDN());
		} catch (LDAPException e) {
			LOG.error(LogTypes.TRACE_MESSAGE, "makeUserPersistent() - failed getting original user entry from LDAP", e);
			throw new PersisterException("naming exception reloading user: " + e.getMessage(), e);
		}
		Objects.requireNonNull(userInLdap, "User read from LDAP may not be null at this point.");

		// Subclass hook that runs after the reload and before any modification is built, so an
		// exception thrown from it aborts the update with nothing written.
		beforeUpdate(userInMemory, userInLdap);

		if (LOG.isDebugEnabled()) {
			LOG.debug("makeUserPersistent() - updating from memory: " + userInMemory + ", to LDAP: " + userInLdap);
		}

		final DN userEntryDn;
		// With a template, the target DN is built from the user name and the in-memory context
		// data and may differ from the entry the search found. A template result that is not a
		// valid DN becomes a PersisterException.
		if (StringUtils.isNotBlank(getConfig().getUpdateDnTemplate())) {
			try {
				userEntryDn = new DN(LdapUtils.createDnFromTemplate(getConfig().getUpdateDnTemplate(), USER_ID_NAME, persistentUser.getName(),
						persistentUser.getContextData()));
			} catch (final LDAPException e) {
				LOG.error(LogTypes.TRACE_MESSAGE, "could not build valid DN from: " + getConfig().getUpdateDnTemplate(), e);
				throw new PersisterException("makeUserPersistent() - could not build DN for updating.", e);
			}
		} else {
			userEntryDn = userEntryDnFromSearchResult;
		}

		final List<ModifyRequest> modRequests = new ArrayList<>();
		// Only in ADDITIONAL_ROLES mode do role changes go to separate role entries; in USER_ROLES
		// mode they are part of buildModifications instead.
		if (isRoleGroupEditable()) {
			modRequests.addAll(getRoleUpdateModifications(userInMemory, Optional.of(userInLdap), userEntryDn.toString()));
		}
		modRequests.addAll(getModifyRequestsForUserNode(userInMemory, userInLdap, userEntryDn));
		// Requests run one after another in list order: role entries first, the user entry last.
		applyModificationRequests(modRequests);

		// Posted directly rather than through postVetoableEvent, because the change has already
		// been written; listeners get the state read before the update and the in-memory state.
		userChangeEventBus.post(new AfterUpdateUserEvent(userInLdap, userInMemory));
	}

	private void applyModificationRequests(final List<ModifyRequest> modRequests) throws PersisterException {
		for (final ModifyRequest modRequest : modRequests) {
			applyModificationItems(getConfig().getConnectionPool(), modRequest);
		}
	}

	/**
	 * Yields at most one request. When the diff is empty no request is created, so an unchanged
	 * user causes no write to its entry.
	 */
	private List<ModifyRequest> getModifyRequestsForUserNode(final AuthUserBean userInMemory, final AuthUserBean userInLdap, final DN entryDn) {
		final List<Modification> modItems = buildModifications(userInMemory, userInLdap);
		final List<ModifyRequest> modRequests = new ArrayList<>();
		if (!modItems.isEmpty()) {
			modRequests.add(new ModifyRequest(entryDn, modItems));
		}

		return modRequests;
	}

	/**
	 * Adds only those roles from the roles search that pass the role filters, each parsed with
	 * Role.parseRole.
	 */
	private void addAdditionalFilteredRolesFromLdap(final AuthUserBean userInLdap, final String ldapUserDN)
			throws LDAPSearchException {
		final Set<String> additionalRoles = getAdditionalUserRoles(userInLdap.getName(), ldapUserDN, userInLdap.getContextData());
		for (final String additionalRole : additionalRoles) {
			if (isRoleMatchingFilters(additionalRole)) {
				userInLdap.addRole(Role.parseRole(additionalRole));
			}
		}
	}

	/**
	 * Diffs effective roles, with static roles and filter-rejected roles removed from both sides.
	 * Example: memory {A, B, S} with static S, and stored {B, C}, give rolesToAdd {A} and
	 * rolesToRemove {C}; B needs no change. An empty Optional, as used after an insert, makes
	 * every effective in-memory role an addition.
	 */
	private List<ModifyRequest> getRoleUpdateModifications(final AuthUserBean userInMemory, final Optional<AuthUserBean> userInLdap,
			final String userEntryDn) throws PersisterException {
		final Set<Role> userInLdapRoles = Sets.newHashSet();
		if (userInLdap.isPresent()) {
			userInLdapRoles.addAll(userInLdap.get().getRoles());
		}
		final Set<Role> effectiveUserInMemoryRoles = removeStaticAndFilteredRoles(userInMemory.getRoles());
		final Set<Role> effectiveUserInLdapRoles = removeStaticAndFilteredRoles(userInLdapRoles);

		// Sets.difference returns views over the two local sets, which are read only while the
		// requests below are built.
		final Set<Role> rolesToAdd = Sets.difference(effectiveUserInMemoryRoles, effectiveUserInLdapRoles);
		final Set<Role> rolesToRemove = Sets.difference(effectiveUserInLdapRoles, effectiveUserInMemoryRoles);

		final List<ModifyRequest> modRequests = new ArrayList<>();
		modRequests.addAll(getRoleUpdateModificationsForUserAttributeInRoles(userEntryDn, rolesToAdd, ModificationType.ADD));
		// Additions come before removals in the returned list, so they are also applied first.
		modRequests.addAll(getRoleUpdateModificationsForUserAttributeInRoles(userEntryDn, rolesToRemove, ModificationType.DELETE));
		return modRequests;
	}

	private Set<Role> removeStaticAndFilteredRoles(final Set<Role> roles) {
		final Set<Role> filteredRoles = Sets.newHashSet();
		for (final Role role : roles) {
			if (isRoleMatchingFilters(role.formatRole()) && !isStaticRole(role)) {
				filteredRoles.add(role);
			}
		}
		return filteredRoles;
	}

	/**
	 * USER_ROLES is handled in buildModifications; any mode other than these two writes no role
	 * changes.
	 */
	private boolean isRoleGroupEditable() {
		return getConfig().getRoleEditMode() == LdapUserPersisterConfig.RoleEditMode.ADDITIONAL_ROLES;
	}

	/**
	 * For each role entry found, one request changes the role entry's configured user attribute by
	 * the user's DN; if configured, a second request changes the user entry's roles attribute by
	 * the role's DN. Example: adding role A stored at cn=A,ou=roles adds the user DN to that
	 * entry, then adds cn=A,ou=roles to the user entry.
	 */
	private List<ModifyRequest> getRoleUpdateModificationsForUserAttributeInRoles(final String userEntryDn, final Set<Role> rolesToModify,
			final ModificationType modType) throws PersisterException {
		final List<ModifyRequest> modRequests = new ArrayList<>();

		// With nothing to change, the directory search is skipped entirely.
		if (rolesToModify.isEmpty()) {
			return modRequests;
		}

		try {
			// One search covers all roles at once and returns only the roles search attribute,
			// which verifyAllRolesHaveBeenFound then reads back.
			final SearchResult searchResults = getConfig().getConnectionPool().search(getConfig().getRolesSearchBase(),
					getConfig().getRolesSearchLevel().getSearchScope(), buildRoleFilters(rolesToModify), getConfig().getRolesSearchAttribute());
			final List<SearchResultEntry> roleEntries = searchResults.getSearchEntries();
			// Checked before any request is built, so a role missing from the directory fails the
			// whole role update instead of changing only the roles that were found.
			verifyAllRolesHaveBeenFound(rolesToModify, roleEntries);
			for (final SearchResultEntry roleEntry : roleEntries) {
				modRequests.add(new ModifyRequest(roleEntry.getDN(),
						new Modification(modType, getConfig().getUserAttributeInRolesForRoleUpdate(), userEntryDn)));

				modRequests.addAll(getRoleUpdateModificationsForRolesAttributeInUser(userEntryDn, modType, roleEntry));
			}

			return modRequests;
		} catch (final LDAPException e) {
			LOG.error(LogTypes.TRACE_MESSAGE, "LDAP search error while searching for all role entries.", e);
			throw new PersisterException("LDAP search error while searching for all role entries.", e);
		}
	}

	/**
	 * Parses each entry's search attribute value into a Role and requires the resulting set to
	 * equal rolesToModify, ignoring order. Asking for {A, B} and finding only A fails, and so does
	 * finding A, B and an extra C. The stored text must parse to a Role equal to the in-memory
	 * one.
	 */
	private void verifyAllRolesHaveBeenFound(final Set<Role> rolesToModify, final List<SearchResultEntry> roleEntries) throws PersisterException {
		final Set<Role> searchResultRoleNames = new HashSet<>();
		for (final SearchResultEntry roleEntry : roleEntries) {
			searchResultRoleNames.add(Role.parseRole(roleEntry.getAttribute(getConfig().getRolesSearchAttribute()).getValue()));
		}

		if (!CollectionUtils.isEqualCollection(searchResultRoleNames, rolesToModify)) {
			final String errorMessage = "LDAP error while updating user roles: the roles to modify do not match with roles found on the LDAP.";
			LOG.error(LogTypes.TRACE_MESSAGE, errorMessage);
			LOG.debug(String.format("Roles to modify: %s. Roles from search: %s", rolesToModify, searchResultRoleNames));
			throw new PersisterException(errorMessage);
		}
	}

	/**
	 * Returns an empty list when no user-side roles attribute is configured; membership is then
	 * recorded only on the role entries.
	 */
	private List<ModifyRequest> getRoleUpdateModificationsForRolesAttributeInUser(final String userEntryDn, final ModificationType modType,
			final SearchResultEntry roleEntry) {
		final List<ModifyRequest> modRequests = new ArrayList<>();
		if (StringUtils.isNotBlank(getConfig().getRolesAttributeInUserForRoleUpdate())) {
			modRequests.add(new ModifyRequest(userEntryDn, new Modification(modType, getConfig().getRolesAttributeInUserForRoleUpdate(),
					roleEntry.getDN())));
		}
		return modRequests;
	}

	/**
	 * Builds an OR of one equality filter per formatted role name; the SDK keeps these as raw
	 * assertion values, so special characters need no manual escaping.
	 */
	private Filter buildRoleFilters(final Set<Role> roles) throws LDAPException {
		final List<Filter> filters = new ArrayList<>();
		for (final Role roleToSearch : roles) {
			filters.add(Filter.createEqualityFilter(getConfig().getRolesSearchAttribute(), roleToSearch.formatRole()));
		}

		return Filter.createORFilter(filters);
	}

	/**
	 * Perform additional checks before updating an existing user. The default implementation does nothing.
	 *
	 * @param userInMemory
	 *          to be inserted/updated
	 * @param userInLdap
	 *          existing user from LDAP (to be updated)
	 * @throws NotFoundException
	 *           if the user can not be updated.
	 * @throws NotUniqueException
	 *           if the user can not be updated.
	 * @throws PersisterException
	 *           to abort the user update.
	 */
	protected void beforeUpdate(final AuthUserBean userInMemory, final AuthUserBean userInLdap)
			throws NotFoundException, NotUniqueException, PersisterException {
		// subclasses may override to do additional checks on the basis of the existing user which is passed as userInLdap
	}

	/**
	 * Compares the user (the one in memory with the one that is current in the LDAP directory), and generates modifications if necessary based on the
	 * configuration.
	 */
	@SuppressWarnings("deprecation")
	protected List<Modification> buildModifications(final AuthUserBean userInMemory, final AuthUserBean userInLdap) {
		// Each update helper from the base class receives the configured attribute name together
		// with the in-memory and stored values, and may append to modItems. The list order follows
		// the call order below.
		final List<Modification> modItems = new ArrayList<>();

		updateStringValue(modItems, getConfig().getAuthMethodAttribute(), userInMemory.getAuthMethod(), userInLdap.getAuthMethod());
		updateStringValue(modItems, getConfig().getNextAuthMethodAttribute(), userInMemory.getNextAuthMethod(), userInLdap.getNextAuthMethod());
		updateDateValue(modItems, getConfig().getAuthMigrationDateAttribute(), userInMemory.getAuthMigrationDate(), userInLdap.getAuthMigrationDate());
		updateIntValue(modItems, getConfig().getFailedLoginAttribute(), userInMemory.getFailedLogins(), userInLdap.getFailedLogins());
		updateIntValue(modItems, getConfig().getFailedLoginBeforeLatestSuccessfulLoginAttribute(), userInMemory
				.getFailedLoginsBeforeLatestSuccessfulLogin(), userInLdap.getFailedLoginsBeforeLatestSuccessfulLogin());
		updateStringValue(modItems, getConfig().getFailedTokenCountsAttribute(), userInMemory.getFailedTokenCounts(), userInLdap.getFailedTokenCounts());
		updateIntValue(modItems, getConfig().getTotalLoginsAttribute(), userInMemory.getTotalLogins(), userInLdap.getTotalLogins());
		updateIntValue(modItems, getConfig().getUnlockAttemptsAttribute(), userInMemory.getUnlockAttempts(), userInLdap.getUnlockAttempts());
		updateBooleanValue(modItems, getConfig().getSelfRegisteredAttribute(), userInMemory.isSelfRegistered(), userInLdap.isSelfRegistered());
		updateDateValue(modItems, getConfig().getSelfRegistrationDateAttribute(), userInMemory.getSelfRegistrationDate(),
				userInLdap.getSelfRegistrationDate());
		updateIntValue(modItems, getConfig().getChannelVerificationResendsAttribute(), userInMemory.getChannelVerificationResends(),
				userInLdap.getChannelVerificationResends());
		updateDateValue(modItems, getConfig().getLastGSIDDateAttribute(), userInMemory.getLastGlobalSessionIDUpdate(), userInLdap.getLastGlobalSessionIDUpdate());
		updateStringValue(modItems, getConfig().getLastGSIDValueAttribute(), userInMemory.getLastKnownGlobalSessionID(), userInLdap.getLastKnownGlobalSessionID());
		updateBooleanValue(modItems, getConfig().getSecretQuestionsEnabledAttribute(), userInMemory.isSecretQuestionsEnabled(),
				userInLdap.isSecretQuestionsEnabled());

		// With Active Directory lock handling on, convertToUser derives the lock state from the
		// entry, and the three lock attributes are not written here.
		if (!getConfig().isActiveDirectoryLockedFlagSupported()) {
			updateBooleanValue(modItems, getConfig().getLockedAttribute(), userInMemory.isLocked(), userInLdap.isLocked());
			updateStringValue(modItems, getConfig().getLockReasonAttribute(), userInMemory.getLockReason(), userInLdap.getLockReason());
			updateDateValue(modItems, getConfig().getLockDateAttribute(), userInMemory.getLockDate(), userInLdap.getLockDate());
		}
		// The directory holds a validity flag while the bean holds an invalid flag, so both sides
		// are negated: invalid=true is compared and written as valid=false. The validity dates are
		// also skipped when Active Directory disabled handling is on.
		if (!getConfig().isActiveDirectoryDisabledFlagSupported()) {
			updateBooleanValue(modItems, getConfig().getValidAttribute(), !userInMemory.getInvalidFlag(), !userInLdap.getInvalidFlag());
			updateDateValue(modItems, getConfig().getNotValidBeforeAttribute(), userInMemory.getValidFrom(), userInLdap.getValidFrom());
			updateDateValue(modItems, getConfig().getNotValidAfterAttribute(), userInMemory.getValidTo(), userInLdap.getValidTo());
		}

		// When Active Directory support for this flag is on, enforcement is read from the entry in
		// convertToUser, so no attribute is written for it here.
		if (!getConfig().isActiveDirectoryEnforcePasswordChangeFlagSupported()) {
			updateBooleanValue(modItems, getConfig().getForcePasswordChangeAttribute(), userInMemory.isPasswordChangeForced(),
					userInLdap.isPasswordChangeForced());
		}
		updateBooleanValue(modItems, getConfig().getOrderPasswordAttribute(), userInMemory.getOrderPasswordFlag(), userInLdap.getOrderPasswordFlag());
		updateStringValue(modItems, getConfig().getPasswordOrderUserAttribute(), userInMemory.getPasswordOrderUser(), userInLdap.getPasswordOrderUser());
		updateDateValue(modItems, getConfig().getPasswordOrderDateAttribute(), userInMemory.getPasswordOrderDate(), userInLdap.getPasswordOrderDate());

		updateDateValue(modItems, getConfig().getPasswordGenerationDateAttribute(), userInMemory.getPasswordGenerationDate(),
				userInLdap.getPasswordGenerationDate());
		updateDateValue(modItems, getConfig().getPasswordDeliveryDateAttribute(), userInMemory.getPasswordDeliveryDate(), userInLdap.getPasswordDeliveryDate());
		updateDateValue(modItems, getConfig().getLatestPasswordChangeDateAttribute(), userInMemory.getLatestPasswordChangeTimestamp(),
				userInLdap.getLatestPasswordChangeTimestamp());
		updateDateValue(modItems, getConfig().getNextEnforcedPasswordChangeDateAttribute(), userInMemory.getNextEnforcedChangeTimestamp(),
				userInLdap.getNextEnforcedChangeTimestamp());

		updateIntValue(modItems, getConfig().getFailedPasswordResetsAttribute(), userInMemory.getFailedPasswordResets(), userInLdap.getFailedPasswordResets());

		updateDateValue(modItems, getConfig().getLatestLoginAttemptAttribute(), userInMemory.getLatestLoginAttempt(), userInLdap.getLatestLoginAttempt());
		updateDateValue(modItems, getConfig().getLatestSuccessfulLoginAttribute(), userInMemory.getLatestSuccessfulLogin(),
				userInLdap.getLatestSuccessfulLogin());
		updateDateValue(modItems, getConfig().getSecondLatestSuccessfulLoginAttribute(), userInMemory.getSecondLatestSuccessfulLogin(),
				userInLdap.getSecondLatestSuccessfulLogin());
		updateDateValue(modItems, getConfig().getFirstLoginAttribute(), userInMemory.getFirstLogin(), userInLdap.getFirstLogin());
		updateDateValue(modItems, getConfig().getLatestUnlockAttemptAttribute(), userInMemory.getLatestUnlockAttempt(),
				userInLdap.getLatestUnlockAttempt());

		// The password is written only when a persister password attribute is configured, the
		// in-memory hash exists, and the stored hash is absent or differs by SecureComparison. A
		// null in-memory hash never removes the stored one.
		if (StringUtils.isNotBlank(getConfig().getPasswordAttributeForPersister())
				&& (userInMemory.getPasswordHash() != null && (userInLdap.getPasswordHash() == null || !SecureComparison.isEqual(userInMemory
						.getPasswordHash(), userInLdap.getPasswordHash())))) {
			// Three encodings: a string decoded with DEFAULT_BYTE_ENCODING_SCHEME; for Active
			// Directory-like handling, that string wrapped in double quotes and encoded with
			// LdapUtils.MSAD_PWD_ENCODING_SCHEME, so Secret1 is encoded as "Secret1" with its
			// quotes; otherwise the raw bytes. Each is a REPLACE of the whole attribute.
			if (getConfig().isPasswordAttributeIsString()) { // is the password attribute written as a string?
				modItems.add(new Modification(ModificationType.REPLACE, getConfig().getPasswordAttributeForPersister(), new String(
						userInMemory.getPasswordHash(), DEFAULT_BYTE_ENCODING_SCHEME)));
			} else {
				if (getConfig().isAdLikePasswordHandling()) {
					final byte[] adPasswordBytes = ("\"" + new String(userInMemory.getPasswordHash(), DEFAULT_BYTE_ENCODING_SCHEME) + "\"")
							.getBytes(LdapUtils.MSAD_PWD_ENCODING_SCHEME);
					modItems.add(new Modification(ModificationType.REPLACE, getConfig().getPasswordAttributeForPersister(), adPasswordBytes));
				} else {
					modItems.add(new Modification(ModificationType.REPLACE, getConfig().getPasswordAttributeForPersister(), userInMemory.getPasswordHash()));
				}
			}
		}
		// In USER_ROLES mode, roles are values of the roles attribute on the user entry, and the
		// diff becomes ADD and DELETE value modifications there. Static and filtered roles are
		// excluded, as in the group mode.
		if (getConfig().getRoleEditMode() == LdapUserPersisterConfig.RoleEditMode.USER_ROLES) {
			final Set<Role> effectiveUserInLdapRoles = removeStaticAndFilteredRoles(userInLdap.getRoles());
			final Set<Role> effectiveUserInMemoryRoles = removeStaticAndFilteredRoles(userInMemory.getRoles());

			final Set<Role> rolesToAdd = Sets.difference(effectiveUserInMemoryRoles, effectiveUserInLdapRoles);
			final Set<Role> rolesToRemove = Sets.difference(effectiveUserInLdapRoles, effectiveUserInMemoryRoles);
			modItems.addAll(getModificationsForRolesAttribute(rolesToAdd, ModificationType.ADD));
			modItems.addAll(getModificationsForRolesAttribute(rolesToRemove, ModificationType.DELETE));
		}

		// Context data comes last; the base class helper receives the configured attribute names
		// and both maps.
		updateContextDataContainer(modItems, getConfig().getContextDataAttributes(), userInMemory.getContextData(), userInLdap.getContextData());

		return modItems;
	}

	/**
	 * Returns a HashSet, so the per-role modifications come out in no fixed order; each one adds
	 * or deletes a single formatted role value.
	 */
	private Set<Modification> getModificationsForRolesAttribute(final Set<Role> rolesToModify, final ModificationType modType) {
		final Set<Modification> modItems = Sets.newHashSet();
		for (final Role role : rolesToModify) {
			modItems.add(new Modification(modType, getConfig().getRolesAttribute(), role.formatRole()));
		}

		return modItems;
	}

	/**
	 * Sequence: vetoable BeforeDeleteUserEvent with the name, search and conversion of the entry,
	 * choice of DN, deletion, then AfterDeleteUserEvent with the user as it was read. The user is
	 * loaded first so that the after-event and the DN template have its data.
	 */
	@Override
	public void deleteUser(final String username) throws NotFoundException, NotUniqueException, PersisterException {
		Objects.requireNonNull(username, "username must not be null");

		postVetoableEvent(new BeforeDeleteUserEvent(username));
		// DN of the entry to delete
		final String entryDn;
		final String entryDnFromSearchResult;
		final AuthUserBean u;

		try {
			final SearchResultEntry searchResult = getLdapEntryBySearch(getConfig().getConnectionPool(),
					getConfig().getSearchFilterWithUserIdToken().getFilterExpression(), USER_ID_NAME, username,
					getConfig().getSearchContexts());
			// we store both the DN from the search-request (in case we aren't using a special template for updated) and the
			// read-in user to use for notifying the observers (if nothing has gone wrong before)
			entryDnFromSearchResult = searchResult.getDN();
			u = convertToUser(searchResult);
		} catch (final LDAPException e) {
			throw new PersisterException("LDAP exception loading user: " + e.getMessage(), e);
		}

		// As in makeUserPersistent, a configured update DN template takes precedence over the
		// search result; here it is filled with the stored user's context data.
		if (StringUtils.isNotBlank(getConfig().getUpdateDnTemplate())) {
			entryDn = LdapUtils.createDnFromTemplate(getConfig().getUpdateDnTemplate(), USER_ID_NAME, username, u.getContextData());
		} else {
			entryDn = entryDnFromSearchResult;
		}

		deleteEntry(getConfig().getConnectionPool(), entryDn);
		userChangeEventBus.post(new AfterDeleteUserEvent(u));
	}

	/**
	 * Always reports false; nothing is searched or written.
	 */
	@Override
	public boolean undeleteUser(final String username) throws NotFoundException, NotUniqueException, PersisterException {
		// undeleting users is not supported by this persister
		return false;
	}

	/**
	 * Always throws, whatever the arguments.
	 */
	@Override
	public void changeUsername(final String oldUsername, final String newUsername)
			throws NotFoundException, NotUniqueException, PersisterException, NotImplementedException {
		throw new NotImplementedException("Method changeUsername not implemented for this Persister");
	}

	/**
	 * Builds the entry in memory, checks uniqueness, and creates the entry with all mapped
	 * attributes in one add; in ADDITIONAL_ROLES mode it then adds membership on the role entries.
	 * The DN template is the insert template, else the update template, else the insert fails
	 * before any LDAP access. The vetoable BeforeInsertUserEvent is posted before the template
	 * check.
	 */
	@Override
	public void insertUser(final PersistentUser persistentUser) throws NotUniqueException, PersisterException {
		Objects.requireNonNull(persistentUser, "persistentUser must not be null");
		if (! (persistentUser instanceof PersistentUserWithPassword)) {
			throw new PersisterException("This persister expects persistent users to be of type (or a subtype) " + PersistentUserWithPassword.class.getName());
		}
		final AuthUserBean user = AuthUserBeanImpl.convert(persistentUser);

		postVetoableEvent(new BeforeInsertUserEvent(user));
		final String username = user.getName();

		final String dnTemplate;
		if (StringUtils.isNotBlank(getConfig().getInsertDnTemplate())) {
			dnTemplate = getConfig().getInsertDnTemplate();
		} else {
			if (StringUtils.isNotBlank(getConfig().getUpdateDnTemplate())) {
				dnTemplate = getConfig().getUpdateDnTemplate();
			} else {
				throw new PersisterException("Cannot insert user \"" + username
						+ "\": Neither insert-dn-template nor update-dn-template is configured. Please review the configuration.");
			}
		}

		/**
		 *
		 * Checks the uniqueness of the user and then create it.
		 *
		 */
		try {
			// Used as an existence probe: a successful read means the name is taken. Only
			// NotFoundException leads to creation; NotUniqueException from several matches and
			// PersisterException propagate unchanged.
			getPersistentUserByName(username);
			throw new NotUniqueException("User with name \"" + username + "\" already exists.");

		} catch (final NotFoundException e) {

			// The new DN comes from the chosen template, filled with the user name and the
			// caller's context data.
			final String entryDn = LdapUtils.createDnFromTemplate(dnTemplate, USER_ID_NAME, username, persistentUser.getContextData());

			final Set<Attribute> attrs = Sets.newHashSet();
			// The objectClass values come from configuration.
			attrs.add(new Attribute("objectClass", getConfig().getInsertObjectClasses()));
			addStringValue(attrs, getConfig().getUseridAttribute(), username);

			// these have some default values, so we also set them if they are not set inside the user
			addIntValue(attrs, getConfig().getFailedLoginAttribute(), user.getFailedLogins());
			addIntValue(attrs, getConfig().getFailedLoginBeforeLatestSuccessfulLoginAttribute(), user.getFailedLoginsBeforeLatestSuccessfulLogin());
			addStringValue(attrs, getConfig().getFailedTokenCountsAttribute(), user.getFailedTokenCounts());
			addIntValue(attrs, getConfig().getTotalLoginsAttribute(), user.getTotalLogins());
			addIntValue(attrs, getConfig().getUnlockAttemptsAttribute(), user.getUnlockAttempts());
			// A blank auth method is replaced by the configured default on the user object itself,
			// so the AfterInsertUserEvent carries the defaulted values too.
			if (StringUtils.isBlank(user.getAuthMethod())) {
				user.setAuthMethod(getConfig().getDefaultAuthMethod());
			}
			addStringValue(attrs, getConfig().getAuthMethodAttribute(), user.getAuthMethod());
			if (StringUtils.isBlank(user.getNextAuthMethod())) {
				user.setNextAuthMethod(getConfig().getDefaultNextAuthMethod());
			}
			addStringValue(attrs, getConfig().getNextAuthMethodAttribute(), user.getNextAuthMethod());
			addDateValue(attrs, getConfig().getAuthMigrationDateAttribute(), user.getAuthMigrationDate());
			addBooleanValue(attrs, getConfig().getLockedAttribute(), user.isLocked());
			addStringValue(attrs, getConfig().getLockReasonAttribute(), user.getLockReason());
			addDateValue(attrs, getConfig().getLockDateAttribute(), user.getLockDate());
			// note the inversion of the (in)valid flags as the LDAP-attribute always is a "VALID" flag
			addBooleanValue(attrs, getConfig().getValidAttribute(), !user.getInvalidFlag());
			addDateValue(attrs, getConfig().getNotValidBeforeAttribute(), user.getValidFrom());
			addDateValue(attrs, getConfig().getNotValidAfterAttribute(), user.getValidTo());
			addBooleanValue(attrs, getConfig().getForcePasswordChangeAttribute(), user.isPasswordChangeForced());
			addBooleanValue(attrs, getConfig().getOrderPasswordAttribute(), user.getOrderPasswordFlag());
			addStringValue(attrs, getConfig().getPasswordOrderUserAttribute(), user.getPasswordOrderUser());

			addDateValue(attrs, getConfig().getPasswordOrderDateAttribute(), user.getPasswordOrderDate());
			addDateValue(attrs, getConfig().getPasswordGenerationDateAttribute(), user.getPasswordGenerationDate());
			addDateValue(attrs, getConfig().getPasswordDeliveryDateAttribute(), user.getPasswordDeliveryDate());
			addIntValue(attrs, getConfig().getFailedPasswordResetsAttribute(), user.getFailedPasswordResets());
			addDateValue(attrs, getConfig().getLatestPasswordChangeDateAttribute(), user.getLatestPasswordChangeTimestamp());
			addDateValue(attrs, getConfig().getNextEnforcedPasswordChangeDateAttribute(), user.getNextEnforcedChangeTimestamp());

			addDateValue(attrs, getConfig().getLatestLoginAttemptAttribute(), user.getLatestLoginAttempt());
			addDateValue(attrs, getConfig().getLatestSuccessfulLoginAttribute(), user.getLatestSuccessfulLogin());
			addDateValue(attrs, getConfig().getSecondLatestSuccessfulLoginAttribute(), user.getSecondLatestSuccessfulLogin());
			addDateValue(attrs, getConfig().getFirstLoginAttribute(), user.getFirstLogin());
			addDateValue(attrs, getConfig().getLatestUnlockAttemptAttribute(), user.getLatestUnlockAttempt());

			addBooleanValue(attrs, getConfig().getSelfRegisteredAttribute(), user.isSelfRegistered());
			addDateValue(attrs, getConfig().getSelfRegistrationDateAttribute(), user.getSelfRegistrationDate());

			addIntValue(attrs, getConfig().getChannelVerificationResendsAttribute(), user.getChannelVerificationResends());
			addStringValue(attrs, getConfig().getLastGSIDValueAttribute(), user.getLastKnownGlobalSessionID());
			addDateValue(attrs, getConfig().getLastGSIDDateAttribute(), user.getLastGlobalSessionIDUpdate());
			addBooleanValue(attrs, getConfig().getSecretQuestionsEnabledAttribute(), user.isSecretQuestionsEnabled());

			// Same three encodings as in buildModifications, without a comparison because nothing
			// is stored yet; a null hash adds no password attribute.
			if (StringUtils.isNotBlank(getConfig().getPasswordAttributeForPersister()) && (user.getPasswordHash() != null)) {
				if (getConfig().isPasswordAttributeIsString()) { // is the password attribute written as a string?
					attrs.add(new Attribute(getConfig().getPasswordAttributeForPersister(), new String(user.getPasswordHash(),
							DEFAULT_BYTE_ENCODING_SCHEME)));
				} else {
					if (getConfig().isAdLikePasswordHandling()) {
						final byte[] adPasswordBytes = ("\"" + new String(user.getPasswordHash(), DEFAULT_BYTE_ENCODING_SCHEME) + "\"")
								.getBytes(LdapUtils.MSAD_PWD_ENCODING_SCHEME);
						attrs.add(new Attribute(getConfig().getPasswordAttributeForPersister(), adPasswordBytes));
					} else {
						attrs.add(new Attribute(getConfig().getPasswordAttributeForPersister(), user.getPasswordHash()));
					}
				}
			}

			// Every role on the bean is written in its formatted form; the static-role and filter
			// removal used on update is not applied here.
			addStringListValue(attrs, getConfig().getRolesAttribute(), user.getRoles().stream().map(Role::formatRole).toList());

			// Each configured context data attribute is mapped by the runtime type of its value.
			// Date, Integer, Boolean and byte[] use the typed helpers; a Collection becomes one
			// string per element, so [1, 2] is written as the values 1 and 2; anything else is
			// written via toString(). Null values and read-only attributes are skipped.
			for (final String attributeName : getConfig().getContextDataAttributes()) {
				if (isReadOnlyAttribute(attributeName)) {
					continue; // A read-only attribute can never be modified
				}
				final Object value = user.getContextDataValue(attributeName);
				if (value != null) {
					if (value instanceof final Date date) {
						addDateValue(attrs, attributeName, date);
					} else if (value instanceof final Integer integer) {
						addIntValue(attrs, attributeName, integer);
					} else if (value instanceof final Boolean aBoolean) {
						addBooleanValue(attrs, attributeName, aBoolean);
					} else if (value instanceof final byte[] bytes) {
						addBinaryValue(attrs, attributeName, bytes);
					} else if (value instanceof Collection) {
						final List<String> stringList = ((Collection<?>) value).stream().map(Objects::toString).collect(Collectors.toList());
						addStringListValue(attrs, attributeName, stringList);
					} else {
						addStringValue(attrs, attributeName, value.toString());
					}
				}
			}

			// Additional insert data may only add new attribute names. A name already set above,
			// compared case-sensitively with equals, raises IllegalStateException before the entry
			// is created.
			for (final LdapAttribute attributeConfig : getConfig().getAdditionalInsertData()) {
				final Attribute additionalAttribute = attributeConfig.getAttribute();

				if (attrs.stream().anyMatch(a -> a.getName().equals(additionalAttribute.getName()))) {
					throw new IllegalStateException("An attribute with name \"" + additionalAttribute.getName() +
							"\" has already been set and can not also be used as additional insert data.");
				} else {
					attrs.add(additionalAttribute);
				}
			}

			// Role group membership can only be added after this point, because it references the
			// DN of the newly created entry.
			createEntry(getConfig().getConnectionPool(), entryDn, attrs);

			if (isRoleGroupEditable()) {
				// Optional.empty() makes every effective role an addition.
				final List<ModifyRequest> modRequests = new ArrayList<>(getRoleUpdateModifications(user, Optional.empty(), entryDn));
				applyModificationRequests(modRequests);
			}

			userChangeEventBus.post(new AfterInsertUserEvent(user));
		}
	}

	/**
	 * Lists ids through a paged search over the search contexts, using the iterator filter and
	 * reading the user id attribute.
	 */
	@Override
	public List<String> getAllUserIds() throws PersisterException {
		try {
			return getIdsBySearch(getConfig().getConnectionPool(), getConfig().getUseridAttribute(), getConfig().getSearchContexts(),
					getIteratorSearchFilter(), getConfig().getSearchResultPageSize());
		} catch (final LDAPException e) {
			LOG.error(LogTypes.TRACE_MESSAGE, "getAllUserIds() - LDAP exception", e);
			throw new PersisterException("LDAP error: " + e.getMessage(), e);
		}
	}

	/**
	 * Falls back to listing all ids when the value is null or empty, or when there is nothing to
	 * search (user id excluded and no columns given). Otherwise one filter per searched attribute
	 * is ORed, and the result is ANDed with the iterator filter. Example: value ann, includeUserId
	 * true, column mail and a non-EXACT strategy give (&(iterator)(|(id=*ann*)(mail=*ann*))),
	 * where id stands for the configured user id attribute.
	 */
	@Override
	public List<String> getMatchingUserIds(final String[] contextDataCols, final String value, final SearchStrategy strategy,
			final boolean includeUserId) throws PersisterException {
		// Return all user ids when nothing to search for
		if ((!includeUserId && (contextDataCols == null || contextDataCols.length == 0)) || value == null || value.isEmpty()) {
			return getAllUserIds();
		}

		final List<Filter> filtersToOr = new ArrayList<>();

		if (includeUserId) {
			// EXACT, or substring search suppressed by configuration, gives an equality filter.
			// Otherwise the value is the single middle component of a substring filter, so it
			// matches anywhere in the attribute.
			if ((SearchStrategy.EXACT == strategy) || getConfig().isSuppressSubstringSearch()) {
				filtersToOr.add(Filter.createEqualityFilter(getConfig().getUseridAttribute(), value));
			} else { // the substring filter escapes the value
				filtersToOr.add(Filter.createSubstringFilter(getConfig().getUseridAttribute(), null, new String[] { value }, null));
			}
		}

		if (contextDataCols != null) {
			for (final String contextDataCol : contextDataCols) {
				if ((SearchStrategy.EXACT == strategy) || getConfig().isSuppressSubstringSearch()) {
					filtersToOr.add(Filter.createEqualityFilter(contextDataCol, value));
				} else { // the substring filter escapes the value
					filtersToOr.add(Filter.createSubstringFilter(contextDataCol, null, new String[] { value }, null));
				}
			}
		}

		final Filter filter;
		// Without an iterator filter, the OR filter is used alone.
		if (getIteratorSearchFilter() != null) {
			filter = Filter.createANDFilter(getIteratorSearchFilter(), Filter.createORFilter(filtersToOr));
		} else {
			filter = Filter.createORFilter(filtersToOr);
		}
		try {
			return getIdsBySearch(getConfig().getConnectionPool(), getConfig().getUseridAttribute(), getConfig().getSearchContexts(), filter, getConfig()
					.getSearchResultPageSize());
		} catch (final LDAPException e) {
			LOG.error(LogTypes.TRACE_MESSAGE, "getMatchingUserIds() - LDAP exception", e);
			throw new PersisterException("LDAP exception: " + e.getMessage(), e);
		}
	}

	/*
	 * Recursively determine all nested roles of a role by iterating through the roles attribute of roles (either all or only top-level)
	 * until the given resolution depth has been reached. If the role has no such attribute, an empty set is returned.
	 */
	private Set<String> getNestedRoles(final String roleDN, final int resolutionDepth) {
		final Set<String> allNestedRoles = Sets.newHashSet();
		// The depth counter bounds the recursion, which also ends cycles such as two roles listing
		// each other.
		if (resolutionDepth < 1) {
			return allNestedRoles;
		}

		try {
			// Role values are treated as DNs and fetched directly; a missing entry or a missing
			// roles attribute ends that branch.
			final SearchResultEntry role = getConfig().getConnectionPool().getEntry(roleDN);
			if (role == null) {
				return allNestedRoles; // No entry for that role, hence no member roles
			}

			final String[] memberRoles = role.getAttributeValues(getConfig().getRolesAttribute());
			if (memberRoles == null) {
				return allNestedRoles; // No further member roles for that role
			}

			// Trace with depth 2, where R1 lists R2 and R2 lists R3: the call for R2 at depth 1
			// fetches R2 and recurses for R3 at depth 0, which returns empty; it then collects R3
			// and returns {R2, R3}. In top-only mode R2 is dropped because its nested set is not
			// empty, which leaves {R3}.
			for (final String currentMemberRole : memberRoles) {
				final Set<String> nestedRoles = getNestedRoles(currentMemberRole, resolutionDepth - 1);

				allNestedRoles.addAll(nestedRoles);
				if (getConfig().isRolesNestedResolutionTopOnly()) {
					if (nestedRoles.isEmpty()) {
						allNestedRoles.add(currentMemberRole);
					}
				} else {
					allNestedRoles.add(currentMemberRole);
				}
			}
		} catch (final LDAPException e) {
			// LDAP errors are logged and not rethrown; whatever was collected before the failure
			// is returned, so one unreadable role does not fail the user read.
			LOG.error(LogTypes.TRACE_MESSAGE, "LDAP exception when loading nested roles of role \"" + roleDN + "\".", e);
		}

		return allNestedRoles;
	}


	@Override
	public int getEfficientUserCountLimit() {
		// Returns the fixed limit of 10000.
		return LICENSE_USER_COUNTING_LIMIT;
	}

	@Override
	public int countLicenseRelevantUsers() throws PersisterException {
		final Filter filter;

		// The configured user count filter is ANDed with the iterator filter; without it, the
		// iterator filter alone selects the users to count.
		if (getConfig().getUserCountSearchFilter() != null) {
			filter = Filter.createANDFilter(getConfig().getUserCountSearchFilter().getFilter(), getIteratorSearchFilter());
		} else {
			filter = getIteratorSearchFilter();
		}
		return countIdsBySearch(getConfig().getConnectionPool(), getConfig().getUseridAttribute(), getConfig().getSearchContexts(), filter, getConfig()
				.getSearchResultPageSize());
	}

	/**
	 * Convert a 'read user' search result into a user object, updating the bean's name and password properties accordingly. Also updates the bean's
	 * roles, locked, and invalid manageably values, and sets up the bean's failed logins (and timestamp), as well as the failed token counts, total
	 * logins, delivery dates and context data.
	 *
	 * @param ldapUserEntry
	 *          the LDAP entry as returned by a user read.
	 * @return user as bean so it can be persisted
	 */
	protected AuthUserBeanImpl convertToUser(SearchResultEntry ldapUserEntry) {
		final String ldapUserId = LdapUtils.readString(ldapUserEntry, getConfig().getUseridAttribute(), null);

		final byte[] ldapPasswd;
		// Without a configured password attribute the bean gets a null hash.
		if (StringUtils.isNotBlank(getConfig().getPasswordAttributeForPersister())) {
			if (getConfig().isPasswordAttributeIsString()) { // is the password attribute stored as a string?
				final String pwdAttrString = ldapUserEntry.getAttributeValue(getConfig().getPasswordAttributeForPersister());
				ldapPasswd = pwdAttrString != null ? pwdAttrString.getBytes(DEFAULT_BYTE_ENCODING_SCHEME) : null;
			} else { // no: read the raw bytes
				ldapPasswd = ldapUserEntry.getAttributeValueBytes(getConfig().getPasswordAttributeForPersister());
			}
		} else {
			ldapPasswd = null;
		}

		// Roles come from the user's roles attribute; with a nested resolution depth above zero,
		// each one is expanded through getNestedRoles. Example: user role R1 with nested roles
		// {R2, R3} gives {R1, R2, R3}; in top-only mode it gives only {R3}, because R1 itself has
		// nested roles.
		final String[] localRoles = LdapUtils.readStringList(ldapUserEntry, getConfig().getRolesAttribute(), new String[0]);
		final Set<String> allRoles = Sets.newHashSet();
		if (getConfig().getRolesNestedResolutionDepth() > 0) {
			for (String role : localRoles) {
				final Set<String> nestedRoles = getNestedRoles(role, getConfig().getRolesNestedResolutionDepth());

				allRoles.addAll(nestedRoles);
				if (getConfig().isRolesNestedResolutionTopOnly()) {
					if (nestedRoles.isEmpty()) {
						allRoles.add(role);
					}
				} else {
					allRoles.add(role);
				}
			}
		} else {
			allRoles.addAll(Arrays.asList(localRoles));
		}

		final String[] allRolesArray = allRoles.toArray(String[]::new);
		// After nesting, each role is replaced by what LdapUtils.getRdnFromDn returns for the
		// configured RDN name. Only then do the role filters run in filterRoles, so filter
		// patterns see the converted names.
		if (StringUtils.isNotBlank(getConfig().getRolesAttributeRdn())) {
			final String rdn = getConfig().getRolesAttributeRdn();
			for (int i = 0; i < allRolesArray.length; i++) {
				allRolesArray[i] = LdapUtils.getRdnFromDn(allRolesArray[i], rdn);
			}
		}

		// The constructor's values serve as defaults. Most reads below pass the bean's current
		// value, so an absent attribute keeps it; a few pass null or false explicitly instead.
		final AuthUserBeanImpl user = new AuthUserBeanImpl(ldapUserId, filterRoles(allRolesArray), ldapPasswd);

		// In Active Directory mode the flag is derived from the entry by the base class instead of
		// read from the configured attribute.
		if (getConfig().isActiveDirectoryEnforcePasswordChangeFlagSupported()) {
			user.setPasswordChangeForced(isActiveDirectoryPasswordChangeEnforced(ldapUserEntry));
		} else {
			user.setPasswordChangeForced(LdapUtils.readBoolean(ldapUserEntry, getConfig().getForcePasswordChangeAttribute(), user.isPasswordChangeForced()));
		}

		user.setOrderPasswordFlag(LdapUtils.readBoolean(ldapUserEntry, getConfig().getOrderPasswordAttribute(), user.getOrderPasswordFlag()));
		user.setPasswordOrderUser(LdapUtils.readString(ldapUserEntry, getConfig().getPasswordOrderUserAttribute(), null));
		user.setPasswordOrderDate(readDate(ldapUserEntry, getConfig().getPasswordOrderDateAttribute(), null));

		user.setPasswordGenerationDate(readDate(ldapUserEntry, getConfig().getPasswordGenerationDateAttribute(), user.getPasswordGenerationDate()));
		user.setPasswordDeliveryDate(readDate(ldapUserEntry, getConfig().getPasswordDeliveryDateAttribute(), user.getPasswordDeliveryDate()));
		user.setLatestPasswordChangeTimestamp(readDate(ldapUserEntry, getConfig().getLatestPasswordChangeDateAttribute(), user
				.getLatestPasswordChangeTimestamp()));
		user.setNextEnforcedPasswordChangeTimestamp(readDate(ldapUserEntry, getConfig().getNextEnforcedPasswordChangeDateAttribute(), user
				.getNextEnforcedChangeTimestamp()));
		user.setFailedPasswordResets(LdapUtils.readInt(ldapUserEntry, getConfig().getFailedPasswordResetsAttribute(), user.getFailedPasswordResets()));

		// update default auth methods only, if they are read from the LDAP directory. Otherwise, evaluate user.getAuthMethod() for the auth method
		// and user.getNextAuthMethod() for the next auth method.
		user.setAuthMethod(LdapUtils.readString(ldapUserEntry, getConfig().getAuthMethodAttribute(), user.getAuthMethod()));
		user.setNextAuthMethod(LdapUtils.readString(ldapUserEntry, getConfig().getNextAuthMethodAttribute(), user.getNextAuthMethod()));
		user.setAuthMigrationDate(readDate(ldapUserEntry, getConfig().getAuthMigrationDateAttribute(), user.getAuthMigrationDate()));

		if (getConfig().isActiveDirectoryLockedFlagSupported()) {
			user.setLocked(isAccountActiveDirectoryLocked(ldapUserEntry));
		} else {
			user.setLocked(LdapUtils.readBoolean(ldapUserEntry, getConfig().getLockedAttribute(), user.isLocked()));
			user.setLockReason(LdapUtils.readString(ldapUserEntry, getConfig().getLockReasonAttribute(), user.getLockReason()));
			user.setLockDate(readDate(ldapUserEntry, getConfig().getLockDateAttribute(), user.getLockDate()));
		}

		if (getConfig().isActiveDirectoryDisabledFlagSupported()) {
			user.setInvalidFlag(isAccountActiveDirectoryDisabled(ldapUserEntry));
		} else {
			// The stored attribute is a validity flag, so it is negated both in the default and in
			// the result: a stored TRUE gives an invalid flag of false.
			user.setInvalidFlag(!LdapUtils.readBoolean(ldapUserEntry, getConfig().getValidAttribute(), !user.getInvalidFlag()));
			user.setValidTo(readDate(ldapUserEntry, getConfig().getNotValidAfterAttribute(), null));
			user.setValidFrom(readDate(ldapUserEntry, getConfig().getNotValidBeforeAttribute(), null));
		}

		user.setFailedLogins(LdapUtils.readInt(ldapUserEntry, getConfig().getFailedLoginAttribute(), user.getFailedLogins()));
		user.setFailedLoginsBeforeLatestSuccessfulLogin(LdapUtils.readInt(ldapUserEntry, getConfig()
				.getFailedLoginBeforeLatestSuccessfulLoginAttribute(), user.getFailedLoginsBeforeLatestSuccessfulLogin()));
		user.setFailedTokenCounts(LdapUtils.readString(ldapUserEntry, getConfig().getFailedTokenCountsAttribute(), user.getFailedTokenCounts()));
		user.setTotalLogins(LdapUtils.readInt(ldapUserEntry, getConfig().getTotalLoginsAttribute(), user.getTotalLogins()));
		user.setLatestLoginAttempt(readDate(ldapUserEntry, getConfig().getLatestLoginAttemptAttribute(), user.getLatestLoginAttempt()));
		user.setLatestSuccessfulLogin(readDate(ldapUserEntry, getConfig().getLatestSuccessfulLoginAttribute(), user.getLatestSuccessfulLogin()));
		user.setSecondLatestSuccessfulLogin(readDate(ldapUserEntry, getConfig().getSecondLatestSuccessfulLoginAttribute(), user
				.getSecondLatestSuccessfulLogin()));
		user.setFirstLogin(readDate(ldapUserEntry, getConfig().getFirstLoginAttribute(), user.getFirstLogin()));

		user.setUnlockAttempts(LdapUtils.readInt(ldapUserEntry, getConfig().getUnlockAttemptsAttribute(), user.getUnlockAttempts()));
		user.setLatestUnlockAttempt(readDate(ldapUserEntry, getConfig().getLatestUnlockAttemptAttribute(), user.getLatestUnlockAttempt()));

		// Self-registration defaults to false rather than to the bean's current value.
		user.setSelfRegistered(LdapUtils.readBoolean(ldapUserEntry, getConfig().getSelfRegisteredAttribute(), false));
		user.setChannelVerificationResends(LdapUtils.readInt(ldapUserEntry, getConfig().getChannelVerificationResendsAttribute(), user
				.getChannelVerificationResends()));
		user.setLastGlobalSessionIDUpdate(readDate(ldapUserEntry, getConfig().getLastGSIDDateAttribute(), user.getLastGlobalSessionIDUpdate()));
		user.setLastKnownGlobalSessionID(LdapUtils.readString(ldapUserEntry, getConfig().getLastGSIDValueAttribute(), user.getLastKnownGlobalSessionID()));
		user.setSecretQuestionsEnabled(LdapUtils.readBoolean(ldapUserEntry, getConfig().getSecretQuestionsEnabledAttribute(), user.isSecretQuestionsEnabled()));

		user.setSelfRegistrationDate(readDate(ldapUserEntry, getConfig().getSelfRegistrationDateAttribute(), null));

		// Keeps only the delivery dates that were found; with no attribute list configured, the
		// bean's delivery dates are left untouched.
		getDeliveryDatesOfOtherCredentials(ldapUserEntry, user);

		// Copies the context data into a mutable map for readContextData to fill, then puts all of
		// it back into the bean.
		final Map<String, Object> mutableContextData = new HashMap<>(user.getContextData());
		readContextData(mutableContextData, ldapUserEntry, getConfig().getContextDataAttributes());
		user.putAllContextData(mutableContextData);

		// Optionally stores the entry DN under a configured context data key.
		if (StringUtils.isNotBlank(getConfig().getUserDNContextDataAttribute())) {
			user.putContextDataValue(getConfig().getUserDNContextDataAttribute(), ldapUserEntry.getDN());
		}

		return user;
	}

	private void getDeliveryDatesOfOtherCredentials(final SearchResultEntry ldapUserEntry, final AuthUserBeanImpl user) {
		if (getConfig().getOtherCredentialsDeliveryTimestampAttributes() != null) {

			final List<Date> otherCredDeliveryDates = new ArrayList<>();
			for (final String tsAttr : getConfig().getOtherCredentialsDeliveryTimestampAttributes()) {
				final Date credDate = readDate(ldapUserEntry, tsAttr, null);
				if (credDate != null) {
					otherCredDeliveryDates.add(credDate);
				}
			}
			user.setOtherCredentialsDeliveryDates(otherCredDeliveryDates.toArray(new Date[0]));
		}
	}

	private Set<String> getAdditionalUserRoles(final String userId, final String dn, final Map<String, Object> contextMap)
			throws LDAPSearchException {
		// Validate rejects a null or empty userId or DN, and a null context map throws
		// NullPointerException.
		Validate.notEmpty(userId, "user id is empty");
		Validate.notEmpty(dn, "DN is empty");
		Objects.requireNonNull(contextMap, "context map is null");
		// call the external ldap server and do a fetch
		if (StringUtils.isNotBlank(getConfig().getRolesSearchBase())) {
			final String query = createRolesSearchFilter(userId, dn, contextMap);

			LOG.debug("getAdditionalUserRoles() - searching context: " + getConfig().getRolesSearchBase()
					+ ", level: " + getConfig().getRolesSearchLevel().name() + ", query: " + query);

			final SearchResult searchResults = getConfig().getConnectionPool().search(
					getConfig().getRolesSearchBase(), getConfig().getRolesSearchLevel().getSearchScope(), query, getConfig().getRolesSearchAttribute());
			final Set<String> rolesSet = Sets.newHashSet();
			for (final SearchResultEntry entry : searchResults.getSearchEntries()) {
				for (final Attribute attr : entry.getAttributes()) {
					rolesSet.addAll(Arrays.stream(attr.getValues()).toList());
				}
			}
			return rolesSet;
		}
		return Sets.newHashSet();
	}

	private String createRolesSearchFilter(final String userId, final String dn, final Map<String, Object> contextMap) {
		final Map<String, Object> rolesMap = Maps.newHashMap();
		rolesMap.put(USER_ID_NAME, userId);
		rolesMap.put(DN_NAME, dn);
		// Context data is put after the userId and DN keys, so a context entry with the same key
		// replaces them in the filter.
		rolesMap.putAll(contextMap);
		return LdapUtils.replacePlaceholderInLdapQuery(getConfig().getRolesSearchFilter(), rolesMap);
	}

	/**
	 * Uses the configured iterator filter, or the base class default when none is configured.
	 */
	private Filter getIteratorSearchFilter() {
		if (getConfig().getIteratorSearchFilter() != null) {
			return getConfig().getIteratorSearchFilter().getFilter();
		}
		return getDefaultFilter();
	}

	/**
	 * Counts users matching the caller's filter, restricted by createInternalFilter to what the
	 * iterator filter selects.
	 */
	int countMatchingUsers(final Filter filter) throws LDAPException {
		final Filter internalFilter = createInternalFilter(filter);
		return countIdsBySearch(getConfig().getConnectionPool(), getConfig().getUseridAttribute(), getConfig().getSearchContexts(), internalFilter,
				getConfig()
						.getSearchResultPageSize());
	}

	/**
	 * Streams entries carrying only the requested attributes, paged like the id searches.
	 */
	Stream<SearchResultEntry> getLdapEntriesBySearch(final List<String> attributes, final Filter filter) {
		final Filter internalFilter = createInternalFilter(filter);
		return getLdapEntriesBySearch(getConfig().getConnectionPool(), attributes, getConfig().getSearchContexts(), internalFilter, getConfig()
				.getSearchResultPageSize());
	}

	private Filter createInternalFilter(final Filter filter) {
		// A null caller filter means the iterator filter alone; otherwise an entry must match both
		// filters.
		if (filter == null) {
			return getIteratorSearchFilter();
		}

		return Filter.createANDFilter(getIteratorSearchFilter(), filter);
	}

	/**
	 * All settings are read through this method on each use, so a subclass can supply a different
	 * configuration.
	 */
	protected LdapUserPersisterConfig getConfig() {
		return config;
	}

	@Deprecated
	protected String getUseridAttribute() {
		return getConfig().getUseridAttribute();
	}

	private void postVetoableEvent(final VetoableEvent event) throws PersisterException {
		// Relies on synchronous delivery: when post returns, every listener has seen the event and
		// may have vetoed it. A veto becomes a PersisterException, and the caller then does
		// nothing further.
		userChangeEventBus.post(event);
		if (event.isVetoed()) {
			throw new PersisterException("VetoableEvent has been vetoed.");
		}
	}

	@Override
	protected boolean isGUIDAttribute(final String attributeName) {
		// Matches objectGUID ignoring case, and only when the configuration adds it to the context
		// data.
		return getConfig().isObjectGuidAddedToContextData() && "objectGUID".equalsIgnoreCase(attributeName);
	}

	@Override
	protected boolean isImmutableIDAttribute(final String attributeName) {
		// Matches ImmutableID ignoring case, and only when the configuration adds it to the
		// context data.
		return getConfig().isImmutableIdAddedToContextData() && "ImmutableID".equalsIgnoreCase(attributeName);
	}

}
