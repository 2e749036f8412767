/*
 * Holds one imported user's attributes, through XMLInfo, together with that user's token lists.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter;

import java.util.ArrayList;
import java.util.List;

/**
 * A user_info element: the user's attributes (inherited from {@link XMLInfo}) and the token lists
 * to import for the user.
 */
public class UserInformation extends XMLInfo {

    /** The tokenlist elements of the user; the field name is the one the digesters map. */
    private List<TokenList> tokenLists = new ArrayList<>();

    /**
     * The getter name is singular while the field is plural, and it hands out the live list rather
     * than a copy.
     */
    public List<TokenList> getTokenList() {
        return tokenLists;
    }
}
