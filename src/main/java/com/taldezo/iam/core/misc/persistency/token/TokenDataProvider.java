package com.taldezo.iam.core.misc.persistency.token;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.persistency.token.TokenStatistics;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Interface for managing custom defined security tokens.
 */
public interface TokenDataProvider {

	/**
	 * Create a new token at persistency level with given type.
	 *
	 * @param type
	 *            type name of the token to create.
	 * @return the newly created token bean.
	 * @throws PersisterException
	 *             if the creation was not sucessful.
	 */
	TokenBean createNewToken(String type) throws PersisterException;

	/**
	 * Create a new token at persistency level with given type and the given serial number.
	 *
	 * @param type
	 *            type name of the token to create.
	 * @param serialId
	 *            serial id of the token to create (never {@code null}).
	 * @return the newly created token bean.
	 * @throws PersisterException
	 *             if the creation was not successful.
	 */
	TokenBean createNewToken(String type, String serialId) throws PersisterException;

	/**
	 * Update an existing token at persistency level.
	 *
	 * @param token
	 *            the token to update. Key fields: id
	 * @throws PersisterException
	 *             if the update was not sucessful.
	 * @throws NotFoundException
	 *             if the token has been removed in the meantime.
	 */
	void updateToken(TokenBean token) throws PersisterException, NotFoundException;

	/**
	 * Remove an existing token from persistency level.
	 *
	 * @param token
	 *            the token to remove. This must denote a persisted token (key fields: id)
	 * @throws PersisterException
	 *             if the removal was not sucessful.
	 * @throws NotFoundException
	 *             if the token has been removed in the meantime.
	 */
	void removeToken(TokenBean token) throws PersisterException, NotFoundException;

	/**
	 * Removes EVENT tokens only which match the token name.
	 *
	 * @param tokenName
	 *            name of EVENT token to remove.
	 * @throws PersisterException
	 *             if the request has failed or no tokens have been found.
	 */
	void removeToken(String tokenName) throws PersisterException, NotFoundException;

	/**
	 * Activates a token and sets it in the obsoleted status.
	 * 
	 * @param token
	 *            the EVENT token to obsolete. This must denote a persisted token (key fields:
	 *            id).
	 * @param obsoletesToken
	 *            the Security token to obsolete. This must denote a persisted token (key fields:
	 *            id).
	 * @throws NotFoundException
	 *             if either of the tokens do not exist anymore at persistency level.
	 * @throws PersisterException
	 *             if the update was not sucessful.
	 */
	void setObsoletesToken(TokenBean token, TokenBean obsoletesToken) throws NotFoundException, PersisterException;

	/**
	 * Deactivates a token and resets it from obsoleted to active status.
	 * 
	 * @param token
	 *            the obsoleted token. This must denote a persisted token (key fields: id).
	 * @throws NotFoundException
	 *             if either of the tokens do not exist anymore at persistency level.
	 * @throws PersisterException
	 *             if the update was not sucessful.
	 */
	void deactivateReferencedObsoletesToken(TokenBean token) throws NotFoundException, PersisterException;

	/**
	 * Sets a token status to active and sets activates to a token.
	 * 
	 * @param token
	 *            the EVENT token to activate. This must denote a persisted token (key fields:
	 *            id).
	 * @param activatesToken
	 *            the Security token to activate. This must denote a persisted token (key fields:
	 *            id).
	 * @throws NotFoundException
	 *             if either of the tokens do not exist anymore at persistency level.
	 * @throws PersisterException
	 *             if the update was not sucessful.
	 */
	void setActivatesToken(TokenBean token, TokenBean activatesToken) throws NotFoundException, PersisterException;

	/**
	 * Deactivates a referenced token and sets the token's active status.
	 * 
	 * @param token
	 *            the active token. This must denote a persisted token (key fields: id).
	 * @throws NotFoundException
	 *             if the given active token does not exist anymore at persistency level or the
	 *             referenced token has been already removed.
	 * @throws PersisterException
	 *             if the update was not sucessful.
	 */
	void activateReferencedActivatesToken(TokenBean token) throws NotFoundException, PersisterException;

	/**
	 * Assign a token to a user.
	 *
	 * @param token
	 *            the token to assign. This must denote a persisted token (key fields: id).
	 * @param user
	 *            user name to assign to. It must refer to into an existing account.
	 * @param assignedBy
	 *            the user who assigns the token.
	 * @throws NotFoundException
	 *             if the token has been removed in the meantime or the assignment was not found
	 *             (on already multiassignment unaware tokens).
	 * @throws PersisterException
	 *             if the assignment was not sucessful.
	 */
	void assign(TokenBean token, String user, String assignedBy) throws NotFoundException, PersisterException;

	/**
	 * Unassign a token from a user.
	 *
	 * @param token
	 *            the token to unassign. This must denote a persisted token (key fields: id).
	 * @param user
	 *            user name to unassign from.
	 * 
	 * @throws NotFoundException
	 *             if the token has been removed in the meantime or the unassignment was not found
	 *             (on already multiassignment unaware tokens).
	 * @throws PersisterException
	 *             if the unassignment was not sucessful.
	 */
	void unassign(TokenBean token, String user) throws NotFoundException, PersisterException;

	/**
	 * Get token statistics depending on the provided filter.
	 *
	 * @param tokenFilter
	 *            optional filter to narrow the search.
	 * @return statistics grouped by token types.
	 * @throws PersisterException
	 *             if the query was not sucessful.
	 */
	TokenStatistics getStatistics(TokenFilter tokenFilter) throws PersisterException;

