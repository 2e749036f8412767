package com.taldezo.iam.ssi.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;

/**
 * This is the base-interface for all SSI-related steps that interact with an external SSI-Wallet via an external SSI
 * service.
 */
public interface SsiStep extends FlowStep {
    /**
     * These are step-result attribute names that carry the invitation link and its QR image.
     */
    String SSI_INVITATION_LINK_ATTRIBUTE = "invitationLink";
    String SSI_INVITATION_QR_ATTRIBUTE = "invitationQrCode";
}
