/*
 * Builds an 18-character Swiss Post barcode from the configured service code, franking licence and
 * the current sequence number, then renders it as a Code 128 image with ZXing. addBarcodeInfo puts
 * three entries into a report parameter map: the image, the raw content and a dotted display form.
 * Each of these steps reads the sequence generator again, so the generator must not advance
 * between them or the three entries will disagree. Only incrementSequenceNumber moves the sequence
 * on, and callers must invoke it themselves between barcodes.
 */
package com.taldezo.iam.core.misc.util.report.barcode;

import com.taldezo.iam.core.misc.util.BitMatrixUtilities;
import com.taldezo.iam.core.misc.util.report.ReportRendererException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = """
		This plugin generates barcodes compatible with the Swiss post. The \
		barcodes can be added to the address section of letters and contain \
		the franking licence (Frankierlizenz) as well as a unique sequence \
		number (Sendungsnummer) identifying the letter.""")
public class SwissPostBarcodeGenerator implements BarcodeGenerator {

	private static final ELogger LOG = ELoggerFactory.getLogger(SwissPostBarcodeGenerator.class);

	@StringProperty(description = """
			The 2-digit service code.<ul>\
			<li>98: Used for shipping letters (Briefpost)</li>\
			</ul>""", minLength = 2, maxLength = 2, optional = false, suggestedValues = "98")
	private String serviceCode;
	@StringProperty(description = """
			The 8-digit franking licence (Frankierlizenz) provided by Swiss post. Please enter without punctuation. That is, if the franking licence is 34.065128 please enter 34065128. Include leading zeros.""",
			minLength = 8, maxLength = 8, optional = false, exampleValues = {"34065128", "00123456"})
	private String frankingLicence;
	@PluginProperty(description = "The sequence generator used to generate the unique sequence number. ", optional = false)
	private SequenceGenerator sequenceGenerator;
	@IntegerProperty(description = """
			<p>Width of the barcode image in pixels.</p> \
			<p><b>Note:</b>The barcode uses a fixed number of pixels per encoded character. Therefore, the resulting barcode image may contain padding bits to the left and right if the width is larger than required but not large enough to support more bits per character. Widths resulting in little padding are, e.g., 150, 280, 410, or 540.</p> \
			""", optional = true, minValue = 40, maxValue = 5000, defaultValue = 280, exampleValues = {280, 410, 540})
	private int width;
	@IntegerProperty(description = "Height of the barcode in pixels.", optional = true, minValue = 20, maxValue = 5000, defaultValue = 30, exampleValues = {
			30, 80, 150})
	private int height;
	/**
	 * Sent to ZXing as its MARGIN hint in createCode128Picture.
	 */
	@IntegerProperty(description = "The margins before and after the barcode (horizontally) in pixels. Note that even if margins are set to zero, the resulting barcode may contain padding pixels.", optional = true, minValue = 0, maxValue = 1_000, defaultValue = 0, exampleValues = {
			0, 50})

	private int margins;

	/**
	 * StringUtils.isNumeric is false for null or empty input and true for any run of Unicode
	 * digits, so non-ASCII digits also pass. Lengths are not checked here; the length limits are
	 * declared on the property annotations.
	 */
	@ConfigurationValidator
	public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
		final String sCode = config.getSimplePropertyConfigurationValue("serviceCode", env, context);
		if (!StringUtils.isNumeric(sCode)) {
			throw new PropertyConstraintViolationException("serviceCode", config, env, context,
					"The service code must be numeric.");
		}
		final String fLicence = config.getSimplePropertyConfigurationValue("frankingLicence", env, context);
		if (!StringUtils.isNumeric(fLicence)) {
			throw new PropertyConstraintViolationException("frankingLicence", config, env, context,
					"The franking licence must be numeric.");
		}
	}

	/**
	 * Any SequenceException is logged and then rethrown as a ReportRendererException with the
	 * original exception kept as its cause.
	 */
	@Override
	public void incrementSequenceNumber() throws ReportRendererException {
		try {
			sequenceGenerator.increment();
		} catch (SequenceException e) {
			LOG.error(LogTypes.SERVER_INFO_SYS, "Sequence number could not be incremented: " + e.getMessage());
			throw new ReportRendererException("Sequence number could not be incremented: " + e.getMessage(), e);
		}
	}

	/**
	 * Any IllegalArgumentException raised while encoding or generating the image becomes a
	 * ReportRendererException that carries only its message.
	 */
	private BufferedImage createCode128Picture() throws ReportRendererException {
		final Code128Writer onedWriter = new Code128Writer();
		final Map<EncodeHintType, Integer> hints = new HashMap<>();
		hints.put(EncodeHintType.MARGIN, margins);
		try {
			// Calls getBarcodeContent, so the sequence generator is read once more at this point.
			final BitMatrix matrix = onedWriter.encode(getBarcodeContent(), BarcodeFormat.CODE_128, width, height,
					hints);
			return BitMatrixUtilities.generateImage(matrix);
		} catch (IllegalArgumentException e) {
			throw new ReportRendererException("Creation of barcode image failed: " + e.getMessage());
		}
	}

	/**
	 * Barcode content:
	 * <p>The barcode content consists of 18 characters in total:
	 * <ul>
	 * <li>Service code (2 characters)</li>
	 * <li>Franking licence (8 characters)</li>
	 * <li>Sequence number (8 characters, zero-padded, taken modulo 100000000)</li>
	 * </ul>
	 */
	@Override
	public String getBarcodeContent() throws ReportRendererException {
		final long sequenceNumber;
		try {
			// Keeps only the last eight digits. For example, 123456789 becomes 23456789, and 42 is
			// later padded to 00000042.
			sequenceNumber = sequenceGenerator.getSequenceNumber() % 100_000_000L;
		} catch (SequenceException e) {
			LOG.error(LogTypes.SERVER_INFO_SYS, "Sequence could not be read: " + e.getMessage());
			throw new ReportRendererException("Sequence could not be read: " + e.getMessage(), e);
		}
		// The result is 18 characters only if the service code has 2 characters and the licence
		// has 8.
		return serviceCode + frankingLicence + String.format("%08d", sequenceNumber);
	}

	private String getBarcodeContentFormatted() throws ReportRendererException {
		final String barcodeContent = getBarcodeContent();
		// A wrong length throws an IllegalArgumentException, which is not caught here and passes
		// up through addBarcodeInfo.
		Validate.isTrue(barcodeContent.length() == 18, "Barcode is not of length 18: " + barcodeContent);
		// A capacity of 21 holds the 18 content characters plus three dots. For example,
		// 983406512800000042 becomes 98.34.065128.00000042, split as 2, 2, 6 and 8 characters.
		final StringBuilder barcodeContentFormatted = new StringBuilder(21);
		barcodeContentFormatted.append(barcodeContent, 0, 2);
		barcodeContentFormatted.append('.');
		barcodeContentFormatted.append(barcodeContent, 2, 4);
		barcodeContentFormatted.append('.');
		barcodeContentFormatted.append(barcodeContent, 4, 10);
		barcodeContentFormatted.append('.');
		barcodeContentFormatted.append(barcodeContent.substring(10));
		return barcodeContentFormatted.toString();
	}

	/**
	 * The entries are added in order, so if a later step throws, the earlier entries are already
	 * in the map.
	 */
	@Override
	public void addBarcodeInfo(Map<String, Object> parameters) throws ReportRendererException {
		parameters.put("BarcodeImage", createCode128Picture());
		parameters.put("BarcodeContent", getBarcodeContent());
		parameters.put("BarcodeContentDisplay", getBarcodeContentFormatted());
	}

}
