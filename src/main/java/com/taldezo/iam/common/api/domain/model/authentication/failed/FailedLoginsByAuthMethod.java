package com.taldezo.iam.common.api.domain.model.authentication.failed;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Holds the count of failed login attempts per authentication method.
 */
public final class FailedLoginsByAuthMethod {

	/**
	 * Keys are ordered and deduplicated by method id alone, so two methods with the same id share
	 * one entry, and every stream below runs in id order.
	 */
	private final Map<AuthenticationMethod, FailedLoginsInfo> failedLoginsByAuthMethod = new TreeMap<>(new AuthMethodComparator());

	/**
	 * @return true, if at least one failed login counter is higher than the given max failed login limit.
	 */
	public boolean isAnyExceeded(int maxFailedLogins) {
		return !methodsOfExceededCounters(maxFailedLogins).isEmpty();
	}

	/**
	 * @return the authentication methods, whose failed logins counter exceed the given max failed login limit.
	 */
	public List<AuthenticationMethod> methodsOfExceededCounters(int maxFailedLogins) {
		// The limit is exclusive: with a limit of 3, a count of 3 is not exceeded but 4 is.
		return failedLoginsByAuthMethod.entrySet().stream()
				.filter(entry -> entry.getValue().getCount() > maxFailedLogins)
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
	}

	public void putFailedLoginsForMethod(AuthenticationMethod method, FailedLoginsInfo failedLogins) {
		int count = failedLogins.getCount();
		// A zero count is never stored; removing the entry gives the same result as the NONE
		// fallback.
		if (count == 0) {
			failedLoginsByAuthMethod.remove(method);
		} else {
			failedLoginsByAuthMethod.put(method, failedLogins);
		}
	}

	public int getFailedLoginCountForMethod(AuthenticationMethod method) {
		return getFailedLoginsForMethod(method).getCount();
	}

	public Optional<Instant> getLatestAttemptForMethod(AuthenticationMethod method) {
		return getFailedLoginsForMethod(method).getLatest();
	}

	private FailedLoginsInfo getFailedLoginsForMethod(AuthenticationMethod method) {
		// An unknown method reads as count 0 with no latest attempt.
		return failedLoginsByAuthMethod.getOrDefault(method, FailedLoginsInfo.NONE);
	}

	/**
	 * Reset the counters of failed login attempts for all authentication methods.
	 */
	public void resetAllFailedLoginCounters() {
		failedLoginsByAuthMethod.clear();
	}

	/**
	 * Reset the failed login counters only the given authentication methods.
	 */
	public void resetFailedLoginCountersForMethods(Collection<AuthenticationMethod> methods) {
		methods.forEach(failedLoginsByAuthMethod::remove);
	}

	/**
	 * Increment the failed login counter for the given authentication method and set the latest attempt time.
	 */
	public void incrementFailedLoginCountForMethod(AuthenticationMethod method, Instant latestAttempt) {
		// An unknown method starts at 0, so its first failure stores 1. At Integer.MAX_VALUE the
		// sum wraps negative, and the FailedLoginsInfo constructor rejects it.
		int newCount = getFailedLoginCountForMethod(method) + 1;
		failedLoginsByAuthMethod.put(method, new FailedLoginsInfo(newCount, latestAttempt));
	}

	/**
	 * @return the immutable map of failed login counters mapped by authentication method ID.
	 */
	public Map<String, Integer> getFailedLoginCounters() {
		// toMap throws on duplicate keys, which cannot happen here because the map is keyed by id.
		Map<String, Integer> result = failedLoginsByAuthMethod.entrySet().stream()
				.collect(Collectors.toMap(entry -> entry.getKey().getId(),
						entry -> entry.getValue().getCount()));
		return ImmutableMap.copyOf(result);
	}

	/**
	 * @return the immutable map containing the latest failed login time mapped by authentication method ID, if set.
	 */
	public Map<String, Date> getLatestFailedLoginAttempts() {
		// Entries without a latest attempt are left out, so this key set can be smaller than the
		// one from getFailedLoginCounters.
		Map<String, Date> result = failedLoginsByAuthMethod.entrySet().stream()
				.filter(entry -> entry.getValue().getLatest().isPresent())
				.collect(Collectors.toMap(entry -> entry.getKey().getId(),
						entry -> Date.from(entry.getValue().getLatest().get())));
		return ImmutableMap.copyOf(result);
	}

	/**
	 * @return the immutable map containing a failed login counter for all authentication methods used for login.
	 */
	public Map<AuthenticationMethod, FailedLoginsInfo> getFailedLoginsByAuthMethod() {
		return ImmutableMap.copyOf(failedLoginsByAuthMethod);
	}

	@Override
	public String toString() {
		return failedLoginsByAuthMethod.toString();
	}

	private static final class AuthMethodComparator implements Comparator<AuthenticationMethod> {

		@Override
		public int compare(AuthenticationMethod o1, AuthenticationMethod o2) {
			// A method with a null id makes this throw a NullPointerException.
			return o1.getId().compareTo(o2.getId());
		}
	}
}
