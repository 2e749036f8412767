/*
 * Converts between stored credential records and the generic token view used by administration.
 * mapToToken flattens CredentialData and CredentialBean into a string-keyed attribute map and
 * links the current and next token IDs through CredentialTokens. mapToCredentialData reads the
 * same keys back into a new CredentialData. The ENCODING attribute decides whether DATA holds
 * plain text or Base64 of binary data. The reverse mapping restores only the dates, serial number,
 * validity range and data; ACTIVE and CONTEXT_DATA are written into the token but never read back.
 */
package com.taldezo.iam.admin.application.service.token.generic;

import static java.util.Optional.empty;
import static java.util.Optional.of;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialBean.CredentialDataEncoding;
import com.taldezo.iam.core.misc.util.DateRange;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CredentialBasedGenericTokenConverter {
    public static final String DELIVERY_DATE = "deliveryDate";
    public static final String GENERATION_DATE = "generationDate";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String ACTIVE = "active";
    public static final String VALID_FROM = "validFrom";
    public static final String VALID_TO = "validTo";
    public static final String ENCODING = "encoding";
    public static final String DATA = "data";
    public static final String CONTEXT_DATA = "contextData";

    /**
     * Optional.of(username) throws a NullPointerException when username is null, so a user name is
     * required here.
     */
    public GenericToken mapToToken(CredentialData credentialData, CredentialBean credentialBean, String username, String tokenId) {
        // HashMap accepts null values, so missing dates or data are stored as null entries rather
        // than omitted.
        Map<String, Object> map = new HashMap<>();
        map.put(DELIVERY_DATE, credentialData.getDeliveryDate());
        map.put(GENERATION_DATE, credentialData.getGenerationDate());
        map.put(SERIAL_NUMBER, credentialData.getSerialNumber());
        // Binary data is stored as Base64 text, so the map holds strings for both encodings;
        // ENCODING records which one applies.
        map.put(DATA, getTokenDataAsString(credentialData));
        map.put(ENCODING, credentialData.getEncoding().name());
        map.put(ACTIVE, credentialBean.isActive());
        map.put(VALID_FROM, credentialData.getValidityRange().getFromDate());
        map.put(VALID_TO, credentialData.getValidityRange().getToDate());
        map.put(CONTEXT_DATA, credentialBean.getContextDataContainer());
        // Defaults describe a token with no neighbours; the checks below may replace the next or
        // previous link.
        GenericToken.GenericTokenBuilder tokenBuilder = GenericToken.builder()
                .currentUserName(of(username))
                .mappedAttributes(map)
                .tokenId(tokenId)
                .previousTokenId(empty())
                .nextTokenIds(Collections.emptyList())
                .tokenDataKey(DATA);
        // A forward link is added only when this is the current token and the credential's next
        // entry counts as visible.
        if (CredentialTokens.isCurrentId(tokenId) && CredentialTokens.isNextVisible(credentialBean.getNext())) {
            tokenBuilder.nextTokenIds(Collections.singletonList(CredentialTokens.nextId(username)));
        }
        // The next token points back to the current token's ID derived from the same user name.
        if (CredentialTokens.isNextId(tokenId)) {
            tokenBuilder.previousTokenId(of(CredentialTokens.currentId(username)));
        }
        return tokenBuilder.build();
    }

    /**
     * Each attribute is cast to the type mapToToken stored, so an attribute of another type fails
     * with a ClassCastException.
     */
    public CredentialData mapToCredentialData(GenericToken token) {
        CredentialData credentialData = new CredentialData();
        credentialData.setDeliveryDate((Date) token.getAttribute(DELIVERY_DATE));
        credentialData.setGenerationDate((Date) token.getAttribute(GENERATION_DATE));
        credentialData.setSerialNumber((String) token.getAttribute(SERIAL_NUMBER));
        credentialData.setValidityRange(DateRange.of((Date) token.getAttribute(VALID_FROM),
                (Date) token.getAttribute(VALID_TO)));
        // Binary encoding reverses the Base64 step of getTokenDataAsString. A null DATA is kept as
        // a null byte array instead of being decoded.
        if (isBinaryData(token)) {
            if (token.getAttribute(DATA) == null) {
                credentialData.setData((byte[]) null);
            } else {
                credentialData.setData(Base64Util.decode((String) token.getAttribute(DATA)));
            }
        }
        else {
            // Any other or missing ENCODING value treats DATA as plain text.
            credentialData.setData((String) token.getAttribute(DATA));
        }
        return credentialData;
    }

    /**
     * Compares the enum name with the stored attribute, matching the name() string written into
     * the map by mapToToken.
     */
    private boolean isBinaryData(GenericToken token) {
        return CredentialDataEncoding.BINARY.name().equals(token.getAttribute(ENCODING));
    }

    /**
     * STRING encoding returns the text as is; every other encoding is treated as binary and Base64
     * encoded, with null binary data giving null.
     */
    private String getTokenDataAsString(CredentialData credentialData) {
        if (credentialData.getEncoding().equals(CredentialDataEncoding.STRING)) {
            return credentialData.getStringData();
        } else {
            if (credentialData.getBinaryData() == null) {
                return null;
            }
            return Base64Util.encodeToString(credentialData.getBinaryData());
        }
    }
}
