package com.taldezo.iam.flow.shared.domain.model.devicetoken;

import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.common.api.domain.model.device.DeviceTokenId;
import com.taldezo.iam.common.domain.model.jwk.ECJsonWebKey;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.util.DateRange;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import lombok.RequiredArgsConstructor;

/**
 * Domain object representation of the device token. The public key is merely a part of the token
 * data and therefore not persisted separately.
 */
@RequiredArgsConstructor
public final class DeviceToken {

  /**
   * Held by reference, so every setter writes straight through to the bean that asTokenBean
   * returns.
   */
  private final TokenBean delegate;

  /**
   * For new tokens: overwrites token data, validity range and generic data element 2 on the given
   * bean. The generated one-argument constructor wraps an existing bean unchanged.
   */
  public DeviceToken(
      final TokenBean newTokenBean,
      final Duration validity,
      final ECJsonWebKey ecJwk) {
    this.delegate = newTokenBean;
    setMandatoryDeviceTokenAttributes(validity, ecJwk);
  }

  private void setMandatoryDeviceTokenAttributes(
      final Duration validity, final ECJsonWebKey ecJwk) {
    // Token data holds the JWK JSON Base64-encoded; getJwkFromJsonBase64 reverses this, so both
    // sides must keep the same encoding.
    delegate.setTokenData(Base64Util.encodeToString(ecJwk.toJsonString()));
    final Instant now = Instant.now();
    // The range runs from now to now plus validity; a 30-day validity gives [now, now + 30 days].
    delegate.setValidityRange(DateRange.ofInstants(now, now.plus(validity)));
    extractAttributesFromPublicKey(ecJwk);
  }

  /** Stores the key type of the given key as the second generic data element. */
  private void extractAttributesFromPublicKey(final ECJsonWebKey publicKey) {
    delegate.setGenericDataElement2(publicKey.keyType().value());
  }

  /**
   * @return device token related {@link TokenBean} domain object instance
   */
  public TokenBean asTokenBean() {
    return this.delegate;
  }

  /**
   * @return the public key
   */
  public ECJsonWebKey getJwk() {
    // A bean without token data yields null instead of a decoding failure.
    return delegate.getTokenData() == null
        ? null
        : getJwkFromJsonBase64(delegate.getTokenData());
  }

  /**
   * @return true, if the current time is outside of the validity range of the token
   */
  public boolean hasExpired() {
    // Both ends are inclusive, so the token still counts as valid at exactly its end instant.
    return !delegate.getValidityRange().isInInclusiveRange(Instant.now());
  }

  /**
   * @return date until when the token is valid
   */
  public Date getValidTo() {
    return delegate.getValidityRange().getToDate();
  }

  /**
   * @return date from when the token is valid
   */
  public Date getValidFrom() {
    return delegate.getValidityRange().getFromDate();
  }

  /**
   * @return activation date of the token
   */
  public Date getActivationDate() {
    return delegate.getActivationDate();
  }

  /**
   * @return date of the token generation
   */
  public Date getGenerationDate() {
    return delegate.getGenerationDate();
  }

  /**
   * @return number of token usages
   */
  public int getTotalUsages() {
    return delegate.getTotalUsages();
  }

  /**
   * @return true, if the token is active
   */
  public boolean isEnabled() {
    return delegate.isActive();
  }

  /**
   * @param label human-readable label of the token
   */
  public void setLabel(final String label) {
    // The label lives in generic data element 1 and the key type in element 2; these slots must
    // not be reused for anything else.
    delegate.setGenericDataElement1(label);
  }

  /**
   * @return human-readable label of the token
   */
  public String getLabel() {
    return delegate.getGenericDataElement1();
  }

  /**
   * @param serial the serial of the token
   */
  public void setSerial(final String serial) {
    delegate.setSerialId(serial);
  }

  /**
   * @return the serial of the token
   */
  public String getSerial() {
    return delegate.getSerialId();
  }

  /**
   * @return the id of the token
   */
  public String getId() {
    return delegate.getTokenId();
  }

  /**
   * @return typed representation of the id of the token.
   */
  public DeviceTokenId getTokenId() {
    return new DeviceTokenId(getId());
  }

  /**
   * @return date of the latest usage
   */
  public Date getLatestUsageDate() {
    return delegate.getLatestUsageDate();
  }

  /**
   * Updates the usage-related information after a successful usage: first usage date (if not yet
   * set), latest usage date and total usages. The returned instance is the same instance.
   *
   * @return current instance
   */
  public DeviceToken updateSuccess() {

    // One timestamp serves both fields, so on the first use the first and latest usage dates are
    // equal.
    Date now = new Date();

    if (delegate.getFirstUsageDate() == null) {
      delegate.setFirstUsageDate(now);
    }
    delegate.setLatestUsageDate(now);

    delegate.setTotalUsages(delegate.getTotalUsages() + 1);
    return this;
  }

  private ECJsonWebKey getJwkFromJsonBase64(final String tokenData) {
    String base64Decoded = new String(Base64Util.decode(tokenData), StandardCharsets.UTF_8);
    return ECJsonWebKey.fromJSON(base64Decoded);
  }
}
