/*
 * Holds the state of a two-step TAN login: a session without a username is in the first step, and
 * storing a username moves it to the second, optionally together with the challenge the user must
 * answer. It also keeps a response deadline and a try counter that callers set and increment.
 * mapify flattens this state into named values and demapify rebuilds a session from them, so both
 * sides must agree on keys and value types.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.impl.tanserver.SimpleTanServiceChallenge;
import com.taldezo.iam.core.misc.tanserver.service.TanServiceChallenge;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class TanChallengeSession implements AuthenticationSession, Mapifiable {
    /**
     * Keys shared by mapify and demapify; renaming one stops demapify from finding values written
     * under the old name.
     */
    private static final String UID_KEY = "uid";
    private static final String POSITIONS_KEY = "positions";
    private static final String LIST_ID_KEY = "listId";
    private static final String USERNAME_KEY = "username";
    private static final String VALID_UNTIL_KEY = "validUntil";
    private static final String TRIES_KEY = "tries";

    private TanServiceChallenge challenge;
    private String username;
    /**
     * Starts at Long.MAX_VALUE until setResponseValidUntil is called; a session restored by
     * demapify takes the stored value instead.
     */
    private long responseValidUntil = Long.MAX_VALUE;
    private int numberOfTries = 0;

    /**
     * Stores the username and the challenge the user has to answer.
     */
    public void proceedToSecondStep(String usernameArg, TanServiceChallenge challengeArg) {
        // The username check runs first, so a null username throws before the challenge is stored
        // and neither field changes.
        this.proceedToSecondStep(usernameArg);
        challenge = challengeArg;
    }

    /**
     * Stores the username without setting a challenge.
     */
    public void proceedToSecondStep(String usernameArg) {
        if (usernameArg == null) {
            throw new IllegalArgumentException("username null");
        }
        username = usernameArg;
    }

    public TanServiceChallenge getTanServiceChallenge() {
        return challenge;
    }

    public String getUsername() {
        return username;
    }

    /**
     * @return true when getUsername returns not null
     */
    public boolean isInSecondStep() {
        return username != null;
    }

    public boolean isInFirstStep() {
        return !isInSecondStep();
    }

    public long getResponseValidUntil() {
        return responseValidUntil;
    }

    public void setResponseValidUntil(long responseValidUntil) {
        this.responseValidUntil = responseValidUntil;
    }

    public int getNumberOfTries() {
        return numberOfTries;
    }

    public void increaseNumberOfTries() {
        numberOfTries++;
    }

    @Override
    public MapifiedValues mapify() {
        // Challenge entries are derived from an Optional that is empty without a challenge, and
        // its int positions are boxed into a List that demapifyChallenge turns back into an array;
        // deadline and tries are always written, as Long and Integer.
        Optional<TanServiceChallenge> optionalChallenge = Optional.ofNullable(this.challenge);
        return MapifiedValuesBuilder.mapifiedValues()
            .putIfPresent(UID_KEY, optionalChallenge.map(TanServiceChallenge::getUid))
            .putIfPresent(POSITIONS_KEY, optionalChallenge.map(c -> IntStream.of(c.getChallengeIndexPositions())
                .boxed().collect(Collectors.toList())))
            .putIfPresent(LIST_ID_KEY, optionalChallenge.map(TanServiceChallenge::getListId))
            .putIfPresent(USERNAME_KEY, Optional.ofNullable(this.username))
            .put(VALID_UNTIL_KEY, this.responseValidUntil)
            .put(TRIES_KEY, this.numberOfTries)
            .build();
    }

    /**
     * Expects validUntil and tries entries of type Long and Integer, as mapify writes them;
     * username and challenge are optional and become null when absent.
     */
    public static TanChallengeSession demapify(MapifiedValues values) {
        return new TanChallengeSession(demapifyChallenge(values).orElse(null), (String) values.getOptional(USERNAME_KEY).orElse(null),
            (Long) values.get(VALID_UNTIL_KEY), (Integer) values.get(TRIES_KEY));
    }

    /**
     * The presence of the uid key alone decides whether a challenge is rebuilt; when it is, the
     * positions list must be present, while listId may be missing.
     */
    private static Optional<TanServiceChallenge> demapifyChallenge(MapifiedValues values) {
        return values.containsKey(UID_KEY) ? Optional.of(
            new SimpleTanServiceChallenge((String) values.get(UID_KEY),
                    values.<Integer>getList(POSITIONS_KEY).stream().mapToInt(Integer.class::cast).toArray(),
                    (String)values.getOptional(LIST_ID_KEY).orElse(null))) : Optional.empty();
    }

    /**
     * Creates a first-step session with no challenge, the default deadline and zero tries.
     */
    @SuppressFBWarnings(justification = "generated code")
    public TanChallengeSession() {}

    /**
     * Used only by demapify to restore every field at once, including a null challenge or
     * username.
     */
    @SuppressFBWarnings(justification = "generated code")
    private TanChallengeSession(TanServiceChallenge challenge, String username, long responseValidUntil,
                                int numberOfTries) {
        this.challenge = challenge;
        this.username = username;
        this.responseValidUntil = responseValidUntil;
        this.numberOfTries = numberOfTries;
    }
}