	/**
	 * Get no-user-assigned tokens depending on the provided filter.
	 *
	 * @param tokenFilter
	 *            token filter bean, cannot be <code>null</code>.
	 * @return list of no-user-assigned tokens
	 * @throws PersisterException
	 *             if the query was not successful.
	 */
	List<TokenBean> getWithoutAssignment(TokenFilter tokenFilter) throws PersisterException;

	/**
	 * Get tokens depending on the provided filter.
	 *
	 * @param tokenFilter
	 *            optional filter to narrow the search.
	 * @return list of found tokens.
	 * @throws PersisterException
	 *             if the query was not sucessful.
	 */
	List<TokenBean> get(TokenFilter tokenFilter) throws PersisterException;

	/**
	 * Get the token data bean from persistency for a given token bean deserialized from this
	 * session. This method can be used to reload and override outdated transient tokens
	 * (usage, timestamp, optimistic locking counter, etc.).
	 *
	 * @param token
	 *            a token bean from this session, which was returned by getToken() or get()
	 *            from this class
	 * @return the persisted token data or null if the token seems to have been removed in
	 *         the meantime
	 * @throws PersisterException
	 *             if something goes wrong
	 */
	TokenBean getPersistedToken(TokenBean token) throws PersisterException;

	/**
	 * Returns single the token.
	 *
	 * @param tokenSerialId
	 *            token serial number.
	 * @return token or null if the given serial number yield 0 or more than 1 result set.
	 * @throws PersisterException
	 *             if a backend error occurs.
	 */
	TokenBean getToken(String tokenSerialId) throws PersisterException;

	/**
	 * Generic token filter. Only the filter predicates which are set at the time the filter
	 * is used for queries are applied. Each filter predicate method modifies this filter and
	 * returns it, so calls can be chained.
	 */
	class TokenFilter implements Serializable {
		/**
		 * A null field means its predicate is not applied, so a new TokenFilter() selects without
		 * restriction. The three Boolean fields are tri-state: null for no predicate, true or
		 * false for a match.
		 */
		private Long tokenId;
		private String type;
		private String serialId;
		private Boolean assigned;
		private String user;
		private Boolean active;
		private TokenBean obsoletesToken;
		private Boolean obsoletesOtherToken;
		private String trackingId;
		private GenericDataElementFilter genericDataElement1;
		private GenericDataElementFilter genericDataElement2;
		private GenericDataElementFilter genericDataElement3;
		private GenericDataElementFilter genericDataElement4;
		private GenericDataElementFilter genericDataElement5;
		private GenericDataElementFilter genericDataElement6;
		private GenericDataElementFilter genericDataElement7;
		private GenericDataElementFilter genericDataElement8;
		private GenericDataElementFilter genericDataElement9;
		private GenericDataElementFilter genericDataElement10;
		private GenericDataElementFilter genericDataElement11;
		private GenericDataElementFilter genericDataElement12;
		private Integer limit;
		/**
		 * This is not nullable, so it is false on a fresh filter. Only the two user setters change
		 * it, and the later of them wins for both user and this flag.
		 */
		private boolean singleUserPerToken;
		private Integer maxTotalUsages;

		/**
		 * All predicates start unset. Only singleUserPerToken has a value (false), and
		 * maxTotalUsages and limit start at null.
		 */
		public TokenFilter() {
		}

		/**
		 * This copies references field by field. The filter elements are immutable, so sharing
		 * them between old and new filter cannot leak later changes. obsoletesToken is the same
		 * TokenBean object in both filters. A null oldFilter throws NullPointerException. Any
		 * field added to TokenFilter must also be copied here, or copies silently lose that
		 * predicate.
		 */
		public TokenFilter(TokenFilter oldFilter) {
			this.tokenId = oldFilter.tokenId;
			this.type = oldFilter.type;
			this.serialId = oldFilter.serialId;
			this.assigned = oldFilter.assigned;
			this.user = oldFilter.user;
			this.active = oldFilter.active;
			this.obsoletesToken = oldFilter.obsoletesToken;
			this.obsoletesOtherToken = oldFilter.obsoletesOtherToken;
			this.trackingId = oldFilter.trackingId;
			this.genericDataElement1 = oldFilter.genericDataElement1;
			this.genericDataElement2 = oldFilter.genericDataElement2;
			this.genericDataElement3 = oldFilter.genericDataElement3;
			this.genericDataElement4 = oldFilter.genericDataElement4;
			this.genericDataElement5 = oldFilter.genericDataElement5;
			this.genericDataElement6 = oldFilter.genericDataElement6;
			this.genericDataElement7 = oldFilter.genericDataElement7;
			this.genericDataElement8 = oldFilter.genericDataElement8;
			this.genericDataElement9 = oldFilter.genericDataElement9;
			this.genericDataElement10 = oldFilter.genericDataElement10;
			this.genericDataElement11 = oldFilter.genericDataElement11;
			this.genericDataElement12 = oldFilter.genericDataElement12;
			this.limit = oldFilter.limit;
			this.singleUserPerToken = oldFilter.singleUserPerToken;
			this.maxTotalUsages = oldFilter.maxTotalUsages;
		}

		/**
		 * Filters tokens by given token type. Used if given not <code>null</code>.
		 * 
		 * @param typeId
		 *            the ID of the token type
		 */
		public TokenFilter filterType(String typeId) {
			// Null switches the type predicate off again.
			this.type = typeId;
			return this;
		}

