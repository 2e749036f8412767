package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.core.misc.impl.persistency.CredentialData;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.Map;

/**
 * Abstraction for credential types.
 * A credential is itself stored in a general bean object that holds its data, like the numeric token list
 * implementation - defined by {@link TokenUserBean}.<br>
 * The interface follows the Bean pattern.
 *
 *
 */
public interface CredentialBean {

    // different types of data encodings
    enum CredentialDataEncoding {
        /**
         * getDataEncoding reports one of these for the first present credential, checking current
         * before next. STRING is also reported when no data exists, so that an empty credential
         * can still be stored. The deprecated string accessors throw IllegalStateException when
         * the current data is not STRING, and the binary getter throws it when the current data is
         * not BINARY. Callers should check the encoding first. The rule that all credentials share
         * one encoding is assumed, not enforced by this interface.
         */
        STRING, BINARY
    }

    // CURRENT CREDENTIAL DATA

    /**
     * Returns the current credential data.
     *
     * @return the instance of the currently assigned {@link CredentialData} implementation for the user.
     */
    @Nullable
    CredentialData getCurrent();

    /**
     * Returns <code>true</code> if and only if there is current credential data.
     */
    boolean hasCurrent();

    /**
     * Returns <code>true</code> if and only if there is next credential data.
     */
    boolean hasNext();

    /**
     * Returns the next credential data.
     *
     * @return the instance of the next {@link CredentialData} implementation for the user.
     */
    @Nullable
    CredentialData getNext();

    /**
     * Assigns the given instance of {@link CredentialData} implementation as current credential data.
     *
     * @param current {@link CredentialData} implementation that shall be set / assigned
     */
    void setCurrent(CredentialData current);

    /**
     * Assigns the given instance of {@link CredentialData} implementation as next credential data.
     *
     * @param next {@link CredentialData} implementation that shall be set / assigned
     */
    void setNext(CredentialData next);

    /**
     * Gets the existing current credential data instance or initializes and returns an empty credential data instance.
     */
    CredentialData getInitializedCurrent();

    // CREDENTIAL MODEL STRING

    /**
     * @return the batch / serial number of a user's credential.
     * @deprecated Old only string credential specific logic, should be replaced by generic credential specific logic
     *         for getting the serial number.
     */
    @Deprecated
    String getSerialNumber();

    /**
     * Assigns the given serial number for the current stored credential.
     *
     * @param serial new serial number that shall be set /assigned to the credential of the user
     * @deprecated Old only string credential specific logic, should be replaced by generic credential specific logic
     *         for setting the serial number.
     */
    @Deprecated
    void setSerialnumber(String serial);

    // GENERIC CREDENTIAL DATA HANDLING

    /**
     * Returns <code>true</code> if and only if the current credential data is encoded as a String
     *
     * @deprecated Old only string credential specific logic, should be replaced by generic logic for getting the
     *         credential data representation.
     */
    @Deprecated
    boolean isCredentialDataStringType();

    /**
     * Returns the data encoding of the first present credential (either the current credential data or if not present
     * the next credential data). This assumes that all credentials have the same encoding.
     * However, if there does not exist any credential, the type with <code>null</code> data will be returned.
     * Note that String type will be the default even if no data exists if an empty credential shall be stored.
     * Hence, this will allow us to get the data not only from the current credential, but also from the next credential
     * (new delivered) if necessary.
     */
    CredentialDataEncoding getDataEncoding();

    /**
     * Returns the current credential data as string or <code>null</code> if
     * <ul>
     * <li>there is no current credential data
     * <li>the current credential data is not a string type
     * <li>the current credential data is an empty string
     * </ul>
     *
     * @deprecated Old only string credential specific logic, should be replaced by generic logic for getting the
     *         credential data representation.
     * @throws IllegalStateException in case the current credential data is not of type string.
     */
    @Deprecated
    String getStringCredentialData() throws IllegalStateException;

    /**
     * Assigns the given {@code credentialData} as current credential data.
     * If the current data does not exist yet, it will be created.
     * If the current credential is not a String credential, an {@link IllegalStateException} will be thrown.
     *
     * @param credentialData the new string credential data to be written
     * @throws IllegalStateException in case the current credential data is not of type String
     * @deprecated Old only string credential specific logic, should be replaced by generic logic for setting the
     *         credential data representation.
     */
    @Deprecated
    void setStringCredentialData(String credentialData) throws IllegalStateException;

    /**
     * Gets the binary credential data, if the current credential data is of type binary.
     * Otherwise an exception will be thrown.
     *
     * @throws IllegalStateException in case the current credential data is not of type binary.
     * @deprecated Old only string credential specific logic, should be replaced by generic logic for setting the
     *         credential data representation.
     */
    @Nullable
    @Deprecated
    byte[] getBinaryCredentialData() throws IllegalStateException;

    /**
     * Sets new credential data by using the given credential data byte array.
     * This method will transform the given credential data into the appropriate format specified by getDataEncoding
     * (String or Binary),
     * depending on whether there already is credential data associated can create a new one if the current credential is
     * empty.
     *
     * @param credentialData the new binary credential data to be written
     * @throws IllegalStateException in case the current credential data is not of type binary.
     * @deprecated Old only string credential specific logic, should be replaced by generic logic for setting the
     *         credential data representation.
     */
    @Deprecated
    void setBinaryCredentialData(byte[] credentialData) throws IllegalStateException;

