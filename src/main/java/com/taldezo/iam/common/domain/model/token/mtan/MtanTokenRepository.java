package com.taldezo.iam.common.domain.model.token.mtan;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.mtan.Iak;
import com.taldezo.iam.common.domain.model.mtan.MtanItemBackedIak;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandlerException;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.core.misc.renderer.SecretLetterRenderer;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import lombok.AllArgsConstructor;
import lombok.Builder;

import java.util.List;
import java.util.Optional;

/**
 * mTAN tokens are persisted using the {@link MtanHandler}. A mTAN token may or may not have been issued as an Initial Activation
 * Key (IAK). The repository supports reading and storing both.
 */
@Builder
@AllArgsConstructor
public final class MtanTokenRepository {

    private static final ELogger LOG = ELoggerFactory.getLogger(MtanTokenRepository.class);

    private final String administratorName;
    private final MtanHandler mtanHandler;
    private final Optional<SecretLetterRenderer> letterRenderer;
    private final List<String> deletePropertiesWithCredential;
    private final CommonMtanTokenRepository commonMtanTokenRepository;

    /**
     * Defaults to no letter renderer and no extra properties deleted with the credential.
     */
    public static MtanTokenRepository create(String administratorName, MtanHandler mtanHandler,
                                             CommonMtanTokenRepository commonMtanTokenRepository) {
        return MtanTokenRepository.builder()
                .administratorName(administratorName)
                .mtanHandler(mtanHandler)
                .commonMtanTokenRepository(commonMtanTokenRepository)
                .letterRenderer(Optional.empty())
                .deletePropertiesWithCredential(List.of())
                .build();
    }

    public List<MtanItem> getMtanTokens(UserId userId) {
        return this.commonMtanTokenRepository.getMtanTokens(userId);
    }

    /**
     * Matches on the item ID, not the mTAN number ID, and only among items that count as mTAN
     * tokens.
     */
    public Optional<MtanItem> getMtanToken(UserId userId, String mtanNumberId) {
        return getMtanTokens(userId).stream()
                .filter(item -> mtanNumberId.equals(item.getId()))
                .findFirst();
    }

    /**
     * Ensures that the max number of tokens less one is not reached if an IAK is stored.
     *
     * @return indicate if one is allowed to add an mTAN token to the current user
     */
    public boolean canAddMtanToken(UserId userId) {
        // When an IAK exists, one slot is kept free for it. Example: with a limit of 3 and an IAK
        // present, adding is allowed only while fewer than 2 tokens exist. The IAK is counted as a
        // token only if it also carries mTAN data.
        int numberOfTokens = getMtanTokens(userId).size();
        int maxTokens = mtanHandler.maxNumberOfTokens();
        if (getIak(userId).isPresent()) {
            maxTokens--;
        }
        return numberOfTokens < maxTokens;
    }

    /**
     * Ensures that the max number of tokens is not reached.
     *
     * @return {@code true} if one is allowed to order a new iak for the current user, {@code false} otherwise.
     */
    public boolean canOrderIak(UserId userId) {
        // Ordering an IAK uses the full limit and counts only items carrying mTAN data.
        int numberOfTokens = getMtanTokens(userId).size();
        int maxTokens = mtanHandler.maxNumberOfTokens();
        return numberOfTokens < maxTokens;
    }

    /**
     * @return the first IAK of a user, if any.
     */
    public Optional<Iak> getIak(UserId userId) {
        // Searches all items, not only mTAN tokens, because an IAK need not carry mTAN data.
        return getAllMtanItems(userId).stream().filter(this::isIak).map(mtanItem -> mtanItemToIak(userId, mtanItem)).findFirst();
    }

