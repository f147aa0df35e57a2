package com.solvilio.mobile.barcode.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.solvilio.dataman.sdk.DataManDeviceClass;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.ReaderDevice.ResultParser;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.ResultCollector;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResultId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The result path as ReaderDevice joins it: DataManSystem callbacks into a ResultCollector, the
 * completed group through ReadResults.parse.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadResultsTest {
    private final DataManSystem dms = DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), 1);
    private final List<ComplexResult> completed = new ArrayList<>();
    private final List<SimpleResult> dropped = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final CountDownLatch droppedLatch = new CountDownLatch(2);

    private ResultCollector collector(ResultType... types) {
        EnumSet<ResultType> set = EnumSet.of(ResultType.READ_XML, types);
        ResultCollector collector = new ResultCollector(dms, set, Runnable::run);
        collector.setResultCollectorListener(new ResultCollector.ResultCollectorListener() {
            @Override
            public void onComplexResultArrived(ComplexResult complexResult) {
                completed.add(complexResult);
            }

            @Override
            public void onSimpleResultDropped(SimpleResult simpleResult) {
                dropped.add(simpleResult);
                droppedLatch.countDown();
            }
        });
        return collector;
    }

    /** A result element as the phone camera writes it; symbology null leaves the single-code fields out. */
    private static String result(int id, int imageId, byte[] data, String symbology, String inner) {
        return "<result id=\"" + id + "\" image_id=\"" + imageId + "\">\r\n" + inner + "<general>\r\n<status>GOOD READ</status>\n"
                + "<full_string encoding=\"base64\">" + Base64.encodeToString(data, Base64.DEFAULT) + "</full_string>\n"
                + (symbology == null ? "" : "<isGS1>1</isGS1>\n<symbology>" + symbology + "</symbology>\n<decode_time>12</decode_time>\n")
                + "</general>\n</result>\n";
    }

    private static String xml(String result) {
        return "<?xml version=\"1.0\"?>\r\n" + result.replaceFirst("\">", "\" version=\"1\">");
    }

    private static String svg(int id) {
        return "<?xml version=\"1.0\"?>\r\n<svg id=\"" + id + "\" xmlns=\"http://www.w3.org/2000/svg\"><g id=\"" + id + "\"></g></svg>";
    }

    private static ComplexResult xmlOnly(byte[] data) {
        ComplexResult complexResult = new ComplexResult();
        complexResult.getSimpleResults().add(new SimpleResult(new SimpleResultId(ResultType.READ_XML, 1),
                xml(result(1, 1, data, "Data Matrix", "")), new Date()));
        return complexResult;
    }

    @Test
    public void xmlResultAndReadStringGiveOneReadResult() throws Exception {
        ResultCollector collector = collector(ResultType.XML_CONTENT);
        String code = "A long code text that base64 spreads over more than one line of the XML";
        String xml = xml(result(5, 5, code.getBytes(StandardCharsets.UTF_8), "Code 128", ""));
        collector.onXmlResultArrived(dms, 5, xml);
        assertTrue(completed.isEmpty());
        collector.onReadStringArrived(dms, 5, code);
        assertEquals(1, completed.size());

        ReadResults results = ReadResults.parse(completed.get(0), ResultParser.NONE, ReadStringEncoding.AUTO, DataManDeviceClass.PHONE_CAMERA);
        assertEquals(1, results.getCount());
        assertNull(results.getSubResults());
        ReadResult result = results.getResultAt(0);
        assertEquals(5, result.getID());
        assertTrue(result.isGoodRead());
        assertEquals(code, result.getReadString());
        assertEquals(Symbology.C128, result.getSymbology());
        assertTrue(result.getIsGS1());
        assertEquals(xml, result.getXml());
        assertEquals(xml, results.getXml());
        assertNull(result.getParsedText());
        collector.release();
    }

    @Test
    public void multiCodeGroupJoinsImagesAndGraphicsByImageId() throws Exception {
        ResultCollector collector = collector(ResultType.XML_CONTENT, ResultType.IMAGE, ResultType.IMAGE_GRAPHICS);
        byte[] image3 = {1, 2, 3}, image4 = {4, 5};
        String inner = result(8, 3, "A".getBytes(StandardCharsets.UTF_8), "QR", "")
                + result(7, 4, "B".getBytes(StandardCharsets.UTF_8), "USPS OneCode", "");
        String xml = xml(result(9, -1, "A\r\nB".getBytes(StandardCharsets.UTF_8), null, inner));

        collector.onImageDataArrived(dms, 3, image3);
        collector.onImageGraphicsArrived(dms, 4, svg(4));
        collector.onXmlResultArrived(dms, 9, xml);
        collector.onImageDataArrived(dms, 4, image4);
        collector.onReadStringArrived(dms, 9, "A\r\nB");
        assertTrue("the graphics of frame 3 are still expected", completed.isEmpty());
        collector.onImageGraphicsArrived(dms, 3, svg(3));
        assertEquals(1, completed.size());
        assertEquals(6, completed.get(0).getSimpleResults().size());

        ReadResults results = ReadResults.parse(completed.get(0), ResultParser.NONE, ReadStringEncoding.AUTO, DataManDeviceClass.PHONE_CAMERA);
        assertEquals(3, results.getCount());
        ReadResult main = results.getResultAt(0);
        assertEquals(9, main.getID());
        assertEquals("A\r\nB", main.getReadString());
        assertEquals(Symbology.UNKNOWN, main.getSymbology());
        assertNull(main.getImageData());
        List<ReadResult> codes = results.getSubResults();
        assertEquals(8, codes.get(0).getID());
        assertEquals("A", codes.get(0).getReadString());
        assertEquals(Symbology.QR, codes.get(0).getSymbology());
        assertArrayEquals(image3, codes.get(0).getImageData());
        assertEquals(svg(3), codes.get(0).getImageGraphics());
        assertEquals(7, codes.get(1).getID());
        assertEquals(Symbology.FOUR_STATE_IMB, codes.get(1).getSymbology());
        assertArrayEquals(image4, codes.get(1).getImageData());
        assertEquals(svg(4), codes.get(1).getImageGraphics());
        collector.release();
    }

    @Test
    public void groupThatNeverCompletesIsDroppedAndReleaseEndsTheTimer() throws Exception {
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        ResultCollector collector = collector(ResultType.XML_CONTENT);
        collector.setResultTimeOut(50);
        String xml = xml(result(3, 3, new byte[]{'x'}, "QR", ""));
        collector.onXmlResultArrived(dms, 3, xml);
        collector.onReadStringArrived(dms, 4, "another read");
        assertTrue(droppedLatch.await(5, TimeUnit.SECONDS));
        assertTrue(completed.isEmpty());
        assertEquals(xml, dropped.get(0).getDataAsString());
        collector.release();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void eachParserSplitsItsFormatAndAutoTriesThemAll() throws Exception {
        String gs = "\u001d", rs = "\u001e";
        Object[][] cases = {
                {ResultParser.GS1, "0109501101530008172601011" + "0AB12" + gs + "21XYZ", "GS1", "10", "AB12"},
                {ResultParser.AAMVA, "@\n\u001e\rANSI 636014080101DL00310045DLDAQD1234562\nDCSDOE\r", "AAMVA", "DCS", "DOE"},
                {ResultParser.HIBC, "+A99912345/$$52001510X3H", "HIBC", "lot", "10X3"},
                {ResultParser.ISBT128, "=A99991712345600=%5100", "ISBT128", "=%", "5100"},
                {ResultParser.IUID, "[)>" + rs + "06" + gs + "17V0CVA5" + gs + "1PSP-2001" + rs + "\u0004", "IUID", "1P", "SP-2001"},
                {ResultParser.SCM, "[)>" + rs + "01" + gs + "96152382802" + gs + "840" + gs + "001" + rs + "\u0004", "SCM", "Country Code", "840"},
                {ResultParser.AUTO, "]C1" + "0109501101530008", "GS1", "01", "09501101530008"},
                {ResultParser.AUTO, "+A123BJC5D6E71G", "HIBC", "labeler", "A123"},
        };
        for (Object[] c : cases) {
            ReadResult result = ReadResults.parse(xmlOnly(((String) c[1]).getBytes(StandardCharsets.UTF_8)), (ResultParser) c[0],
                    ReadStringEncoding.AUTO, DataManDeviceClass.PHONE_CAMERA).getResultAt(0);
            JSONObject json = new JSONObject(result.getParsedJSON());
            assertEquals(c[0].toString(), c[2], json.getString("type"));
            assertEquals(c[0].toString(), c[4], json.getJSONObject("fields").getString((String) c[3]));
            assertTrue(result.getParsedText(), result.getParsedText().contains((String) c[4]));
        }
        // NONE parses nothing; AUTO finds no envelope in plain text; a parser for another format finds nothing
        for (Object[] c : new Object[][]{{ResultParser.NONE, "]C10109501101530008"}, {ResultParser.AUTO, "0109501101530008"},
                {ResultParser.AAMVA, "+A123BJC5D6E71G"}}) {
            ReadResult result = ReadResults.parse(xmlOnly(((String) c[1]).getBytes(StandardCharsets.UTF_8)), (ResultParser) c[0],
                    ReadStringEncoding.AUTO, DataManDeviceClass.PHONE_CAMERA).getResultAt(0);
            assertNull(result.getParsedText());
            assertNull(result.getParsedJSON());
        }
    }
}
