/*
 * Implements a matrix card on top of a hashed token list. Generation date and token counts are
 * read from that list, and the expiry is derived from an optional validity duration.
 */
package com.taldezo.iam.admin.domain.model.token.matrixcard;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.misc.date.LocalDateHelper;
import com.taldezo.iam.core.misc.tanserver.core.HashedTokenList;
import com.taldezo.iam.core.misc.tanserver.core.TokenHash;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

@Value
@AllArgsConstructor
@Builder(toBuilder = true)
public class MatrixCardImpl implements MatrixCard {

    Optional<Duration> validityDuration;

    HashedTokenList tokenList;

    Identity<MatrixCard> identity;

    /**
     * Leaves the duration empty, so getValidUntil yields empty for cards built this way.
     */
    public MatrixCardImpl(HashedTokenList tokenList, Identity<MatrixCard> identity) {
        this.validityDuration = Optional.empty();
        this.tokenList = tokenList;
        this.identity = identity;
    }

    @Override
    public Identity<MatrixCard> getId() {
        return this.identity;
    }

    @Override
    public Date getGeneratedAt() {
        return this.tokenList.getGenerationDate();
    }

    @Override
    public Optional<Date> getValidUntil() {
        // For example, a card generated at noon with a duration of two days expires at noon two
        // days later; with no duration the result is empty.
        return this.validityDuration.map(duration -> LocalDateHelper.toDate(
                LocalDateHelper.toLocalDateTime(this.getGeneratedAt()).plus(duration)));
    }

    @Override
    public int getNumberOfUnusedTokens() {
        // Null hash slots count as used; a list of 5 with 2 nulls gives 3 unused, while the total
        // stays 5.
        return (int) Arrays.stream(this.getTokenHashes()).filter(Objects::nonNull).count();
    }

    @Override
    public int getTotalNumberOfTokens() {
        return this.getTokenHashes().length;
    }

    @Override
    public boolean hasId(Identity<MatrixCard> idToCompare) {
        return this.getId().equals(idToCompare);
    }

    /**
     * Seeds the builder from the two-argument constructor, so an unset duration is empty rather
     * than null.
     */
    public static MatrixCardImplBuilder builder(HashedTokenList tokenList, Identity<MatrixCard> identity) {
        return new MatrixCardImpl(tokenList, identity).toBuilder();
    }

    private TokenHash[] getTokenHashes() {
        // Builds a new array on each call, indexed 0 to numberOfTokens minus 1.
        TokenHash[] hashes = new TokenHash[this.tokenList.getNumberOfTokens()];
        for (int i = 0; i < hashes.length; i++) {
            hashes[i] = this.tokenList.getTokenHash(i);
        }
        return hashes;
    }
}
