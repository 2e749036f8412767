package com.taldezo.iam.flow.shared.domain.model.mtan;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.collection.Pair;
import com.taldezo.iam.common.domain.service.phone.PhoneNumberService;
import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.MtanChoiceToken;
import com.taldezo.iam.core.misc.impl.token.MtanItem;

import jakarta.inject.Inject;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import lombok.Getter;

/**
 * A domain service to handle the mTAN tokens for a user.
 */
public class MtanTokens {

    private final @Getter LoginMtanTokenRepository repository;
    private final @Getter PhoneNumberService phoneNumberService;

    /**
     * Instantiates a new Mtan tokens.
     *
     * @param repository         the repository
     * @param phoneNumberService the phone number service
     */
    @Inject
    public MtanTokens(LoginMtanTokenRepository repository, PhoneNumberService phoneNumberService) {
        this.repository = repository;
        this.phoneNumberService = phoneNumberService;
    }

    /**
     * Creates a list of mTAN token choices for a user's mTAN tokens targeting an
     * authentication choice, e.g., for an {@link AuthenticationFailed} exception.
     *
     * @param userId the user identifier
     * @return the possible mTAN token choices
     */
    public List<MtanChoiceToken> createChoicesForAuthentication(UserId userId) {
        // Only active tokens are offered for authentication; inactive ones never appear here, even
        // with a phone number.
        return asChoices(userId, MtanItem::isActive);
    }

    /**
     * Creates a list of mTAN token choices for a user's mTAN tokens targeting a
     * management choice, for example, re-sending an mTAN.
     *
     * @param userId the user identifier
     * @return the possible mTAN token choices
     */
    public List<MtanChoiceToken> createChoicesForManagement(UserId userId) {
        // Management also lists inactive tokens, as long as they have a non-blank phone number, so
        // a number can be managed or re-sent to after deactivation.
        return asChoices(userId, it -> StringUtils.isNotBlank(it.getMobilePhoneNumber()));
    }

    private List<MtanChoiceToken> asChoices(UserId userId, Predicate<MtanItem> filter) {
        List<MtanItem> mtanTokens = getMtanTokens(userId);
        // The last-used index is taken over the full, unfiltered list, so it lines up with the
        // positions that the filtered choices keep.
        Optional<Integer> lastUsedIndex = indexOfLastUsedActiveToken(mtanTokens);
        return asChoices(mtanTokens, lastUsedIndex, filter);
    }

    /**
     * Converts the given list of mTAN tokens into a list of possible choices. For each choice,
     * the user's phone number is masked. Note that the list of mTAN tokens may
     * contain inactive tokens. If there are active tokens, then the most recently used mTAN token
     * is flagged as last used.
     *
     * @param mtanTokens  the mTAN token list
     * @param lastUsedIndex the index of the most recently used token
     * @param filter predicate to filter tokens
     * @return the chosen mTAN token choices
     */
    private List<MtanChoiceToken> asChoices(List<MtanItem> mtanTokens, Optional<Integer> lastUsedIndex, Predicate<MtanItem> filter) {
        // Positions are paired before filtering so each choice keeps its index in the full list.
        // With no used active token, the token at position 0 is flagged as last used if it passes
        // the filter.
        return IntStream.range(0, mtanTokens.size())
                  .mapToObj(i -> Pair.pair(i, mtanTokens.get(i)))
                  .filter(it -> filter.test(it.getSecond()))
                  .map(tk -> toChoiceToken(lastUsedIndex.orElse(0), tk))
                  .collect(Collectors.toList());
    }

    /**
     * Gets the most recently used active mTAN token choice.
     *
     * @param userId the user identifier
     * @return the most recently used choice, if present
     */
    public Optional<MtanChoiceToken> getMostRecentChoice(UserId userId) {
        List<MtanItem> mtanTokens = getMtanTokens(userId);
        Optional<Integer> lastUsedIndex = indexOfLastUsedActiveToken(mtanTokens);
        // The index comes from the full list, so it is valid for the same list it was computed on.
        return lastUsedIndex.map(it -> toChoiceToken(it, Pair.pair(it, mtanTokens.get(it))));
    }

