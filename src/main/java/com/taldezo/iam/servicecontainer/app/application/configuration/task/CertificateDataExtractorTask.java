/*
 * Walks every user id returned by the configured credential iterator and loads that user's
 * credential record. It reads base-64 certificate data from a named context data field or from the
 * current string credential, and parses it as a full X.509 certificate or as only its TBS
 * structure. The parsed values go into a map under fixed keys, then each configured mapping copies
 * one key's value into a context data property. The record is written back only when at least one
 * value was copied. Per-user decode and persister errors are logged and skipped, a failure to list
 * user ids ends the run, and a stop request is checked before each user.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialIterator;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.domain.model.task.AbstractTask;
import com.taldezo.iam.servicecontainer.api.domain.model.task.Task;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.security.auth.x500.X500Principal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.TBSCertificate;

@Plugin(description = "This task plug-in iterates over user or credential records reads an X509 certificate"
	+ "(or the TBS part of it) from the record, extracts information (e.g. DN or serial number) from it "
	+ "and stores this information in another field of the record."
	+ "<p>This task can be used to retrieve information encoded in the certificate and write it to the "
	+ "user record so the information can be used in search criteria, queries or be displayed more easily "
	+ "in the admin tool.</p>"
	+ "<p>The certificate data read from the record must be the base-64 encoded binary representation of "
	+ "an X.509 ASN.1 structure. It also can be only the TBS-part (\"to-be-signed part\") of the certificate.</p>")
@PluginLicenseRestriction(moduleAffiliation = "ClientCertificate")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CertificateDataExtractorTask extends AbstractTask implements TaskConfig {

	private static final ELogger LOG = ELoggerFactory.getLogger(CertificateDataExtractorTask.class);

	@PluginProperty(description = "The credential persister plug-in is used to read the certificate and "
		+ "store the extracted piece(s) of information."
		+ "<p>The returned credentials must either contain the certificate data in the string credential "
		+ "field or in one of the context data fields. In the latter case, "
		+ "the name of the context data field containing the certificate data must be specified in "
		+ "property \"certificate-property\".</p>"
		+ "<p>Make sure the persister is able to store the target field(s), "
		+ "i.e. the field(s) where the extracted data is stored. "
		+ "It is usally necessary to list these fields in the context data container.</p>", optional = false)
	private CredentialPersister credentialPersister;

	@PluginProperty(description = "The credential iterator plug-in used to iterate over a set of credential"
		+ " structures. "
		+ "For efficiency reasons it makes sense to limit the set of credential structures returned by "
		+ "this plug-in as much as possible."
		+ "<p>It is usually a good idea to already include a \"not-null\"-check on the certificate data and "
		+ "\"null\"-checks in the fields where the extracted data is stored. Like this only the records with "
		+ "missing (i.e. not yet processed) data are processed.</p>", optional = false)
	private CredentialIterator credentialIterator;

	/**
	 * When this is blank or unset, the data comes from the current credential's string data
	 * instead.
	 */
	@StringProperty(description = "Name of the data field of the context data container to read the "
		+ "certificate data from. If this property is not defined, the certificate data is read from "
		+ "the string credential data field of the configured credential persister.", optional = true, suggestedValues = {
			"cert_x509_data",
			"cert_tbs",
			"client_certificate"
		})
	private String certificateProperty;

	/**
	 * Selects which parser handleUid calls. Both fill the same keys, so the mappings work the same
	 * in either mode.
	 */
	@BooleanProperty(defaultValue = "false", description = "Set to true if the stored certificate data is not "
		+ "an X509 certificate but only the TBS-part (to-be-signed-part) of it.", optional = true)
	private boolean isTbsData;

	/**
	 * Applied in list order, so if two mappings target the same context property with non-null
	 * values, the later one wins.
	 */
	@PluginListProperty(description = "Mappings of certificate data elements to context data properties.", optional = false)
	private List<CertificateDataExtractorTaskMapping> mapping;

	/**
	 * Reads all ids up front, then handles them one by one while reporting progress.
	 */
	public void executeInternal() {

		List<String> uids;

		try {
			LOG.debug("Getting all user ids for certificate data extractor task");
			uids = credentialIterator.getAllUserIds();
		} catch (PersisterException e) {
			// Unlike per-user errors, this is rethrown unchecked, so the whole run stops with
			// nothing processed.
			LOG.error(getLogType(), "Error getting all user ids. Aborting batch job.");
			throw new IllegalStateException("Error getting all user ids. Aborting batch job.", e);
		}

		// With an empty list the loop never runs, so the division in the progress update cannot
		// hit zero.
		int numOfUsers = uids.size();
		int numOfHandled = 0;

		LOG.debug("Found " + numOfUsers + " user ids for certificate data extractor task");
		for (String uid : uids) {
			// Checked between users only, so a stop never interrupts a record halfway through
			// mapping and saving.
			if (checkShouldStop()) {
				LOG.info(getLogType(),
					"Task ends incomplete, because of a please-stop request. Progress = " + getProgressPercentage()
						+ "% (" + numOfHandled + " of " + numOfUsers + " users completed).");
				return;
			}
			handleUid(uid);
			numOfHandled++;
			// Integer math with the multiplication first. For example, with 3 users it reports 33,
			// then 66, then 100.
			setProgressPercentage(numOfHandled * 100 / numOfUsers);
		}
		// Also covers the empty-list case, where the loop never set any progress.
		setProgressPercentage(100);

	}

	/**
	 * Catches only checked decode and persister exceptions, so one bad record does not stop the
	 * batch.
	 */
	private void handleUid(String uid) {

		Preconditions.checkNotNull(uid);

		try {
			CredentialBean cb = credentialPersister.getPersistentCredentialByUsername(uid);

			String certDataString = getCertDataStringFromCredentialBean(cb);

			// Also catches a missing record, since a null bean gives a null string, as well as a
			// missing field.
			if (StringUtils.isBlank(certDataString)) {
				LOG.debug("Certificate data for uid \"" + uid + "\" is null or empty. Not extracting any data.");
				return;
			}

			Map<String, Object> extractedData = new HashMap<>();

			if (isTbsData) {
				extractDataFromTbsString(certDataString, extractedData);
			} else {
				extractDataFromCertificateString(certDataString, extractedData);
			}

			// The guard avoids building log strings for every entry when debug is off.
			if (LOG.isDebugEnabled()) {
				for (Map.Entry<String, Object> e : extractedData.entrySet()) {
					LOG.debug("Extracted certificate data element for uid \"" + uid + "\": " + e.getKey() +
						" = " + e.getValue());
				}
			}

			boolean dirty = false;

			// A mapping whose element name has no key in the map, or whose value is null, writes
			// nothing.
			for (CertificateDataExtractorTaskMapping m : mapping) {
				Object value = extractedData.get(m.getCertificateDataElement());
				if (value != null) {
					cb.setValueToContextData(m.getContextProperty(), value);
					dirty = true;
				}
			}

			// Records with nothing mapped are not written back.
			if (dirty) {
				credentialPersister.makeCredentialPersistent(uid, cb);
			}

		} catch (CertificateException e) {
			LOG.warn(getLogType(), "The certificate data of uid \"" + uid + "\" could not be decoded.", e);
		} catch (NotFoundException e) {
			LOG.warn(getLogType(),
				"The credential record for user with uid \"" + uid
					+ "\" could not be found in the batch job. It might have been deleted during batch job. Skipping this credential.");
		} catch (PersisterException e) {
			LOG.warn(getLogType(),
				"Error in certificate data extractor task while handling uid \"" + uid + "\" (" + e.getMessage()
					+ "). Skipping this user. ",
				e);
		}

	}

	/**
	 * Serial is stored as a decimal string, validity dates as Date objects, and DNs in the
	 * X500Principal default (RFC 2253) form.
	 */
	private void extractDataFromCertificateString(String certDataString, Map<String, Object> extractedData)
		throws CertificateException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64
				.decodeBase64(certDataString)));

			String subjectDn = cert.getSubjectX500Principal().getName();
			extractedData.put("subjectDn", subjectDn);
			extractedData.put("subjectCn", CertUtils.getAttributeValueFromDn(subjectDn, "cn"));
			extractedData.put("issuerDn", cert.getIssuerX500Principal().getName());
			extractedData.put("serial", cert.getSerialNumber().toString());
			extractedData.put("notBefore", cert.getNotBefore());
			extractedData.put("notAfter", cert.getNotAfter());
		} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
			// Base64.decodeBase64 might throw these unchecked exceptions on corrupt data.
			throw new CertificateException("Error base-64 decoding X.509 certificate.", e);
		}
	}

	/**
	 * The Bouncy Castle TBS parser is used because these bytes lack the signed certificate wrapper
	 * that CertificateFactory expects.
	 */
	private void extractDataFromTbsString(String certDataString, Map<String, Object> extractedData)
		throws CertificateException {

		try {
			TBSCertificate tbs = TBSCertificate.getInstance(Base64.decodeBase64(certDataString));

			String subjectDn = getName(tbs.getSubject());
			extractedData.put("subjectDn", subjectDn);
			extractedData.put("subjectCn", CertUtils.getAttributeValueFromDn(subjectDn, "cn"));
			extractedData.put("issuerDn", getName(tbs.getIssuer()));
			extractedData.put("serial", tbs.getSerialNumber().toString());
			extractedData.put("notBefore", tbs.getStartDate().getDate());
			extractedData.put("notAfter", tbs.getEndDate().getDate());
		} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
			// Base64.decodeBase64 might throw these unchecked exceptions on corrupt data.
			throw new CertificateException("Error base-64 decoding TBS certificate structure.", e);
		}
	}

	/**
	 * Renders the name with RFC 4519 attribute labels, then reparses it through X500Principal.
	 * This gives TBS-mode DNs the same string form as full-certificate mode.
	 */
	private String getName(X500Name x500Name) {
		String rfc4519 = RFC4519Style.INSTANCE.toString(x500Name);
		return new X500Principal(rfc4519).getName();
	}

	/**
	 * Returns null when there is no bean, the named field is absent, or there is no current
	 * credential data.
	 */
	private String getCertDataStringFromCredentialBean(CredentialBean cb) {
		if (cb == null) {
			return null;
		}

		if (StringUtils.isNotBlank(certificateProperty)) {
			// The stored value is cast, so the context field must hold a String.
			return (String) cb.getValueFromContextData(certificateProperty);
		}

		return Optional.ofNullable(cb.getCurrent())
			.map(CredentialData::getStringData).orElse(null);
	}

	@Override
	public Task getLogic() {
		return this;
	}
}
