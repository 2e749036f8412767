/*
 * Exposes the text of an mTAN message and whether to send it as a flash message.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

public interface MtanSendRequest {
    String getMessage();

    Boolean getIsFlash();
}
