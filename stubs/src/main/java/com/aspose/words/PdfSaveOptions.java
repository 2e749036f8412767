// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

/**
 * Options for saving as PDF. The stand-in writes plain PDF with the standard Helvetica font, which
 * it does not embed, so these options are kept but have no effect on the output.
 */
public class PdfSaveOptions {

    private int compliance;
    private boolean embedFullFonts;

    public void setCompliance(int compliance) {
        this.compliance = compliance;
    }

    public int getCompliance() {
        return compliance;
    }

    public void setEmbedFullFonts(boolean embedFullFonts) {
        this.embedFullFonts = embedFullFonts;
    }

    public boolean getEmbedFullFonts() {
        return embedFullFonts;
    }
}
