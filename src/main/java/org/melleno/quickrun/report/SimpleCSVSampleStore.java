/*
 * Writes rows to a CSV file whose columns are the union of all keys seen. The constructor deletes
 * any existing file and opens a UTF-8 writer. Each append collects a row's pairs in order, fixes
 * the header from the first row and writes the row in header order. A row with a new key makes the
 * file move to a .tmp copy and be rewritten with the wider header, old rows copied raw. append and
 * close are synchronized, so rows from several threads do not interleave.
 */
package org.melleno.quickrun.report;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleCSVSampleStore {

    private final File targetFile;
    /**
     * Null until the first append; after that its order is the file's column order, and columns
     * are only ever added.
     */
    private Header header = null;
    private Writer writer;

    public SimpleCSVSampleStore(File targetFile) {
        try {

        this.targetFile = targetFile;
        // Deleting first and then checking exists separates a file that could not be removed from
        // one that was never there.
        targetFile.delete();
        if (targetFile.exists()) {
            throw new IOException("Cannot remove the file");
        }
        if (targetFile.getParentFile() != null) {
            targetFile.getParentFile().mkdirs();
        }

        writer = openWriter();
        }
        catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Writer openWriter() throws FileNotFoundException {
        return new OutputStreamWriter(new FileOutputStream(targetFile), StandardCharsets.UTF_8);
    }

    public synchronized void append(SampleRow row) {
        try {
        Map<String, String> data = new LinkedHashMap<>();
        // The method reference makes the map a KVSink; a repeated key keeps its first position and
        // takes the last value.
        row.writeTo(data::put);
        if (header == null) {
            initHeader(data);
        }
        else {
            checkHeader(data);
        }
        appendRow(data);
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void close() {
        try {
            writer.flush();
            writer.close();
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A row that lacks some header columns needs no rewrite, since appendRow leaves those cells
     * empty; only a key missing from the header starts one.
     */
    private void checkHeader(Map<String, String> data) throws IOException {
        boolean needRewrite = false;
        for(String key: data.keySet()) {
            if (!header.contains(key)) {
                needRewrite = true;
                break;
            }
        }
        if (!needRewrite) {
            return;
        }

        Header hdr = header.clone();
        for(String key: data.keySet()) {
            if (!hdr.contains(key)) {
                // New columns go at the end in the row's key order, so existing columns keep their
                // positions and old rows stay aligned.
                hdr.add(key);
            }
        }

        writer.close();



        File tmp = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");
        tmp.delete();
        if (tmp.exists()) {
            throw new IOException("Unable to create " + tmp.getPath());
        }
        targetFile.renameTo(tmp);
        targetFile.delete();
        writer = openWriter();
        header = hdr;
        // The header must reach the fresh file before rebuild copies the old rows beneath it.
        writeHeader();

        rebuild(tmp);

        writer.flush();
        tmp.delete();
    }

    private void rebuild(File tmp) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tmp), StandardCharsets.UTF_8));
        // Header names are unescaped because they become map keys, while row cells stay in their
        // written form.
        List<String> hdrLine = unescapeAll(splitRow(reader.readLine()));
        Map<String, String> data = new HashMap<String, String>();
        while(true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            data.clear();
            List<String> cells = splitRow(line);
            // Cells match the old header by position; a short row such as "a,b" under three
            // columns leaves the third absent, and it is written empty.
            for(int n = 0; n < hdrLine.size(); ++n) {
                if (cells.size() > n) {
                    data.put(hdrLine.get(n), cells.get(n));
                }
            }
            appendRawRow(data);
        }
        reader.close();
    }

    private List<String> unescapeAll(List<String> values) throws IOException {
        List<String> result = new ArrayList<>();
        for(String v: values) {
            result.add(unescape(v));
        }
        return result;
    }

    /**
     * A value that contains a quote must be wrapped in quotes; the outer pair is stripped and each
     * doubled quote collapses to one.
     */
    private String unescape(String val) throws IOException {
        if (val.indexOf('"') >= 0) {
            val = val.trim();
            if (val.charAt(0) != '"' || val.charAt(val.length() - 1) != '"') {
                throw new IOException("Invalid value: " + val);
            }

            val = val.substring(1, val.length() - 1);
            val = val.replaceAll("[\\\\]n", "\n");
            val = val.replace("\"\"", "\"");
        }
        return val;
    }

    private void initHeader(Map<String, String> data) throws IOException {
        Header hdr = new Header();
        for(String col: data.keySet()) {
            hdr.add(col);
        }
        header = hdr;
        writeHeader();
    }

    private void writeHeader() throws IOException {
        StringBuilder sb = new StringBuilder();
        for(String col: header) {
            formatCell(sb, col);
            sb.append(',');
        }
        // Drops the comma after the last cell.
        sb.setLength(sb.length() - 1);
        sb.append("\n");
        writer.append(sb);
    }

    private void appendRow(Map<String, String> data) throws IOException {
        StringBuilder sb = new StringBuilder();
        for(String col: header) {
            formatCell(sb, data.get(col));
            sb.append(',');
        }
        sb.setLength(sb.length() - 1);
        sb.append("\n");
        writer.append(sb);

    }

    private void appendRawRow(Map<String, String> data) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Cells come from the old file already escaped, so they bypass formatCell and are not
        // quoted twice.
        for(String col: header) {
            String val = data.get(col);
            if (val != null) {
                sb.append(val);
            }
            sb.append(',');
        }
        sb.setLength(sb.length() - 1);
        sb.append("\n");
        writer.append(sb);
    }

    private void formatCell(Appendable out, String cell) {
        try {
            // Null and empty both give an empty cell, so a reader cannot tell them apart.
            if (cell == null || cell.length() == 0) {
                return;
            }
            // For example, "run-1.a" is written bare, while a"b becomes "a""b" and a line break
            // becomes a space inside the quotes.
            if (isCsvSafe(cell)) {
                out.append(cell);
            } else {
                out.append('"');
                for (int i = 0; i != cell.length(); ++i) {
                    char c = cell.charAt(i);
                    if (c == '"') {
                        out.append("\"\"");
                    } else if (c == '\n') {
                        out.append(' ');
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            }
        }
        catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A trailing comma adds no empty cell: "a,b," splits into a and b, and an empty line yields no
     * cells.
     */
    private List<String> splitRow(String line) {
        List<String> cells = new ArrayList<>();
        int n = 0;
        while(n < line.length()) {
            int m = findEnd(line, n);
            cells.add(line.substring(n, m));
            n = m + 1;
        }
        return cells;
    }

    private int findEnd(String line, int n) {
        for(int i = n; i < line.length(); ++i) {
            char ch = line.charAt(i);
            if (ch == ',') {
                return i;
            }
            else if (ch == '"') {
                // Jumps past the quoted part so commas inside quotes do not end the cell.
                i = endOfQuote(line, i);
            }
        }
        return line.length();
    }

    /**
     * Inside quotes a doubled quote stands for one quote, as formatCell writes it. An unterminated
     * quote runs to the end of the line.
     */
    private int endOfQuote(String line, int n) {
        for(int i = n + 1; i < line.length(); ++i) {
            char ch = line.charAt(i);
            if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                ++i;
            }
            else if (ch == '"') {
                return i;
            }
        }
        return line.length();
    }

    private boolean isCsvSafe(String cell) {
        for(int i = 0; i != cell.length(); ++i) {
            char ch = cell.charAt(i);
            // Java identifier parts plus dot, underscore and hyphen are written bare; any other
            // character forces quoting.
            if (!Character.isJavaIdentifierPart(ch) && "._-".indexOf(ch) < 0) {
                return false;
            }
        }
        return true;
    }


    /**
     * Keeps columns in order with a lookup map for membership; add ignores a column already
     * present.
     */
    private static class Header implements Iterable<String> {

        private List<String> header = new ArrayList<>();
        private Map<String, Integer> index = new HashMap<>();

        @Override
        public Iterator<String> iterator() {
            return header.iterator();
        }

        public Header clone() {
            Header hdr = new Header();
            hdr.header.addAll(header);
            hdr.index.putAll(index);
            return hdr;
        }

        public void add(String col) {
            if (!index.containsKey(col)) {
                header.add(col);
                index.put(col, index.size());
            }
        }

        public boolean contains(String col) {
            return index.containsKey(col);
        }
    }
}
