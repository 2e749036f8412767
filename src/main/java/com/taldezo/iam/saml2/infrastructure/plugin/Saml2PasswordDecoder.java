/*
 * Turns a password from XML-signature configuration into clear text when PropertyExternalFileUtils
 * recognizes it as scrambled, and returns any other input unchanged.
 */
package com.taldezo.iam.saml2.infrastructure.plugin;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.impl.PropertyExternalFileUtils;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.sun.identity.saml.xmlsig.PasswordDecoder;

public class Saml2PasswordDecoder implements PasswordDecoder {

	private static final ELogger LOG = ELoggerFactory.getLogger(Saml2PasswordDecoder.class);

	@Override
	public String getDecodedPassword(String encodedPwd) {
		if (PropertyExternalFileUtils.isScrambledString(encodedPwd)) {
			try {
				return PropertyExternalFileUtils.unscrambleString(encodedPwd);
			} catch (InitializeException e) {
				LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE,
						"getDecodedPassword() - could not unscramble xml signature related password");
				// If unscrambling fails, the scrambled text itself is returned after a warning, so
				// the caller gets no exception.
				return encodedPwd;
			}
		} else {
			return encodedPwd;
		}
	}

}
