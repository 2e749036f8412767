package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.SelectionCredential;

public class SelectionCredentialImpl extends AbstractCredential implements SelectionCredential {

	private final String choiceIdentifier;

	/**
	 * Instantiate a new SelectionCredential.
	 * @param choiceIdentifier
	 *            the selected choice identifier value; must not be null ({@link IllegalArgumentException}).
	 */
	public SelectionCredentialImpl(String choiceIdentifier) {
		// Only null is rejected. An empty identifier is stored as given, and the message says
		// selection.
		if (choiceIdentifier == null) {
			throw new IllegalArgumentException("selection null");
		}
		this.choiceIdentifier = choiceIdentifier;
	}

	@Override
	public String getChoiceIdentifier() { return choiceIdentifier; }

}
