/*
 * Holds one configured pairing for the certificate extractor task: which extracted certificate
 * value, by key, is copied into which context data property. handleUid reads both fields through
 * the getters.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Mapping certificate data elements into context data properties.",
	displayName = "Certificate Data to Context Data Mapping")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class CertificateDataExtractorTaskMapping {

	/**
	 * These names must exactly match, case included, the keys both parsers put into the
	 * extracted-data map. Any other name finds no value, and the mapping is skipped.
	 */
	@StringProperty(description = "Selects the data element in the certificate. Allowed values are: "
		+ "<ul> "
		+ "<li>\"notBefore\": Validity start date.</li> "
		+ "<li>\"notAfter\": Validity end date.</li> "
		+ "<li>\"subjectDn\": Distinguished name of the subject.</li> "
		+ "<li>\"subjectCn\": Common name of the subject.</li> "
		+ "<li>\"issuerDn\": Distinguished name of the issuer.</li> "
		+ "<li>\"serial\": Certificate serial number.</li>"
		+ "</ul>", allowedValues = {
			"notBefore", "notAfter", "subjectDn", "subjectCn", "issuerDn", "serial"
		}, optional = false)
	private String certificateDataElement;

	/**
	 * The value is written through setValueToContextData. notBefore and notAfter arrive as Date
	 * objects and the rest as strings, so the persister must accept those types.
	 */
	@StringProperty(description = "Name of the context data property, the extracted certificate data element is written to.",
		exampleValues = {
			"certValidFrom",
			"certValidTo",
			"certSubjectDn",
			"certSubjectCn",
			"certIssuerDn",
			"certSerial"
		},
		optional = false)
	private String contextProperty;

	public String getCertificateDataElement() {
		return certificateDataElement;
	}

	public String getContextProperty() {
		return contextProperty;
	}

}
