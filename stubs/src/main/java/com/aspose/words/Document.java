// Stand-in for the unserved library com.aspose.words (Word document rendering): only the members that this project calls.
package com.aspose.words;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A Word (.docx) document held as its package parts. Find-and-replace works on the text of each
 * paragraph of word/document.xml (a paragraph with a replacement keeps the formatting of its first
 * run); saving writes the package again as DOCX, or the paragraphs' text as a plain PDF.
 */
public class Document {

    private static final String BODY = "word/document.xml";
    private static final Pattern PARAGRAPH = Pattern.compile("(?s)<w:p[ >].*?</w:p>");
    private static final Pattern TEXT = Pattern.compile("(?s)<w:t(?: [^>]*)?>(.*?)</w:t>|<w:t/>");
    private static final Pattern BREAK = Pattern.compile("<w:(?:br|cr)(?: [^>]*)?/>");
    private static final Pattern TAB = Pattern.compile("<w:tab(?: [^>]*)?/>");
    private static final Pattern DELETION = Pattern.compile("(?s)<w:del [^>]*>.*?</w:del>|<w:del [^>]*/>");
    private static final Pattern INSERTION = Pattern.compile("</?w:ins(?: [^>]*)?>");

    private final Map<String, byte[]> parts;
    private boolean trackRevisions;
    private FontSettings fontSettings = new FontSettings();
    private IWarningCallback warningCallback;