    /**
     * Depending on the validity period of the credential model and its other set fields such as
     * usage count, etc., the credential can indeed be active or inactive. Call this method to get its actual state.
     * If no credential is configured (admin only set it active, for example), then the credential counts as inactive.
     * Will also return false if the value was explicitly deactivated.
     *
     * @return the active status of the credential.
     */
    boolean isReallyActive();

    /**
     * Returns whether the credential bean is generally "active", and in addition,
     * actual data is present inside the credential.<br>
     *
     * @return the active status of the credential.
     */
    boolean isActive();

    /**
     * Sets the credential's active status.
     */
    void setActive(boolean active);

    /**
     * Deactivates a credential bean.
     *
     * @return true if there has been effectively a change in the active state, else false.
     */
    boolean deactivate();

    // CREDENTIAL ROLL OVER

    /**
     * Returns {@code true} if a password change or initial password has been requested for this user.
     *
     * @return True if a change password request or initial password request has been issued for this user.
     */
    boolean getOrderCredentialFlag();

    /**
     * Sets only the order flag. orderNewCredential sets the flag together with the ordering user
     * and the current date. resetCredentialOrder undoes an order. Setting the flag alone leaves
     * the order user and order date at whatever they held, so getCredentialOrderUser and
     * getCredentialOrderDate may describe an earlier order.
     */
    void setOrderCredentialFlag(boolean orderPasswordFlag);

    /**
     * Returns the user ID of the user that ordered the new list generation, or the empty string.
     *
     * @return the user id of the user that ordered the new order credential, or the empty string.
     */
    String getCredentialOrderUser();

    /**
     * Sets the uid of the user that triggered the credential's renewal.
     */
    void setCredentialOrderUser(String passwordOrderedUser);

    /**
     * Returns the date on which the user ordered the credential most recently.
     * Returns <code>null</code> if there is no order.
     *
     * @return The date and time of the latest password request, or null if no new password request was submitted.
     */
    Date getCredentialOrderDate();

    /**
     * Sets the date on which a credential order was received from the user.
     */
    void setCredentialOrderDate(Date passwordOrderedDate);

    /**
     * Convenience combination method.
     * Sets the provided user as the requester, sets order flag, also sets date to now.
     */
    void orderNewCredential(String userId);

    /**
     * Undoes an ordering operation.
     */
    void resetCredentialOrder();

    // CONTEXT DATA

    /**
     * Returns the container of context data.
     *
     * @return the container of context data.
     */
    Map<String, Object> getContextDataContainer();

    /**
     * Returns a value from the context, identified with a name.
     *
     * @param name name of the context element.
     * @return value identified with the name.
     */
    Object getValueFromContextData(String name);

    /**
     * Adds a value with a name as an identifier to the context data container.
     *
     * @param name name identifying the value in the container.
     * @param value value to be placed into the container.
     */
    void setValueToContextData(String name, Object value);

    /**
     * Sets the whole container of context data.
     *
     * @param contextData the whole container of context data.
     */
    void setContextDataContainer(Map<String, Object> contextData);

    // DELIVERED CREDENTIAL

    @Deprecated
    Date getDeliveryDate();

    /**
     * The delivery date decides isAssigned: current data counts as assigned only once a delivery
     * date is set. A credential without one is treated as not assigned and may be deleted.
     * Clearing this date on a delivered credential therefore makes it eligible for deletion.
     */
    @Deprecated
    void setDeliveryDate(Date deliveryDate);

    /**
     * Dates for further delivered credentials, kept apart from the single delivery date above.
     * Replacing the array through the setter below replaces all of these dates at once.
     */
    Date[] getOtherCredentialsDeliveryDates();

    void setOtherCredentialsDeliveryDates(Date[] otherCredentialsDeliveryDates);

    @Deprecated
    Date getGenerationDate();

    @Deprecated
    void setGenerationDate(Date deliveryDate);

    // MIGRATION

    /**
     * If there is a current credential, copy its data into the next credential and delete the current.
     */
    void migrateToNext();

    /**
     * Returns whether there is data assigned to neither the current nor the next data fields.<br>
     * In this case, the bean is empty.<br>
     * This specifically means checking is not undertaken on whether any credential for the user is marked as active.
     *
     * @return the check result
     */
    boolean hasData();

    /**
     * Returns whether there is data assigned to the current data field.
     *
     * @return the check result
     */
    boolean hasCurrentData();

    /**
     * Returns whether there is data assigned to the next data field.
     *
     * @return the check result
     */
    boolean hasNextData();

    /**
     * Returns whether there is data assigned to the current data field and the credential stored in it
     * was ever delivered.<br>
     * (Date of delivery must be set).<br>
     * In the case where the credential is considered not assigned, it can be deleted.
     *
     * @return the check result
     */
    boolean isAssigned();

    /**
     * Stands apart from the active checks. isActive also requires data to be present.
     * isReallyActive also weighs the validity period and the usage count, and it returns false
     * when no credential is configured or the value was explicitly deactivated. A bean can
     * therefore be active by one of these checks and inactive by another, so callers should pick
     * the check that matches their purpose.
     */
    boolean isAvailableForAdministration();

    // UTILITIES

    /**
     * Clones the instance of credential bean.
     *
     * @return the cloned instance of the credential bean.
     */
    CredentialBean cloneCredentialBean();
}
