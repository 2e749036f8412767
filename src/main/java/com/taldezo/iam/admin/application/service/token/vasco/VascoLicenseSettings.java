/*
 * Groups a mode's Vasco handler, token store and whether imported tokens start enabled;
 * VascoLicenseService passes these into each import callback.
 */
package com.taldezo.iam.admin.application.service.token.vasco;

import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.vasco.VascoHandler;

import lombok.Builder;
import lombok.Value;

/** Helper class for importing Vasco tokens. 
 */
@Value
@Builder
public class VascoLicenseSettings {

    VascoHandler vascoHandler;
    TokenDataProvider tokenDataProvider;
    boolean enableImportedTokens;
}
