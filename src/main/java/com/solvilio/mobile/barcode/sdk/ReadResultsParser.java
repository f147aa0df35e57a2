/*
 * Turns the correlated items of one read into ReadResults. parse first sorts the arrived items by
 * type, keeping the last ReadXml and read string, keying images by response id and SVGs by their
 * root id. It then builds one ReadResult per result element of the ReadXml, or a single one from
 * the read string alone, or one holding only an image. Read strings inside the XML are Base64 and
 * pass through a decoder chosen by device class. A non-zero parser mask finally adds parsed text
 * and JSON to each result that has a read string.
 */
package com.solvilio.mobile.barcode.sdk;

import android.util.Base64;

import com.manateeworks.MWParser;
import com.solvilio.dataman.sdk.DataManDeviceClass;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds {@link ReadResults} from the items of one correlated read: the ReadXml (main result and
 * one per nested result element), the read string, and the images and SVGs matched by image id.
 */
class ReadResultsParser {
    static final ReadStringEncoding DEFAULT_READ_STRING_ENCODING = ReadStringEncoding.AUTO;

    /** One result element of the ReadXml: its ids and the texts of its general section. */
    private static class XmlResult {
        int id;
        /**
         * Null when the element has no numeric image_id; parse then falls back to id.
         */
        Integer imageId;
        /**
         * Parser depth of the result start tag; a general field sits two levels deeper, e.g.
         * result at 1, general at 2, status at 3.
         */
        int depth;
        /**
         * Holds only status, full_string, isGS1 and symbology, trimmed.
         */
        final HashMap<String, String> general = new HashMap<>();
    }

    ReadResults parse(ComplexResult complexResult, ReaderDevice.ResultParser resultParser,
                      ReadStringEncoding readStringEncoding, DataManDeviceClass deviceClass)
            throws XmlPullParserException, IOException {
        String xml = null;
        SimpleResult readString = null;
        HashMap<Integer, byte[]> images = new HashMap<>();
        HashMap<Integer, String> graphics = new HashMap<>();
        for (SimpleResult simpleResult : complexResult.getSimpleResults()) {
            // Items not marked arrived, such as placeholders for expected items, carry no data and
            // are skipped.
            if (!simpleResult.isArrived()) continue;
            int id = simpleResult.getResultId().getId();
            switch (simpleResult.getResultId().getType()) {
                case READ_XML:
                    // A later ReadXml replaces an earlier one, so only the last is parsed.
                    xml = simpleResult.getDataAsString();
                    break;
                case READ_STRING:
                    readString = simpleResult;
                    break;
                case IMAGE:
                    images.put(id, simpleResult.getRawData());
                    break;
                case IMAGE_GRAPHICS:
                    // An SVG is keyed by its root id, the image it draws on, so it pairs with
                    // images by image id rather than by response id.
                    graphics.put(svgId(simpleResult.getDataAsString(), id), simpleResult.getDataAsString());
                    break;
                default:
                    break;
            }
        }

        // For AUTO, the MX decoder may take the charset from an ECI marker, as
        // ReadStringEncoding.AUTO describes.
        ReadStringDecoder decoder = deviceClass == DataManDeviceClass.MX ? new MXReadStringDecoder() : new ReadStringDecoder();
        decoder.setEncoding(readStringEncoding);
        // Zero means no parser, and the post-processing loop at the end is skipped.
        int parserMask = resultParser != null ? MWUtils.mwParserMaskForParser(resultParser) : 0;

        ArrayList<ReadResult> results = new ArrayList<>();
        if (xml != null) {
            for (XmlResult xmlResult : readXmlResults(xml)) {
                ReadResult result = new ReadResult();
                result.setResultID(xmlResult.id);
                // Anything but the exact text GOOD READ, including a missing status, is a failed
                // read.
                result.setGoodRead("GOOD READ".equals(xmlResult.general.get("status")));
                Symbology symbology = symbologyFromName(xmlResult.general.get("symbology"));
                result.setSymbology(symbology);
                String isGS1 = xmlResult.general.get("isGS1");
                // Accepts 1 or true in any case; absent or anything else is false.
                result.setIsGS1("1".equals(isGS1) || "true".equalsIgnoreCase(isGS1));
                String fullString = xmlResult.general.get("full_string");
                if (fullString != null) {
                    // full_string is Base64 of the raw bytes; the decoder picks the charset, e.g.
                    // under AUTO valid UTF-8 bytes become UTF-8 text.
                    result.setReadString(decoder.decode(Base64.decode(fullString, Base64.DEFAULT), symbology));
                } else if (results.isEmpty() && readString != null) {
                    result.setReadString(readString.getDataAsString());
                }
                // Each result carries the whole document, not just its own element.
                result.setXml(xml);
                // version 1 results may carry no image_id: the image then has the result's id
                int imageId = xmlResult.imageId != null ? xmlResult.imageId : xmlResult.id;
                // Null when no image or SVG arrived under that id.
                result.setImageData(images.get(imageId));
                result.setImageGraphics(graphics.get(imageId));
                results.add(result);
            }
        } else if (readString != null) {
            ReadResult result = new ReadResult();
            int id = readString.getResultId().getId();
            result.setResultID(id);
            result.setReadString(readString.getDataAsString());
            // An empty read string counts as a no-read.
            result.setGoodRead(!readString.getDataAsString().isEmpty());
            // Without XML there is no symbology to read.
            result.setSymbology(Symbology.UNKNOWN);
            result.setImageData(images.get(id));
            result.setImageGraphics(graphics.get(id));
            results.add(result);
        } else if (!images.isEmpty() || !graphics.isEmpty()) {
            // image only: one result that carries the first image and SVG
            ReadResult result = new ReadResult();
            // HashMap order decides which one counts as first when several arrived.
            result.setImageData(images.isEmpty() ? null : images.values().iterator().next());
            result.setImageGraphics(graphics.isEmpty() ? null : graphics.values().iterator().next());
            results.add(result);
        }

        if (parserMask != 0) {
            for (ReadResult result : results) {
                if (result.getReadString() == null) continue;
                // The parser sees the decoded string re-encoded as UTF-8, not the raw bytes the
                // reader sent.
                MWParser.Result parsed = MWParser.parse(parserMask, result.getReadString().getBytes(StandardCharsets.UTF_8));
                // A null parse leaves parsed text and JSON unset.
                if (parsed != null) {
                    result.setParsedText(parsed.text);
                    result.setParsedJSON(parsed.json);
                }
            }
        }
        // xml is null in the read-string-only and image-only cases.
        return new ReadResults(results, xml);
    }

