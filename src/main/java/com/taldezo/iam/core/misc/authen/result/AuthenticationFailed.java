package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.Authentee;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * The fields added here take no part in equality; the inherited equals is kept as is.
 */
@SuppressFBWarnings("EQ_DOESNT_OVERRIDE_EQUALS")
public class AuthenticationFailed extends AuthenticationResult {

    @Getter
    @Setter
    private Optional<Integer> remainingAttempts = Optional.empty();

    /**
     * With the three-argument type constructor, the failed-login counter is increased exactly when
     * no more steps are required. For example, USER_NOT_FOUND (false, true) counts as a failed
     * login, while USER_REQUIRED (true, true) does not.
     */
    public static final AuthenticationFailedType USER_NOT_FOUND = new AuthenticationFailedType("user not found", false, true);
    public static final AuthenticationFailedType USER_REQUIRED = new AuthenticationFailedType("user required", true, true);
    public static final AuthenticationFailedType USER_AMBIGUOUS = new AuthenticationFailedType("user name ambiguous", false, true);
    public static final AuthenticationFailedType USER_LOCKED = new AuthenticationFailedType("user locked", false, true);
    /**
     * Uses the four-argument constructor so that this final state does not increase the
     * failed-login counter, unlike the other final states here.
     */
    public static final AuthenticationFailedType USER_TEMPORARILY_LOCKED = new AuthenticationFailedType("user temporarily locked", false, false, true);
    public static final AuthenticationFailedType USER_INVALID = new AuthenticationFailedType("user invalid", false, true);
    public static final AuthenticationFailedType USER_NOT_PERMITTED_AT_THIS_TIME = new AuthenticationFailedType("user not permitted at this time", false, true);
    public static final AuthenticationFailedType USER_NOT_PERMITTED_AT_THIS_CLIENT = new AuthenticationFailedType("user not permitted at this client", false, true);
    public static final AuthenticationFailedType CREDENTIAL_INACTIVE = new AuthenticationFailedType("credential inactive", false, true);
    /**
     * An intermediate state that is also not suitable for self-unlocking.
     */
    public static final AuthenticationFailedType CREDENTIAL_NOT_ASSIGNED = new AuthenticationFailedType("credential not assigned", true, false);
    public static final AuthenticationFailedType AUTHENTICATION_PENDING = new AuthenticationFailedType("authentication pending", true, true);
    public static final AuthenticationFailedType USER_CHOICE_REQUIRED = new AuthenticationFailedType("user choice required", true, true);
    public static final AuthenticationFailedType CHOICE_FAILED_RETRY = new AuthenticationFailedType("choice failed, retry", true, true);
    public static final AuthenticationFailedType MTAN_NUMBER_CHOICE_REQUIRED = new AuthenticationFailedType("mTAN mobile number choice required", true, true);
    public static final AuthenticationFailedType MTAN_NUMBER_CHOICE_FAILED_RETRY = new AuthenticationFailedType("mTAN mobile number choice failed, retry", true, true);
    public static final AuthenticationFailedType CANCELLED_BY_USER = new AuthenticationFailedType("user cancelled authentication process", false, true);
    public static final AuthenticationFailedType REJECTED_BY_USER = new AuthenticationFailedType("user rejected authentication process", false, true);
    public static final AuthenticationFailedType INSUFFICIENT_SECURITY_LEVEL = new AuthenticationFailedType("insufficient security level", false, true);
    public static final AuthenticationFailedType TOO_MANY_UNANSWERED_CHALLENGES = new AuthenticationFailedType("too many unanswered matrix card challenges", false, true);
    /**
     * For all other cases.
     */
    public static final AuthenticationFailedType UNSPECIFIED = new AuthenticationFailedType("unspecified", false, true);


    @Getter
    @Setter
    private boolean inSimulationMode;

    @Getter
    @Setter
    private boolean stealthModeEnabled;
    private AuthenticationResultType type;
    private String lastUsedToken;
    private Date latestSuccessfulLogin;
    private boolean gotLocked;

    @Getter
    @Setter
    private boolean pollingFallbackSupported;

    /**
     * The persistent user, if the user was identifiable at the point of the authentication failure.
     */
    private PersistentUser persistentUser;

    /**
     * Never null: it starts empty and the setter wraps its argument with Optional.ofNullable.
     */
    private Optional<AuthenticationFailed> causingAuthFailure = Optional.empty();

