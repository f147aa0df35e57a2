/*
 * Pulls the numeric ids that link DMCC responses to one another out of their XML text: SVG image
 * graphics and ReadXml result payloads. Both extractors walk the text with the same forward-only
 * pull reader, whose depth counter tells a root element from its direct children. Parse errors are
 * swallowed, so callers get the ids read before the failure, plus the defaults.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class DmccResponseParserUtils {

    /**
     * Forward-only reader that skips ahead to the next start tag with a given name while tracking
     * nesting, so the root element sits at depth 0 and its children at depth 1.
     */
    private static class XmlTextReader {

        private XmlPullParser xpp;
        /**
         * Stays -1 until the first start tag is seen; each start tag adds one and each end tag
         * subtracts one.
         */
        int depth = -1;

        public XmlTextReader(String xml) throws XmlPullParserException {
            xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(xml));
        }

        public boolean readToFollowing(String toFollowing) throws XmlPullParserException, IOException {
            // On the first call the parser still sits on its initial event, so that event is read
            // without advancing; later calls step past the tag matched last time, otherwise the
            // same tag would match again.
            int event = depth > -1 ? xpp.next() : xpp.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String tag = xpp.getName();
                        // Depth is raised before the name check, so a matched tag reports its own
                        // level.
                        depth++;
                        if (tag.equals(toFollowing)) {
                            return true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                }
                event = xpp.next();
            }

            return false;
        }

        public String getAttribute(String attribute) {
            return xpp.getAttributeValue(null, attribute);
        }

        /**
         * Returns null when the attribute is missing or is not a decimal integer, because
         * Integer.valueOf throws for both.
         */
        public Integer getAttributeInteger(String attribute) {
            try {
                return Integer.valueOf(getAttribute(attribute));
            } catch (Exception e) {
                return null;
            }
        }

    }

    static class SvgIds{
        /**
         * Stays -1 when no positive image id is found.
         */
        public int referredImageId = -1;
        public HashSet<Integer> referredResultIds = new HashSet<>();
    }

    static class XmlIds {
        public HashSet<Integer> containedResultIds = new HashSet<>();
        public HashSet<Integer> referredImageIds = new HashSet<>();
        /**
         * Stays -1 until a version attribute is read; extractIdsFromReadXml then replaces -1 with
         * 1.
         */
        public int xmlVersion = -1;
    }

    static SvgIds extractIdsFromSvg(String svgStr) {
        SvgIds result = new SvgIds();
        int referredId = -1;
        try {
            XmlTextReader xmlReader = new XmlTextReader(svgStr);
            if (xmlReader.readToFollowing("svg")) {
                // Only a root svg element supplies the image id.
                if (xmlReader.depth == 0) {
                    try {
                        referredId = Integer.valueOf(xmlReader.getAttribute("id"));
                    } catch (Exception exception) {
                        // Missing or invalid id, keep searching the groups
                    }
                }

                while (xmlReader.readToFollowing("g")) {
                    // Only groups directly under the root count; groups nested at depth 2 or
                    // deeper are ignored.
                    if (xmlReader.depth == 1) {
                        try {
                            result.referredResultIds.add(Integer.valueOf(xmlReader.getAttribute("id")));
                        } catch (Exception exception) {
                            // Skip groups without a valid id
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }

        // Zero or negative ids count as absent and leave the default of -1.
        if (referredId > 0) {
            result.referredImageId = referredId;
        }
        return result;
    }

    // Results without a version attribute are treated as XML version 1.
    public static XmlIds extractIdsFromReadXml(String readXml) {
        XmlIds result = new XmlIds();
        int minimumResultId = -1;
        try {
            XmlTextReader xmlReader = new XmlTextReader(readXml);

            // Every result element is visited, whatever its depth, and a later version attribute
            // overwrites an earlier one.
            while (xmlReader.readToFollowing("result")) {
                int resultId;
                Integer nullableResultId = xmlReader.getAttributeInteger("id");
                if (nullableResultId != null && ((resultId = nullableResultId) > 0)) {
                    result.containedResultIds.add(resultId);
                    // Keeps the smallest positive id seen.
                    if (minimumResultId <= 0 || resultId < minimumResultId) {
                        minimumResultId = resultId;
                    }
                }
                nullableResultId = xmlReader.getAttributeInteger("image_id");
                if (nullableResultId != null && ((resultId = nullableResultId) > 0)) {
                    result.referredImageIds.add(resultId);
                }
                Integer nullableVersion = xmlReader.getAttributeInteger("version");
                if (nullableVersion != null) {
                    result.xmlVersion = nullableVersion;
                }
            }
        } catch (Exception exception) {
        }

        // For example, results with ids 7 and 5 and no image_id or version attributes give version
        // 1 and referred image ids {5}.
        if (result.xmlVersion == -1) {
            result.xmlVersion = 1;
            // Version 1 payloads may carry no image_id. In that case the image is assumed to share
            // the smallest result id.
            if (result.containedResultIds.size() > 0 && result.referredImageIds.size() == 0) {
                result.referredImageIds.add(minimumResultId);
            }
        }
        return result;
    }

    private DmccResponseParserUtils() {
        // Hide constructor, this is a static class
    }

}
