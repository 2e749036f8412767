/*
 * Declares how to list candidate files and delete a given file.
 */
package com.taldezo.iam.servicecontainer.app.domain.service.fileloader;

import java.io.File;
import java.util.List;

public interface FileService {
    List<File> findFiles();

    void deleteFile(File file);
}
