package com.taldezo.iam.admin.application.service.token.vasco;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;

import java.util.List;

/**
 * Object mirroring only the Vasco OTP related settings from the admin settings node.
 */
@EqualsAndHashCode
@Builder
@ToString
public final class VascoOtpAdminSettings {

    /** All configured available additional information. */
    @Getter @Singular("availableAdditionalInformationItem") private final List<String> availableAdditionalInformation;

    /** Is assignment of additional information with empty string allowed? */
    @Getter private final boolean emptyAdditionalInformationAllowed;

    /** Vasco OTP authentication method provides comment attribute. */
    @Getter private final boolean commentEnabled;

    /** If {@link #commentEnabled} is true, is empty comment allowed? */
    @Getter private final boolean emptyCommentAllowed;

    /** May device tokens be assigned to multiple users? */
    @Getter private final boolean assignmentToMultipleUsersEnabled;

    /** May only enabled tokens be assigned? */
    @Getter private final boolean onlyEnabledTokensAssignable;

    /** Shall the DIGIPASS order letter automatically be set to the next free letter during assignment? */
    @Getter private final boolean autoOrderLetter;

    /** Is this method allowed to be selected as next authentication method? */
    @Getter private final boolean allowedAsNextAuthMethod;


    /** @return True if a Vasco OTP token may only be assigned with a comment. */
    public boolean isCommentMandatory() {
        // Comments are mandatory only when the comment attribute is enabled; if it is disabled,
        // emptyCommentAllowed has no effect.
        return commentEnabled && !emptyCommentAllowed;
    }

    /** @return Must a Vasco OTP token contain any additional info before it can be assigned? */
    public boolean isAdditionalInformationMandatory() {
        // With no configured items, additional information is never mandatory, whatever
        // emptyAdditionalInformationAllowed says, since there would be nothing to choose.
        return !availableAdditionalInformation.isEmpty() && !emptyAdditionalInformationAllowed;
    }
}
