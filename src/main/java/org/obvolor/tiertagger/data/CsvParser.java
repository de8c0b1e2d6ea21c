/*
 * Splits CSV text into rows of fields in one pass, with a flag telling whether the scan is inside
 * quotes; commas end fields and line feeds end rows.
 */
package org.obvolor.tiertagger.data;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Reads CSV tier lists.
 */
@Environment(EnvType.CLIENT)
public final class CsvParser {

    private CsvParser() {
    }

    /**
     * Splits CSV text into rows of fields; a quoted field may hold commas, line breaks and "" for a quote.
     */
    public static List<List<String>> parse(String csv) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                if (c != '"') {
                    field.append(c);
                } else if (csv.startsWith("\"", i + 1)) {
                    field.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',' || c == '\n') {
                row.add(field.toString());
                field.setLength(0);
                if (c == '\n') {
                    rows.add(row);
                    row = new ArrayList<>();
                }
            } else if (c != '\r' || !csv.startsWith("\n", i + 1)) {
                field.append(c);
            }
        }
        // Keeps a last row that has no closing line feed; empty text gives no rows.
        if (field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }
}
