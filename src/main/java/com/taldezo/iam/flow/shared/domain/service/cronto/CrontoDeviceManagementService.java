package com.taldezo.iam.flow.shared.domain.service.cronto;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.cronto.ExternalCrontoDeviceId;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoDeactivationChallenge;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;

import java.util.List;

/**
 * Provides functionality for management of Cronto device of users.
 */
public interface CrontoDeviceManagementService {

  /**
   * @param userId user ID.
   * @return true if the given user has Cronto account registered.
   */
  boolean hasUserCrontoAccount(UserId userId) throws StoreFailureException;

  /**
   * Returns the Cronto device for the given serial ID associated with the given user.
   *
   * @param userId user ID.
   * @param externalId serial ID of a Cronto device.
   * @return the 'CrontoToken' instance associated with the given username.
   * @throws EntityNotFoundException if such a device could not be found
   */
  CrontoDeviceToken getDeviceById(UserId userId, ExternalCrontoDeviceId externalId)
      throws EntityNotFoundException, StoreFailureException;

  /**
   * Returns all Cronto devices for the given user.
   *
   * @param userId username.
   * @return list of all Cronto devices for given user.
   * @throws EntityNotFoundException if the user does not have a Cronto account
   */
  List<CrontoDeviceToken> getDevicesByUsername(UserId userId)
      throws EntityNotFoundException, StoreFailureException;

  /**
   * Sets given device label.
   *
   * @param userId       username
   * @param externalId   external device ID specifying the device
   * @param newCustomName device label
   * @throws EntityNotFoundException if neither a device nor a Cronto account is present for user
   */
  void setDeviceLabel(UserId userId, ExternalCrontoDeviceId externalId, String newCustomName);

  /**
   * Sets the device as enabled or disabled.
   *
   * @param userId username.
   * @param externalId external id of a device.
   * @param newEnabledState enabled flag.
   * @throws EntityNotFoundException if a device or account cannot be found.
   */
  void setDeviceEnabled(UserId userId, ExternalCrontoDeviceId externalId, boolean newEnabledState);

  /**
   * Deletes the Cronto device for an user.
   *
   * @param userId       username.
   * @param externalId serial ID associated with the user.
   * @return Challenge for deactivation of the device.
   * @throws EntityNotFoundException if either the user could not be found or they did not have a Cronto device associated
   */
  CrontoDeactivationChallenge deleteDevice(UserId userId, ExternalCrontoDeviceId externalId);

  /**
   * Lets push notifications be sent to the given device of the user. The implementation throws
   * EntityNotFoundException if the user has no Cronto account or no device with that serial ID. If
   * push is already allowed nothing is written, otherwise the change is persisted.
   */
  void allowPushNotification(UserId userId, ExternalCrontoDeviceId externalId);

  /**
   * Counterpart of allowPushNotification. It raises the same not-found errors and skips the write
   * when push is already disallowed.
   */
  void disallowPushNotification(UserId userId, ExternalCrontoDeviceId externalId);
}
