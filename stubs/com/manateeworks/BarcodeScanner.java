// Stand-in for the barcode decoder library, which can't be had here. Frames are decoded for real
// with ZXing, only for the codes made active and only inside the scanning rectangle set for each
// code. The registration (licence) calls always refuse.
package com.manateeworks;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.qrcode.detector.FinderPattern;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decoder settings are kept in static fields under the class lock, so several worker threads may
 * scan at once. Code masks: QR 1, Data Matrix 2, Databar 4, C39 8, UPC/EAN 16, C128 32, PDF417 64,
 * Aztec 128, C25 256, C93 512, Codabar 1024, MaxiCode 16384; the others have no ZXing reader and
 * find nothing. Global flag 0x100 (code 0) asks for every code in the frame.
 */
public class BarcodeScanner {

    private static final int FLAG_MULTI = 0x100;
    private static final float[] FULL = {0, 0, 100, 100};
    /** What every registration call answers: -1, "Invalid Key" in the connector's table. */
    private static final int REGISTRATION_REFUSED = -1;

    private static int activeCodes = 0;
    private static int resultType = 2;
    private static int level = 2;
    private static int direction = 3;
    private static int duplicatesTimeout = 0;
    private static float[] targetRect = new float[4];
    private static final Map<Integer, Integer> subcodes = new HashMap<>();
    private static final Map<Integer, Integer> flags = new HashMap<>();
    private static final Map<Long, Integer> params = new HashMap<>();
    private static final Map<Integer, Integer> minLengths = new HashMap<>();
    private static final Map<Integer, float[]> scanningRects = new HashMap<>();
    private static final Map<ByteBuffer, Long> duplicates = new HashMap<>();

    public static int MWBregisterSDK(String key, Context context) {
        // In this stub the key and context are ignored, so even a valid key is refused, whereas
        // the real library registers a valid key and answers with its success code.
        return REGISTRATION_REFUSED;
    }

    public static int MWBregisterSDKCustom(String key, String customData, Context context) {
        return REGISTRATION_REFUSED;
    }

    /** The version of the ZXing core that does the decoding. */
    public static String MWBgetLibVersionText() {
        return "3.5.4";
    }

    /** A fixed ID: this stand-in has no device of its own. */
    public static String MWBgetDeviceID() {
        return "000000000001";
    }

    public static synchronized void MWBsetActiveCodes(int codes) { activeCodes = codes; }

    public static synchronized int MWBgetActiveCodes() { return activeCodes; }

    public static synchronized void MWBenableCode(int code) { activeCodes |= code; }

    public static synchronized void MWBdisableCode(int code) { activeCodes &= ~code; }

    /** Subcodes never set count as all on. */
    public static synchronized void MWBsetActiveSubcodes(int code, int subcodes) {
        BarcodeScanner.subcodes.put(code, subcodes);
    }

    public static synchronized int MWBgetActiveSubcodes(int code) {
        Integer value = subcodes.get(code);
        return value == null ? -1 : value;
    }

    public static synchronized void MWBenableSubcode(int code, int subcode) {
        subcodes.put(code, MWBgetActiveSubcodes(code) | subcode);
    }

    public static synchronized void MWBdisableSubcode(int code, int subcode) {
        subcodes.put(code, MWBgetActiveSubcodes(code) & ~subcode);
    }

    public static synchronized void MWBenableFlag(int code, int flag) { flags.put(code, MWBgetFlags(code) | flag); }

    public static synchronized void MWBdisableFlag(int code, int flag) { flags.put(code, MWBgetFlags(code) & ~flag); }

    public static synchronized int MWBgetFlags(int code) {
        Integer value = flags.get(code);
        return value == null ? 0 : value;
    }

    public static synchronized void MWBsetParam(int code, int paramId, int value) {
        params.put(((long) code << 32) | (paramId & 0xffffffffL), value);
    }

    public static synchronized int MWBgetParam(int code, int paramId) {
        Integer value = params.get(((long) code << 32) | (paramId & 0xffffffffL));
        return value == null ? 0 : value;
    }

    public static synchronized void MWBsetResultType(int type) { resultType = type; }

    public static synchronized int MWBgetResultType() { return resultType; }

    /** Effort 1..5; from 2 up ZXing tries harder. */
    public static synchronized void MWBsetLevel(int effort) { level = effort; }

