/*
 * Empty session type for the Vasco verifier; it carries no state.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier.vasco;

import com.taldezo.iam.core.misc.tokenverifier.Session;

public class VascoSession implements Session {
}
