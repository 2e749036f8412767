// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

/**
 * A problem met while rendering that did not stop it.
 */
public class WarningInfo {

    public static final int FONT_SUBSTITUTION = 1;

    private final int warningType;
    private final int source;
    private final String description;

    WarningInfo(int warningType, int source, String description) {
        this.warningType = warningType;
        this.source = source;
        this.description = description;
    }

    public int getWarningType() {
        return warningType;
    }

    public int getSource() {
        return source;
    }

    public String getDescription() {
        return description;
    }
}