    /**
     * The result elements in document order, the root first. Only the direct children of each
     * result's general element are read.
     */
    private static ArrayList<XmlResult> readXmlResults(String xml) throws XmlPullParserException, IOException {
        ArrayList<XmlResult> xmlResults = new ArrayList<>();
        // Stack of result elements still open; fields go to the innermost, so a nested result's
        // fields never land in its parent.
        ArrayList<XmlResult> open = new ArrayList<>();
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader(xml));
        for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if ("result".equals(name)) {
                    XmlResult xmlResult = new XmlResult();
                    Integer id = intAttribute(xpp, "id");
                    // A missing or non-numeric id becomes 0.
                    xmlResult.id = id != null ? id : 0;
                    xmlResult.imageId = intAttribute(xpp, "image_id");
                    xmlResult.depth = xpp.getDepth();
                    xmlResults.add(xmlResult);
                    open.add(xmlResult);
                } else if (!open.isEmpty() && xpp.getDepth() == open.get(open.size() - 1).depth + 2
                        && name.matches("status|full_string|isGS1|symbology")) {
                    // nextText moves past the field's end tag; a field holding child elements
                    // makes it throw, failing the whole parse.
                    open.get(open.size() - 1).general.put(name, xpp.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG && "result".equals(xpp.getName()) && !open.isEmpty()) {
                // Pops the innermost open result; the emptiness check ignores a stray end tag.
                open.remove(open.size() - 1);
            }
        }
        return xmlResults;
    }

    private static Integer intAttribute(XmlPullParser xpp, String name) {
        try {
            // A missing attribute (null) or a non-number both end in the catch and yield null.
            return Integer.valueOf(xpp.getAttributeValue(null, name).trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The root id of an SVG, which is the id of the image it draws on; the response id when absent.
     */
    private static int svgId(String svg, int responseId) {
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(svg));
            // Leading text that is not whitespace makes nextTag throw, which also falls back to
            // the response id.
            if (xpp.nextTag() == XmlPullParser.START_TAG) {
                Integer id = intAttribute(xpp, "id");
                if (id != null) return id;
            }
        } catch (Exception e) {
            // not an SVG document: keyed by the response id
        }
        return responseId;
    }

    /**
     * The symbology by its display name or its DMCC name; the camera's "USPS OneCode" and
     * "British Post" are IMB and RMC. Anything else ("None") is UNKNOWN.
     */
    private static Symbology symbologyFromName(String name) {
        if (name == null) return Symbology.UNKNOWN;
        // These camera names match no display or DMCC name, so they are mapped explicitly.
        if ("USPS OneCode".equals(name)) return Symbology.FOUR_STATE_IMB;
        if ("British Post".equals(name)) return Symbology.FOUR_STATE_RMC;
        for (Symbology symbology : Symbology.values()) {
            // Case-insensitive match on the display name or on the DMCC name without its prefix,
            // e.g. QR matches SYMBOL.QR; the first match in enum order wins.
            if (symbology.getName().equalsIgnoreCase(name) || symbology.getDMCC().equalsIgnoreCase("SYMBOL." + name))
                return symbology;
        }
        return Symbology.UNKNOWN;
    }
}
