/*
 * Converts between a persisted TokenBean and a GenericToken whose data lives in a string-keyed
 * attribute map, in both directions, using the same key constants. An instance is fixed to one
 * token type and an optional current user name through getInstance. toGenericToken copies every
 * bean field into the map and adds the other assigned users. It also links to predecessor and
 * successor tokens found among the user's tokens, but only when a user name is present.
 * toTokenBean reads the keys back onto a new or existing bean, keeping the bean's current value as
 * the default for each field.
 */
package com.taldezo.iam.admin.domain.model.token.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.core.misc.impl.persistency.token.TokenBeanImpl;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.util.DateRange;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public final class TokenBasedGenericTokenConverter {

    /**
     * These strings are the map keys written by toGenericToken and read by toTokenBean; changing
     * one value alters both directions at once, but any map built elsewhere with the old key would
     * no longer be read back.
     */
    public static final String SERIAL_ID = "serialId";
    public static final String ACTIVE = "active";
    public static final String ACTIVATION_DATE = "activationDate";
    public static final String VALID_FROM = "validFrom";
    public static final String VALID_TO = "validTo";
    public static final String GENERATION_DATE = "generationDate";
    public static final String FIRST_USAGE_DATE = "firstUsageDate";
    public static final String LATEST_USAGE_DATE = "latestUsageDate";
    public static final String TOTAL_USAGES = "totalUsages";
    public static final String TRACKING_ID = "trackingId";
    public static final String TOKEN_DATA = "tokenData";
    public static final String OTHER_ASSIGNEES = "otherAssignees";
    public static final String GENERIC_DATA_ELEMENT_1 = "genericDataElement1";
    public static final String GENERIC_DATA_ELEMENT_2 = "genericDataElement2";
    public static final String GENERIC_DATA_ELEMENT_3 = "genericDataElement3";
    public static final String GENERIC_DATA_ELEMENT_4 = "genericDataElement4";
    public static final String GENERIC_DATA_ELEMENT_5 = "genericDataElement5";
    public static final String GENERIC_DATA_ELEMENT_6 = "genericDataElement6";
    public static final String GENERIC_DATA_ELEMENT_7 = "genericDataElement7";
    public static final String GENERIC_DATA_ELEMENT_8 = "genericDataElement8";
    public static final String GENERIC_DATA_ELEMENT_9 = "genericDataElement9";
    public static final String GENERIC_DATA_ELEMENT_10 = "genericDataElement10";
    public static final String GENERIC_DATA_ELEMENT_11 = "genericDataElement11";
    public static final String GENERIC_DATA_ELEMENT_12 = "genericDataElement12";

    /**
     * Used only when toTokenBean(GenericToken) creates a brand-new bean.
     */
    private final String tokenType;
    /**
     * Empty means no current user: other assignees then keep every user, and no previous or next
     * links are computed. Callers must pass Optional.empty(), not null, because the methods call
     * isEmpty and isPresent on it.
     */
    private final Optional<String> username;

    private TokenBasedGenericTokenConverter(final String tokenType,
                                            final Optional<String> username) {
        this.tokenType = tokenType;
        this.username = username;
    }

    /**
     * Plain factory with no validation; each call returns a new converter.
     */
    public static TokenBasedGenericTokenConverter getInstance(
            final String tokenType,
            final Optional<String> username) {
        return new TokenBasedGenericTokenConverter(
                tokenType,
                username);
    }

    /**
     * Builds the token's attribute map from the bean's fields. allUserTokens is only searched for
     * the predecessor and successors, so it may be empty but is walked whenever a user name and
     * the relevant ids are set.
     */
    public GenericToken toGenericToken(final TokenBean bean,
                                       final List<TokenBean> allUserTokens) {

        final Map<String, Object> attributes = new HashMap<>();

        attributes.put(SERIAL_ID, bean.getSerialId());

        attributes.put(ACTIVE, bean.isActive());
        attributes.put(ACTIVATION_DATE, bean.getActivationDate());

        // A missing validity range stores null under both VALID_FROM and VALID_TO, so these keys
        // are present in the map even then.
        attributes.put(VALID_FROM, bean.getValidityRange() != null ? bean.getValidityRange().getFromDate() : null);
        attributes.put(VALID_TO, bean.getValidityRange() != null ? bean.getValidityRange().getToDate() : null);

        attributes.put(GENERATION_DATE, bean.getGenerationDate());

        attributes.put(FIRST_USAGE_DATE, bean.getFirstUsageDate());
        attributes.put(LATEST_USAGE_DATE, bean.getLatestUsageDate());
        attributes.put(TOTAL_USAGES, bean.getTotalUsages());
        attributes.put(TRACKING_ID, bean.getTrackingId());

        // Stored as a String array, not a list; toTokenBean never reads this key back.
        attributes.put(OTHER_ASSIGNEES, otherAssignees(bean));

        attributes.put(TOKEN_DATA, bean.getTokenData());

        attributes.put(GENERIC_DATA_ELEMENT_1, bean.getGenericDataElement1());
        attributes.put(GENERIC_DATA_ELEMENT_2, bean.getGenericDataElement2());
        attributes.put(GENERIC_DATA_ELEMENT_3, bean.getGenericDataElement3());
        attributes.put(GENERIC_DATA_ELEMENT_4, bean.getGenericDataElement4());
        attributes.put(GENERIC_DATA_ELEMENT_5, bean.getGenericDataElement5());
        attributes.put(GENERIC_DATA_ELEMENT_6, bean.getGenericDataElement6());
        attributes.put(GENERIC_DATA_ELEMENT_7, bean.getGenericDataElement7());
        attributes.put(GENERIC_DATA_ELEMENT_8, bean.getGenericDataElement8());
        attributes.put(GENERIC_DATA_ELEMENT_9, bean.getGenericDataElement9());
        attributes.put(GENERIC_DATA_ELEMENT_10, bean.getGenericDataElement10());
        attributes.put(GENERIC_DATA_ELEMENT_11, bean.getGenericDataElement11());
        attributes.put(GENERIC_DATA_ELEMENT_12, bean.getGenericDataElement12());

        // The builder receives a copy of the local map; tokenDataKey names which entry holds the
        // raw token data.
        return GenericToken.builder()
                .currentUserName(username)
                .tokenId(bean.getTokenId())
                .mappedAttributes(new HashMap<>(attributes))
                .previousTokenId(getPreviousTokenId(bean, allUserTokens))
                .nextTokenIds(getNextTokenIds(bean, allUserTokens))
                .tokenDataKey(TOKEN_DATA)
                .build();
    }

    /**
     * Maps each assignment to its user id and drops the current user. For example, assignments
     * alice and bob with username bob give ["alice"]; with no username both remain.
     */
    private String[] otherAssignees(final TokenBean bean) {
        return bean.getAssignments()
                .stream()
                .map(TokenAssignment::getUser)
                .filter(uid -> username.isEmpty() || !uid.equals(username.get()))
                .toArray(String[]::new);
    }

    /**
     * Successors are the tokens whose obsoletesTokenId equals this bean's id, so several can be
     * returned. For example, T2 and T3 both obsoleting T1 give [T2, T3] for T1. The result is
     * empty without a username or a bean id.
     */
    private List<String> getNextTokenIds(final TokenBean bean,
                                         final List<TokenBean> allUserTokens) {
        if (username.isEmpty() || bean.getTokenId() == null) {
            return Collections.emptyList();
        }

        return allUserTokens
                .stream()
                .filter(token -> bean.getTokenId().equals(token.getObsoletesTokenId()))
                .map(TokenBean::getTokenId)
                .collect(Collectors.toList());
    }

    /**
     * Resolves the bean's obsoletesTokenId against the user's tokens. The id is returned only if a
     * token with that id is actually in allUserTokens, so a predecessor missing from the list
     * yields empty. findAny is harmless with duplicates, since every match has the same id.
     */
    private Optional<String> getPreviousTokenId(final TokenBean bean,
                                                final List<TokenBean> allUserTokens) {

        Optional<String> previousTokenId = Optional.empty();

        if (username.isPresent() && bean.getObsoletesTokenId() != null) {
            final Optional<TokenBean> previousToken = allUserTokens
                    .stream()
                    .filter(token -> bean.getObsoletesTokenId().equals(token.getTokenId()))
                    .findAny();

            if (previousToken.isPresent()) {
                previousTokenId = Optional.of(previousToken.get().getTokenId());
            }
        }
        return previousTokenId;
    }

    /**
     * Creates a fresh bean of this converter's type with the token's id, then fills it. Absent
     * attributes fall back to the new bean's initial values.
     */
    public TokenBean toTokenBean(final GenericToken token) {
        final TokenBean bean = TokenBeanImpl.newToken(tokenType, token.getTokenId());
        toTokenBean(token, bean);
        return bean;
    }

    /**
     * Overwrites the given bean in place; for each key missing from the token, the bean's current
     * value is passed as the default. The token id, other assignees and the previous and next
     * links are not copied back.
     */
    public void toTokenBean(final GenericToken token, final TokenBean bean) {

        bean.setSerialId(token.getAttributeOrDefault(SERIAL_ID, bean.getSerialId()));

        bean.setActive(token.getAttributeOrDefault(ACTIVE, bean.isActive()));
        bean.setActivationDate(token.getAttributeOrDefault(ACTIVATION_DATE, bean.getActivationDate()));
        // A new DateRange is always built and set, even when neither date key is in the token.
        // When the bean had no range, both defaults are null.
        final DateRange validityRange = DateRange.of(
                token.getAttributeOrDefault(VALID_FROM, bean.getValidityRange() != null ? bean.getValidityRange().getFromDate() : null),
                token.getAttributeOrDefault(VALID_TO, bean.getValidityRange() != null ? bean.getValidityRange().getToDate() : null)
        );
        bean.setValidityRange(validityRange);

        bean.setGenerationDate(token.getAttributeOrDefault(GENERATION_DATE, bean.getGenerationDate()));

        bean.setFirstUsageDate(token.getAttributeOrDefault(FIRST_USAGE_DATE, bean.getFirstUsageDate()));
        bean.setLatestUsageDate(token.getAttributeOrDefault(LATEST_USAGE_DATE, bean.getLatestUsageDate()));
        bean.setTotalUsages(token.getAttributeOrDefault(TOTAL_USAGES, bean.getTotalUsages()));
        bean.setTrackingId(token.getAttributeOrDefault(TRACKING_ID, bean.getTrackingId()));

        // TOKEN_DATA is read by the same key that toGenericToken reports as tokenDataKey.
        bean.setTokenData(token.getAttributeOrDefault(TOKEN_DATA, bean.getTokenData()));

        // The twelve generic elements are copied one by one under their matching keys.
        bean.setGenericDataElement1(token.getAttributeOrDefault(GENERIC_DATA_ELEMENT_1, bean.getGenericDataElement1()));
        bean.setGenericDataElement2(token.getAttributeOrDefault(GENERIC_DATA_ELEMENT_2, bean.getGenericDataElement2()));
        bean.setGenericDataElement3(token.getAttributeOrDefault(GENERIC_DATA_ELEMENT_3, bean.getGenericDataElement3()));
        bean.setGenericDataElement4(token.getAttributeOrDefault(GENERIC_DATA_ELEMENT_4, bean.getGenericDataElement4()));
        bean.setGenericDataElement5(token.getAttributeOrDefault(GENERIC_DATA_ELEMENT_5, bean.getGenericDataElement5()));
        bean.setGenericDataElement6(token.getAttributeOrDefault(GENERIC_DATA_ELEMENT_6, bean.getGenericDataElement6()));
        bean.setGenericDataElement7(token.getAttributeOrDefault(GENERIC_DATA_ELEMENT_7, bean.getGenericDataElement7()));
        bean.setGenericDataElement8(token.getAttributeOrDefault(GENERIC_DATA_ELEMENT_8, bean.getGenericDataElement8()));
        bean.setGenericDataElement9(token.getAttributeOrDefault(GENERIC_DATA_ELEMENT_9, bean.getGenericDataElement9()));
        bean.setGenericDataElement10(token.getAttributeOrDefault(GENERIC_DATA_ELEMENT_10, bean.getGenericDataElement10()));
        bean.setGenericDataElement11(token.getAttributeOrDefault(GENERIC_DATA_ELEMENT_11, bean.getGenericDataElement11()));
        bean.setGenericDataElement12(token.getAttributeOrDefault(GENERIC_DATA_ELEMENT_12, bean.getGenericDataElement12()));
    }
}
