/*
 * Stateless Session marker; TAN verification keeps nothing between calls.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier;

import com.taldezo.iam.core.misc.tokenverifier.Session;

public class TanSession implements Session {
    // nothing needed
}
