// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

/**
 * Output formats of {@link Document#save(java.io.OutputStream, int)}.
 */
public final class SaveFormat {

    public static final int DOCX = 20;
    public static final int PDF = 40;

    private SaveFormat() {
    }
}
