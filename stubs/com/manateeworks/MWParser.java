/*
 * Stand-in for the result parsers of the barcode decoder library (outside code that can't be had
 * here). Written from the SDK's callers: parse(mask, bytes) with the parser bit mask of
 * MWUtils.mwParserMaskForParser. It recognises each format's plain envelope and splits it into
 * fields (GS1 application identifiers, AAMVA element ids, HIBC, ISBT 128 data structures, the
 * ISO/IEC 15434 envelopes of IUID and SCM); it validates nothing and looks nothing up.
 */
package com.manateeworks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MWParser {
    private static final int GS1 = 1, IUID = 2, ISBT128 = 4, AAMVA = 8, HIBC = 16, SCM = 32;
    private static final char GS = 0x1d, RS = 0x1e, EOT = 0x04;
    private static final String[] GS1_PREFIXES = {"]C1", "]d2", "]Q3", "]e0"};
    /**
     * GS1 application identifiers by their first two digits: {AI length, data length, 1 if the
     * data length is fixed}. A small part of the standard.
     */
    private static final Map<String, int[]> GS1_AIS = new LinkedHashMap<>();
    static {
        GS1_AIS.put("00", new int[]{2, 18, 1});
        GS1_AIS.put("01", new int[]{2, 14, 1});
        GS1_AIS.put("02", new int[]{2, 14, 1});
        GS1_AIS.put("10", new int[]{2, 20, 0});
        for (String ai : new String[]{"11", "12", "13", "15", "16", "17"})
            GS1_AIS.put(ai, new int[]{2, 6, 1});
        GS1_AIS.put("20", new int[]{2, 2, 1});
        GS1_AIS.put("21", new int[]{2, 20, 0});
        GS1_AIS.put("22", new int[]{2, 20, 0});
        GS1_AIS.put("24", new int[]{3, 30, 0});
        GS1_AIS.put("25", new int[]{3, 30, 0});
        GS1_AIS.put("30", new int[]{2, 8, 0});
        for (String ai : new String[]{"31", "32", "33", "34", "35", "36"})
            GS1_AIS.put(ai, new int[]{4, 6, 1});
        GS1_AIS.put("37", new int[]{2, 8, 0});
        GS1_AIS.put("39", new int[]{4, 15, 0});
        GS1_AIS.put("40", new int[]{3, 30, 0});
        GS1_AIS.put("41", new int[]{3, 13, 1});
        GS1_AIS.put("42", new int[]{3, 20, 0});
        GS1_AIS.put("70", new int[]{4, 30, 0});
        GS1_AIS.put("80", new int[]{4, 30, 0});
        GS1_AIS.put("90", new int[]{2, 30, 0});
        for (int i = 91; i <= 99; i++)
            GS1_AIS.put(String.valueOf(i), new int[]{2, 90, 0});
    }
    /** ISBT 128 data identifiers with their names; "=" followed by a letter or digit is a donation number. */
    private static final Map<String, String> ISBT_DIS = new LinkedHashMap<>();
    static {
        ISBT_DIS.put("=", "Donation Identification Number");
        ISBT_DIS.put("=%", "Blood Groups");
        ISBT_DIS.put("=<", "Product Code");
        ISBT_DIS.put("=>", "Expiration Date");
        ISBT_DIS.put("&>", "Expiration Date and Time");
        ISBT_DIS.put("=*", "Collection Date");
        ISBT_DIS.put("&*", "Collection Date and Time");
        ISBT_DIS.put("=}", "Production Date");
        ISBT_DIS.put("&}", "Production Date and Time");
        ISBT_DIS.put("&(", "Special Testing: General");
        ISBT_DIS.put("={", "Special Testing: Red Blood Cell Antigens");
    }
    /** Names of the leading fields of a format 01 (SCM) message. */
    private static final String[] SCM_FIELDS = {"Postal Code", "Country Code", "Service Class", "Tracking Number", "SCAC"};

    /** What a parser found: a readable text and a JSON object {"type", "fields"}. */
    public static final class Result {
        public final String text;
        public final String json;

        Result(String text, String json) {
            this.text = text;
            this.json = json;
        }
    }

    private MWParser() {
    }

    /**
     * Parses UTF-8 data with the first parser of the mask that recognises it.
     *
     * @return null when no parser in the mask recognises the data
     */
    public static Result parse(int parserMask, byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        Fields f = null;
        try {
            if ((parserMask & AAMVA) != 0) f = aamva(s);
            if (f == null && (parserMask & IUID) != 0) f = iso15434(s, "06", "IUID");
            if (f == null && (parserMask & SCM) != 0) f = iso15434(s, "01", "SCM");
            if (f == null && (parserMask & HIBC) != 0) f = hibc(s);
            if (f == null && (parserMask & ISBT128) != 0) f = isbt128(s);
            // Without a symbology prefix or FNC1 only an explicit GS1 request parses the data.
            if (f == null && (parserMask & GS1) != 0) f = gs1(s, parserMask == GS1);
        } catch (RuntimeException | JSONException e) {
            f = null;
        }
        return f != null && f.count > 0 ? new Result(f.text.toString(), f.json.toString()) : null;
    }

    private static final class Fields {
        final StringBuilder text = new StringBuilder();
        final JSONObject json = new JSONObject();
        final JSONObject fields = new JSONObject();
        int count;

        Fields(String type) throws JSONException {
            json.put("type", type);
            json.put("fields", fields);
        }

        /** Adds a field; its text line is label + value. */
        Fields add(String id, String label, String value) throws JSONException {
            if (count++ > 0) text.append('\n');
            text.append(label).append(value);
            fields.put(id, value);
            return this;
        }
    }

    private static Fields gs1(String s, boolean explicit) throws JSONException {
        boolean enveloped = false;
        for (String prefix : GS1_PREFIXES) {
            if (s.startsWith(prefix)) {
                s = s.substring(prefix.length());
                enveloped = true;
            }
        }
        if (s.indexOf(GS) >= 0) enveloped = true;
        if (!enveloped && !explicit) return null;
        Fields f = new Fields("GS1");
        int pos = 0;
        while (pos < s.length()) {
            if (s.charAt(pos) == GS) {
                pos++;
                continue;
            }
            int[] ai = pos + 2 <= s.length() ? GS1_AIS.get(s.substring(pos, pos + 2)) : null;
            if (ai == null || pos + ai[0] > s.length()) return null;
            String id = s.substring(pos, pos + ai[0]);
            int start = pos + ai[0];
            int end;
            if (ai[2] == 1) {
                end = start + ai[1];
                if (end > s.length()) return null;
            } else {
                end = s.indexOf(GS, start);
                if (end < 0) end = s.length();
                if (end - start > ai[1]) return null;
            }
            f.add(id, "(" + id + ")", s.substring(start, end));
            pos = end;
        }
        return f;
    }

    /**
     * "@" LF RS CR, "ANSI " (or "AAMVA"), IIN(6), version(2), [jurisdiction version(2) from version 2],
     * entries(2), one 10-character designator per subfile, then the subfiles: type(2) and
     * LF-separated elements of a 3-letter id and a value, each subfile ending with CR.
     */
    private static Fields aamva(String s) throws JSONException {
        if (!s.startsWith("@\n\u001e\r") || !(s.startsWith("ANSI ", 4) || s.startsWith("AAMVA", 4))) return null;
        Fields f = new Fields("AAMVA");
        String version = s.substring(15, 17);
        f.add("IIN", "IIN: ", s.substring(9, 15)).add("version", "Version: ", version);
        int entriesAt = "01".equals(version) ? 17 : 19;
        int pos = entriesAt + 2 + 10 * Integer.parseInt(s.substring(entriesAt, entriesAt + 2));
        while (pos + 2 < s.length()) {
            int end = s.indexOf('\r', pos);
            if (end < 0) end = s.length();
            for (String element : s.substring(pos + 2, end).split("\n")) {
                if (element.length() > 3) f.add(element.substring(0, 3), element.substring(0, 3) + ": ", element.substring(3));
            }
            pos = end + 1;
        }
        return f;
    }

    /** "+" primary (labeler 4, product, unit of measure 1, check 1), "/" or "+" secondary. */
    private static Fields hibc(String s) throws JSONException {
        if (s.length() < 3 || s.charAt(0) != '+') return null;
        Fields f = new Fields("HIBC");
        String body = s.substring(1);
        int slash = body.indexOf('/');
        String secondary = null;
        if (Character.isLetter(body.charAt(0))) {
            String primary = slash >= 0 ? body.substring(0, slash) : body.substring(0, body.length() - 1);
            f.add("labeler", "Labeler: ", primary.substring(0, 4))
                    .add("product", "Product: ", primary.substring(4, primary.length() - 1))
                    .add("unitOfMeasure", "Unit of Measure: ", primary.substring(primary.length() - 1));
            if (slash >= 0) secondary = body.substring(slash + 1, body.length() - 1);
        } else {
            // a secondary on its own ends with the link character before the check character
            f.add("link", "Link: ", body.substring(body.length() - 2, body.length() - 1));
            secondary = body.substring(0, body.length() - 2);
        }
        if (secondary != null) hibcSecondary(f, secondary);
        return f.add("check", "Check: ", s.substring(s.length() - 1));
    }

    private static void hibcSecondary(Fields f, String s) throws JSONException {
        if (s.startsWith("$$")) {
            s = s.substring(2);
            // the date format digit: 2 MMDDYY, 3 YYMMDD, 4 YYMMDDHH, 5 YYJJJ, 6 YYJJJHH, 7 none; else MMYY
            int format = s.isEmpty() ? 0 : s.charAt(0) - '0';
            int dateLength = format >= 2 && format <= 7 ? new int[]{6, 6, 8, 5, 7, 0}[format - 2] : 4;
            if (format >= 2 && format <= 7) s = s.substring(1);
            if (dateLength > 0) f.add("expiry", "Expiry: ", s.substring(0, dateLength));
            f.add("lot", "Lot: ", s.substring(dateLength));
        } else if (s.startsWith("$")) {
            f.add("lot", "Lot: ", s.substring(1));
        } else {
            f.add("date", "Date: ", s.substring(0, 5)).add("lot", "Lot: ", s.substring(5));
        }
    }

    /** Data structures, each beginning with its "=" or "&" data identifier. */
    private static Fields isbt128(String s) throws JSONException {
        if (s.length() < 2 || (s.charAt(0) != '=' && s.charAt(0) != '&')) return null;
        Fields f = new Fields("ISBT128");
        int pos = 0;
        while (pos < s.length()) {
            int next = pos + 1;
            while (next < s.length() && s.charAt(next) != '=' && s.charAt(next) != '&') next++;
            String structure = s.substring(pos, next);
            String di = structure.length() > 1 && Character.isLetterOrDigit(structure.charAt(1))
                    ? structure.substring(0, 1) : structure.substring(0, Math.min(2, structure.length()));
            String name = ISBT_DIS.containsKey(di) ? ISBT_DIS.get(di) : di;
            f.add(di, name + ": ", structure.substring(di.length()));
            pos = next;
        }
        return f;
    }

    /**
     * "[)>" RS, then per format: its number(2) GS, GS-separated data, RS; EOT at the end. IUID reads
     * format 06 (data identifier + value); SCM reads format 01 (version year, then named fields).
     */
    private static Fields iso15434(String s, String format, String type) throws JSONException {
        if (!s.startsWith("[)>" + RS)) return null;
        for (String envelope : s.substring(4).split(String.valueOf(RS))) {
            if (!envelope.startsWith(format + GS)) continue;
            Fields f = new Fields(type);
            String[] parts = envelope.substring(3).replace(String.valueOf(EOT), "").split(String.valueOf(GS));
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if ("IUID".equals(type)) {
                    int id = 0;
                    while (id < part.length() && Character.isDigit(part.charAt(id))) id++;
                    if (id < part.length()) f.add(part.substring(0, id + 1), part.substring(0, id + 1) + ": ", part.substring(id + 1));
                } else {
                    if (i == 0) {
                        f.add("version", "Version: ", part.substring(0, 2));
                        part = part.substring(2);
                    }
                    String name = i < SCM_FIELDS.length ? SCM_FIELDS[i] : "Field " + (i + 1);
                    f.add(name, name + ": ", part);
                }
            }
            return f;
        }
        return null;
    }
}
