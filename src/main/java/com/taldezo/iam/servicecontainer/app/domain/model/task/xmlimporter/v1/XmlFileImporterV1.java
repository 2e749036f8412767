/*
 * Imports a file in the single-command format. Each call builds a fresh V1 digester, parses the
 * file into one Command and passes it to a command handler that is created once per importer from
 * the task configuration and the shared stop flag. Delete commands are rejected, and a root
 * element that XStream cannot map to a class is logged as a configuration error and reported as
 * XmlFileImporterException.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.v1;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter.XmlFileImporterTask;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.Command;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.CommandHandlerStatistics;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.XmlFileImportCommandHandler;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.XmlFileImporter;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.XmlFileImporterException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class XmlFileImporterV1 implements XmlFileImporter {

    private static final ELogger LOG = ELoggerFactory.getLogger(XmlFileImporterV1.class);

    private final XmlFileImportCommandHandler xmlFileImportCommandHandler;

    public XmlFileImporterV1(XmlFileImporterTask.ConfigBean config, AtomicBoolean askedToStop) {
        this.xmlFileImportCommandHandler = new XmlFileImportCommandHandler(config, askedToStop);
    }

    @Override
    public void processCommandFile(File file) throws XmlFileImporterException {
        // A new digester per file means no XStream configuration or state is shared between calls.
        XStream digester = new XMLFileDigesterProviderV1().createDigester();

        Command cmd;
        try {
            // A root element with no registered alias raises CannotResolveClassException, which
            // the catch below turns into the importer's own exception.
            cmd = (Command) digester.fromXML(file);

            // The check runs before handleCommand, so nothing from a delete command is applied.
            if (XmlFileImportCommandHandler.isDeleteCommand(cmd)) {
                throw new XmlFileImporterException("Unsupported command type.");
            }

            xmlFileImportCommandHandler.handleCommand(cmd, new CommandHandlerStatistics(1));

        } catch (CannotResolveClassException e) {
            // The message is both logged and thrown, so it reaches the log even if the caller
            // ignores the exception text.
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "File \"" + file.getAbsolutePath() + "\" does not contain a valid command.");
            throw new XmlFileImporterException("File \"" + file.getAbsolutePath() + "\" does not contain a valid command.");

        }
    }
}
