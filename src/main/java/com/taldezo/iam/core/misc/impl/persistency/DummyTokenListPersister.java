package com.taldezo.iam.core.misc.impl.persistency;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.TokenListIterator;
import com.taldezo.iam.core.misc.persistency.TokenListPersister;
import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.tanserver.core.PlainTokenList;
import com.taldezo.iam.core.misc.tanserver.core.TanServerToken;
import com.taldezo.iam.core.misc.tanserver.core.TokenListGenerator;
import com.taldezo.iam.core.misc.tanserver.core.TokenListHasher;
import com.taldezo.iam.core.misc.tanserver.core.TokenType;
import com.taldezo.iam.core.misc.tanserver.core.impl.PlainTokenListImpl;
import com.taldezo.iam.core.misc.tanserver.core.impl.TokenImpl;
import com.taldezo.iam.core.misc.util.password.hash.SHA1PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

// NOSONAR many methods
/**
 * Dummy token list persister and iterator that can be used for testing. Its behaviour is purely determined by the input
 * in the following way:<br/>
 *
 * <b>Getting a token user structure (<code>getTokenUserStructure</code>):</b><br/>
 * <ul>
 * <li>\tIf the username contains the string "notfound" a NotFoundException is thrown.</li>
 * <li>\tIf the username contains the string "ambig" a NotUniqueException is thrown.</li>
 * <li>\tIf the username contains the string "except" a PersisterException is thrown.</li>
 * <li>\tIf the username contains the string "inactive" an inactive token user structure is returned.</li>
 * <li>\tIf the username contains the string "order" a token user structure with the order flag set is returned.</li>
 * <li>\tAll returned token lists contain 130 tokens with 3 characters each which are either random or set to the token's
 * index (0-padded), depending on configuration.</li>
 * </ul>
 *
 * <b>Updating a token user structure (<code>makeTokenUserStructurePersistent</code>):</b><br/>
 * <ul>
 * <li>\tIf the username contains the string "notfound" a NotFoundException is thrown.</li>
 * <li>\tIf the username contains the string "ambig" a NotUniqueException is thrown.</li>
 * <li>\tIf the username contains the string "except" a PersisterException is thrown.</li>
 * <li>\tFor all other usernames, the call returns normally.</li>
 * </ul>
 *
 * <b>Getting all User-IDs (<code>getAllUserIds</code>):</b><br/>
 * <ul>
 * <li>\tReturns a list with 100 random user ids.</li>
 * </ul>
 */