    /**
     * Results are normally created through AuthenticationFailedType.createResult, so each type
     * yields its matching result class. Unlike setType, this constructor does not reject a null
     * type.
     */
    protected AuthenticationFailed(AuthenticationResultType typeArg) {
        this.type = typeArg;
    }

    @Override
    public Authentee getAuthentee() {
        // A failed result never has an authentee, so this always throws.
        throw new IllegalStateException("Cannot call getAuthentee() on an unsuccessful AuthenticationResult. " +
                "Call authenticationSucceeded() first.");
    }

    @Override
    public boolean authenticationSucceeded() {
        return false;
    }

    public final AuthenticationResultType getType() {
        return this.type;
    }

    /**
     * Returns whether the user got locked during the course of the authentication process.
     */
    public final boolean isUserGotLocked() {
        return this.gotLocked;
    }

    /**
     * One-way flag: nothing in this class clears it again.
     */
    public final void setUserGotLocked() {
        this.gotLocked = true;
    }

    @Override
    public String getLastUsedToken() {
        return this.lastUsedToken;
    }

    /**
     * Sets the token which has been used during the authentication process.
     *
     * @param lastUsedToken the token, NOT sensitive data the user was about to type in.
     */
    public void setLastUsedToken(String lastUsedToken) {
        this.lastUsedToken = lastUsedToken;
    }

    public Date getLatestSuccessfulLoginDate() {
        return this.latestSuccessfulLogin;
    }

    public void setLatestSuccessfulLogin(Date date) {
        this.latestSuccessfulLogin = date;
    }

    /**
     * @return the persistent user if a user was identified at the time of failure, otherwise null.
     */
    public PersistentUser getPersistentUser() {
        return this.persistentUser;
    }

    /**
     * Sets the persistent user identified during the authentication process.
     *
     * @param persistentUserArg the persistent user retrieved during an identification stage.
     *
     * @return this result
     */
    public AuthenticationFailed setPersistentUser(final PersistentUser persistentUserArg) {
        // Returns this so the call can be chained after createResult.
        this.persistentUser = persistentUserArg;
        return this;
    }

    /**
     * @return the "causing" failure, i.e. the failure which caused this failure. The authentication result type can be
     * thought of as an "aggregate" of the entire authentication flow, whereas the causing failure might be a
     * "sub-process".
     */
    public Optional<AuthenticationFailed> getCausingAuthFailure() {
        return this.causingAuthFailure;
    }

    /**
     * Sets the "causing" failure, i.e. the failure which caused this failure. The authentication result type can be
     * thought of as an "aggregate" of the entire authentication flow, whereas the causing failure might be a
     * "sub-process" of the authentication.
     *
     * @param failure the "causing" failure
     */
    public void setCausingAuthFailure(AuthenticationFailed failure) {
        // Passing null resets the cause to empty.
        this.causingAuthFailure = Optional.ofNullable(failure);
    }

    /**
     * @return a short description of the authentication process that failed.
     */
    @Override
    public String getDescription() {
        if (!this.requiresMoreSteps()) {
            // Final failures report the causing failure's type when one is set, otherwise their
            // own. Only one level is followed: the cause's own cause is not consulted.
            // Intermediate states defer to the inherited description.
            return "login failed: " + this.getCausingAuthFailure().orElse(this).getType() + getAuthMethodShortDesc();
        } else {
            return super.getDescription();
        }
    }

    /**
     * This method provides a type safe way of comparing the type of the result to the given one.
     *
     * @param typeArg the type to compare to
     *
     * @return true if the type of the result is the same as the given one
     */
    @Override
    public boolean isOfType(AuthenticationResultType typeArg) {
        // Reference comparison, which works because types are shared constants. A separate
        // instance with the same name would not match.
        return typeArg == getType();
    }

    /**
     * @return true if the type of this failure is suitable for self-unlocking.
     */
    public boolean isSuitableForSelfUnlocking() {
        return this.getType().isSuitableForSelfUnlocking();
    }

    public void setType(AuthenticationResultType typeArg) {
        // Rejects null, so any later getType, requiresMoreSteps or toString call has a type to
        // work with.
        this.type = Objects.requireNonNull(typeArg, "typeArg null");
    }

    /**
     * @return true if this result represents an intermediate state, i.e. not the final one (success or permanent
     * failure)
     */
    @Override
    public boolean requiresMoreSteps() {
        return getType().moreStepsRequired();
    }

