/*
 * Implements Cronto device management on top of a CrontoHandler: each operation on a single device
 * first confirms that the user has a Cronto account, then looks the device up by its serial ID,
 * and only then reads, changes or deletes it. Changes follow one pattern: compare the requested
 * value with the current one, return early with a debug log when they already match, otherwise
 * mutate the in-memory device token and write it back through the handler's token data provider.
 * Persister failures are rethrown as StoreFailureException and lookup failures as
 * EntityNotFoundException; since several methods throw these without declaring them, both must be
 * unchecked.
 */
package com.taldezo.iam.flow.shared.domain.service.cronto;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.domain.model.cronto.ExternalCrontoDeviceId;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoDeactivationChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoToken;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.Strings;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;

final public class CrontoDeviceManagementServiceImpl implements CrontoDeviceManagementService {

  private static final ELogger LOG =
      ELoggerFactory.getLogger(CrontoDeviceManagementServiceImpl.class);

  @NonNull
  private final CrontoHandler handler;

  @Inject
  public CrontoDeviceManagementServiceImpl(@NonNull CrontoHandler handler) {
    this.handler = handler;
  }

  @Override
  public CrontoDeviceToken getDeviceById(UserId userId, ExternalCrontoDeviceId externalId) throws EntityNotFoundException,
      StoreFailureException {
    // Checked before the lookup so that a user without an account gets the account error rather
    // than a device-not-found error.
    ensuresUserHasCrontoAccount(userId);
    // The handler result may be null for an unknown serial ID; wrapping it turns that into the
    // empty case handled just below.
    Optional<CrontoToken> token = Optional.ofNullable(
        handler.getTokenBySerialId(userId, externalId.getId()));
    if (token.isEmpty()) {
      throw new EntityNotFoundException("Cronto device with serial ID " + externalId + " not found");
    }

    // The handler returns the wider CrontoToken type; any other subtype is reported as not found
    // instead of being cast.
    if (token.get() instanceof CrontoDeviceToken deviceToken) {
      return deviceToken;
    }

    throw new EntityNotFoundException("Cronto device token not found (wrong type): " + externalId);
  }

  @Override
  public List<CrontoDeviceToken> getDevicesByUsername(UserId userId) throws EntityNotFoundException,
      StoreFailureException {
    // The account check makes a user without an account fail with EntityNotFoundException before
    // the handler is asked for devices.
    ensuresUserHasCrontoAccount(userId);
    return handler.getAllDevicesForUser(userId);
  }


  @Override
  public void setDeviceLabel(UserId userId, ExternalCrontoDeviceId externalId, String newCustomName) {
    // The name is cleaned before comparing, so the comparison and the stored value both use the
    // cleaned form; getDeviceById also performs the account check for this method.
    newCustomName = CrontoUtils.cleanDeviceName(newCustomName);
    CrontoDeviceToken crontoDevice = getDeviceById(userId, externalId);
    // The comparison is case-sensitive and null-safe: two null names count as equal and skip the
    // write, while a change of letter case alone is persisted.
    if (Strings.CS.equals(crontoDevice.getCustomName(), newCustomName)) {
      LOG.debug("Not updating label of device " + quote(crontoDevice.getDeviceId()) +
          " since it is already " + quote(newCustomName));
      return;
    }

    // The token is changed before it is written, so if persistToken throws, the in-memory token
    // already carries the new name.
    crontoDevice.setCustomName(newCustomName);
    persistToken(crontoDevice);

    LOG.info("Updated label of device" + quote(crontoDevice.getDeviceId()) + " to " + quote(newCustomName));
  }

  @Override
  public void setDeviceEnabled(UserId userId, ExternalCrontoDeviceId externalId, boolean newEnabledState) {
    ensuresUserHasCrontoAccount(userId);
    CrontoDeviceToken device = getDeviceById(userId, externalId);

    if (device.isActive() == newEnabledState) {
      LOG.debug("Not changing active flag of device " + quote(device.getDeviceId()) +
          " since it is already " + quote(Boolean.toString(newEnabledState)));
      return;
    }

    device.setActive(newEnabledState);
    persistToken(device);
    LOG.info("Changed state of device " + quote(device.getDeviceId()) + " to " +
        quote(newEnabledState ? "enabled" : "disabled"));
  }


  @Override
  public CrontoDeactivationChallenge deleteDevice(UserId userId, ExternalCrontoDeviceId externalId) {
    ensuresUserHasCrontoAccount(userId);
    CrontoDeviceToken device = getDeviceById(userId, externalId);

    try {
      // Deletion uses the device ID taken from the stored token rather than the external ID passed
      // in, and returns the deactivation challenge produced by the handler.
      return handler.deleteDevice(userId, device.getDeviceId());
    } catch (PersisterException e) {
      throw new StoreFailureException(this, e);
    }
  }

  @Override
  public boolean hasUserCrontoAccount(UserId userId) throws StoreFailureException {
    // An empty account Optional from the handler means the user has no Cronto account.
    return handler.getAccountForUser(userId).isPresent();
  }


  @Override
  public void allowPushNotification(UserId userId, ExternalCrontoDeviceId externalId) {
    setPushNotificationAllowed(userId, externalId, true);
  }


  @Override
  public void disallowPushNotification(UserId userId, ExternalCrontoDeviceId externalId) {
    setPushNotificationAllowed(userId, externalId, false);
  }

  /**
   * Shared path for allowing and disallowing push: same account check, lookup, early return on no
   * change, then persist and log.
   */
  private void setPushNotificationAllowed(UserId userId, ExternalCrontoDeviceId externalId, boolean isAllowed) {
    ensuresUserHasCrontoAccount(userId);
    CrontoDeviceToken device = getDeviceById(userId, externalId);

    if (device.isPushNotificationAllowed() == isAllowed) {
      LOG.debug("Not changing allowance flag of push notification for device " + quote(device.getDeviceId()) +
          " since it is already " + quote(Boolean.toString(isAllowed)));
      return;
    }

    setPushNotificationAllowed(device, isAllowed);
    persistToken(device);
    LOG.info("Changed state of device " + quote(device.getDeviceId()) + " to " +
        quote(isAllowed ? "allowed" : "disallowed"));
  }

  /**
   * The flag is changed only through the token's two dedicated methods, so this helper maps the
   * boolean onto the matching call.
   */
  private void setPushNotificationAllowed(CrontoDeviceToken device, boolean isAllowed) {
    if (isAllowed) {
      device.allowPushNotification();
    } else {
      device.disallowPushNotification();
    }
  }


  private void ensuresUserHasCrontoAccount(UserId userId) {
    boolean hasCrontoAccount = hasUserCrontoAccount(userId);
    if (!hasCrontoAccount) {
      throw new EntityNotFoundException("User " + quote(userId) + " does not have a Cronto account");
    }
  }

  /**
   * Only the delegate returned by getDelegate is handed to updateToken; a PersisterException
   * becomes an unchecked StoreFailureException.
   */
  private void persistToken(CrontoToken token) {
    try {
      handler.getTokenDataProvider().updateToken(token.getDelegate());
    } catch (PersisterException e) {
      throw new StoreFailureException(e);
    }
  }
}
