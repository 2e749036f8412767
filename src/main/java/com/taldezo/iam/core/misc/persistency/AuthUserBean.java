package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.core.domain.model.user.password.PasswordOrder;
import com.taldezo.iam.core.domain.model.user.password.UserPassword;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.Set;

/**
 * Interface for the persistent user implementation of package AIO.
 *
 *
 */
public interface AuthUserBean extends PersistentUserWithPassword {

    /**
     * Sets a single granted role by name; setGrantedRoles takes the whole set of role names.
     */
    void setGrantedRoleName(String roleName);

    void setName(String uid);

    void setGrantedRoles(Set<String> roleNames);

    /**
     * Sets the counter to an absolute value instead of counting up from the stored one.
     */
    void setFailedLogins(int failedLogins);

    // PASSWORD

    /**
     * Determines whether the user is forced to change his password at the next login.
     * <p/>
     * {@link ExtendedResult#PASSWORD_EXPIRED} gets thrown after a login when this flag is set to <code>true</code>,
     * the password is correct, and the account is otherwise in standing credit.
     *
     * @return true, if the user gets forced to change his password.
     */
    boolean isPasswordChangeForced();

    /**
     * Determines whether the user is forced to change his password at the next login.
     * <p/>
     * {@link ExtendedResult#PASSWORD_EXPIRED} gets thrown after a login when this flag is set to <code>true</code>,
     * the password is correct, and the account is otherwise in standing credit.
     *
     * @param passwordChangeForced true, if the user is forced to change his password.
     */
    void setPasswordChangeForced(boolean passwordChangeForced);

    /**
     * @return The date, on which a scheduled password was initially delivered to the user
     *         or null, if none was scheduled yet, or if the scheduled password has already been deleted
     */
    @Nullable
    Date getPasswordDeliveryDate();

    /**
     * @return The array of dates, on which a scheduled other credentials was initially delivered to the user.
     *      Keys inside the date array are equal to the keys of other credentials data array.
     */
    @Nullable
    Date[] getOtherCredentialsDeliveryDates();

    /**
     * getPasswordDeliveryDate reads this back, with null meaning no scheduled password exists,
     * either because none was scheduled or because it was deleted.
     */
    void setPasswordDeliveryDate(Date passwordDeliveryDate);

    /**
     * Entries line up by position with the keys of the other credentials data, so both arrays must
     * keep the same order. Null is allowed.
     */
    void setOtherCredentialsDeliveryDates(@Nullable Date[] otherCredentialsDeliveryDates);

    /**
     * @return The password generation date, or null if the password was created manually
     */
    @Nullable
    Date getPasswordGenerationDate();

    /**
     * Additionally to simply calendar saving, this setter is necessary for internal password generation routines.
     * An automatically generated password must be renewable in case of an expired validity.
     *
     * @param passwordGenerationDate Date on which the password was initially generated for the user, or null in case of manual password setting
     */
    void setPasswordGenerationDate(Date passwordGenerationDate);

    /**
     * Deletes the user's current password, only used with bulk delivery.
     */
    void deletePassword();

    // UPDATE REQUESTS

    /**
     * Returns true if a password change or initial password has been requested for this user.
     *
     * @return True if a change password request or initial password request has been issued for this user.
     */
    boolean getOrderPasswordFlag();

    /**
     * Sets only the flag. Order user and order date have their own setters, and setPasswordOrder
     * sets date and user together.
     */
    void setOrderPasswordFlag(boolean orderPasswordFlag);

    /**
     * This method should return the user id of the user that ordered the new list generation, or the empty string.
     *
     * @return The user id of the user that ordered the new order credential, or the empty string.
     */
    String getPasswordOrderUser();

    /**
     * Should set the uid of the user that ordered the new password generation.
     *
     * @param passwordOrderedUser The uid of the user that ordered the generation of a new password.
     */
    void setPasswordOrderUser(String passwordOrderedUser);

    /**
     * This method returns the Date object, which contains the date and time of when the user ordered the last new
     * password or null, if no new password request has been initiated yet.
     *
     * @return The date and time of the latest password request, or null if no new password request was submitted.
     */
    Date getPasswordOrderDate();

    /**
     * getPasswordOrderDate reads this back, with null meaning no new password was requested.
     */
    void setPasswordOrderDate(Date passwordOrderedDate);

    /**
     * userId is the user placing the order and is what getPasswordOrderUser reports.
     * resetPasswordOrder clears the pending order again, and so does setPasswordOrder with null.
     */
    void orderNewPassword(String userId);

    /**
     * Resets the password order data, so that no new password order is indicated anymore.
     */
    void resetPasswordOrder();

    /**
     * Sets the password order with the specific order date and the user which ordered it.
     * This can be used to avoid self locking users as the self service does for the order of a 2nd credential.
     *
     * @param order use <code>null</code> to remove the order
     */
    void setPasswordOrder(PasswordOrder order);

    /**
     * Gets the password order. The date is never <code>null</code> and the user is at least empty. If no order is set,
     * the result is null.
     *
     * @return an object with order user and order date or <code>null</code>
     */
    @Nullable
    PasswordOrder getPasswordOrder();

    // USER PASSWORD HANDLING

    UserPassword getUserPassword();
}