    /** 1D directions: bit 1 rows (horizontal), bit 2 columns (vertical), 4 both. */
    public static synchronized void MWBsetDirection(int dir) { direction = dir; }

    public static synchronized void MWBsetMinLength(int code, int length) { minLengths.put(code, length); }

    /** The Rect holds left, top, width and height in percent of the frame. */
    public static void MWBsetScanningRect(int code, Rect rect) {
        MWBsetScanningRect(code, rect.left, rect.top, rect.right, rect.bottom);
    }

    public static synchronized void MWBsetScanningRect(int code, float left, float top, float width, float height) {
        scanningRects.put(code, new float[]{left, top, width, height});
    }

    /** Target window in percent; with a width and height set, only codes touching it are kept. */
    public static synchronized void MWBsetTargetRect(float left, float top, float width, float height) {
        targetRect = new float[]{left, top, width, height};
    }

    /** A result with these bytes is left out of scans for the duplicates timeout. */
    public static synchronized void MWBsetDuplicate(byte[] bytes, int length) {
        if (bytes != null) duplicates.put(ByteBuffer.wrap(Arrays.copyOf(bytes, length)), SystemClock.elapsedRealtime());
    }

    public static synchronized void MWBsetDuplicatesTimeout(int seconds) { duplicatesTimeout = seconds; }

    /**
     * Decodes a width x height 8-bit luminance frame. Returns the result buffer that MWResults
     * reads, or null when no active code is found.
     */
    public static byte[] MWBscanGrayscaleImage(byte[] grey, int width, int height) {
        if (grey == null || width <= 0 || height <= 0 || grey.length < width * height) return null;

        boolean multi, tryHarder, rows, columns;
        float[] target;
        Map<Integer, Integer> minLength;
        // Formats to look for, grouped by scanning rectangle.
        Map<List<Float>, List<BarcodeFormat>> groups = new LinkedHashMap<>();
        synchronized (BarcodeScanner.class) {
            multi = (MWBgetFlags(0) & FLAG_MULTI) != 0;
            tryHarder = level >= 2;
            rows = (direction & 5) != 0;
            columns = (direction & 6) != 0;
            target = targetRect;
            minLength = new HashMap<>(minLengths);
            for (int code = 1; code <= 0x10000; code <<= 1) {
                List<BarcodeFormat> formats = formatsOf(code, MWBgetActiveSubcodes(code));
                if ((activeCodes & code) == 0 || formats.isEmpty()) continue;
                float[] r = scanningRects.containsKey(code) ? scanningRects.get(code) : FULL;
                List<Float> key = Arrays.asList(r[0], r[1], r[2], r[3]);
                if (!groups.containsKey(key)) groups.put(key, new ArrayList<BarcodeFormat>());
                groups.get(key).addAll(formats);
            }
        }

        List<MWResult> results = new ArrayList<>();
        for (Map.Entry<List<Float>, List<BarcodeFormat>> group : groups.entrySet()) {
            List<Float> r = group.getKey();
            // An unusable rectangle (no width or height, or not a number) means the whole frame.
            boolean full = !(r.get(2) > 0 && r.get(3) > 0);
            int l = full ? 0 : clamp(Math.round(width * r.get(0) / 100), 0, width - 1);
            int t = full ? 0 : clamp(Math.round(height * r.get(1) / 100), 0, height - 1);
            int w = full ? width : clamp(Math.round(width * r.get(2) / 100), 1, width - l);
            int h = full ? height : clamp(Math.round(height * r.get(3) / 100), 1, height - t);

            List<BarcodeFormat> oneD = new ArrayList<>(), first = new ArrayList<>();
            for (BarcodeFormat f : group.getValue()) {
                if (isOneD(f)) oneD.add(f);
                if (!isOneD(f) || rows) first.add(f);
            }
            List<MWResult> found = new ArrayList<>();
            if (!first.isEmpty()) {
                for (Result res : decode(new PlanarYUVLuminanceSource(grey, width, height, l, t, w, h, false), first, multi, tryHarder)) {
                    if (longEnough(res, minLength)) found.add(toResult(res, width, height, l, t, w, h, false));
                }
            }
            if (columns && !oneD.isEmpty() && (multi || found.isEmpty())) {
                // The crop turned a quarter clockwise, so vertical bars become rows.
                byte[] turned = new byte[w * h];
                for (int y = 0; y < w; y++) {
                    for (int x = 0; x < h; x++) turned[y * h + x] = grey[(t + h - 1 - x) * width + l + y];
                }
                for (Result res : decode(new PlanarYUVLuminanceSource(turned, h, w, 0, 0, h, w, false), oneD, multi, tryHarder)) {
                    if (longEnough(res, minLength)) found.add(toResult(res, width, height, l, t, w, h, true));
                }
            }
            for (MWResult m : found) {
                if (!touches(m.locationPoints, target, width, height) || isDuplicate(m.bytes)) continue;
                boolean seen = false;
                for (MWResult other : results) seen |= other.type == m.type && other.text.equals(m.text);
                if (!seen) results.add(m);
            }
            if (!multi && !results.isEmpty()) break;
        }
        if (results.isEmpty()) return null;
        return write(multi ? results : results.subList(0, 1));
    }

