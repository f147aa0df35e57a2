package com.solvilio.mobile.barcode.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvilio.cmbsdk.R;
import com.solvilio.dataman.sdk.AsyncResult;
import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;
import com.solvilio.dataman.sdk.exceptions.UnsupportedCameraModeException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The phone-camera job as an app runs it: the camera stand-in looks at a picture made here.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCameraReaderDeviceTest {
    /**
     * Trigger flags passed as the third argument of getPhoneCameraDevice; scannerViewControls
     * combines them with |.
     */
    private static final int SOFT_TRIGGER = 8;
    private static final int VOLUME_KEY_TRIGGER = 4;

    private Activity activity;
    private RelativeLayout container;
    /**
     * Every ReadResults given to the listener, in order; nextResult indexes into it.
     */
    private final List<ReadResults> results = new ArrayList<>();
    /**
     * Each connect completion, "connected" or the throwable; connectionErrors reads entries 0 and
     * 1.
     */
    private final List<Object> completions = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle so views can be attached; granting
        // CAMERA and adding info for camera 0 give connect a permitted camera.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Preview container for the tests that pass one; the others scan full screen.
        container = new RelativeLayout(activity);
        activity.setContentView(container);
    }

    /**
     * A portrait picture with a QR code for each text, one above the other in its middle, as a
     * portrait preview shows them; an empty list gives a blank picture.
     */
    private static byte[] picture(String... texts) throws Exception {
        // 320 px per code plus a 200 px margin, with at least one slot so a blank picture still
        // has a size; for two texts the height is 840 and the width 588.
        int height = Math.max(1, texts.length) * 320 + 200;
        // About the shape of the phone's screen, so the preview crops none of it.
        BufferedImage image = new BufferedImage(Math.max(360, height * 7 / 10), height, BufferedImage.TYPE_INT_RGB);
        // A new TYPE_INT_RGB image starts black, so it is filled white first.
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, 0xFFFFFF);
            }
        }
        for (int i = 0; i < texts.length; i++) {
            // Each code is 280 by 280 and encoded as UTF-8, so non-ASCII text round-trips.
            BitMatrix code = new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, 280, 280, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int y = 0; y < 280; y++) {
                for (int x = 0; x < 280; x++) {
                    if (code.get(x, y)) {
                        // Codes are centred across; down the image the block of texts.length × 320
                        // px is centred, with each code 20 px into its slot, e.g. one text in 520
                        // px starts at (520 − 320 + 40) / 2 = 120.
                        image.setRGB((image.getWidth() - 280) / 2 + x, (height - texts.length * 320 + 40) / 2 + i * 320 + y, 0);
                    }
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void pointCameraAt(String... texts) throws Exception {
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), picture(texts));
        System.setProperty("cmbsdk.camera.picture", file.getPath());
    }

    /**
     * Up to 300 rounds, each advancing the main looper by 50 ms of fake time and sleeping 10 ms of
     * real time, so posted delays and background threads both progress; the final assert fails if
     * the condition never held.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sets a listener that records scan results, connects, and waits for a completion, enabling QR
     * only when entry 0 is "connected". Entry 0 is always the test's first connect, so a second
     * connect returns at once without enabling QR.
     */
    private ReaderDevice connect(ReaderDevice device) throws InterruptedException {
        device.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            @Override
            public void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults) {
                results.add(readResults);
            }

            @Override
            public void onAvailabilityChanged(ReaderDevice readerDevice) {
            }

            @Override
            public void onConnectionStateChanged(ReaderDevice readerDevice) {
            }
        });
        device.connect((sender, throwable) -> completions.add(throwable == null ? "connected" : throwable));
        waitUntil(() -> !completions.isEmpty());
        if ("connected".equals(completions.get(0))) {
            enable(device, Symbology.QR, true);
        }
        return device;
    }

    /**
     * Sets one symbology, waits for its callback and requires a null error.
     */
    private static void enable(ReaderDevice device, Symbology symbology, boolean enable) throws InterruptedException {
        List<Throwable> done = new ArrayList<>();
        device.setSymbologyEnabled(symbology, enable, (sender, s, enabled, error) -> done.add(error));
        waitUntil(() -> !done.isEmpty());
        assertNull(done.get(0));
    }

    /**
     * Sends a raw command through the device's DataManSystem and returns the payload once the
     * AsyncResult completes.
     */
    private static String command(ReaderDevice device, String command) throws Exception {
        AsyncResult<DmccResponse> response = device.getDataManSystem().sendCommand(command);
        waitUntil(response::isCompleted);
        return response.get().getPayLoad();
    }

    /**
     * The count is taken before waiting, so only a result delivered after the call is returned, as
     * its first code.
     */
    private ReadResult nextResult() throws InterruptedException {
        int count = results.size();
        waitUntil(() -> results.size() > count);
        return results.get(count).getResultAt(0);
    }

    @Test
    public void scansIntoTheContainerWithImageAndGraphics() throws Exception {
        pointCameraAt("CAMERA-1");
        // The licence key is refused by the decoder library; reading goes on as the connector allows.
        ReaderDevice device = ReaderDevice.getPhoneCameraDevice(activity, 0, 0, container, "ANY-KEY", null);
        // Both are enabled before connecting, and the first result is checked for both.
        device.enableImage(true);
        device.enableImageGraphics(true);
        connect(device);
        assertEquals("connected", completions.get(0));
        assertEquals(ConnectionState.Connected, device.getConnectionState());

        device.startScanning();
        ReadResult result = nextResult();
        // The preview was added to the container that was passed in.
        assertTrue(container.getChildCount() > 0);
        assertTrue(result.isGoodRead());
        assertEquals("CAMERA-1", result.getReadString());
        assertEquals(Symbology.QR, result.getSymbology());
        assertTrue(result.getXml().contains("<status>GOOD READ</status>"));
        // The first scan's image shows the code, and the graphics draw it in the middle.
        Bitmap image = BitmapFactory.decodeByteArray(result.getImageData(), 0, result.getImageData().length);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // Decoding the returned image with ZXing shows that it holds the code, not just that it is
        // a valid bitmap.
        assertEquals("CAMERA-1", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText());
        String svg = result.getImageGraphics();
        // The SVG's px size and the four corners of the result polygon are read; each coordinate
        // is divided by 4 and by the width or height and summed, giving the mean position of the
        // code as a fraction.
        Matcher size = Pattern.compile("width=\"(\\d+)px\" height=\"(\\d+)px\"").matcher(svg);
        Matcher corners = Pattern.compile("class=\"result\" fill=\"none\" points=\"(\\d+),(\\d+) (\\d+),(\\d+) (\\d+),(\\d+) (\\d+),(\\d+)").matcher(svg);
        assertTrue(svg.contains("CAMERA-1") && size.find() && corners.find());
        float x = 0, y = 0;
        for (int i = 1; i <= 8; i += 2) {
            x += Integer.parseInt(corners.group(i)) / 4f / Integer.parseInt(size.group(1));
            y += Integer.parseInt(corners.group(i + 1)) / 4f / Integer.parseInt(size.group(2));
        }
        // 0.5 within 0.05 puts the code's centre in the middle, e.g. corners at x 100, 300, 300,
        // 100 of 400 px average 0.5.
        assertEquals(0.5, x, 0.05);
        assertEquals(0.5, y, 0.05);

        device.stopScanning();
        device.disconnect();
        // Disconnect is asynchronous, so the test waits for the state.
        waitUntil(() -> device.getConnectionState() == ConnectionState.Disconnected);
    }

    @Test
    public void readsTextThatIsNotAscii() throws Exception {
        // Mixes accented Latin, a dash, CJK, a symbol and Greek, covering UTF-8 sequences of
        // several lengths.
        String text = "Grüße aus Köln – 東京 ✓ Ωmega";
        pointCameraAt(text);
        ReaderDevice device = connect(ReaderDevice.getPhoneCameraDevice(activity, 0, 0, container));
        device.startScanning();
        assertEquals(text, nextResult().getReadString());
        // The read string's frame held all its bytes, so the next reply is the command's own.
        assertEquals("ON", command(device, "GET SYMBOL.QR"));
    }

    @Test
    public void scansFullScreenAndSeveralCodesAtOnce() throws Exception {
        pointCameraAt("LEFT", "RIGHT");
        // No container is passed, so the scanner opens full screen, found below as a dialog.
        ReaderDevice device = connect(ReaderDevice.getPhoneCameraDevice(activity, 0, 0));
        // Both SETs reply with an empty payload and ask for two codes per scan.
        assertEquals("", command(device, "SET MULTICODE.NUM-CODES 2"));
        assertEquals("", command(device, "SET MULTICODE.MAX-NUM-CODES 2 2"));

        device.startScanning();
        waitUntil(() -> !results.isEmpty());
        ReadResults read = results.get(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        List<String> texts = new ArrayList<>();
        for (ReadResult code : read.getSubResults()) {
            texts.add(code.getReadString());
        }
        // Sorting removes any dependence on the order of the sub-results.
        texts.sort(null);
        assertEquals(List.of("LEFT", "RIGHT"), texts);
    }

    @Test
    public void stoppedOrTimedOutScanGivesANoRead() throws Exception {
        // A blank picture gives no code to read.
        pointCameraAt();
        ReaderDevice device = connect(ReaderDevice.getPhoneCameraDevice(activity, 0, 0, container));
        device.startScanning();
        // Half a second of looper time passes before the stop, which must then deliver a no-read
        // result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        device.stopScanning();
        ReadResult stopped = nextResult();
        assertFalse(stopped.isGoodRead());
        assertTrue(stopped.getXml().contains("BAD READ"));

        // With DECODER.MAX-SCAN-TIMEOUT set to 1, the next scan ends unprompted with a no-read,
        // reached as waitUntil advances looper time.
        assertEquals("", command(device, "SET DECODER.MAX-SCAN-TIMEOUT 1"));
        device.startScanning();
        assertFalse(nextResult().isGoodRead());
    }

    @Test
    public void scannerViewControls() throws Exception {
        pointCameraAt("BUTTON");
        // Both trigger flags are set, so the preview waits for its trigger button and volume keys
        // also open the scanner.
        ReaderDevice device = connect(ReaderDevice.getPhoneCameraDevice(activity, 0, SOFT_TRIGGER | VOLUME_KEY_TRIGGER, container));

        // With the soft trigger the preview opens and waits for the button.
        device.startScanning();
        waitUntil(() -> container.findViewWithTag("1110") != null);
        // A second of looper time with no result shows the soft-trigger preview does not report a
        // read before its button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(results.isEmpty());
        // Zoom cycles and the flash button switches the torch while the preview is open.
        container.findViewWithTag("1110").performClick();
        assertEquals("1", command(device, "GET CAMERA.ZOOM"));
        container.findViewWithTag("1111").performClick();
        assertEquals("ON", command(device, "GET LIGHT.INTERNAL-ENABLE"));
        container.findViewById(R.id.btnTrigger).performClick();
        // Pressing the trigger button decodes the picture, so the next result is the code's text.
        assertEquals("BUTTON", nextResult().getReadString());

        // A volume key opens the scanner again; the close button ends it with a no-read.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        waitUntil(() -> container.findViewWithTag("1112") != null);
        container.findViewWithTag("1112").performClick();
        assertFalse(nextResult().isGoodRead());
    }

    @Test
    public void readerSettings() throws Exception {
        pointCameraAt("SETTINGS");
        ReaderDevice device = connect(ReaderDevice.getPhoneCameraDevice(activity, 0, 0, container));
        List<Object> answers = new ArrayList<>();

        // After connect every code is off; QR was enabled by connect().
        device.isSymbologyEnabled(Symbology.QR, (sender, s, enabled, error) -> answers.add(enabled));
        device.isSymbologyEnabled(Symbology.C128, (sender, s, enabled, error) -> answers.add(enabled));
        device.setLightsOn(true, (sender, on, error) -> answers.add(error));
        device.isLightsOn((sender, on, error) -> answers.add(on));
        // The four answers arrive in request order: QR on, C128 off, a null error, lights on.
        waitUntil(() -> answers.size() == 4);
        assertEquals(Arrays.asList(true, false, null, true), answers);

        // A sticky battery broadcast of level 45 on scale 100 is what getDeviceBatteryLevel
        // reports as 45.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        device.getDeviceBatteryLevel((sender, level, error) -> answers.add(level));
        device.beep();
        // QR reads false again after resetConfig, showing the reset also disabled it.
        device.resetConfig((sender, error) -> answers.add(error));
        device.isSymbologyEnabled(Symbology.QR, (sender, s, enabled, error) -> answers.add(enabled));
        waitUntil(() -> answers.size() == 7);
        // beep adds nothing, so entries 4 to 6 are the battery level, the reset error and the QR
        // state.
        assertEquals(Arrays.asList(45, null, false), answers.subList(4, 7));
    }

    @Test
    public void loadsAPictureAndSendsTheLiveImage() throws Exception {
        pointCameraAt("LIVE");
        ReaderDevice device = connect(ReaderDevice.getPhoneCameraDevice(activity, 0, 0, container));
        byte[] still = picture("STILL");
        // IMAGE.LOAD carries the PNG bytes with a 10000 timeout; the loaded picture is decoded and
        // reported through the listener, then the command must end with status 0.
        AsyncResult<DmccResponse> load = device.getDataManSystem().sendCommand("IMAGE.LOAD " + still.length, still, 10000, false, null);
        assertEquals("STILL", nextResult().getReadString());
        waitUntil(load::isCompleted);
        assertEquals(0, load.get().getStatusCode());

        device.startScanning();
        // The scan's result is consumed before the live image is asked for.
        nextResult();
        AsyncResult<DmccResponse> live = device.getDataManSystem().sendCommand("LIVEIMG.SEND 0 0 50", null, 10000, true, null);
        waitUntil(live::isCompleted);
        byte[] bmp = live.get().getBinaryData();
        Bitmap frame = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        // The reply's binary data must decode as a bitmap larger than 1×1.
        assertTrue(frame.getWidth() > 1 && frame.getHeight() > 1);
    }

    @Test
    public void connectionErrors() throws Exception {
        // With CAMERA denied, the first connect fails with CameraPermissionException.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        connect(ReaderDevice.getPhoneCameraDevice(activity, 0, 0, container));
        assertTrue(completions.get(0) instanceof CameraPermissionException);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Mode 2 is passed to this device; its connect must fail with
        // UnsupportedCameraModeException and leave it Disconnected.
        ReaderDevice activeAimer = connect(ReaderDevice.getPhoneCameraDevice(activity, 2, 0, container));
        // connect() returned at once because entry 0 already held the first failure, so the second
        // completion is waited for here.
        waitUntil(() -> completions.size() == 2);
        assertTrue(completions.get(1) instanceof UnsupportedCameraModeException);
        assertEquals(ConnectionState.Disconnected, activeAimer.getConnectionState());
    }
}
