/*
 * Binds the generic transformer to java.net.URI values, adding no methods.
 */
package com.taldezo.iam.common.api.domain.model.location.transform;

import java.net.URI;

public interface URITransformer extends Transformer<URI> {

}
