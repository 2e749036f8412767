package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * Container-object for
 * <ul>
 * <li>session exchange token {@link #getSessionExchangeTokenUris()} url</li>
 * <li>session exchange token {@link #getSessionExchangeTokenUniversalLinks()} universal link</li>
 * <li>session exchange token {@link #getSessionExchangeTokenQrCodes()} qr code</li>
 * </ul>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FuturaeSessionExchangeTokensResponse {
    /**
     * Each list stays null, not empty, when its field is absent from the JSON, so callers must
     * check for null before iterating.
     */
    @JsonProperty(value = "session_exchange_token_uris")
    private List<FuturaeSessionExchangeTokenUri> sessionExchangeTokenUris;

    @JsonProperty(value = "session_exchange_token_universal_links")
    private List<FuturaeSessionExchangeTokenUniversalLink> sessionExchangeTokenUniversalLinks;

    /**
     * Unknown response fields are ignored, so extra fields from the server do not break
     * deserialization.
     */
    @JsonProperty(value = "session_exchange_token_qr_codes")
    private List<FuturaeSessionExchangeTokenQrCode> sessionExchangeTokenQrCodes;
}
