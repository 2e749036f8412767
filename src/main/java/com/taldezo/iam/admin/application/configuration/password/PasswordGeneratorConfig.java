/*
 * Generates a new password for a user and, when a renderer is set, turns it into a password letter
 * that is stored as a file. generateNewPassword asks the generator for the password and builds a
 * context map for the renderer. It passes any non-empty rendered bytes to
 * handlePasswordLetterFile, which first removes the user's older letters and then writes the new
 * one. A letter is written straight into the output directory, or into the working directory and
 * then moved there. Creation and deletion both build names from the same prefix, user name and
 * delimiter, so the deletion pattern matches exactly the files this class creates.
 */
package com.taldezo.iam.admin.application.configuration.password;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.file.FileName;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.renderer.util.TokenOrderInfoUtils;
import com.taldezo.iam.core.misc.util.password.generator.PasswordRenderer;
import com.taldezo.iam.core.misc.util.password.generator.PasswordRendererException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Plugin(description = "<p>Configures the password generator facility on the user detail page.</p>"
        + "<p>The password generator configuration defines the length and alphabet of generated passwords.<br/>"
        + "If a password renderer is configured, the new password is printed on a \"password letter\". "
        + "If not, it is displayed on the user detail page.</p>")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class PasswordGeneratorConfig {

    private static final ELogger LOG = ELoggerFactory.getLogger(PasswordGeneratorConfig.class);
    /**
     * Separates prefix, user name and timestamp in file names, and is appended after the user name
     * when matching old letters, so the pattern for user "al" does not also match files of user
     * "alice".
     */
    private static final String FILE_NAME_ELEMENT_DELIMITER = "-";

    @PluginProperty(description = "Defines the generator plugin that produces random passwords.", optional = false)
    private SecretStringGenerator generator;

    @PluginProperty(description = "<p>If a renderer plugin is defined, the generated password is rendered using this "
            + "plugin, i.e. usually printed on a letter.</p>"
            + "<p>If no renderer is configured, the generated password is displayed in a pop-up dialog in the Adminapp.</p>",
            optional = true)
    private PasswordRenderer renderer;

    @BooleanProperty(description =
            "<p>Deletes old password letters of a user from the file system when a new one is rendered. "
                    + "Enabling this property results in at most one rendered password letter per user.</p>"
                    + "<p>If this property is enabled, the application must have permission to delete files from "
                    + "the directory.</p>", optional = true, defaultValue = "true")
    private boolean deleteOldPasswordLetters;

    /**
     * When set, the move target is still resolved from outputDirectory, so outputDirectory must be
     * set as well; writing a letter needs at least one of the two directories.
     */
    @FileProperty(description =
            "A writable directory used to store partially generated password letters." + "<br/>"
                    + "If this property is defined, the password letters are not directly generated into the output directory "
                    + "(see other property) but they are generated into this working directory and are moved to the output directory "
                    + "once they are done."
                    + "<br/>"
                    + "This helps to solve problems with processes automatically reading the rendered password letters and reading "
                    + "password letters during the generation process. Make sure that the working directory and the output directory "
                    + "reside in the same file system (if not, the moving of the generated file will not be atomic)."
                    + "<br/>"
                    + "The directory is either absolute or relative to the JVMs current directory.",
            optional = true, isDirectory = true, assureExistence = true, assureWritable = true,
            exampleValues = "instances/test/pdfs/inwork")
    private File workingDirectory;

    /**
     * The only directory scanned when old letters are deleted; files left in the working directory
     * are never removed by this class.
     */
    @FileProperty(description =
            "Directory in the file system to put the rendered password letters in. "
                    + "The directory is either absolute or relative to the JVMs current directory."
                    + "<p>This property is not required if the renderer plugin (see separate property) does not write "
                    + "on the output stream (e.g. sends it somewhere else). It is required otherwise.</p>"
                    + "<p><b>Note:</b> If this property is not defined and the used renderer plugin writes on the "
                    + "output stream, then the result (e.g. a PDF file) is lost.</p>",
            optional = true, isDirectory = true, assureExistence = true, assureWritable = true,
            exampleValues = "instances/test/pdfs")
    private File outputDirectory;

    /**
     * Used both when naming new letters and when selecting old letters to delete, so changing it
     * stops earlier letters from being found.
     */
    @StringProperty(description =
            "Filename prefix for rendered password letter files. "
                    + "It is important to set this to a unique value for the kind of reports generated by this task. "
                    + "When this task deletes old reports, it looks at this prefix (and the user id) "
                    + "in order to find out what files to delete. Thus, "
                    + "if this prefix is the same as for other reports located in the same directory, other reports may be deleted.",
            optional = true, suggestedValues = { "pwd", "password" }, defaultValue = "pwd")
    private String fileNamePrefix;

    /**
     * When null, deletion matches files with any ending after the prefix and user name.
     */
    @StringProperty(description =
            "Filename suffix for rendered password letters.", optional = true, suggestedValues = { ".pdf", ".txt" })
    private String fileNameSuffix;

    /**
     * Returns the generated password whether or not a renderer is configured; a rendering failure
     * raises ViolationException instead, so the caller never receives that password.
     */
    public String generateNewPassword(final AuthUserBean userBean, final String correspondenceLanguage,
                                      final CurrentAdministrator orderingAdmin) {

        String password = generator.createString(userBean);
        if (renderer != null) {
            // Copies the user's context data so the keys added below do not change the map held by
            // the bean.
            Map<String, Object> map = new HashMap<>(userBean.getContextData());
            // Adds the ordering administrator's name and the current time as order information for
            // the renderer.
            TokenOrderInfoUtils.addOrderInfo(map, orderingAdmin.getName(), new Date());
            map.put("username", userBean.getName());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Supplies the current date already formatted with the renderer's own letter date
            // format.
            map.put("DateString", PasswordRenderer.PASSWORD_LETTER_DATE_FORMAT.format(new Date()));
            try {
                renderer.renderPassword(password, correspondenceLanguage, map, bos);
            } catch (PasswordRendererException e) {
                throw new ViolationException("Error rendering password letter.", e);
            }
            byte[] byteArray = bos.toByteArray();
            // An empty stream means the renderer wrote nothing here, so no file is stored and old
            // letters are kept.
            if (byteArray.length > 0) {
                handlePasswordLetterFile(byteArray, userBean);
            } else {
                LOG.warn(LogTypes.ADMIN_ACTION_SAT,
                        "Cannot store password letter: password renderer returned no data.");
            }
        }
        return password;
    }

    private void handlePasswordLetterFile(byte[] byteArray, AuthUserBean user) {
        String uid = user.getName();
        // Taken once and used only in the file name; two letters for the same user within one
        // millisecond would get the same name and the second is rejected as an existing file.
        long generationDate = System.currentTimeMillis();

        // Deletes before writing because the new file matches the same deletion pattern and would
        // otherwise be removed at once; old letters are gone even if the write below then fails.
        deleteOldPasswordLetterFile(uid);
        try {
            writePasswordLetterFile(byteArray, createFileName(uid, generationDate));
        } catch (IOException e) {
            throw new ViolationException("Could not write password letter file.", e);
        }
    }

    private FileName.FileNameBuilder fileNameBuilder(String uid) {
        return FileName.builder()
                .delimiter(FILE_NAME_ELEMENT_DELIMITER)
                .prefix(fileNamePrefix)
                .delimiterAfterPrefix(true)
                .element(uid);
    }

    private FileName createFileName(String uid, long generationDate) {
        // Example: prefix "pwd", user "alice", time 1700000000000 and suffix ".pdf" give a name
        // like "pwd-alice-1700000000000.pdf".
        return fileNameBuilder(uid).element(String.valueOf(generationDate)).suffix(fileNameSuffix).build();
    }

    private void writePasswordLetterFile(byte[] byteArray, FileName filename) throws IOException, FileNotFoundException {
        // Writes into the working directory when one is set, so readers of the output directory
        // never see a partly written letter.
        Path targetDir = workingDirectory != null ? workingDirectory.toPath() : outputDirectory.toPath();
        Path f = targetDir.resolve(filename.value()).toAbsolutePath();
        // Existing files are never overwritten; the clash is reported as IOException and becomes a
        // ViolationException in handlePasswordLetterFile.
        if (Files.exists(f)) {
            throw new IOException("File \"" + filename
                    + "\" already exists in directory \"" + targetDir.toAbsolutePath()
                    + "\" when storing rendered password letter.");
        } else {
            Files.write(f, byteArray);
            if (workingDirectory != null) {
                // The move keeps the file name and only changes the directory, from working to
                // output.
                Path targetFile = outputDirectory.toPath().resolve(filename.value()).toAbsolutePath();
                // Checked before moving so that an existing letter in the output directory is not
                // replaced.
                if (Files.exists(targetFile)) {
                    throw new IOException("File \"" + targetFile
                            + "\" already exists when moving rendered password letter from working to output directory.");
                }
                try {
                    // Files.move without options fails if the target appears after the check
                    // above; that failure is rethrown with both paths.
                    Files.move(f, targetFile);
                } catch (IOException e) {
                    throw new IOException("File \"" + f + "\" cannot be renamed to \""
                            + targetFile + "\"");
                }
                LOG.info(LogTypes.ADMIN_ACTION_SAT, "Wrote password letter PDF to " + targetFile);
            } else {
                LOG.info(LogTypes.ADMIN_ACTION_SAT, "Wrote password letter PDF to " + f);
            }
        }
    }

    private void deleteOldPasswordLetterFile(String uid) {
        // Both the flag and an output directory are needed, since only the output directory holds
        // finished letters.
        if (deleteOldPasswordLetters && outputDirectory != null) {
            FileName filenamePrefix = fileNameBuilder(uid).build().append(FILE_NAME_ELEMENT_DELIMITER);
            // The filter keeps only direct entries of the output directory whose names start with
            // prefix, delimiter, user name and delimiter, and end with the suffix when one is set.
            File[] oldLists = outputDirectory.listFiles((dir, name) ->
                    dir.equals(outputDirectory)
                            && name.startsWith(filenamePrefix.value())
                            && (fileNameSuffix == null || name.endsWith(fileNameSuffix)));
            // listFiles returns null when the directory cannot be read or is not a directory;
            // nothing is deleted in that case.
            if (oldLists != null) {
                for (File oldList : oldLists) {
                    // Each deletion is audit-logged before it is tried, so a failed attempt is
                    // recorded too.
                    AuditLogger.log(LogTypes.ADMIN_ACTION_SAT, "Deleting old rendered passwords because generated new "
                            + "one for this user. UID = \"" + uid + "\", file = \"" + oldList.getAbsolutePath() + "\"");
                    // A file that cannot be deleted only produces a warning; storing the new
                    // letter still goes ahead.
                    if (!oldList.delete()) {
                        LOG.warn(LogTypes.ADMIN_ACTION_SAT, "Cannot delete old passwords list. UID = \"" + uid
                                + "\", file = \"" + oldList.getAbsolutePath() + "\".");
                    }
                }
            }
        }
    }

    /**
     * Tells callers whether the new password is turned into a letter by the renderer rather than
     * only returned for direct display.
     */
    public boolean isRendererConfigured() {
        return renderer != null;
    }
}
