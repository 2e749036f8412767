/*
 * Converts Futurae session or enrollment exchange-token responses into one list of
 * Airlock2FAExchangeTokenData. Each response carries three parallel lists: URIs, universal links
 * and QR codes. Both public methods funnel into toSessionExchangeTokenList, which rejects null
 * lists and unequal sizes, sorts each list by expiration and then zips the lists index by index.
 * The three entries at each index must share the same expiration. Every failed check throws
 * FailureException, and the mapper keeps no state between calls.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokenData;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokensAnswer;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken.FuturaeEnrollmentExchangeTokensResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken.FuturaeExchangeTokenQrCode;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken.FuturaeExchangeTokenTransferData;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken.FuturaeExchangeTokenUniversalLink;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken.FuturaeExchangeTokenUri;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken.FuturaeSessionExchangeTokensResponse;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class FuturaeExchangeTokenResponseMapper {

    @Inject
    public FuturaeExchangeTokenResponseMapper() {
    }

    /**
     * Session and enrollment responses differ only in their getters, so both reduce to the same
     * three-list merge.
     */
    public Airlock2FAExchangeTokensAnswer toExchangeTokensAnswer(final FuturaeSessionExchangeTokensResponse response) {
        return toSessionExchangeTokenList(response.getSessionExchangeTokenUris(),
                response.getSessionExchangeTokenUniversalLinks(),
                response.getSessionExchangeTokenQrCodes());
    }

    public Airlock2FAExchangeTokensAnswer toExchangeTokensAnswer(final FuturaeEnrollmentExchangeTokensResponse response) {
        return toSessionExchangeTokenList(response.getEnrollmentExchangeTokenUris(),
                response.getEnrollmentExchangeTokenUniversalLinks(),
                response.getEnrollmentExchangeTokenQrCodes());
    }

    /**
     * The null check must run before the size check, which calls size() on each list. Sorting
     * before merging is what lines the lists up. For example, URIs expiring [200, 100] and links
     * expiring [100, 200] both become [100, 200], so index 0 pairs the two entries expiring at
     * 100. An empty set of lists passes every check and gives an empty answer.
     */
    private static Airlock2FAExchangeTokensAnswer toSessionExchangeTokenList(
            final List<? extends FuturaeExchangeTokenUri> exchangeTokenUris,
            final List<? extends FuturaeExchangeTokenUniversalLink> exchangeTokenUniversalLinks,
            final List<? extends FuturaeExchangeTokenQrCode> exchangeTokenQrCodes) {
        if (exchangeTokenUris == null || exchangeTokenUniversalLinks == null || exchangeTokenQrCodes == null) {
            throw new FailureException("Exchange token response is null");
        }

        assertTokenArraySizesMatch(exchangeTokenUris, exchangeTokenUniversalLinks, exchangeTokenQrCodes);

        var sortedTokenUris = sortExchangeTokensDataByExpiration(exchangeTokenUris);
        var sortedUniversalLinks = sortExchangeTokensDataByExpiration(exchangeTokenUniversalLinks);
        var sortedQrCodes = sortExchangeTokensDataByExpiration(exchangeTokenQrCodes);

        var mergedList = mergeTokenArrays(sortedTokenUris, sortedUniversalLinks, sortedQrCodes);

        return new Airlock2FAExchangeTokensAnswer(mergedList);
    }

    /**
     * The entries are copied first, so the caller's lists are never reordered. ArrayList.sort is
     * stable, so entries with equal expirations keep their response order. That order then decides
     * how such entries are paired across the three lists.
     */
    private static <T extends FuturaeExchangeTokenTransferData> List<T> sortExchangeTokensDataByExpiration(final List<T> listEntries) {
        var sortedList = new ArrayList<>(listEntries);
        sortedList.sort(Comparator.comparing(FuturaeExchangeTokenTransferData::getExpiration));
        return sortedList;
    }

    private static List<Airlock2FAExchangeTokenData> mergeTokenArrays(
            final List<? extends FuturaeExchangeTokenUri> exchangeTokenUris,
            final List<? extends FuturaeExchangeTokenUniversalLink> exchangeTokenUniversalLinks,
            final List<? extends FuturaeExchangeTokenQrCode> exchangeTokenQrCodes) {
        // The URI count is used as the loop bound, which is valid only because the sizes were
        // already checked to be equal.
        int numTokens = exchangeTokenUris.size();
        List<Airlock2FAExchangeTokenData> mergedTokenList = new ArrayList<>();

        for (int tokenIndex = 0; tokenIndex < numTokens; tokenIndex++) {
            var tokenUri = exchangeTokenUris.get(tokenIndex);
            var tokenUniversalLink = exchangeTokenUniversalLinks.get(tokenIndex);
            var tokenQrCode = exchangeTokenQrCodes.get(tokenIndex);
            // Each index is checked as it is merged, so a mismatch fails the whole answer rather
            // than skipping one token.
            assertTokenEntryExpiriesMatch(tokenIndex, tokenUri, tokenUniversalLink, tokenQrCode);

            var mergedToken = mergeToken(tokenUri, tokenUniversalLink, tokenQrCode);
            mergedTokenList.add(mergedToken);
        }

        return mergedTokenList;
    }

    /**
     * Only the URI's expiration is used, since the check above guarantees the other two are equal.
     * It is read as seconds since the epoch, so a value of 90 becomes an Instant 90 seconds after
     * it.
     */
    private static Airlock2FAExchangeTokenData mergeToken(final FuturaeExchangeTokenUri tokenUri, final FuturaeExchangeTokenUniversalLink universalLink, final FuturaeExchangeTokenQrCode qrCode) {
        return new Airlock2FAExchangeTokenData(Instant.ofEpochSecond(tokenUri.getExpiration()),
                tokenUri.getExchangeTokenUri(),
                universalLink.getExchangeTokenUniversalLink(),
                qrCode.getExchangeTokenQrCodeContent());
    }

    /**
     * For example, 3 URIs, 3 links and 2 QR codes fail with the message "...URIs (3) does not
     * match number of universal links (3) or QR codes (2)."
     */
    private static void assertTokenArraySizesMatch(
            final List<? extends FuturaeExchangeTokenUri> exchangeTokenUris,
            final List<? extends FuturaeExchangeTokenUniversalLink> exchangeTokenUniversalLinks,
            final List<? extends FuturaeExchangeTokenQrCode> exchangeTokenQrCodes) {
        int numTokens = exchangeTokenUris.size();
        if (numTokens != exchangeTokenUniversalLinks.size()
                || numTokens != exchangeTokenQrCodes.size()) {
            throw new FailureException(String.format("Number of exchange token URIs (%d) does not match number of universal links (%d) or QR codes (%d).",
                    numTokens,
                    exchangeTokenUniversalLinks.size(),
                    exchangeTokenQrCodes.size()));
        }
    }

    /**
     * The message names the index and all three values, so a response whose sorted lists drift
     * apart can be traced to the first index where they differ.
     */
    private static void assertTokenEntryExpiriesMatch(
            final int tokenIndex,
            final FuturaeExchangeTokenUri tokenUri,
            final FuturaeExchangeTokenUniversalLink universalLink,
            final FuturaeExchangeTokenQrCode qrCode) {
        long expiration = tokenUri.getExpiration();
        if (expiration != universalLink.getExpiration()
                || expiration != qrCode.getExpiration()) {
            throw new FailureException(String.format("Expiration timestamps of exchange token URI (%d), universal link (%d), and QR code (%d) do not match for token index %d.",
                    expiration,
                    universalLink.getExpiration(),
                    qrCode.getExpiration(),
                    tokenIndex));
        }
    }
}
