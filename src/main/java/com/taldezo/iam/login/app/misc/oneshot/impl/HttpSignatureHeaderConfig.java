/*
 * Supplies one HTTP Signature header definition from configuration through header().
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureHeader;

public interface HttpSignatureHeaderConfig {

    HttpSignatureHeader header();
}
