/*
 * Presents a persisted credential bean as an mTAN item, so callers of the item interface read and
 * write the phone number, order flag, dates and active state directly on the bean. The phone
 * number lives in the bean's current credential data, the flash-SMS preference in the bean's
 * context data under a configurable key, and order state goes through the bean's own order
 * methods. Dates go through a helper that creates an empty current data record on first access, so
 * even reads can add one to the bean. Labels and token usage are not stored: their setters do
 * nothing and their getters return null or empty.
 */
package com.taldezo.iam.core.misc.impl.authen.mtan;

import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.google.common.base.Preconditions;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A mini-adapter of {@link CredentialBean} to {@link MtanItem}.
 *
 * The adapter makes sure to store information in the suitable places of the credential bean, converts values explicitly
 * where required etc.
 *
 */
@EqualsAndHashCode
public class MtanCredentialToItemAdapter implements MtanItem {

    /**
     * Backing store for every property that is kept; getCredentialBean hands out this same
     * reference, so changes made through either side are visible to the other.
     */
    private final CredentialBean credentialBean;
    /**
     * Key in the bean's context data that holds the flash-SMS preference; when null or blank,
     * isSendSmsAsFlashConfigurable reports false.
     */
    private final String perUserFlashContextField;

    public MtanCredentialToItemAdapter(CredentialBean credentialBean, String perUserFlashContextField) {
        this.credentialBean = Preconditions.checkNotNull(credentialBean);
        this.perUserFlashContextField = perUserFlashContextField;
    }

    public CredentialBean getCredentialBean() {
        return credentialBean;
    }

    @Override
    public String getId() {
        // Fixed id: each adapter wraps a single credential bean, so every instance reports the
        // same value.
        return "1";
    }

    @Override
    public String getMobilePhoneNumber() {
        CredentialData current = credentialBean.getInitializedCurrent();
        if (current.getData() == null) {
            return null;
        }

        // STRING-encoded data is returned as is; any other encoding is treated as bytes and
        // decoded with the platform default charset, so the result depends on JVM settings.
        if (current.getEncoding() == CredentialBean.CredentialDataEncoding.STRING) {
            return current.getStringData();
        } else {
            return new String(current.getBinaryData(), Charset.defaultCharset());
        }
    }

    @Override
    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        credentialBean.getInitializedCurrent().setData(mobilePhoneNumber);
    }

    @Override
    public void setSendSmsAsFlash(Boolean sendSmsAsFlash) {
        // A null preference is stored as an empty string, which getSendSmsAsFlash maps back to
        // null; true and false are stored as their text.
        credentialBean.getContextDataContainer().put(perUserFlashContextField, Objects.toString(sendSmsAsFlash, ""));
    }

    @Override
    public void order(String orderedBy) {
        credentialBean.orderNewCredential(orderedBy);
    }

    @Override
    public void resetOrder() {
        credentialBean.resetCredentialOrder();
    }

    @Override
    public boolean hasBeenOrdered() {
        return credentialBean.getOrderCredentialFlag();
    }

    @Override
    public Date getDeliveryDate() {
        return getCurrentData().getDeliveryDate();
    }

    @Override
    public void setDeliveryDate(Date deliveryDate) {
        getCurrentData().setDeliveryDate(deliveryDate);
    }

    @Override
    public Boolean getSendSmsAsFlash() {
        // Parses the stored text: "true" gives TRUE, "false" gives FALSE, and an empty or absent
        // value gives null.
        return BooleanUtils.toBooleanObject((String) credentialBean.getContextDataContainer().get(perUserFlashContextField));
    }

    @Override
    public boolean isSendSmsAsFlashConfigurable() {
        return StringUtils.isNotBlank(perUserFlashContextField);
    }

    @Override
    public String getLabel() {
        return null; // labels are not supported
    }

    @Override
    public void setLabel(String label) {
        // labels are not supported, ignore
    }

    @Override
    public boolean isActive() {
        // Active only if both the bean and its current data record are active; the check can
        // create an empty current record through getCurrentData.
        return credentialBean.isActive() && getCurrentData().isActive();
    }

    @Override
    public void setActive(boolean newActive) {
        // Only the bean-level flag changes, so isActive can still return false when the current
        // data record is inactive.
        credentialBean.setActive(newActive);
    }

    @Override
    public void handleLatestUsage(Date time) {
        // token usage is not tracked
    }

    @Override
    public Optional<TokenUsage> getTokenUsage() {
        return Optional.empty();
    }

    @Override
    public void setIAKLetterGenerationDate(Date generationDate) {
        Objects.requireNonNull(generationDate, "generation date is null");
        getCurrentData().setGenerationDate(generationDate);
    }

    @Override
    public void clearIAKLetterInformation() {
        getCurrentData().setGenerationDate(null);
        getCurrentData().setDeliveryDate(null);
        // Besides clearing both dates on the current record, the bean's credential order is reset
        // as well.
        credentialBean.resetCredentialOrder();
    }

    @Override
    public Optional<Date> getIAKLetterGenerationDate() {
        return Optional.ofNullable(getCurrentData().getGenerationDate()); // current always set
    }

    @Override
    public boolean isAssigned() {
        return credentialBean.isAssigned();
    }

    /**
     * Creates an empty current data record when the bean has none, so the date and active
     * accessors can rely on one existing; this changes the bean even when only reading.
     */
    private CredentialData getCurrentData() {
        if (!credentialBean.hasCurrent()) {
            credentialBean.setCurrent(new CredentialData());
        }

        return credentialBean.getCurrent();
    }

}
