// Stand-in for the Foxit PDF SDK's com.foxit.sdk.pdf.PDFDoc (the SDK is not served here):
// loads the file and finds its page objects plainly in the file's text (objects inside
// compressed object streams are not seen); each page's size is its /MediaBox.
package com.foxit.sdk.pdf;

import com.foxit.sdk.PDFException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFDoc {

    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PARENT = Pattern.compile("/Parent\\s+(\\d+)\\s+\\d+\\s+R");
    private static final String NUMBER = "\\s*([-+]?[0-9]*\\.?[0-9]+)";
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");

    private final String path;
    /** Dictionary text of each object by number, in file order (a later update of a number wins). */
    private Map<String, String> objects;
    private List<String> pages;

    public PDFDoc(String path) {
        this.path = path;
    }

    /** password: the files here are not encrypted, so it is not used. */
    public void load(byte[] password) throws PDFException {
        String text;
        try {
            text = readText(new File(path));
        } catch (IOException e) {
            throw new PDFException("Can't read " + path + ": " + e.getMessage());
        }
        if (!text.startsWith("%PDF-")) {
            throw new PDFException("Not a PDF file: " + path);
        }
        objects = new LinkedHashMap<String, String>();
        Matcher m = OBJ.matcher(text);
        int from = 0;
        while (from < text.length() && m.find(from)) {
            int end = text.indexOf("endobj", m.end());
            if (end < 0) {
                end = text.length();
            }
            String body = text.substring(m.end(), end);
            int stream = body.indexOf("stream");
            objects.put(m.group(1), stream < 0 ? body : body.substring(0, stream));
            from = end;
        }
        pages = new ArrayList<String>();
        for (Map.Entry<String, String> object : objects.entrySet()) {
            if (PAGE.matcher(object.getValue()).find()) {
                pages.add(object.getKey());
            }
        }
    }

    public PDFPage getPage(int index) throws PDFException {
        if (pages == null) {
            throw new PDFException("Document is not loaded: " + path);
        }
        if (index < 0 || index >= pages.size()) {
            throw new PDFException("No page " + index + " in " + path + " (" + pages.size() + " pages)");
        }
        // A page without its own /MediaBox inherits it from its /Parent page tree nodes.
        String dict = objects.get(pages.get(index));
        while (dict != null) {
            Matcher box = MEDIA_BOX.matcher(dict);
            if (box.find()) {
                float x0 = Float.parseFloat(box.group(1));
                float y0 = Float.parseFloat(box.group(2));
                float x1 = Float.parseFloat(box.group(3));
                float y1 = Float.parseFloat(box.group(4));
                return new PDFPage(Math.abs(x1 - x0), Math.abs(y1 - y0));
            }
            Matcher parent = PARENT.matcher(dict);
            dict = parent.find() ? objects.get(parent.group(1)) : null;
        }
        throw new PDFException("No /MediaBox for page " + index + " in " + path);
    }

    public void delete() {
        objects = null;
        pages = null;
    }

    private static String readText(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.ISO_8859_1);
        } finally {
            in.close();
        }
    }
}
