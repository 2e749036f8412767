/*
 * Has no state, and its token getter always returns null, so the object conveys only its type, not
 * a token.
 */
package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.NewTokenRequestCredential;

public class NewTokenRequestCredentialImpl extends AbstractCredential implements NewTokenRequestCredential {

    public NewTokenRequestCredentialImpl() {
        super();
    }

    @Override
    public String getToken() {
        return null;
    }

}
