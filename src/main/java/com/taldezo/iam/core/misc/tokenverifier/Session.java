package com.taldezo.iam.core.misc.tokenverifier;

/**
 * Only used to keep session information (like hostParaParams) alive. The authentication method implementation might
 * need access to this later for other stuff.
 */
public interface Session {

}
