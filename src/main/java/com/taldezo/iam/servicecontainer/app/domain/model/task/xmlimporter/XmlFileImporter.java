/*
 * Contract for processing one XML command file, failing with XmlFileImporterException.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter;

import java.io.File;

public interface XmlFileImporter {
    void processCommandFile(File commandFile) throws XmlFileImporterException;

}
