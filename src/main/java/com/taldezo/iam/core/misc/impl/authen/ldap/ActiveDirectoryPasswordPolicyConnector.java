/*
 * Finds the password policy that applies to one directory user by reading over a pooled LDAP
 * connection. getPolicyForUser looks the user up by name under each configured search base. It
 * then takes the first source that applies: the single PSO named on the user, the PSO DNs applied
 * to the user compared by precedence, or the user's group memberships matched against each PSO's
 * applies-to list. If the user is missing, ambiguous or yields no policy, it reads the domain
 * object's own settings instead. The LDS flag picks the ActiveDirectory variant that reads every
 * attribute, and LDAP or other exceptions are logged and give a null result.
 */
package com.taldezo.iam.core.misc.impl.authen.ldap;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.core.misc.impl.activedirectory.ActiveDirectory;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.ldap.LdapSearchFilter;
import com.taldezo.iam.core.misc.util.ldap.PoolingLDAPInterface;
import com.taldezo.iam.core.misc.util.ldap.SearchScope;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class can search for a password policy on the active directory. For doing that
 * a privileged LDAP connection is needed when (e.g. a admin / service
 * account). The privileged LDAP connection should be configured via the
 * {@code connectionPool} parameter.
 */
@Plugin(description = "This plugin retrieves a Password Policy Object (PSO) for a specific user from an Active Directory (AD) via the configured LDAP connection.")
@Groups(groupSequence = { "Basic Settings", "Advanced Settings" }, openGroups = { "Basic Settings" })
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ActiveDirectoryPasswordPolicyConnector {
	private static final ELogger LOG = ELoggerFactory.getLogger(ActiveDirectoryPasswordPolicyConnector.class);

	// Every directory read in this class goes through this pool and it is never null-checked, so
	// it must be set before getPolicyForUser is called.
	@PluginProperty(description = "The settings used to talk to the LDAP directory (or active directory).",
			optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private PoolingLDAPInterface connectionPool;

	// Read with getEntry only as the fallback source; if no entry exists at this DN the caller
	// gets null instead of a policy.
	@StringProperty(description = "The distinguished name (DN) of the domain the active directory schema.",
			exampleValues = "dc=example, dc=org",
			optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String domainDN;

	// Search base for the subtree PSO searches of the two precedence paths; the resultant-PSO path
	// fetches its entry by DN and does not use it.
	@StringProperty(description = "The distinguished name (DN) of the Password Settings Container (PSC) in the active directory schema.",
			exampleValues = "cn=Password Settings Container, cn=System, dc=example, dc=org",
			optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String passwordSettingsContainerDN;

	// Passed directly to createEqualityFilter in findUser, so it names the attribute that must
	// equal the login name.
	@StringProperty(description = "The name of the attribute that holds the user id.",
			optional = true,
			defaultValue = "sAMAccountName",
			suggestedValues = { "cn", "sAMAccountName", "userPrincipalName" },
			displayName = "Username Attribute")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String userIdAttributeName;

	// findUser walks these in list order without a null check; an empty list runs no search and
	// ends in NotFoundException, which leads to the domain fallback.
	@StringListProperty(description = "Defines a list of search contexts (search trees with search levels) to use when looking for users. The search contexts are used in the defined order. If left unconfigured sensible defaults apply.",
			optional = true,
			exampleElements = "CN=Users,DC=company,DC=local",
			displayName = "User Search Bases")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private List<String> searchBases;

	// Applies only to the user search; PSO searches below the container always use SUBTREE.
	@EnumProperty(description = "Specifies whether the search should also recurse down the subtrees of the search base nodes or only the direct children nodes of the search base nodes should be searched."
			+ "<p>\tValid values are <code>SUB</code> and <code>ONE</code>.</p>",
			optional = true,
			displayName = "User Search Scope",
			defaultValue = "SUBTREE")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private SearchScope searchScope;

	// Read only through getSearchFilter; a non-null value is ANDed with the username filter, e.g.
	// (objectClass=person) with user jdoe and attribute sAMAccountName becomes
	// (&(objectClass=person)(sAMAccountName=jdoe)).
	@StringProperty(description = "The additional LDAP search filter expression used when searching the user to check the password for. "
			+ "This filter is <b>automatically combined</b> (by a logical and) with a username filter based on the Username Attribute name. "
			+ "<p>The format and interpretation of filter follows RFC 2254.</p>",
			displayName = "User Search Filter",
			defaultValue = "(objectClass=person)",
			optional = true,
			isMultiLineText = true,
			exampleValues = "(objectClass=person)")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String searchFilter;

	// Switches adMode, which decides how each attribute on users, PSOs and the domain is read.
	@BooleanProperty(description = "Activates the AD LDS mode of operation (\"Lightweight Directory Services\")",
			defaultValue = "false",
			optional = true,
			displayName = "LDS Mode")
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean adLdsMode;

	// Called anew for every attribute read, so it always reflects the current flag value.
	private ActiveDirectory adMode() {
		if (adLdsMode) {
			return ActiveDirectory.LDS;
		}
		return ActiveDirectory.DS;
	}

	// Returns a user-specific PSO when one is found, otherwise the domain policy, and null when
	// the domain entry is absent or an exception occurs.
	public ADPasswordSettingsObject getPolicyForUser(AuthUserBean userData) {
		try {
			ADPasswordSettingsObject adPolicy = null;
			SearchResultEntry user;
			// A null bean skips the lookup entirely and goes straight to the domain policy.
			if (userData != null) {
				try {
					user = findUser(userData.getName());
				} catch (NotFoundException ex) {
					LOG.error(LogTypes.SERVER_INFO_SYS, "No user with username = \"" + userData.getName() + "\" can be found on the active directory.");
					user = null;
				} catch (NotUniqueException ex) {
					LOG.error(LogTypes.SERVER_INFO_SYS, "Expected to find only one user with username = \"" + userData.getName() + "\", instead found: several users with the same username.");
					user = null;
				}
				adPolicy = getPolicyBasedOnUserAttribute(user);
			}
			// A user-level miss still costs one more LDAP read for the domain entry.
			return adPolicy == null ? getDefaultDomainPolicy() : adPolicy;
		} catch (LDAPException e) {
			LOG.error(LogTypes.SERVER_INFO_SYS, "Error loading user or finding policy: " + e.getMessage(), e);
		} catch (Exception e) {
			LOG.error(LogTypes.SERVER_INFO_SYS, "Unexpected exception: " + e.getMessage(), e);
		}
		// Reached only after one of the catch blocks, because the try block always returns.
		LOG.error(LogTypes.SERVER_INFO_SYS, "Tried to get password policy for user but failed unexpected. Leaving returning null.");
		return null;
	}

	// The checks run in a fixed order and only the first attribute present on the user is used;
	// the later paths are not consulted even if the earlier one yields nothing.
	private ADPasswordSettingsObject getPolicyBasedOnUserAttribute(SearchResultEntry user) throws LDAPException, LDAPSearchException {
		ADPasswordSettingsObject adPolicy = null;
		if (user != null) {
			if (adMode().hasMsdsResultantPso(user)) {
				adPolicy = getPolicyByDN(user);
			} else if (adMode().hasMsdsPsoApplied(user)) {
				adPolicy = getPolicyByDNAndPrecedence(user);
			} else if (adMode().hasMemberOf(user)) {
				adPolicy = getPolicyByPrecedence(user);
			}
		}
		return adPolicy;
	}

	// Throws NotUniqueException as soon as the running total of hits across bases passes one, and
	// NotFoundException when no base returns a hit.
	private SearchResultEntry findUser(String userId) throws LDAPException, NotUniqueException, NotFoundException {
		Objects.requireNonNull(userId, "The argument userId must not be null.");
		Filter filter;
		// The filter is null-checked through the getter, so whatever getSearchFilter returns
		// decides whether the extra filter is used.
		if (getSearchFilter() == null) {
			filter = Filter.createEqualityFilter(userIdAttributeName, userId);
		} else {
			filter = Filter.createANDFilter(
					Filter.create(getSearchFilter()),
					Filter.createEqualityFilter(userIdAttributeName, userId));
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("findUser() - searching user in AD below nodes [" + Joiner.on(", ").join(searchBases)
					+ "], scope=\"" + searchScope.name() + "\", query=\"" + filter.toString() + "\"");
		}
		final List<SearchResultEntry> allEntries = new ArrayList<>();
		for (final String searchBase : searchBases) {
			// An empty attribute array asks the server for all user attributes, which the later
			// adMode checks read from the returned entry.
			SearchRequest req = new SearchRequest(searchBase, searchScope.getScope(), filter, new String[0]);
			SearchResult result = connectionPool.search(req);
			allEntries.addAll(result.getSearchEntries());
			// Uniqueness is counted across bases: one hit under the first base plus one under the
			// second throws, even though each base alone has a single hit.
			if (allEntries.size() > 1) {
				throw new NotUniqueException("User ID \"" + userId + "\" not unique.");
			}
		}
		if (allEntries.isEmpty()) {
			throw new NotFoundException("User with user ID \"" + userId + "\" not found.");
		}
		return allEntries.getFirst();
	}

	private ADPasswordSettingsObject getDefaultDomainPolicy() throws LDAPException {
		LOG.info("Trying to get default domain policy.");
		SearchResultEntry res = connectionPool.getEntry(domainDN);
		if (res == null) {
			LOG.error(LogTypes.SERVER_INFO_SYS, "Failed to get default domain policy from active directory. The provided domain DN: " + domainDN + " is not present.");
			// can't find a domain policy, so we can't do anything here
			return null;
		}
		return buildActiveDirectoryObjectFromDomain(res);
	}

	// Loads every PSO in the container and keeps those whose applies-to list contains one of the
	// user's group DNs; the lowest precedence among them wins.
	private ADPasswordSettingsObject getPolicyByPrecedence(SearchResultEntry user) throws LDAPSearchException {
		LOG.info("Trying to get password policy for user: " + user.getDN() + " by attribute memberOf.");

		SearchResult res = connectionPool.search(new SearchRequest(
				passwordSettingsContainerDN,
				SearchScope.SUBTREE.getScope(),
				adMode().passwordSettingsFilter()));

		// Copied into a list so findMatchingPolicy can iterate it once for each PSO.
		List<String> userMemberships = Lists.newArrayList(adMode().memberOf(user));
		List<ADPasswordSettingsObject> matchingPolicies = findAppliedPolicy(res, userMemberships);

		if (!matchingPolicies.isEmpty()) {
			return findLowestPrecedence(matchingPolicies);
		}

		LOG.info("Failed to get password policy for user: " + user.getDN() + " by attribute memberOf. There are no matching policies.");
		// no matches for the given PSOs and the user memberships, so we have no policy
		return null;
	}

	// PSO entries without an applies-to attribute are skipped, so they can never match by
	// membership.
	private List<ADPasswordSettingsObject> findAppliedPolicy(SearchResult res, List<String> userMemberships) {
		List<ADPasswordSettingsObject> matchingPolicies = new ArrayList<>();
		for (SearchResultEntry resultEntry : res.getSearchEntries()) {
			if (adMode().hasMsdsPsoAppliesTo(resultEntry)) {
				List<String> policyMemberships = Lists.newArrayList(adMode().msdsPsoAppliesTo(resultEntry));
				findMatchingPolicy(userMemberships, matchingPolicies, resultEntry, policyMemberships);
			}
		}
		return matchingPolicies;
	}

	// Compares DNs without regard to case and adds a new object for every matching pair, so a PSO
	// applied to two of the user's groups is added twice; this does not change the minimum that is
	// chosen.
	private void findMatchingPolicy(List<String> userMemberships, List<ADPasswordSettingsObject> matchingPolicies,
									SearchResultEntry resultEntry, List<String> policyMemberships) {
		for (String userMembership : userMemberships) {
			for (String policyMembership : policyMemberships) {
				if (userMembership.equalsIgnoreCase(policyMembership)) {
					matchingPolicies.add(buildActiveDirectoryObjectFromPolicy(resultEntry));
				}
			}
		}
	}

	// Expects a non-empty list, which the caller checks; because the comparison is strict, the
	// first of equal precedences is kept, e.g. 20, 10, 10 returns the first 10.
	private ADPasswordSettingsObject findLowestPrecedence(List<ADPasswordSettingsObject> matchingPolicies) {
		Iterator<ADPasswordSettingsObject> it = matchingPolicies.iterator();
		ADPasswordSettingsObject best = it.next();
		while (it.hasNext()) {
			ADPasswordSettingsObject next = it.next();
			if (next.getPasswordSettingsPrecedence() < best.getPasswordSettingsPrecedence()) {
				best = next;
			}
		}
		return best;
	}

	// Each DN listed on the user is looked up in a map built from the container search, and the
	// entry with the smallest precedence value is returned.
	private ADPasswordSettingsObject getPolicyByDNAndPrecedence(SearchResultEntry user) throws LDAPSearchException {
		LOG.info("Trying to get password policy for user: " + user.getDN() + " by attribute msDS-PSOApplied.");

		SearchResult res = connectionPool.search(new SearchRequest(
				passwordSettingsContainerDN,
				SearchScope.SUBTREE.getScope(),
				adMode().passwordSettingsFilter()));

		List<String> policiesOnUserDN = Lists.newArrayList(adMode().msdsPsoApplied(user));
		// Map keys are DNs exactly as the server returned them, so lookups depend on the user's
		// values matching that spelling.
		Map<String, ADPasswordSettingsObject> policiesWithPrecedence = getPolicyMap(res);

		Iterator<String> it = policiesOnUserDN.iterator();
		// Seeds the minimum with the first applied DN; this path is only entered when the user has
		// the attribute.
		ADPasswordSettingsObject best = policiesWithPrecedence.get(it.next());
		while (it.hasNext()) {
			ADPasswordSettingsObject next = policiesWithPrecedence.get(it.next());
			if (next.getPasswordSettingsPrecedence() < best.getPasswordSettingsPrecedence()) {
				best = next;
			}
		}
		return best;
	}

	// A later entry with the same DN replaces an earlier one in the map.
	private Map<String, ADPasswordSettingsObject> getPolicyMap(SearchResult res) {
		Map<String, ADPasswordSettingsObject> policies = Maps.newHashMap();
		for (SearchResultEntry resultEntry : res.getSearchEntries()) {
			policies.put(resultEntry.getDN(), buildActiveDirectoryObjectFromPolicy(resultEntry));
		}
		return policies;
	}

	// The user's resultant-PSO attribute already names the winning policy, so one getEntry by that
	// DN replaces any precedence comparison.
	private ADPasswordSettingsObject getPolicyByDN(SearchResultEntry user) throws LDAPException {
		LOG.info("Trying to get password policy for user: " + user.getDN() + " by attribute msDS-ResultantPSO.");
		String activePolicyDN = adMode().msdsResultantPso(user);

		SearchResultEntry result = connectionPool.getEntry(activePolicyDN);
		return buildActiveDirectoryObjectFromPolicy(result);
	}

	// Maps the msDS-prefixed PSO attributes, including precedence, which both precedence paths
	// compare; password history length is not set here.
	private ADPasswordSettingsObject buildActiveDirectoryObjectFromPolicy(SearchResultEntry result) {
		ADPasswordSettingsObject pwdPolicy = new ADPasswordSettingsObject();
		pwdPolicy.setDN(adMode().dn(result));
		pwdPolicy.setMaximumPwdAge(adMode().msdsMaxPwdAge(result));
		pwdPolicy.setMinimumPwdAge(adMode().msdsMinPwdAge(result));
		pwdPolicy.setMinimumPwdLength(adMode().msdsMinPwdLength(result));
		pwdPolicy.setPwdComplexityEnabled(adMode().isMsdsPasswordComplexityEnabled(result));
		pwdPolicy.setPasswordSettingsPrecedence(adMode().msdsPasswordSettingPrecedence(result));

		return pwdPolicy;
	}

	// Reads the domain's own policy attributes, including history length; precedence is not set
	// because a domain policy is never compared by it.
	private ADPasswordSettingsObject buildActiveDirectoryObjectFromDomain(SearchResultEntry result) {
		ADPasswordSettingsObject pwdPolicy = new ADPasswordSettingsObject();
		pwdPolicy.setDN(adMode().dn(result));
		pwdPolicy.setMaximumPwdAge(adMode().maxPwdAgeAsLong(result));
		pwdPolicy.setMinimumPwdAge(adMode().minPwdAgeAsLong(result));
		pwdPolicy.setMinimumPwdLength(adMode().minPasswordLength(result));
		pwdPolicy.setPwdComplexityEnabled(adMode().isPasswordComplexityEnabled(result));
		pwdPolicy.setPwdHistoryLength(adMode().pwdHistoryLength(result));

		return pwdPolicy;
	}

	// Passes the raw field through LdapSearchFilter.trimFilter; findUser reads the filter only
	// through this getter and treats a null result as no extra filter.
	public String getSearchFilter() {
		// normalize filter
		return LdapSearchFilter.trimFilter(searchFilter);
	}

}
