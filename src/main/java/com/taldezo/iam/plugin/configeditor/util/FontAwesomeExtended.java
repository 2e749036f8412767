/*
 * Exposes Font Awesome glyphs as Vaadin font icons by pairing each constant's codepoint with the
 * FontAwesome font family. getHtml delegates to GenericFontIcon, so these icons render as the same
 * markup Vaadin produces for its own font icons.
 */
package com.taldezo.iam.plugin.configeditor.util;

import com.vaadin.server.FontIcon;
import com.vaadin.server.GenericFontIcon;

/**
 * Font Awesome icons the editor uses, including ones newer than Vaadin's {@code FontAwesome}
 * (e.g. {@link #WINDOW_MAXIMIZE}, Font Awesome 4.7). The theme's FontAwesome font must provide them.
 */
public enum FontAwesomeExtended implements FontIcon {
    DOWNLOAD(0xF019),
    EXPAND(0xF065),
    EYE(0xF06E),
    EYE_SLASH(0xF070),
    MINUS(0xF068),
    PLUS(0xF067),
    WINDOW_MAXIMIZE(0xF2D0);

    private static final String FONT_FAMILY = "FontAwesome";

    private final int codepoint;

    FontAwesomeExtended(int codepoint) {
        this.codepoint = codepoint;
    }

    @Override
    public String getMIMEType() {
        // A font icon is a glyph, not a resource with content, so asking it for a MIME type is an
        // error.
        throw new UnsupportedOperationException(FontIcon.class.getSimpleName() + " should not be used where a MIME type is needed.");
    }

    @Override
    public String getFontFamily() {
        return FONT_FAMILY;
    }

    @Override
    public int getCodepoint() {
        return codepoint;
    }

    @Override
    public String getHtml() {
        return GenericFontIcon.getHtml(FONT_FAMILY, codepoint);
    }
}