    private MtanChoiceToken toChoiceToken(int lastUsedIndex, Pair<Integer, MtanItem> pair) {
        final Integer index = pair.getFirst();
        final MtanItem mtan = pair.getSecond();
        // Comparing the int with the boxed Integer unboxes it, so this is a value comparison, not
        // a reference check.
        final boolean lastUsed = lastUsedIndex == index;
        final String maskedPhoneNumber = phoneNumberService.maskPhoneNumber(mtan.getMobilePhoneNumber());
        final String label = mtan.getLabel();
        return new MtanChoiceToken(mtan.getId(), lastUsed, maskedPhoneNumber, label);
    }

    /**
     * Gets the most recent mTAN token among the given list of mTAN tokens.
     * If no mTAN was ever used or there are no active tokens, then an empty result is returned.
     *
     * @param mtanTokens the mTAN token list
     * @return the index of the most recent mTAN token
     */
    private Optional<Integer> indexOfLastUsedActiveToken(List<MtanItem> mtanTokens) {
        // An empty list or no active token with a usage date gives an empty result. The sort is
        // stable on this ordered stream, so on equal dates the lower index wins.
        return IntStream.range(0, mtanTokens.size())
                                 .mapToObj(i -> Pair.pair(i, mtanTokens.get(i)))
                                 .filter(pair -> isActiveWithTokenUsage(pair.getSecond()))
                                 .sorted((pair1, pair2) -> byMostRecentUsageDescending(pair1.getSecond(), pair2.getSecond()))
                                 .map(Pair::getFirst)
                                 .findFirst();
    }

    private boolean isActiveWithTokenUsage(MtanItem mtan) {
        // The date must be present here so that the comparator below never reaches its orElseThrow
        // during sorting.
        return mtan.isActive() && mtan.getTokenUsage().map(TokenUsage::getMostRecentUsageDate).isPresent();
    }

    /**
     * Compares the most recent token usage dates for two given mTAN token. The most recent
     * mTAN is first.
     */
    private int byMostRecentUsageDescending(MtanItem first, MtanItem second) {
        // The arguments are swapped to sort in descending order: a newer date sorts before an
        // older one.
        return Comparator.comparing(MtanTokens::getMostRecentUsageDate).compare(second, first);
    }

    /**
     * Returns the latest date the given mTAN token was used for authentication.
     * A runtime exception is thrown if the date is missing.
     */
    private static Date getMostRecentUsageDate(MtanItem item) {
        // Only safe after the isActiveWithTokenUsage filter; a token without a usage date throws
        // here.
        return item.getTokenUsage().map(TokenUsage::getMostRecentUsageDate).orElseThrow(NullPointerException::new);
    }

    /**
     * Gets the entry with the given mTAN token id from the list of choices.
     *
     * @param userId the user identifier
     * @param id     the mTAN token ID
     * @return the chosen mTAN token choice, if present
     */
    public Optional<MtanChoiceToken> findMtanTokenChoice(UserId userId, String id) {
        // Uses the authentication choices, so ids of inactive tokens are never found.
        return createChoicesForAuthentication(userId).stream().filter(entry -> entry.getId().equals(id)).findFirst();
    }

    /**
     * Gets the mtan token corresponding to the provided id.
     *
     * @param userId the user identifier
     * @param id     the mTAN token ID
     * @return the corresponding mTAN token; throws an {@link EntityNotFoundException} if not found
     */
    public MtanItem getMtanToken(UserId userId, String id) {
        return findMtanToken(userId, id).orElseThrow(() -> new EntityNotFoundException(
              String.format("Could not find mTAN token with ID '%s'", id)));
    }

    /**
     * Gets the mTAN token corresponding to the provided id.
     *
     * @param userId the user identifier
     * @param id     the mTAN token ID
     * @return the corresponding mTAN token, if present
     */
    public Optional<MtanItem> findMtanToken(UserId userId, String id) {
        // Inactive tokens are skipped, so getMtanToken throws for them. The id match is
        // case-sensitive.
        return getMtanTokens(userId).stream().filter(MtanItem::isActive).filter(it -> Strings.CS.equals(id, it.getId())).findFirst();
    }

    /**
     * Stores the given mTAN token for the corresponding user.
     *
     * @param userId the user identifier
     * @param item   the mTAN item
     */
    public void store(UserId userId, MtanItem item) {
        repository.store(userId, item);
    }

    /**
     * Loads the mTAN tokens for the given user.
     *
     * @param userId the user identifier
     * @return the user's mTAN tokens
     */
    public List<MtanItem> getMtanTokens(UserId userId) {
        return repository.getMtanTokens(userId);
    }

}