    private static boolean longEnough(Result res, Map<Integer, Integer> minLength) {
        Integer min = minLength.get(codeOf(res.getBarcodeFormat()));
        return min == null || res.getText().length() >= min;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static Result[] decode(LuminanceSource source, List<BarcodeFormat> formats, boolean multi, boolean tryHarder) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (tryHarder) hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader reader = new MultiFormatReader();
        try {
            if (multi) return new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints);
            return new Result[]{reader.decode(bitmap, hints)};
        } catch (ReaderException e) {
            return new Result[0];
        }
    }

    private static List<BarcodeFormat> formatsOf(int code, int sub) {
        List<BarcodeFormat> f = new ArrayList<>();
        switch (code) {
            case 1: if ((sub & 1) != 0) f.add(BarcodeFormat.QR_CODE); break;
            case 2: f.add(BarcodeFormat.DATA_MATRIX); break;
            case 4:
                if ((sub & 1) != 0) f.add(BarcodeFormat.RSS_14);
                if ((sub & 8) != 0) f.add(BarcodeFormat.RSS_EXPANDED);
                break;
            case 8: f.add(BarcodeFormat.CODE_39); break;
            case 16:
                if ((sub & 1) != 0) f.add(BarcodeFormat.EAN_13);
                if ((sub & 2) != 0) f.add(BarcodeFormat.EAN_8);
                if ((sub & 4) != 0) f.add(BarcodeFormat.UPC_A);
                if ((sub & 8) != 0) f.add(BarcodeFormat.UPC_E);
                break;
            case 32: f.add(BarcodeFormat.CODE_128); break;
            case 64: if ((sub & 1) != 0) f.add(BarcodeFormat.PDF_417); break;
            case 128: f.add(BarcodeFormat.AZTEC); break;
            // Interleaved 2 of 5 and ITF-14
            case 256: if ((sub & 5) != 0) f.add(BarcodeFormat.ITF); break;
            case 512: f.add(BarcodeFormat.CODE_93); break;
            case 1024: f.add(BarcodeFormat.CODABAR); break;
            case 16384: f.add(BarcodeFormat.MAXICODE); break;
            default: break;
        }
        return f;
    }

    private static int codeOf(BarcodeFormat format) {
        for (int code = 1; code <= 0x10000; code <<= 1) {
            if (formatsOf(code, -1).contains(format)) return code;
        }
        return 0;
    }

    private static boolean isOneD(BarcodeFormat f) {
        return !(f == BarcodeFormat.QR_CODE || f == BarcodeFormat.DATA_MATRIX || f == BarcodeFormat.AZTEC
                || f == BarcodeFormat.PDF_417 || f == BarcodeFormat.MAXICODE);
    }

    /** The library's result type code for a ZXing format. */
    private static int typeOf(BarcodeFormat f) {
        switch (f) {
            case DATA_MATRIX: return 1;
            case CODE_39: return 2;
            case RSS_14: return 3;
            case RSS_EXPANDED: return 4;
            case EAN_13: return 7;
            case EAN_8: return 8;
            case UPC_A: return 9;
            case UPC_E: return 10;
            case CODE_128: return 11;
            case PDF_417: return 12;
            case QR_CODE: return 13;
            case AZTEC: return 14;
            case ITF: return 15;
            case CODE_93: return 17;
            case CODABAR: return 18;
            case MAXICODE: return 29;
            default: return 0;
        }
    }

    /**
     * The result with its points moved from the crop at l, t (w x h) into the frame. turned means
     * the points come from the crop turned a quarter clockwise.
     */
    private static MWResult toResult(Result res, int width, int height, int l, int t, int w, int h, boolean turned) {
        MWResult m = new MWResult();
        m.text = res.getText();
        m.bytes = m.text.getBytes(StandardCharsets.UTF_8);
        m.bytesLength = m.bytes.length;
        m.textEncoding = "UTF-8";
        m.type = typeOf(res.getBarcodeFormat());
        Object id = res.getResultMetadata() == null ? null : res.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
        m.isGS1 = Arrays.asList("]C1", "]e0", "]d2", "]Q3").contains(id);
        m.imageWidth = width;
        m.imageHeight = height;

        ResultPoint[] points = res.getResultPoints() == null ? new ResultPoint[0] : res.getResultPoints();
        List<PointF> p = new ArrayList<>();
        for (ResultPoint rp : points) {
            if (rp != null) p.add(turned ? new PointF(l + rp.getY(), t + h - 1 - rp.getX()) : new PointF(l + rp.getX(), t + rp.getY()));
        }
        PointF[] c;
        if (res.getBarcodeFormat() == BarcodeFormat.QR_CODE && p.size() >= 3) {
            // Finder centres: bottom-left, top-left, top-right; the corners lie 3.5 modules out.
            PointF bl = p.get(0), tl = p.get(1), tr = p.get(2);
            float module = points[0] instanceof FinderPattern ? ((FinderPattern) points[0]).getEstimatedModuleSize() : 0;
            float side = (float) Math.hypot(tr.x - tl.x, tr.y - tl.y);
            float ux = (tr.x - tl.x) / side, uy = (tr.y - tl.y) / side;
            float vx = (bl.x - tl.x) / side, vy = (bl.y - tl.y) / side;
            float d = 3.5f * module;
            c = new PointF[]{new PointF(tl.x - d * (ux + vx), tl.y - d * (uy + vy)),
                    new PointF(tr.x + d * (ux - vx), tr.y + d * (uy - vy)),
                    new PointF(tr.x + bl.x - tl.x + d * (ux + vx), tr.y + bl.y - tl.y + d * (uy + vy)),
                    new PointF(bl.x + d * (vx - ux), bl.y + d * (vy - uy))};
            if (module > 0) {
                m.moduleSizeX = m.moduleSizeY = module;
                m.modulesCountX = Math.round(side / module) + 7;
            }
        } else if (p.size() == 2) {
            // A 1D code gives two points on its scan line: a thin rectangle around that line.
            PointF a = p.get(0), b = p.get(1);
            float len = Math.max(1, (float) Math.hypot(b.x - a.x, b.y - a.y));
            float nx = -(b.y - a.y) / len * Math.max(2, len / 20), ny = (b.x - a.x) / len * Math.max(2, len / 20);
            c = new PointF[]{new PointF(a.x - nx, a.y - ny), new PointF(b.x - nx, b.y - ny),
                    new PointF(b.x + nx, b.y + ny), new PointF(a.x + nx, a.y + ny)};
        } else if (p.size() == 4) {
            c = p.toArray(new PointF[4]);
        } else {
            // Other point sets (or none, as for MaxiCode): their bounding box, or the scanned area.
            float x0 = l, y0 = t, x1 = l + w, y1 = t + h;
            if (!p.isEmpty()) {
                x0 = y0 = Float.MAX_VALUE;
                x1 = y1 = -Float.MAX_VALUE;
                for (PointF q : p) {
                    x0 = Math.min(x0, q.x); y0 = Math.min(y0, q.y);
                    x1 = Math.max(x1, q.x); y1 = Math.max(y1, q.y);
                }
            }
            c = new PointF[]{new PointF(x0, y0), new PointF(x1, y0), new PointF(x1, y1), new PointF(x0, y1)};
        }
        m.locationPoints = clockwiseFromTopLeft(c);
        return m;
    }

    /** p1..p4 go clockwise on the image, starting at the corner nearest its top-left. */
    private static MWLocation clockwiseFromTopLeft(PointF[] c) {
        final float cx = (c[0].x + c[1].x + c[2].x + c[3].x) / 4, cy = (c[0].y + c[1].y + c[2].y + c[3].y) / 4;
        PointF[] s = c.clone();
        Arrays.sort(s, (a, b) -> Double.compare(Math.atan2(a.y - cy, a.x - cx), Math.atan2(b.y - cy, b.x - cx)));
        int first = 0;
        for (int i = 1; i < 4; i++) if (s[i].x + s[i].y < s[first].x + s[first].y) first = i;
        MWLocation loc = new MWLocation();
        loc.p1 = s[first];
        loc.p2 = s[(first + 1) % 4];
        loc.p3 = s[(first + 2) % 4];
        loc.p4 = s[(first + 3) % 4];
        return loc;
    }

    private static boolean touches(MWLocation loc, float[] target, int width, int height) {
        if (!(target[2] > 0 && target[3] > 0)) return true;
        float tx0 = width * target[0] / 100, ty0 = height * target[1] / 100;
        float tx1 = tx0 + width * target[2] / 100, ty1 = ty0 + height * target[3] / 100;
        PointF[] c = {loc.p1, loc.p2, loc.p3, loc.p4};
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (PointF q : c) {
            x0 = Math.min(x0, q.x); y0 = Math.min(y0, q.y);
            x1 = Math.max(x1, q.x); y1 = Math.max(y1, q.y);
        }
        return x0 <= tx1 && tx0 <= x1 && y0 <= ty1 && ty0 <= y1;
    }

    private static synchronized boolean isDuplicate(byte[] bytes) {
        if (duplicates.isEmpty()) return false;
        long now = SystemClock.elapsedRealtime();
        for (Iterator<Long> it = duplicates.values().iterator(); it.hasNext(); ) {
            if (now - it.next() >= duplicatesTimeout * 1000L) it.remove();
        }
        return duplicates.containsKey(ByteBuffer.wrap(bytes));
    }

    /** Result buffer: count, then per result its fields in the order MWResults reads them. */
    private static byte[] write(List<MWResult> results) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(results.size());
            for (MWResult m : results) {
                out.writeInt(m.type);
                out.writeInt(m.bytes.length);
                out.write(m.bytes);
                out.writeUTF(m.text);
                out.writeUTF(m.textEncoding);
                out.writeBoolean(m.isGS1);
                out.writeInt(m.imageWidth);
                out.writeInt(m.imageHeight);
                out.writeFloat(m.moduleSizeX);
                out.writeFloat(m.moduleSizeY);
                out.writeFloat(m.modulesCountX);
                for (PointF q : new PointF[]{m.locationPoints.p1, m.locationPoints.p2, m.locationPoints.p3, m.locationPoints.p4}) {
                    out.writeFloat(q.x);
                    out.writeFloat(q.y);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return buffer.toByteArray();
    }

    /** The results in a buffer from MWBscanGrayscaleImage; an unreadable buffer holds none. */
    public static class MWResults {
        public int count;
        private final List<MWResult> results = new ArrayList<>();

        public MWResults(byte[] buffer) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer))) {
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    MWResult m = new MWResult();
                    m.type = in.readInt();
                    m.bytes = new byte[in.readInt()];
                    in.readFully(m.bytes);
                    m.bytesLength = m.bytes.length;
                    m.text = in.readUTF();
                    m.textEncoding = in.readUTF();
                    m.isGS1 = in.readBoolean();
                    m.imageWidth = in.readInt();
                    m.imageHeight = in.readInt();
                    m.moduleSizeX = in.readFloat();
                    m.moduleSizeY = in.readFloat();
                    m.modulesCountX = in.readFloat();
                    m.locationPoints = new MWLocation();
                    m.locationPoints.p1 = new PointF(in.readFloat(), in.readFloat());
                    m.locationPoints.p2 = new PointF(in.readFloat(), in.readFloat());
                    m.locationPoints.p3 = new PointF(in.readFloat(), in.readFloat());
                    m.locationPoints.p4 = new PointF(in.readFloat(), in.readFloat());
                    results.add(m);
                }
            } catch (IOException | RuntimeException e) {
                results.clear();
            }
            count = results.size();
        }

        public MWResult getResult(int i) {
            return results.get(i);
        }
    }

    /** One decoded code; module sizes stay 0 where ZXing does not report them. */
    public static class MWResult {
        public String text;
        public byte[] bytes;
        public int bytesLength;
        public int type;
        public String textEncoding;
        public boolean isGS1;
        public int imageWidth;
        public int imageHeight;
        public float moduleSizeX;
        public float moduleSizeY;
        public float modulesCountX;
        public MWLocation locationPoints;

        public MWResult() {
        }
    }

    /** The four corners of a code in frame pixels. */
    public static class MWLocation {
        public PointF p1, p2, p3, p4;
    }
}