    @Override
    public String toString() {
        String str;
        // The token is appended only when one was set.
        if (this.lastUsedToken == null) {
            str = "Authentication failed because: " + type.toString();
        } else {
            str = "Authentication failed because: " + type.toString() + " (last used token: \"" + this.lastUsedToken
                    + "\")";
        }

        return str;
    }

    /**
     * @return the result with the given info added.
     */
    @Override
    public AuthenticationFailed withAuthenticationFactorInfo(AuthenticationFactorInfo authenticationFactorInfoArg) {
        // Narrows the return type so callers keep the AuthenticationFailed API. The cast assumes
        // the inherited method returns an AuthenticationFailed.
        return (AuthenticationFailed) super.withAuthenticationFactorInfo(authenticationFactorInfoArg);
    }

    public static class AuthenticationFailedType extends AuthenticationResultType {

        /**
         * Derives the counter flag as the negation of moreStepsRequired. For example, ("x", true,
         * true) is passed on as (true, false, true).
         */
        protected AuthenticationFailedType(final String name, final boolean moreStepsRequiredArg, final boolean isSuitableForSelfUnlocking) {
            // tuple is (moreStepsRequired, increaseFailedLogins, isSuitableForSelfUnlocking)
            super(name, moreStepsRequiredArg, !moreStepsRequiredArg, isSuitableForSelfUnlocking);
        }

        protected AuthenticationFailedType(final String name, final boolean moreStepsRequiredArg,
                                           final boolean increaseFailedLoginsCounterArg,
                                           final boolean isSuitableForSelfUnlocking) {
            super(name, moreStepsRequiredArg, increaseFailedLoginsCounterArg, isSuitableForSelfUnlocking);
        }

        /**
         * Returns a new result on every call. Subclasses override this to return their own result
         * class.
         */
        public AuthenticationFailed createResult() {
            return new AuthenticationFailed(this);
        }
    }

    public interface ChoiceToken {
        String getId();

        boolean isPreSelected();

        String getDesc();
    }

    /**
     * Defines the unique id which represents the type of the choice.
     */
    public interface ChoiceType {
        String getId();
    }

    @Getter
    @ToString
    @EqualsAndHashCode
    @AllArgsConstructor
    public static class BaseChoiceToken implements ChoiceToken {

        public BaseChoiceToken(@NonNull String id) {
            this.id = id;
            this.preSelected = false;
        }

        private final String id;
        /**
         * Excluded from equals and hashCode, so two tokens with the same id are equal whether or
         * not either is pre-selected.
         */
        @EqualsAndHashCode.Exclude
        private final boolean preSelected;

        @Override
        public String getDesc() {
            return getId();
        }
    }

    public static class MtanChoiceToken extends BaseChoiceToken {

        @Getter
        private final String maskedPhoneNumber;

        private final String label;

        public MtanChoiceToken(@NonNull String id, boolean preSelected, @NonNull String maskedPhoneNumber,
                               @Nullable String label) {
            super(id, preSelected);
            this.maskedPhoneNumber = maskedPhoneNumber;
            // A blank or whitespace-only label is stored as null, so getLabel then returns empty.
            this.label = StringUtils.trimToNull(label);
        }

        /**
         * Even without annotations here, the delegated constructor still rejects a null id or
         * number.
         */
        public MtanChoiceToken(String id, String maskedPhoneNumber, @Nullable String label) {
            this(id, false, maskedPhoneNumber, label);
        }

        public Optional<String> getLabel() {
            return Optional.ofNullable(this.label);
        }

        @Override
        @SuppressWarnings("squid:S1192")
        public String getDesc() {
            // Falls back from number plus label to whichever one is present, then to the id. For
            // example, number "***123" with label "Work" gives "***123 (Work)", and neither
            // present gives the id.
            if (StringUtils.isEmpty(this.maskedPhoneNumber) && StringUtils.isEmpty(this.label)) {
                return this.getId();
            } else if (!StringUtils.isEmpty(this.maskedPhoneNumber) && StringUtils.isEmpty(this.label)) {
                return this.getMaskedPhoneNumber();
            } else if (StringUtils.isEmpty(this.maskedPhoneNumber) && !StringUtils.isEmpty(this.label)) {
                return this.label;
            } else {
                return String.format("%s (%s)", maskedPhoneNumber, label);
            }
        }
    }

}
