/*
 * Checked exception for importer failures, with or without a cause; handleUpdate and handleDelete
 * throw it when asked to stop.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter;

/**
 * Exception thrown by the XML importer.
 */
public class XmlFileImporterException extends Exception {

    public XmlFileImporterException(String message) {
        super(message);
    }
    
    public XmlFileImporterException(String message, Throwable t) {
        super(message, t);
    }

}
