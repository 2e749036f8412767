/*
 * Supplies zero or more WAF credentials per call; implementations here return an empty list when
 * none apply.
 */
package com.taldezo.iam.login.domain.model.targetapp;

import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredential;

import java.util.List;

public interface WafCredentialProvider {

    List<WafCredential> getCredentials();

}
