// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

/**
 * The fonts in one folder, and optionally its subfolders.
 */
public class FolderFontSource extends FontSourceBase {

    private final String folderPath;
    private final boolean scanSubfolders;

    public FolderFontSource(String folderPath, boolean scanSubfolders) {
        this.folderPath = folderPath;
        this.scanSubfolders = scanSubfolders;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public boolean getScanSubfolders() {
        return scanSubfolders;
    }
}