		/**
		 * Filters tokens by token id. Used if given not <code>null</code>.
		 *
		 * @param id
		 *            the numeric token id
		 * @throws ViolationException
		 *             if the provided id cannot be parsed as a long
		 */
		public TokenFilter filterTokenId(String id) throws ViolationException {
			try {
				// A null id clears the token id predicate instead of failing. Long.parseLong
				// accepts "42" and "-7" but rejects "", " 42" (no trimming), "4.2" and values
				// above Long.MAX_VALUE such as "9223372036854775808". All of those surface as
				// ViolationException, and the filter keeps its previous tokenId.
				this.tokenId = id != null ? Long.parseLong(id) : null;
				return this;
			} catch (NumberFormatException nfe) {
				throw new ViolationException("Unable to parse the token ID value as a long.");
			}
		}

		/**
		 * Filters EVENT tokens by total usages.
		 * 
		 * @param maxTotalUsages
		 *            maximal usages for which the tokens should be satisfied.
		 */
		public TokenFilter filterMaxTotalUsages(int maxTotalUsages) {
			// The int is boxed, so once this is called the predicate can no longer be switched off
			// on this filter. No lower bound is checked here; zero or negative values are stored
			// as given.
			this.maxTotalUsages = maxTotalUsages;
			return this;
		}

		/**
		 * Filters tokens by serial id. Used if given not <code>null</code>.
		 * 
		 * @param serialId
		 *            the serial ID of the token type
		 */
		public TokenFilter filterSerialId(String serialId) {
			this.serialId = serialId;
			return this;
		}

		/**
		 * Filters tokens by assignment. Used if given not <code>null</code>.
		 * 
		 * @param assigned
		 *            the assignment indicator
		 */
		public TokenFilter filterAssigned(Boolean assigned) {
			this.assigned = assigned;
			return this;
		}

		/**
		 * Filters tokens by user name. Used if given not <code>null</code>.
		 *
		 * @deprecated use {@link #filterUserForMultiassignmentTokens} or {@link #filterSingleUser}
		 *
		 * @param user
		 *            the user name
		 */
		@Deprecated
		public TokenFilter filterUser(String user) {
			// Delegates to the multiassignment variant, so this also clears singleUserPerToken.
			return filterUserForMultiassignmentTokens(user);
		}

		/**
		 * Filters tokens by user name. Used if given not <code>null</code>. The filter is
		 * meant for multiassignment tokens.
		 *
		 * @param user
		 *            the user name
		 */
		public TokenFilter filterUserForMultiassignmentTokens(String user) {
			this.user = user;
			// This resets the single-user flag even if filterSingleUser was called before, so the
			// last user setter decides which meaning the user predicate has.
			singleUserPerToken = false;
			return this;
		}

		/**
		 * Filters tokens by user name. Used if given not <code>null</code>. The filter is
		 * meant for single assignment tokens exclusively. For multiassignment tokens, use
		 * {@link #filterUserForMultiassignmentTokens}.
		 *
		 * @param user
		 *            the user name
		 */
		public TokenFilter filterSingleUser(String user) {
			this.user = user;
			// The flag is set even when user is null. The filter then applies no user predicate,
			// but isSingleUserPerToken still reports true.
			singleUserPerToken = true;
			return this;
		}

		/**
		 * Filters tokens by active flag. Used if given not <code>null</code>.
		 * 
		 * @param active
		 *            the active flag
		 */
		public TokenFilter filterActive(Boolean active) {
			this.active = active;
			return this;
		}

		/**
		 * Filters tokens by obsoletes token.
		 *
		 * @param obsoletesToken
		 *            a token which is obsoleted by some EVENT token or <code>null</code>.
		 */
		public TokenFilter filterObsoletesToken(TokenBean obsoletesToken) {
			// Null removes this predicate. The token is held by reference, not copied, and takes
			// part in equals and hashCode through its own equals.
			this.obsoletesToken = obsoletesToken;
			return this;
		}

		/**
		 * Filters tokens by flag obsoletes other token.
		 *
		 * @param obsoletesOtherToken
		 *            whether a token obsoletes another token.
		 */
		public TokenFilter filterObsoletesOtherToken(boolean obsoletesOtherToken) {
			// The primitive parameter is boxed into the Boolean field, so after this call it is
			// never null again. This method cannot switch the predicate off.
			this.obsoletesOtherToken = obsoletesOtherToken;
			return this;
		}

