// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

/**
 * Where fonts are taken from when a document is rendered; by default the system fonts.
 */
public class FontSettings {

    private FontSourceBase[] fontsSources = {new SystemFontSource()};

    public void resetFontSources() {
        fontsSources = new FontSourceBase[] {new SystemFontSource()};
    }

    public FontSourceBase[] getFontsSources() {
        return fontsSources.clone();
    }

    public void setFontsSources(FontSourceBase[] fontsSources) {
        this.fontsSources = fontsSources.clone();
    }
}