    /**
     * Creates and returns an Iak with a new (generated) value or, if the handler data is Credential Data, returns the first mTAN item, if any.
     * <p>
     * @param userId the user to create a token for
     * @return the IAK value
     */
    public Iak createIak(UserId userId) {
        try {
            // With credential data, the first existing item of any kind is returned as the IAK
            // instead of creating another.
            if (mtanHandler.getHandlerDataType() == MtanHandler.HandlerDataType.CREDENTIAL_DATA) {
                List<MtanItem> mtanItems = getAllMtanItems(userId);
                if (!mtanItems.isEmpty()) {
                    return mtanItemToIak(userId, mtanItems.getFirst());
                }
            }
            MtanItem mtanItem = mtanHandler.createMtanItem(userId.getValue(), administratorName);
            return mtanItemToIak(userId, mtanItem);
        } catch (MtanHandlerException e) {
            // Creation or lookup failures are logged and rethrown as FailureException.
            LOG.error(LogTypes.SERVER_INFO_SYS, String.format("service failure while creating an IAK for user \"%s\"", userId));
            throw new FailureException("Error while creating IAK", e);
        }
    }

    private List<MtanItem> getAllMtanItems(UserId userId) {
        try {
            return mtanHandler.getMtanItemsForUser(userId.getValue());
        } catch (MtanHandlerException e) {
            String msg = String.format("Error while retrieving mTAN items for user '%s'", userId);
            LOG.error(LogTypes.SERVER_INFO_SYS, msg);
            throw new FailureException(msg, e);
        }
    }

    public void store(UserId userId, MtanItem item) {
        this.commonMtanTokenRepository.store(userId, item);
    }

    public void store(UserId userId, Iak iak) {
        try {
            // Only IAKs backed by an mTAN item are supported; any other implementation causes a
            // ClassCastException.
            mtanHandler.storeMtanItem(userId.getValue(), ((MtanItemBackedIak) iak).getMtanItem());
        } catch (MtanHandlerException e) {
            LOG.error(LogTypes.SERVER_INFO_SYS, String.format("Service failure while storing IAK for user \"%s\"", userId));
            throw new FailureException("Error while storing IAK", e);
        }
    }

    public void delete(UserId userId, MtanItem item) {
        try {
            // An item that is both IAK and mTAN token is not deleted. Its mTAN fields are cleared
            // and it is stored back, so the IAK survives. Each field is cleared only where the
            // handler or item supports it.
            if (isIak(item) && isMtanToken(item)) {
                item.setMobilePhoneNumber(null);
                if (this.mtanHandler.supportsLabel()) {
                    item.setLabel(null);
                }
                if (item.isSendSmsAsFlashConfigurable()) {
                    item.setSendSmsAsFlash(null);
                }
                mtanHandler.storeMtanItem(userId.getValue(), item);
            } else {
                // Otherwise the item is removed together with the configured credential
                // properties.
                mtanHandler.deleteMtanItem(item, userId.getValue(), administratorName, deletePropertiesWithCredential);
            }
        } catch (MtanHandlerException e) {
            LOG.error(LogTypes.SERVER_INFO_SYS,
                    String.format("service failure while deleting mTAN item \"%s\" for user \"%s\"", item.getId(), userId));
            throw new FailureException("Error while deleting MtanItem", e);
        }
    }

    public void delete(UserId userId, Iak iak) {
        try {
            // Removes the backing item outright, even if it also serves as an mTAN token.
            mtanHandler.deleteMtanItem(((MtanItemBackedIak) iak).getMtanItem(), userId.getValue(), administratorName, deletePropertiesWithCredential);
        } catch (MtanHandlerException e) {
            LOG.error(LogTypes.SERVER_INFO_SYS, String.format("service failure while deleting IAK for user \"%s\"", userId));
            throw new FailureException("Error while deleting IAK", e);
        }
    }

    public boolean isIakAlsoMtanToken(Iak iak) {
        return isMtanToken(((MtanItemBackedIak) iak).getMtanItem());
    }

    public boolean isMtanToken(MtanItem item) {
        return commonMtanTokenRepository.isMtanToken(item);
    }

    private boolean isIak(MtanItem item) {
        // An item is an IAK once it has been ordered, had a letter generated or been delivered.
        return item.hasBeenOrdered() || item.getIAKLetterGenerationDate().isPresent() || item.getDeliveryDate() != null;
    }

    private Iak mtanItemToIak(UserId userId, MtanItem mtanItem) {
        return MtanItemBackedIak.builder()
                .userId(userId)
                .admin(administratorName)
                .letterRenderer(letterRenderer)
                .mtanHandler(mtanHandler)
                .mtanItem(mtanItem)
                .build();
    }
}