    public Document(String fileName) throws Exception {
        parts = new LinkedHashMap<>();
        try (InputStream file = new FileInputStream(fileName); ZipInputStream zip = new ZipInputStream(file)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                parts.put(entry.getName(), zip.readAllBytes());
            }
        }
        if (!parts.containsKey(BODY)) {
            throw new IOException("Not a Word document: " + fileName);
        }
    }

    private Document(Document original) {
        parts = new LinkedHashMap<>(original.parts);
        trackRevisions = original.trackRevisions;
        fontSettings = original.fontSettings;
        warningCallback = original.warningCallback;
    }

    public Document deepClone() {
        return new Document(this);
    }

    public boolean hasRevisions() {
        String body = body();
        return DELETION.matcher(body).find() || INSERTION.matcher(body).find();
    }

    /**
     * Keeps inserted text and drops deleted text.
     */
    public void acceptAllRevisions() {
        setBody(INSERTION.matcher(DELETION.matcher(body()).replaceAll("")).replaceAll(""));
    }

    public void setTrackRevisions(boolean trackRevisions) {
        this.trackRevisions = trackRevisions;
    }

    public void setFontSettings(FontSettings fontSettings) {
        this.fontSettings = fontSettings;
    }

    public void setWarningCallback(IWarningCallback warningCallback) {
        this.warningCallback = warningCallback;
    }

    public Range getRange() {
        return new Range(this);
    }

    public void save(OutputStream out, int saveFormat) throws Exception {
        if (saveFormat == SaveFormat.PDF) {
            save(out, new PdfSaveOptions());
        } else if (saveFormat == SaveFormat.DOCX) {
            ZipOutputStream zip = new ZipOutputStream(out);
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                zip.putNextEntry(new ZipEntry(part.getKey()));
                zip.write(part.getValue());
                zip.closeEntry();
            }
            zip.finish();
        } else {
            throw new IllegalArgumentException("Unsupported save format " + saveFormat);
        }
    }

    public void save(OutputStream out, PdfSaveOptions options) throws Exception {
        List<String> lines = new ArrayList<>();
        Matcher paragraph = PARAGRAPH.matcher(body());
        while (paragraph.find()) {
            String text = paragraphText(TAB.matcher(BREAK.matcher(paragraph.group()).replaceAll("<w:t>\u000b</w:t>")).replaceAll("<w:t> </w:t>"));
            for (String line : text.split("\u000b", -1)) {
                do {
                    lines.add(line.substring(0, Math.min(line.length(), 90)));
                    line = line.substring(Math.min(line.length(), 90));
                } while (!line.isEmpty());
            }
        }
        out.write(pdf(lines));
    }

    int replace(Pattern pattern, String replacement, FindReplaceOptions options) throws Exception {
        int count = 0;
        StringBuilder body = new StringBuilder();
        Matcher paragraph = PARAGRAPH.matcher(body());
        while (paragraph.find()) {
            String xml = paragraph.group();
            String text = paragraphText(xml);
            StringBuilder replaced = new StringBuilder();
            int last = 0;
            Matcher match = pattern.matcher(text);
            while (match.find()) {
                ReplacingArgs args = new ReplacingArgs(match, new Node(this), replacement);
                int action = options.getReplacingCallback() == null ? ReplaceAction.REPLACE : options.getReplacingCallback().replacing(args);
                if (action == ReplaceAction.STOP) {
                    break;
                }
                if (action == ReplaceAction.REPLACE) {
                    replaced.append(text, last, match.start()).append(args.getReplacement().replace("&&", "&"));
                    last = match.end();
                    count++;
                }
            }
            if (last > 0 || replaced.length() > 0) {
                xml = withText(xml, replaced.append(text.substring(last)).toString());
            }
            paragraph.appendReplacement(body, Matcher.quoteReplacement(xml));
        }
        paragraph.appendTail(body);
        setBody(body.toString());
        return count;
    }

    private String body() {
        return new String(parts.get(BODY), StandardCharsets.UTF_8);
    }

    private void setBody(String body) {
        parts.put(BODY, body.getBytes(StandardCharsets.UTF_8));
    }

    private static String paragraphText(String paragraphXml) {
        StringBuilder text = new StringBuilder();
        Matcher run = TEXT.matcher(paragraphXml);
        while (run.find()) {
            text.append(run.group(1) == null ? "" : unescape(run.group(1)));
        }
        return text.toString();
    }

    /**
     * The whole text goes into the first text run (line breaks as breaks), the others are emptied.
     */
    private static String withText(String paragraphXml, String text) {
        StringBuilder xml = new StringBuilder();
        Matcher run = TEXT.matcher(paragraphXml);
        boolean first = true;
        while (run.find()) {
            String content = first ? escape(text).replace("\u000b", "</w:t><w:br/><w:t xml:space=\"preserve\">") : "";
            run.appendReplacement(xml, Matcher.quoteReplacement("<w:t xml:space=\"preserve\">" + content + "</w:t>"));
            first = false;
        }
        run.appendTail(xml);
        return xml.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String xml) {
        return xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * A4 pages of 50 lines in Helvetica 11; characters outside Latin-1 become '?', with a warning.
     */
    private byte[] pdf(List<String> lines) throws IOException {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null);
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        StringBuilder kids = new StringBuilder();
        boolean replacedCharacters = false;
        for (int start = 0; start < Math.max(1, lines.size()); start += 50) {
            StringBuilder content = new StringBuilder("BT /F1 11 Tf 14 TL 56 790 Td\n");
            for (String line : lines.subList(Math.min(start, lines.size()), Math.min(start + 50, lines.size()))) {
                StringBuilder escaped = new StringBuilder();
                for (char c : line.toCharArray()) {
                    replacedCharacters |= c > 0xff;
                    escaped.append(c > 0xff ? '?' : c == '(' || c == ')' || c == '\\' ? "\\" + c : String.valueOf(c));
                }
                content.append('(').append(escaped).append(") Tj T*\n");
            }
            content.append("ET");
            objects.add("<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (objects.size()) + " 0 R >>");
            kids.append(objects.size()).append(" 0 R ");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + (objects.size() - 3) / 2 + " >>");
        if (replacedCharacters && warningCallback != null) {
            warningCallback.warning(new WarningInfo(WarningInfo.FONT_SUBSTITUTION, 0, "Characters outside Latin-1 were replaced by '?'"));
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.size());
            pdf.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = pdf.size();
        StringBuilder trailer = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        offsets.forEach(offset -> trailer.append(String.format("%010d 00000 n \n", offset)));
        trailer.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        pdf.write(trailer.toString().getBytes(StandardCharsets.ISO_8859_1));
        return pdf.toByteArray();
    }
}