@Plugin(description = ""
    + "Dummy token list persister and iterator that can be used for testing. Its behaviour is purely determined by the input in the "
    + "following way:"
    + "<p>"
    + "<b>Getting a token user structure (<code>getTokenUserStructure</code>):</b>"
    + "<ul>"
    + " <li>\tIf the username contains the string \"notfound\" a NotFoundException is thrown. </li>"
    + " <li>\tIf the username contains the string \"ambig\" a NotUniqueException is thrown. </li>"
    + " <li>\tIf the username contains the string \"except\" a PersisterException is thrown. </li>"
    + " <li>\tIf the username contains the string \"inactive\" an inactive token user structure is returned. </li>"
    + " <li>\tIf the username contains the string \"order\" a token user structure with the order flag set is returned. </li>"
    + " <li>\tAll returned token lists contain 130 tokens with 3 characters each which are either random or set to the token's "
    + "index (0-padded), depending on configuration. </li>"
    + "</ul>"
    + "</p>"
    + "<p>"
    + "<b>Updating a token user structure (<code>makeTokenUserStructurePersistent</code>):</b>"
    + "<ul>"
    + " <li>\tIf the username contains the string \"notfound\" a NotFoundException is thrown. </li>"
    + " <li>\tIf the username contains the string \"ambig\" a NotUniqueException is thrown. </li>"
    + " <li>\tIf the username contains the string \"except\" a PersisterException is thrown. </li>"
    + " <li>\tFor all other usernames, the call returns normally. </li>"
    + "</ul>"
    + "</p>"
    + "<p>"
    + "<b>Getting all User-IDs (<code>getAllUserIds</code>):</b>"
    + "<ul>"
    + " <li>\tReturns a list with 100 random user ids. </li>"
    + "</ul>"
    + "</p>"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DummyTokenListPersister implements TokenListPersister, TokenListIterator {
    // username trigger
    private static final String NOT_FOUND_USERNAME = "notfound";
    private static final String AMBIGUOUS_USERNAME = "ambig";
    private static final String EXCEPTION_USERNAME = "except";
    private static final String INACTIVE_USERNAME = "inactive";
    private static final String ORDER_USERNAME = "order";

    private static final long HOUR_MILLIS = 60L * 60L * 1000L;
    private static final long DAY_MILLIS = 24L * HOUR_MILLIS;

    private static final int DEFAULT_LIST_SIZE = 100; // list size to return for most tests
    private static final int RANDOM_USERNAME_LENGTH = 8; // length of generated random usernames

    // 130 positions of 3 characters. Sequential values run from "000" to "129", so three digits
    // always suffice.
    private static final int TOKENS_PER_LIST = 130;
    private static final int TOKEN_LENGTH = 3;
    private static final TokenType TOKEN_TYPE = TokenType.DIGITS_LETTERS;

    @BooleanProperty(
        description = "If enabled, random tokens are generated for each position in the list. "
            + "Else, each position simply contains its index on the list (0-based).",
        optional = true,
        defaultValue = "true"
    )
    private boolean useRandomTokens;

    @IntegerProperty(
        description = "Sets the number of unanswered challenges on the dummy token. "
            + "If this value is greater than the configured number of allowed unanswered challenges (e.g. "
            + "\"Matrix Authentication Step\" or \"Matrix Authenticator\"), authentication fails.",
        optional = true,
        defaultValue = 0
    )
    private int numberOfUnansweredChallenges;

    // Used only for the random user ids. Token values come from TokenListGenerator or from the
    // position.
    private final Random random = new Random(System.currentTimeMillis());

    @Override
    public List<String> getAllUserIds() throws PersisterException {
        List<String> res = new ArrayList<>(DEFAULT_LIST_SIZE);
        for (int i = 0; i < DEFAULT_LIST_SIZE; i++) {
            res.add(getRandomUserId(random));
        }
        return res;
    }

    @Override
    public TokenUserStructure getTokenUserStructure(String uid)
        throws NotFoundException, NotUniqueException, PersisterException {

        // Null is rejected first, then not found, ambiguous and generic failure are tested in that
        // order. "notfound_except" raises NotFoundException.
        if (uid == null) {
            throw new IllegalArgumentException("username null");
        }
        if (uid.contains(NOT_FOUND_USERNAME)) {
            throw new NotFoundException("Exception generated by " + DummyTokenListPersister.class.getSimpleName());
        }
        if (uid.contains(AMBIGUOUS_USERNAME)) {
            throw new NotUniqueException("Exception generated by " + DummyTokenListPersister.class.getSimpleName());
        }
        if (uid.contains(EXCEPTION_USERNAME)) {
            throw new PersisterException("Exception generated by " + DummyTokenListPersister.class.getSimpleName());
        }

        SimpleTokenUserStructure res = new SimpleTokenUserStructure(uid);
        res.setValueToContextData("language", "en");

        // Dates are relative to the call: delivered one day back, generated two days back, other
        // credentials delivered three and five days back, and the challenge open since now.
        res.setDeliveryDate(new Date(System.currentTimeMillis() - DAY_MILLIS));

        res.setLatestListGenerationDate(new Date(System.currentTimeMillis() - 2 * DAY_MILLIS));
        // Passed through as configured. With the default of 0, no challenge counts as unanswered.
        res.setNumUnansweredChallenges(numberOfUnansweredChallenges);
        res.setChallengeOpenSince(Date.from(Instant.now()));
        Date[] dates = new Date[2];
        dates[0] = new Date(System.currentTimeMillis() - 3 * DAY_MILLIS);
        dates[1] = new Date(System.currentTimeMillis() - 5 * DAY_MILLIS);
        res.setOtherCredentialsDeliveryDates(dates);

        // "inactive" wins over "order": "inactive_order" gets no order flag, yet the separate
        // check below still leaves out the new list.
        if (uid.contains(INACTIVE_USERNAME)) {
            res.setActive(false);
        } else if (uid.contains(ORDER_USERNAME)) {
            res.setOrderListFlag(true);
        }

        // Both lists are hashed before being set, so the structure holds only hashed tokens.
        // getCorrectResponseForChallenge derives the plain value from the position instead.
        res.setTokenList(new TokenListHasher(new SHA1PasswordHash()).hashList(generateTokenList()));
        // A new list is prepared only when the name lacks "order". Each call to generateTokenList
        // produces a separate list.
        if (!uid.contains(ORDER_USERNAME)) {
            res.setNewTokenList(new TokenListHasher(new SHA1PasswordHash()).hashList(generateTokenList()));
        }

        return res;
    }

    private PlainTokenList generateTokenList() {
        // Random mode delegates to TokenListGenerator. Otherwise each token is its 0-based index
        // padded to three digits, so index 7 gives "007" and the last one "129".
        if (useRandomTokens) {
            TokenListGenerator tlg = new TokenListGenerator(TOKENS_PER_LIST, TOKEN_TYPE, TOKEN_LENGTH);
            return tlg.generatePlainTokenList();
        } else {
            TanServerToken[] tokens = new TanServerToken[TOKENS_PER_LIST];
            for (int i = 0; i < TOKENS_PER_LIST; i++) {
                String value = StringUtils.leftPad(Integer.toString(i), TOKEN_LENGTH, '0');
                tokens[i] = new TokenImpl(value);
            }
            // The list id is the current time in milliseconds as text, and the date is now.
            return new PlainTokenListImpl(Long.toString(System.currentTimeMillis()), new Date(), tokens);
        }
    }

    @Override
    public void makeTokenUserStructurePersistent(TokenUserStructure tokenUserStructure)
        throws NotFoundException, NotUniqueException, PersisterException {
        if (tokenUserStructure == null) {
            throw new IllegalArgumentException("token user structure");
        }

        String username = tokenUserStructure.getUid();

        // Same trigger order as getTokenUserStructure. Nothing is stored, so a later lookup builds
        // fresh lists again.
        if (username.contains(NOT_FOUND_USERNAME)) {
            throw new NotFoundException("Exception generated by " + DummyTokenListPersister.class.getSimpleName());
        }
        if (username.contains(AMBIGUOUS_USERNAME)) {
            throw new NotUniqueException("Exception generated by " + DummyTokenListPersister.class.getSimpleName());
        }
        if (username.contains(EXCEPTION_USERNAME)) {
            throw new PersisterException("Exception generated by " + DummyTokenListPersister.class.getSimpleName());
        }
    }

    private static String getRandomUserId(Random prng) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < DummyTokenListPersister.RANDOM_USERNAME_LENGTH; i++) {
            sb.append((char) ('a' + prng.nextInt('z' - 'a')));
        }
        return sb.toString();
    }

    /**
     * Returns the correct response for the given challenge, assuming that the TokenList was generated with <code>
     * useRandomTokens</code> switched off. In this case, each token's value consists of its position in the list
     * (0-padded).
     * 
     * @param challenge a usual challenge, e.g. <code>"B3"</code>
     * @return the correct reply, 0-padded to a length of <code>TOKEN_LENGTH</code>
     */
    public static String getCorrectResponseForChallenge(String challenge) {
        // Valid only for lists built with useRandomTokens off. A null or empty challenge is not
        // numeric and then fails at charAt(0). A numeric challenge is a 1-based position: "5" maps
        // to index 4, answer "004".
        if (StringUtils.isNumeric(challenge)) {
            return StringUtils.leftPad(Integer.toString(Integer.parseInt(challenge) - 1), TOKEN_LENGTH, '0');
        } else {
            // Otherwise a column letter and a 1-based row on a grid ten wide. "B3" gives column 1,
            // row 2, index 2*10+1 = 21, answer "021".
            char colChar = challenge.charAt(0);
            int col = colChar - 'A';
            int row = Integer.parseInt(challenge.substring(1)) - 1;
            return StringUtils.leftPad(Integer.toString(row * 10 + col), TOKEN_LENGTH, '0');
        }
    }

}
