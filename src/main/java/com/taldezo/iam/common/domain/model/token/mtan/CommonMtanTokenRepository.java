/*
 * Reads, creates, stores and deletes a user's mTAN items through the injected handler, turning
 * each handler exception into a FailureException. Reads go through one private fetch and are
 * narrowed to items that carry mTAN token data, sorted by id. Lookups by number id build on that
 * filtered list.
 */
package com.taldezo.iam.common.domain.model.token.mtan;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.mtan.MtanNumberId;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandlerException;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.google.common.base.Strings;

import lombok.RequiredArgsConstructor;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

@RequiredArgsConstructor
public final class CommonMtanTokenRepository {

    private final MtanHandler mtanHandler;

    public List<MtanItem> getMtanTokens(UserId userId) {
        return getAllMtanItems(userId).stream()
                .filter(this::isMtanToken)
                .sorted(Comparator.comparing(MtanItem::getId))
                .collect(Collectors.toList());
    }

    /**
     * Exactly one match is required among the filtered tokens: none or several throw, so items
     * without a phone number, label or flash setting are never found here.
     */
    public MtanItem findUniqueMtanToken(UserId userId, MtanNumberId mtanId) {
        List<MtanItem> tokens = getMtanTokens(userId).stream()
                .filter(token -> token.getMtanNumberId().equals(mtanId))
                .toList();
        if (tokens.isEmpty()) {
            throw new FailureException("Cannot find mTAN item " + LogUtil.logSafeQuote(mtanId));
        } else if (tokens.size() > 1) {
            throw new FailureException("Multiple mTAN items with ID " + LogUtil.logSafeQuote(mtanId)
                    + " were found");
        }
        return tokens.getFirst();
    }

    /**
     * An item counts as a token if it has a non-empty phone number or label, or any flash setting,
     * including false.
     */
    public boolean isMtanToken(MtanItem item) {
        return !Strings.isNullOrEmpty(item.getMobilePhoneNumber()) ||
                !Strings.isNullOrEmpty(item.getLabel()) ||
                item.getSendSmsAsFlash() != null;
    }

    /**
     * Unlike the other wrappers, the failure carries only the handler exception, with no message
     * of its own.
     */
    public MtanItem createMtanItem(UserId userId, String assigningUser) {
        try {
            return this.mtanHandler.createMtanItem(userId.getValue(), assigningUser);
        } catch (MtanHandlerException e) {
            throw new FailureException(e);
        }
    }

    /**
     * True only when the handler's data type is CREDENTIAL_DATA.
     */
    public boolean isUserContextDataAffected() {
        return this.mtanHandler.getHandlerDataType().equals(MtanHandler.HandlerDataType.CREDENTIAL_DATA);
    }

    public void store(UserId userId, MtanItem item) {
        try {
            mtanHandler.storeMtanItem(userId.getValue(), item);
        } catch (MtanHandlerException e) {
            throw new FailureException("Error while storing mTAN item", e);
        }
    }

    /**
     * The user's own id fills both user arguments, and no extra properties are passed.
     */
    public void delete(UserId userId, MtanItem item) {
        try {
            mtanHandler.deleteMtanItem(item, userId.getValue(), userId.getValue(), List.of());
        } catch (MtanHandlerException e) {
            throw new FailureException("Error while deleting mTAN item", e);
        }
    }

    private List<MtanItem> getAllMtanItems(UserId userId) {
        try {
            return mtanHandler.getMtanItemsForUser(userId.getValue());
        } catch (MtanHandlerException e) {
            // The message names the user and keeps the handler exception as the cause.
            throw new FailureException(
                    String.format("Error while retrieving mTAN items for user '%s'", userId), e);
        }
    }
}