		/**
		 * Filters tokens by tracking id. Used if given not <code>null</code>.
		 *
		 * @param trackingId
		 *            the tracking id
		 */
		public TokenFilter filterTrackingId(String trackingId) {
			this.trackingId = trackingId;
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 1. Used if the given parameter is not
		 * <code>null</code>.
		 * 
		 * @param value
		 *            the searched value for filtering or <code>null</code> (in which case filter
		 *            is disabled).
		 */
		public TokenFilter filterGenericDataElement1(String value) {
			// This null check must stay. The String constructor passes its argument to
			// Objects.requireNonNull, which throws on null. Here null means "drop this predicate", while the
			// NullableFilter overload below has no such path.
			if (value != null) {
				this.genericDataElement1 = new GenericDataElementFilter(value);
			} else {
				this.genericDataElement1 = null;
			}
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 1 to be either NULL or not NULL.
		 *
		 * @param nullableFilter
		 *            the filter for NULL or NOT NULL filtering
		 */
		public TokenFilter filterGenericDataElement1(GenericDataElementFilter.NullableFilter nullableFilter) {
			// Objects.requireNonNull in the constructor throws NullPointerException for a null argument, so
			// this overload cannot switch the predicate off. Use the String overload with null for
			// that. A bare null literal won't compile against this pair of overloads, because
			// neither String nor NullableFilter is more specific than the other; the caller must
			// cast, as in filterGenericDataElement1((String) null).
			this.genericDataElement1 = new GenericDataElementFilter(nullableFilter);
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 2. Used if the given parameter is not
		 * <code>null</code>.
		 * 
		 * @param value
		 *            the searched value for filtering or <code>null</code> (in which case filter
		 *            is disabled).
		 */
		public TokenFilter filterGenericDataElement2(String value) {
			if (value != null) {
				this.genericDataElement2 = new GenericDataElementFilter(value);
			} else {
				this.genericDataElement2 = null;
			}
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 2 to be either NULL or not NULL.
		 *
		 * @param nullableFilter
		 *            the filter for NULL or NOT NULL filtering
		 */
		public TokenFilter filterGenericDataElement2(GenericDataElementFilter.NullableFilter nullableFilter) {
			this.genericDataElement2 = new GenericDataElementFilter(nullableFilter);
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 3. Used if the given parameter is not
		 * <code>null</code>.
		 * 
		 * @param value
		 *            the searched value for filtering or <code>null</code> (in which case filter
		 *            is disabled).
		 */
		public TokenFilter filterGenericDataElement3(String value) {
			if (value != null) {
				this.genericDataElement3 = new GenericDataElementFilter(value);
			} else {
				this.genericDataElement3 = null;
			}
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 3 to be either NULL or not NULL.
		 *
		 * @param nullableFilter
		 *            the filter for NULL or NOT NULL filtering
		 */
		public TokenFilter filterGenericDataElement3(GenericDataElementFilter.NullableFilter nullableFilter) {
			this.genericDataElement3 = new GenericDataElementFilter(nullableFilter);
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 4. Used if the given parameter is not
		 * <code>null</code>.
		 * 
		 * @param value
		 *            the searched value for filtering or <code>null</code> (in which case filter
		 *            is disabled).
		 */
		public TokenFilter filterGenericDataElement4(String value) {
			if (value != null) {
				this.genericDataElement4 = new GenericDataElementFilter(value);
			} else {
				this.genericDataElement4 = null;
			}
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 4 to be either NULL or not NULL.
		 *
		 * @param nullableFilter
		 *            the filter for NULL or NOT NULL filtering
		 */
		public TokenFilter filterGenericDataElement4(GenericDataElementFilter.NullableFilter nullableFilter) {
			this.genericDataElement4 = new GenericDataElementFilter(nullableFilter);
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 5. Used if the given parameter is not
		 * <code>null</code>.
		 * 
		 * @param value
		 *            the searched value for filtering or <code>null</code> (in which case filter
		 *            is disabled).
		 */
		public TokenFilter filterGenericDataElement5(String value) {
			if (value != null) {
				this.genericDataElement5 = new GenericDataElementFilter(value);
			} else {
				this.genericDataElement5 = null;
			}
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 5 to be either NULL or not NULL.
		 *
		 * @param nullableFilter
		 *            the filter for NULL or NOT NULL filtering
		 */
		public TokenFilter filterGenericDataElement5(GenericDataElementFilter.NullableFilter nullableFilter) {
			this.genericDataElement5 = new GenericDataElementFilter(nullableFilter);
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 6. Used if the given parameter is not
		 * <code>null</code>.
		 * 
		 * @param value
		 *            the searched value for filtering or <code>null</code> (in which case filter
		 *            is disabled).
		 */
		public TokenFilter filterGenericDataElement6(String value) {
			if (value != null) {
				this.genericDataElement6 = new GenericDataElementFilter(value);
			} else {
				this.genericDataElement6 = null;
			}
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 6 to be either NULL or not NULL.
		 *
		 * @param nullableFilter
		 *            the filter for NULL or NOT NULL filtering
		 */
		public TokenFilter filterGenericDataElement6(GenericDataElementFilter.NullableFilter nullableFilter) {
			this.genericDataElement6 = new GenericDataElementFilter(nullableFilter);
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 7. Used if the given parameter is not
		 * <code>null</code>.
		 * 
		 * @param value
		 *            the searched value for filtering or <code>null</code> (in which case filter
		 *            is disabled).
		 */
		public TokenFilter filterGenericDataElement7(String value) {
			if (value != null) {
				this.genericDataElement7 = new GenericDataElementFilter(value);
			} else {
				this.genericDataElement7 = null;
			}
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 7 to be either NULL or not NULL.
		 *
		 * @param nullableFilter
		 *            the filter for NULL or NOT NULL filtering
		 */
		public TokenFilter filterGenericDataElement7(GenericDataElementFilter.NullableFilter nullableFilter) {
			this.genericDataElement7 = new GenericDataElementFilter(nullableFilter);
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 8. Used if the given parameter is not
		 * <code>null</code>.
		 * 
		 * @param value
		 *            the searched value for filtering or <code>null</code> (in which case filter
		 *            is disabled).
		 */
		public TokenFilter filterGenericDataElement8(String value) {
			if (value != null) {
				this.genericDataElement8 = new GenericDataElementFilter(value);
			} else {
				this.genericDataElement8 = null;
			}
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 8 to be either NULL or not NULL.
		 *
		 * @param nullableFilter
		 *            the filter for NULL or NOT NULL filtering
		 */
		public TokenFilter filterGenericDataElement8(GenericDataElementFilter.NullableFilter nullableFilter) {
			this.genericDataElement8 = new GenericDataElementFilter(nullableFilter);
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 9. Used if the given parameter is not
		 * <code>null</code>.
		 * 
		 * @param value
		 *            the searched value for filtering or <code>null</code> (in which case filter
		 *            is disabled).
		 */
		public TokenFilter filterGenericDataElement9(String value) {
			if (value != null) {
				this.genericDataElement9 = new GenericDataElementFilter(value);
			} else {
				this.genericDataElement9 = null;
			}
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 9 to be either NULL or not NULL.
		 *
		 * @param nullableFilter
		 *            the filter for NULL or NOT NULL filtering
		 */
		public TokenFilter filterGenericDataElement9(GenericDataElementFilter.NullableFilter nullableFilter) {
			this.genericDataElement9 = new GenericDataElementFilter(nullableFilter);
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 10. Used if the given parameter is not
		 * <code>null</code>.
		 * 
		 * @param value
		 *            the searched value for filtering or <code>null</code> (in which case filter
		 *            is disabled).
		 */
		public TokenFilter filterGenericDataElement10(String value) {
			if (value != null) {
				this.genericDataElement10 = new GenericDataElementFilter(value);
			} else {
				this.genericDataElement10 = null;
			}
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 10 to be either NULL or not NULL.
		 *
		 * @param nullableFilter
		 *            the filter for NULL or NOT NULL filtering
		 */
		public TokenFilter filterGenericDataElement10(GenericDataElementFilter.NullableFilter nullableFilter) {
			this.genericDataElement10 = new GenericDataElementFilter(nullableFilter);
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 11. Used if the given parameter is not
		 * <code>null</code>.
		 * 
		 * @param value
		 *            the searched value for filtering or <code>null</code> (in which case filter
		 *            is disabled).
		 */
		public TokenFilter filterGenericDataElement11(String value) {
			if (value != null) {
				this.genericDataElement11 = new GenericDataElementFilter(value);
			} else {
				this.genericDataElement11 = null;
			}
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 11 to be either NULL or not NULL.
		 *
		 * @param nullableFilter
		 *            the filter for NULL or NOT NULL filtering
		 */
		public TokenFilter filterGenericDataElement11(GenericDataElementFilter.NullableFilter nullableFilter) {
			this.genericDataElement11 = new GenericDataElementFilter(nullableFilter);
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 12. Used if the given parameter is not
		 * <code>null</code>.
		 * 
		 * @param value
		 *            the searched value for filtering or <code>null</code> (in which case filter
		 *            is disabled).
		 */
		public TokenFilter filterGenericDataElement12(String value) {
			if (value != null) {
				this.genericDataElement12 = new GenericDataElementFilter(value);
			} else {
				this.genericDataElement12 = null;
			}
			return this;
		}

		/**
		 * Filters tokens by value of generic data element 12 to be either NULL or not NULL.
		 *
		 * @param nullableFilter
		 *            the filter for NULL or NOT NULL filtering
		 */
		public TokenFilter filterGenericDataElement12(GenericDataElementFilter.NullableFilter nullableFilter) {
			this.genericDataElement12 = new GenericDataElementFilter(nullableFilter);
			return this;
		}

		/**
		 * Limits the maximum number of results. Only a subset of the available results are
		 * retrieved.
		 * 
		 * @param maxResultCount
		 *            the maximum result count or <code>null</code> (no limit)
		 */
		public TokenFilter limitTo(Integer maxResultCount) {
			// Null means no limit. Zero or negative values are not rejected here, and getLimit
			// hands them on unchanged.
			this.limit = maxResultCount;
			return this;
		}

		/**
		 * The optional result limit.
		 *
		 * @return the optional limit
		 */
		public Optional<Integer> getLimit() {
			// This is empty exactly when limitTo was never called or was called with null.
			return Optional.ofNullable(limit);
		}

		/**
		 * Value-based equality and hashCode implementation.
		 */
		@Override
		@SuppressFBWarnings(justification = "generated code")
		public boolean equals(final Object o) {
			if (o == this) return true;
			if (!(o instanceof TokenFilter)) return false;
			final TokenFilter other = (TokenFilter) o;
			// The argument's canEqual is asked as well, so a subclass that narrows canEqual can
			// refuse equality with a plain TokenFilter. Without that, a.equals(b) and b.equals(a)
			// could differ. It must stay in step with canEqual below.
			if (!other.canEqual((Object) this)) return false;
			// The primitive flag is compared first. After that come the boxed fields and then the
			// object fields, each as a null-tolerant equals. Any new field must be added here, in
			// hashCode and in the copy constructor together, or equal filters could hash
			// differently.
			if (this.singleUserPerToken != other.singleUserPerToken) return false;
			final Object this$tokenId = this.tokenId;
			final Object other$tokenId = other.tokenId;
			if (this$tokenId == null ? other$tokenId != null : !this$tokenId.equals(other$tokenId)) return false;
			final Object this$assigned = this.assigned;
			final Object other$assigned = other.assigned;
			if (this$assigned == null ? other$assigned != null : !this$assigned.equals(other$assigned)) return false;
			final Object this$active = this.active;
			final Object other$active = other.active;
			if (this$active == null ? other$active != null : !this$active.equals(other$active)) return false;
			final Object this$obsoletesOtherToken = this.obsoletesOtherToken;
			final Object other$obsoletesOtherToken = other.obsoletesOtherToken;
			if (this$obsoletesOtherToken == null ? other$obsoletesOtherToken != null
					: !this$obsoletesOtherToken.equals(other$obsoletesOtherToken)) return false;
			final Object this$limit = this.limit;
			final Object other$limit = other.limit;
			if (this$limit == null ? other$limit != null : !this$limit.equals(other$limit)) return false;
			final Object this$maxTotalUsages = this.maxTotalUsages;
			final Object other$maxTotalUsages = other.maxTotalUsages;
			if (this$maxTotalUsages == null ? other$maxTotalUsages != null
					: !this$maxTotalUsages.equals(other$maxTotalUsages)) return false;
			final Object this$type = this.type;
			final Object other$type = other.type;
			if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
			final Object this$serialId = this.serialId;
			final Object other$serialId = other.serialId;
			if (this$serialId == null ? other$serialId != null : !this$serialId.equals(other$serialId)) return false;
			final Object this$user = this.user;
			final Object other$user = other.user;
			if (this$user == null ? other$user != null : !this$user.equals(other$user)) return false;
			final Object this$obsoletesToken = this.obsoletesToken;
			final Object other$obsoletesToken = other.obsoletesToken;
			if (this$obsoletesToken == null ? other$obsoletesToken != null
					: !this$obsoletesToken.equals(other$obsoletesToken)) return false;
			final Object this$trackingId = this.trackingId;
			final Object other$trackingId = other.trackingId;
			if (this$trackingId == null ? other$trackingId != null : !this$trackingId.equals(other$trackingId))
				return false;
			final Object this$genericDataElement1 = this.genericDataElement1;
			final Object other$genericDataElement1 = other.genericDataElement1;
			if (this$genericDataElement1 == null ? other$genericDataElement1 != null
					: !this$genericDataElement1.equals(other$genericDataElement1)) return false;
			final Object this$genericDataElement2 = this.genericDataElement2;
			final Object other$genericDataElement2 = other.genericDataElement2;
			if (this$genericDataElement2 == null ? other$genericDataElement2 != null
					: !this$genericDataElement2.equals(other$genericDataElement2)) return false;
			final Object this$genericDataElement3 = this.genericDataElement3;
			final Object other$genericDataElement3 = other.genericDataElement3;
			if (this$genericDataElement3 == null ? other$genericDataElement3 != null
					: !this$genericDataElement3.equals(other$genericDataElement3)) return false;
			final Object this$genericDataElement4 = this.genericDataElement4;
			final Object other$genericDataElement4 = other.genericDataElement4;
			if (this$genericDataElement4 == null ? other$genericDataElement4 != null
					: !this$genericDataElement4.equals(other$genericDataElement4)) return false;
			final Object this$genericDataElement5 = this.genericDataElement5;
			final Object other$genericDataElement5 = other.genericDataElement5;
			if (this$genericDataElement5 == null ? other$genericDataElement5 != null
					: !this$genericDataElement5.equals(other$genericDataElement5)) return false;
			final Object this$genericDataElement6 = this.genericDataElement6;
			final Object other$genericDataElement6 = other.genericDataElement6;
			if (this$genericDataElement6 == null ? other$genericDataElement6 != null
					: !this$genericDataElement6.equals(other$genericDataElement6)) return false;
			final Object this$genericDataElement7 = this.genericDataElement7;
			final Object other$genericDataElement7 = other.genericDataElement7;
			if (this$genericDataElement7 == null ? other$genericDataElement7 != null
					: !this$genericDataElement7.equals(other$genericDataElement7)) return false;
			final Object this$genericDataElement8 = this.genericDataElement8;
			final Object other$genericDataElement8 = other.genericDataElement8;
			if (this$genericDataElement8 == null ? other$genericDataElement8 != null
					: !this$genericDataElement8.equals(other$genericDataElement8)) return false;
			final Object this$genericDataElement9 = this.genericDataElement9;
			final Object other$genericDataElement9 = other.genericDataElement9;
			if (this$genericDataElement9 == null ? other$genericDataElement9 != null
					: !this$genericDataElement9.equals(other$genericDataElement9)) return false;
			final Object this$genericDataElement10 = this.genericDataElement10;
			final Object other$genericDataElement10 = other.genericDataElement10;
			if (this$genericDataElement10 == null ? other$genericDataElement10 != null
					: !this$genericDataElement10.equals(other$genericDataElement10)) return false;
			final Object this$genericDataElement11 = this.genericDataElement11;
			final Object other$genericDataElement11 = other.genericDataElement11;
			if (this$genericDataElement11 == null ? other$genericDataElement11 != null
					: !this$genericDataElement11.equals(other$genericDataElement11)) return false;
			final Object this$genericDataElement12 = this.genericDataElement12;
			final Object other$genericDataElement12 = other.genericDataElement12;
			if (this$genericDataElement12 == null ? other$genericDataElement12 != null
					: !this$genericDataElement12.equals(other$genericDataElement12)) return false;
			return true;
		}

		/**
		 * This must be overridden together with equals in any subclass that adds fields, so equals
		 * stays symmetric.
		 */
		@SuppressFBWarnings(justification = "generated code")
		protected boolean canEqual(final Object other) {
			return other instanceof TokenFilter;
		}

		@Override
		@SuppressFBWarnings(justification = "generated code")
		public int hashCode() {
			// Each field folds in as result * 59 + hash, with 79/97 standing in for true/false and
			// 43 for null. An empty filter starts at 1, becomes 1*59+97 = 156 for
			// singleUserPerToken false, and then 156*59+43 = 9247 for a null tokenId, then
			// 9247*59+43 = 545616 for a null assigned, and so on. Int overflow wraps silently,
			// which is harmless for a hash.
			final int PRIME = 59;
			int result = 1;
			// Using 79 or 97 keeps true and false from hashing alike; these constants are part of
			// the value, so changing them changes every filter's hash.
			result = result * PRIME + (this.singleUserPerToken ? 79 : 97);
			final Object $tokenId = this.tokenId;
			result = result * PRIME + ($tokenId == null ? 43 : $tokenId.hashCode());
			final Object $assigned = this.assigned;
			result = result * PRIME + ($assigned == null ? 43 : $assigned.hashCode());
			final Object $active = this.active;
			result = result * PRIME + ($active == null ? 43 : $active.hashCode());
			final Object $obsoletesOtherToken = this.obsoletesOtherToken;
			result = result * PRIME + ($obsoletesOtherToken == null ? 43 : $obsoletesOtherToken.hashCode());
			final Object $limit = this.limit;
			result = result * PRIME + ($limit == null ? 43 : $limit.hashCode());
			final Object $maxTotalUsages = this.maxTotalUsages;
			result = result * PRIME + ($maxTotalUsages == null ? 43 : $maxTotalUsages.hashCode());
			final Object $type = this.type;
			result = result * PRIME + ($type == null ? 43 : $type.hashCode());
			final Object $serialId = this.serialId;
			result = result * PRIME + ($serialId == null ? 43 : $serialId.hashCode());
			final Object $user = this.user;
			result = result * PRIME + ($user == null ? 43 : $user.hashCode());
			final Object $obsoletesToken = this.obsoletesToken;
			result = result * PRIME + ($obsoletesToken == null ? 43 : $obsoletesToken.hashCode());
			final Object $trackingId = this.trackingId;
			result = result * PRIME + ($trackingId == null ? 43 : $trackingId.hashCode());
			final Object $genericDataElement1 = this.genericDataElement1;
			result = result * PRIME + ($genericDataElement1 == null ? 43 : $genericDataElement1.hashCode());
			final Object $genericDataElement2 = this.genericDataElement2;
			result = result * PRIME + ($genericDataElement2 == null ? 43 : $genericDataElement2.hashCode());
			final Object $genericDataElement3 = this.genericDataElement3;
			result = result * PRIME + ($genericDataElement3 == null ? 43 : $genericDataElement3.hashCode());
			final Object $genericDataElement4 = this.genericDataElement4;
			result = result * PRIME + ($genericDataElement4 == null ? 43 : $genericDataElement4.hashCode());
			final Object $genericDataElement5 = this.genericDataElement5;
			result = result * PRIME + ($genericDataElement5 == null ? 43 : $genericDataElement5.hashCode());
			final Object $genericDataElement6 = this.genericDataElement6;
			result = result * PRIME + ($genericDataElement6 == null ? 43 : $genericDataElement6.hashCode());
			final Object $genericDataElement7 = this.genericDataElement7;
			result = result * PRIME + ($genericDataElement7 == null ? 43 : $genericDataElement7.hashCode());
			final Object $genericDataElement8 = this.genericDataElement8;
			result = result * PRIME + ($genericDataElement8 == null ? 43 : $genericDataElement8.hashCode());
			final Object $genericDataElement9 = this.genericDataElement9;
			result = result * PRIME + ($genericDataElement9 == null ? 43 : $genericDataElement9.hashCode());
			final Object $genericDataElement10 = this.genericDataElement10;
			result = result * PRIME + ($genericDataElement10 == null ? 43 : $genericDataElement10.hashCode());
			final Object $genericDataElement11 = this.genericDataElement11;
			result = result * PRIME + ($genericDataElement11 == null ? 43 : $genericDataElement11.hashCode());
			final Object $genericDataElement12 = this.genericDataElement12;
			result = result * PRIME + ($genericDataElement12 == null ? 43 : $genericDataElement12.hashCode());
			return result;
		}

		/**
		 * This returns null when filterTokenId was not called or was called with null.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public Long getTokenId() {
			return this.tokenId;
		}

		@SuppressFBWarnings(justification = "generated code")
		public String getType() {
			return this.type;
		}

		@SuppressFBWarnings(justification = "generated code")
		public String getSerialId() {
			return this.serialId;
		}

		@SuppressFBWarnings(justification = "generated code")
		public Boolean getAssigned() {
			return this.assigned;
		}

		@SuppressFBWarnings(justification = "generated code")
		public String getUser() {
			return this.user;
		}

		@SuppressFBWarnings(justification = "generated code")
		public Boolean getActive() {
			return this.active;
		}

		@SuppressFBWarnings(justification = "generated code")
		public TokenBean getObsoletesToken() {
			return this.obsoletesToken;
		}

		@SuppressFBWarnings(justification = "generated code")
		public Boolean getObsoletesOtherToken() {
			return this.obsoletesOtherToken;
		}

		@SuppressFBWarnings(justification = "generated code")
		public String getTrackingId() {
			return this.trackingId;
		}

		/**
		 * This returns null when the predicate is off. It returns an instance whose isNullFilter
		 * decides which getter is valid when the predicate is on.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public GenericDataElementFilter getGenericDataElement1() {
			return this.genericDataElement1;
		}

		@SuppressFBWarnings(justification = "generated code")
		public GenericDataElementFilter getGenericDataElement2() {
			return this.genericDataElement2;
		}

		@SuppressFBWarnings(justification = "generated code")
		public GenericDataElementFilter getGenericDataElement3() {
			return this.genericDataElement3;
		}

		@SuppressFBWarnings(justification = "generated code")
		public GenericDataElementFilter getGenericDataElement4() {
			return this.genericDataElement4;
		}

		@SuppressFBWarnings(justification = "generated code")
		public GenericDataElementFilter getGenericDataElement5() {
			return this.genericDataElement5;
		}

		@SuppressFBWarnings(justification = "generated code")
		public GenericDataElementFilter getGenericDataElement6() {
			return this.genericDataElement6;
		}

		@SuppressFBWarnings(justification = "generated code")
		public GenericDataElementFilter getGenericDataElement7() {
			return this.genericDataElement7;
		}

		@SuppressFBWarnings(justification = "generated code")
		public GenericDataElementFilter getGenericDataElement8() {
			return this.genericDataElement8;
		}

		@SuppressFBWarnings(justification = "generated code")
		public GenericDataElementFilter getGenericDataElement9() {
			return this.genericDataElement9;
		}

		@SuppressFBWarnings(justification = "generated code")
		public GenericDataElementFilter getGenericDataElement10() {
			return this.genericDataElement10;
		}

		@SuppressFBWarnings(justification = "generated code")
		public GenericDataElementFilter getGenericDataElement11() {
			return this.genericDataElement11;
		}

		@SuppressFBWarnings(justification = "generated code")
		public GenericDataElementFilter getGenericDataElement12() {
			return this.genericDataElement12;
		}

		/**
		 * The result is false both on a fresh filter and after filterUserForMultiassignmentTokens,
		 * so it cannot tell those two cases apart; check getUser for that.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public boolean isSingleUserPerToken() {
			return this.singleUserPerToken;
		}

		@SuppressFBWarnings(justification = "generated code")
		public Integer getMaxTotalUsages() {
			return this.maxTotalUsages;
		}

		/**
		 * Holds exactly one of two mutually exclusive criteria: a NULL/NOT_NULL test or a search
		 * value. Each constructor fills one field and leaves the other null, so both are never
		 * present or absent together. The fields are final, so an instance cannot change after
		 * construction.
		 */
		public static final class GenericDataElementFilter implements Serializable {

			/**
			 * NULL selects tokens whose element has no value; NOT_NULL selects tokens where it has
			 * one.
			 */
			public enum NullableFilter {
				NULL,
				NOT_NULL
			}

			private final NullableFilter nullFilter;
			private final String searchValue;

			public GenericDataElementFilter(final NullableFilter nullFilter) {
				// Objects.requireNonNull throws NullPointerException on null, so a null argument fails at
				// construction rather than producing an empty filter.
				this.nullFilter = Objects.requireNonNull(nullFilter);
				this.searchValue = null;
			}

			public GenericDataElementFilter(final String searchValue) {
				// Objects.requireNonNull throws NullPointerException on null; the String setters on
				// TokenFilter screen out null before calling this.
				this.searchValue = Objects.requireNonNull(searchValue);
				this.nullFilter = null;
			}

			/**
			 * Callers must check this first. It returns true for a NULL/NOT_NULL test, so only
			 * getNullableFilter may be called. It returns false for a value search, so only
			 * getSearchValue may be called. The other getter throws NoSuchElementException from
			 * Optional.orElseThrow.
			 */
			public boolean isNullFilter() {
				return nullFilter != null;
			}

			public NullableFilter getNullableFilter() {
				// Throws NoSuchElementException when this filter was built from a search value.
				return Optional.ofNullable(nullFilter).orElseThrow();
			}

			public String getSearchValue() {
				// Throws NoSuchElementException when this filter was built from a NullableFilter.
				return Optional.ofNullable(searchValue).orElseThrow();
			}

			@Override
			@SuppressFBWarnings(justification = "generated code")
			public boolean equals(final Object o) {
				if (o == this) return true;
				// This class is final, so an instanceof check is enough here and no canEqual step
				// is needed.
				if (!(o instanceof GenericDataElementFilter)) return false;
				final GenericDataElementFilter other = (GenericDataElementFilter) o;
				// Exactly one field is non-null, so the null-tolerant comparison of both fields
				// decides here. A search value "NULL" never equals the
				// NullableFilter.NULL test, because they sit in different fields.
				final Object this$nullFilter = this.nullFilter;
				final Object other$nullFilter = other.nullFilter;
				if (this$nullFilter == null ? other$nullFilter != null
						: !this$nullFilter.equals(other$nullFilter)) return false;
				final Object this$searchValue = this.searchValue;
				final Object other$searchValue = other.searchValue;
				if (this$searchValue == null ? other$searchValue != null
						: !this$searchValue.equals(other$searchValue)) return false;
				return true;
			}

			@Override
			@SuppressFBWarnings(justification = "generated code")
			public int hashCode() {
				final int PRIME = 59;
				int result = 1;
				// Exactly one field is null, so 43 appears once here. For a NOT_NULL
				// test: result = (59 + nullFilter.hashCode()) * 59 + 43.
				final Object $nullFilter = this.nullFilter;
				result = result * PRIME + ($nullFilter == null ? 43 : $nullFilter.hashCode());
				final Object $searchValue = this.searchValue;
				result = result * PRIME + ($searchValue == null ? 43 : $searchValue.hashCode());
				return result;
			}
		}
	}

}
