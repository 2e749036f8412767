package com.taldezo.iam.oauth2.domain.model.userinfo;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.domain.model.claims.ClaimSet;
import com.taldezo.iam.common.domain.model.claims.SubjectClaim;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.Strings;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class OpenIDConnectUserInfo {

    UserInfo userInfo;

    /**
     * Builds the nimbus UserInfo with the subject from sub and copies every other claim from the
     * set.
     */
    public static OpenIDConnectUserInfo userInfo(SubjectClaim sub, ClaimSet claimSet) {
        // note: this method does not consider 'sub' as member of the claimSet. It will explicitly set
        // the result of sub.value().value() as 'sub' value
        UserInfo userInfo = new UserInfo(new Subject(sub.value().value()));

        // Call UserInfo setClaim method only for claims other than 'sub'
        for (Claim<?> additionalClaim : claimSet.getClaims()) {
            // The comparison is case-sensitive, so only a claim named exactly "sub" is skipped;
            // "Sub" or "SUB" would still be set.
            if (!Strings.CS.equals("sub", additionalClaim.name())) {
                userInfo.setClaim(additionalClaim.name(), additionalClaim.value().toJSONSerializable());
            }
        }
        return new OpenIDConnectUserInfo(userInfo);
    }

}
