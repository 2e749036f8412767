package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.saml2.domain.model.sp.Saml2Attributes;

/**
 * Imports the configured attributes from the given assertion attributes into the flow.
 *
 * @see Saml2AssertionAttributeImport
 */
public interface Saml2AssertionAttributesImporter {

    /**
     * Imports all attributes which were configured to be imported.
     * Imported attributes are merged with the existing values for the key for which they are imported
     * (see {@link com.taldezo.iam.flow.shared.api.domain.model.session.GenericStringsSessionAttribute}).
     *
     * @param attributesFromAssertion the attributes from the assertion to import
     */
    void importInFlow(Saml2Attributes attributesFromAssertion);

}
