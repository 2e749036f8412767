/*
 * Shared helpers for SSI steps: two HTML snippets for documentation text, rendering an invitation
 * link as a QR image string, and copying the link and QR string into a step result as additional
 * attributes.
 */
package com.taldezo.iam.ssi.domain.model.step;

import com.taldezo.iam.core.misc.util.ImageUtils;
import com.taldezo.iam.core.misc.util.qrcode.QrCodeUtilities;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;

import java.awt.image.BufferedImage;
import java.net.URI;

public final class SsiUtils {
    /**
     * A backslash at the end of a text block line suppresses the newline, so each marked line
     * joins the following one in the resulting string.
     */
    public static final String CUSTOMIZATION_INFO_DOCUMENTATION = """
            <p>The authentication step, passwordless authentication step, and verification step all use the same UI. If \
            translations need to differentiate between them,
             use <a href='https://docs.taldezo.com/iam/latest/index/1642782415579.html'>customization with the design \
            kit</a>.</p>""";

    public static final String INCUBATING_INFO_DOCUMENTATION = """
            <p><b>This feature is incubating. Please consult the documentation for more information.</b></p>""";

    private SsiUtils() {}

    /**
     * Renders the link as a 256 by 256 pixel QR image, then converts it to a string in PNG format
     * through ImageUtils. The verification step stores that string in its session.
     */
    public static String generateQrAsString(String invitationLink) {
        BufferedImage invitationQrCodeImage =
                QrCodeUtilities.createQrCodeImage(invitationLink, 256, 256);
        return ImageUtils.imageAsString(invitationQrCodeImage, ImageUtils.ImageFormat.PNG);
    }

    /**
     * The cast to T is unchecked, and erasure turns it into a cast to StepResult. A caller
     * expecting a narrower type than the builder produces gets a ClassCastException at its own
     * assignment. The link is added in ASCII form, which percent-encodes non-ASCII characters.
     */
    @SuppressWarnings("unchecked")
    public static <T extends StepResult> T addInvitationAttributes(StepResultBuilder stepResultBuilder,
                                                                   URI invitationLink, String invitationQrCode) {
        return (T) stepResultBuilder //
                .addAdditionalAttribute(SsiStep.SSI_INVITATION_LINK_ATTRIBUTE,
                        invitationLink.toASCIIString()) //
                .addAdditionalAttribute(SsiStep.SSI_INVITATION_QR_ATTRIBUTE, invitationQrCode) //
                .build();
    }
}
