package com.taldezo.iam.core.misc.util.report.barcode;

import com.taldezo.iam.core.misc.util.report.ReportRendererException;

import java.util.Map;

/**
 * Keys under which addBarcodeInfo stores the image, the raw content and the displayable content in
 * the render parameters. getBarcodeContent returns the same content that addBarcodeInfo stores.
 * incrementSequenceNumber moves on to the next value.
 */
public interface BarcodeGenerator {

	/**
	 * param name to store the barcode image
	 */
	String BARCODE_IMAGE = "BarcodeImage";

	/**
	 * param name to store the data to encode as barcode
	 */
	String BARCODE_CONTENT = "BarcodeContent";

	/**
	 * param name to store the barcode content in a displayable form.
	 */
	String BARCODE_CONTENT_DISPLAY = "BarcodeContentDisplay";

	/**
	 * Generates and adds the barcode to the input parameters map.
	 *
	 * @param inputParameters parameter map for rendering the PDF document
	 * @throws ReportRendererException if barcode cannot be generated
	 */
	void addBarcodeInfo(Map<String, Object> inputParameters) throws ReportRendererException;

	/**
	 * Gets the barcode content. Note, that the content returned from this method is the same as the content of
	 * the barcode set in the input map inside {@link #addBarcodeInfo(Map)}.
	 *
	 * @return the barcode content
	 * @throws ReportRendererException if barcode cannot be generated
	 */
	String getBarcodeContent() throws ReportRendererException;

	/**
	 * Increments the sequence number for the next report.
	 *
	 * This method can be called several time to fetch multiple barcodes for the same report. Depending on the
	 * implementation of the {@link SequenceGenerator}, the barcode should be different.
	 *
	 * @throws ReportRendererException if sequence cannot be incremented
	 */
	void incrementSequenceNumber() throws ReportRendererException;
}
