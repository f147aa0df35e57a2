package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.solvilio.dataman.sdk.exceptions.LoginFailedException;
import com.solvilio.standin.ReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class DataManSystemTest {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private Handler handler;
    private ReaderStandIn reader;

    @Before
    public void setUp() throws Exception {
        HandlerThread thread = new HandlerThread("listeners");
        thread.start();
        handler = new Handler(thread.getLooper());
        reader = new ReaderStandIn("DM370");
        reader.listen(InetAddress.getLoopbackAddress(), 0);
    }

    @After
    public void tearDown() throws Exception {
        reader.close();
    }

    private DataManSystem connect(DataManSystem dms) throws Exception {
        dms.setOnConnectedListener(sender -> events.add("connected"));
        dms.setOnConnectionErrorListener((sender, ex) -> events.add(ex));
        dms.setOnDisconnectedListener(sender -> events.add("disconnected"));
        dms.connect();
        assertEquals(ConnectionState.Connecting, dms.getConnectionState());
        return dms;
    }

    private Object nextEvent() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void networkReaderJob() throws Exception {
        reader.setCode("QR", "HELLO\r\nWORLD".getBytes(StandardCharsets.US_ASCII));
        DataManSystem dms = DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), reader.getPort(), handler);
        dms.setResultTypes(EnumSet.of(ResultType.READ_XML, ResultType.READ_STRING));
        dms.setOnXmlResultArrivedListener((sender, id, xml) -> events.add("xml " + id + " " + xml.contains("SEVMTE8NCldPUkxE")));
        dms.setOnReadStringArrivedListener((sender, id, text) -> events.add("string " + id + " " + text));
        connect(dms);
        assertEquals("connected", nextEvent());
        assertEquals(ConnectionState.Connected, dms.getConnectionState());
        assertEquals(DataManDeviceClass.NETWORK, dms.getDeviceClass());
        assertEquals("DM370", dms.sendCommand("GET DEVICE.TYPE").get(5000).getPayLoad());
        // Framing and result types were set on connect, before the command above.
        assertEquals("2", reader.getSetting("COM.DMCC-RESPONSE"));
        assertEquals("3", reader.getSetting("DATA.RESULT-TYPE"));
        DmccResponse set = dms.sendCommand("SET SYMBOL.QR ON").get(5000);
        assertEquals(0, set.getStatusCode());
        assertNull(set.getError());
        BlockingQueue<DmccResponse> responses = new LinkedBlockingQueue<>();
        dms.sendCommand("GET SYMBOL.QR", (sender, response) -> responses.add(response));
        assertEquals("ON", responses.poll(5, TimeUnit.SECONDS).getPayLoad());

        dms.sendCommand("TRIGGER ON");
        assertEquals("xml 1 true", nextEvent());
        assertEquals("string 1 HELLO\r\nWORLD", nextEvent());

        dms.disconnect();
        assertEquals("disconnected", nextEvent());
        assertEquals(ConnectionState.Disconnected, dms.getConnectionState());
        assertTrue(dms.sendCommand("GET DEVICE.TYPE").get(1000).getError() != null);
    }

    @Test
    public void refusedLoginIsAConnectionError() throws Exception {
        reader.setPassword("secret");
        DataManSystem dms = connect(DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), reader.getPort(), handler));
        assertTrue(nextEvent() instanceof LoginFailedException);
        assertEquals(ConnectionState.Disconnected, dms.getConnectionState());

        // A greeting line before the refusal is passed over.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getOutputStream().write("Welcome\r\nLogin failed\r\n".getBytes(StandardCharsets.US_ASCII));
                    while (socket.getInputStream().read() != -1) {
                    }
                } catch (IOException ignored) {
                }
            }).start();
            connect(DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), server.getLocalPort(), handler));
            assertTrue(nextEvent() instanceof LoginFailedException);
        }
    }

    @Test
    public void repliesAreMatchedByIdAcrossReads() throws Exception {
        FakeConnector connector = new FakeConnector();
        DataManSystem dms = connect(new DataManSystem(connector, handler));
        assertEquals("connected", nextEvent());
        AsyncResult<DmccResponse> pending = dms.sendCommand("GET DEVICE.TYPE");
        int id = connector.idOf("GET DEVICE.TYPE");
        // A reply with an unknown id is dropped; the awaited one arrives in pieces.
        connector.reply("||0:" + (id + 100) + "[0]OTHER\r\n||0:" + id + "[0]MX");
        assertTrue(!pending.isCompleted());
        // Every thread waiting on the reply gets it.
        BlockingQueue<String> waiters = new LinkedBlockingQueue<>();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Thread thread = new Thread(() -> {
                try {
                    waiters.add(pending.get().getPayLoad());
                } catch (InterruptedException ignored) {
                }
            });
            thread.start();
            threads.add(thread);
        }
        for (Thread thread : threads) {
            while (thread.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        connector.reply("-1502\r\n");
        assertEquals("MX-1502", pending.get(5000).getPayLoad());
        assertEquals("MX-1502", waiters.poll(5, TimeUnit.SECONDS));
        assertEquals("MX-1502", waiters.poll(5, TimeUnit.SECONDS));

        // A non-zero status carries neither payload nor error.
        AsyncResult<DmccResponse> rejected = dms.sendCommand("SET SYMBOL.QR MAYBE");
        connector.reply("||0:" + connector.idOf("SET SYMBOL.QR MAYBE") + "[102]\r\n");
        DmccResponse response = rejected.get(5000);
        assertEquals(102, response.getStatusCode());
        assertNull(response.getPayLoad());
        assertNull(response.getError());

        // A binary reply announces its size; the bytes may hold CRLF.
        AsyncResult<DmccResponse> image = dms.sendCommand("LIVEIMG.SEND 1 0 50", null, 5000, true, null);
        connector.reply("||0:" + connector.idOf("LIVEIMG.SEND 1 0 50") + "[0]4\r\n\r\n");
        connector.reply("\u0001\u0002");
        assertArrayEquals(new byte[]{'\r', '\n', 1, 2}, image.get(5000).getBinaryData());

        // An unanswered command times out.
        DmccResponse timedOut = dms.sendCommand("TRIGGER ON", null, 200, false, null).get(5000);
        assertTrue(timedOut.getError() instanceof TimeoutException);
    }

    @Test
    public void resultsReachTheirListenersInEveryFraming() throws Exception {
        FakeConnector connector = new FakeConnector();
        DataManSystem dms = connect(new DataManSystem(connector, handler));
        assertEquals("connected", nextEvent());
        dms.setOnReadStringArrivedListener((sender, id, text) -> events.add("string " + id + " " + text));
        dms.setOnXmlStatisticsArrivedListener((sender, xml) -> events.add("stats " + xml));
        dms.setOnImageDataArrivedListener((sender, id, data) -> events.add("image " + id + " " + data.length));
        dms.setOnImageGraphicsArrivedListener((sender, id, svg) -> events.add("svg " + id + " " + svg));

        connector.reply("||::7:5[1]ABC\r\n||::7[4]3\r\nxyz||[3]5\r\n<s/>\n");
        connector.reply("\u0000||::8:3[5]3\r\n<g>");
        assertEquals("string 7 ABC", nextEvent());
        assertEquals("image 7 3", nextEvent());
        assertEquals("stats <s/>\n", nextEvent());
        assertEquals("svg 8 <g>", nextEvent());
    }

    /**
     * A connector whose reader is the test: it records the commands written and hands on the
     * bytes the test gives as if the reader had sent them.
     */
    private static class FakeConnector extends AbstractSystemConnector {
        private final StringBuilder written = new StringBuilder();

        /**
         * The id the command went out with, once the writer thread has written it.
         */
        int idOf(String command) throws InterruptedException {
            for (int i = 0; i < 250; i++) {
                synchronized (written) {
                    int end = written.lastIndexOf(";1>" + command + "\r\n");
                    if (end >= 0) {
                        return Integer.parseInt(written.substring(written.lastIndexOf(":", end) + 1, end));
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError(command + " was not written");
        }

        void reply(String bytes) {
            sendMessageToHandler(SystemConnectorMessageType.READ, bytes.getBytes(StandardCharsets.ISO_8859_1));
        }

        @Override
        protected int connectImpl(int timeout) {
            return 0;
        }

        @Override
        protected boolean authenticate(String username, String password, int timeout) {
            return true;
        }

        @Override
        protected int readImpl(byte[] buffer, int offset, int count, int timeout) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return -1;
            }
            return connectionState == SystemConnectorState.Closed ? -1 : 0;
        }

        @Override
        protected void writeImpl(byte[] bytes, int offset, int count) {
            synchronized (written) {
                written.append(new String(bytes, offset, count, StandardCharsets.ISO_8859_1));
            }
        }

        @Override
        protected void disconnectImpl() {
        }
    }
}
