/*
 * Stand-in for a barcode reader on the network (a device, which can't be had here). It is a plain
 * stand-in, not the reader: a TCP server that asks for user and password, then answers DMCC
 * commands from a small settings store and, on TRIGGER ON, sends the code it was given as the
 * result types set with DATA.RESULT-TYPE. The MX Connect stand-in feeds it the same way.
 *
 * Run: java com.solvilio.standin.ReaderStandIn <port> <code text> [device type]
 */
package com.solvilio.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderStandIn {
    public static final String USER = "admin";
    private static final Pattern COMMAND = Pattern.compile("\\|\\|\\d*(?::(\\d+))?(?:;[^>]*)?>(?:(GET|SET)\\s+)?(\\S+)\\s*(.*)",
            Pattern.CASE_INSENSITIVE);
    private static final int NO_ERROR = 0;
    private static final int READ_STRING = 1;
    private static final int XML_RESULT = 2;
    private static final int INVALID_COMMAND = 101;
    private static final int INVALID_PARAM = 102;

    private final String deviceType;
    private final Map<String, String> settings = new HashMap<>();
    private String password = "";
    private String symbology = "QR";
    private byte[] code;
    private int batteryCharge = 100;
    private int resultId;
    private ServerSocket serverSocket;

    public ReaderStandIn(String deviceType) {
        this.deviceType = deviceType;
        settings.put("COM.DMCC-RESPONSE", "0");
        settings.put("COM.DMCC-HEADER", "1");
        resetConfig();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ReaderStandIn reader = new ReaderStandIn(args.length > 2 ? args[2] : "DM370");
        reader.setCode("QR", args[1].getBytes(StandardCharsets.UTF_8));
        reader.listen(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        System.out.println("Reader stand-in listening on port " + reader.getPort() + " until stopped (Ctrl-C)");
        // The accept thread is a daemon, so the process serves until it is stopped.
        Thread.currentThread().join();
    }

    /**
     * The code that each TRIGGER ON reads.
     */
    public synchronized void setCode(String symbology, byte[] code) {
        this.symbology = symbology;
        this.code = code;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public synchronized void setBatteryCharge(int batteryCharge) {
        this.batteryCharge = batteryCharge;
    }

    public synchronized String getSetting(String name) {
        return settings.get(name);
    }

    /**
     * Accepts connections on the address and port (0 picks a free port) until close.
     */
    public void listen(InetAddress address, int port) throws IOException {
        serverSocket = new ServerSocket(port, 1, address);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try (Socket socket = serverSocket.accept()) {
                        serve(socket.getInputStream(), socket.getOutputStream());
                    } catch (IOException ignored) {
                        // The session or the server was closed.
                    }
                }
            }
        }, "ReaderStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        out.write("User: ".getBytes(StandardCharsets.US_ASCII));
        String user = readLine(in);
        out.write("Password: ".getBytes(StandardCharsets.US_ASCII));
        String givenPassword = readLine(in);
        if (!USER.equals(user) || !password.equals(givenPassword)) {
            out.write("Login failed\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        out.write("Login succeeded\r\n".getBytes(StandardCharsets.US_ASCII));

        String line;
        while ((line = readLine(in)) != null) {
            out.write(handleCommand(line));
            out.flush();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }

    /**
     * Handles one DMCC command line (without its CRLF) and returns the bytes the reader sends back:
     * the reply, then any results.
     */
    public synchronized byte[] handleCommand(String line) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Matcher m = COMMAND.matcher(line);
        if (!m.matches()) {
            reply(out, -1, INVALID_COMMAND, "");
            return out.toByteArray();
        }
        int id = m.group(1) != null ? Integer.parseInt(m.group(1)) : -1;
        String operation = m.group(2) == null ? "" : m.group(2).toUpperCase();
        String name = m.group(3).toUpperCase();
        String arguments = m.group(4).trim();

        if (operation.equals("GET")) {
            String value = name.equals("DEVICE.TYPE") ? deviceType
                    : name.equals("BATTERY.CHARGE") ? String.valueOf(batteryCharge)
                    : settings.get(name);
            reply(out, id, value == null ? INVALID_PARAM : NO_ERROR, value == null ? "" : value);
        } else if (operation.equals("SET")) {
            settings.put(name, arguments);
            reply(out, id, NO_ERROR, "");
        } else if (name.equals("BEEP")) {
            System.out.println("Reader stand-in: BEEP " + arguments);
            reply(out, id, NO_ERROR, "");
        } else if (name.equals("CONFIG.DEFAULT")) {
            resetConfig();
            reply(out, id, NO_ERROR, "");
        } else if (name.equals("TRIGGER")) {
            reply(out, id, NO_ERROR, "");
            if (arguments.equalsIgnoreCase("ON") && code != null) {
                sendRead(out);
            }
        } else {
            reply(out, id, INVALID_COMMAND, "");
        }
        return out.toByteArray();
    }

    /**
     * Like the phone camera's CONFIG.DEFAULT, the result framing and result types stay.
     */
    private void resetConfig() {
        settings.keySet().removeIf(name -> !name.startsWith("COM.") && !name.equals("DATA.RESULT-TYPE"));
        settings.putIfAbsent("DATA.RESULT-TYPE", "1");
        settings.put("LIGHT.INTERNAL-ENABLE", "OFF");
        settings.put("LIGHT.DIRECT", "OFF OFF OFF OFF");
    }

    private void sendRead(ByteArrayOutputStream out) {
        resultId++;
        int resultTypes = Integer.parseInt(settings.get("DATA.RESULT-TYPE"));
        if ((resultTypes & 2) != 0) {
            String xml = "<?xml version=\"1.0\"?>\r\n<result id=\"" + resultId + "\" image_id=\"" + resultId + "\" version=\"1\">\r\n"
                    + "<general>\r\n<status>GOOD READ</status>\n<readStringEncoding>UTF-8</readStringEncoding>\n"
                    + "<full_string encoding=\"base64\">" + Base64.getEncoder().encodeToString(code) + "</full_string>\n"
                    + "<isGS1>0</isGS1>\n<symbology>" + symbology + "</symbology>\n<decode_time>0</decode_time>\n</general>\n</result>\n";
            result(out, XML_RESULT, xml.getBytes(StandardCharsets.US_ASCII), true);
        }
        if ((resultTypes & (1 | 128)) != 0) {
            byte[] text = new byte[code.length + 2];
            System.arraycopy(code, 0, text, 0, code.length);
            text[code.length] = '\r';
            text[code.length + 1] = '\n';
            result(out, READ_STRING, text, false);
        }
    }

    private static void reply(ByteArrayOutputStream out, int id, int status, String payload) {
        write(out, (id >= 0 ? "||0:" + id : "||0") + "[" + status + "]" + payload + "\r\n");
    }

    /**
     * Frames a result as COM.DMCC-RESPONSE says: 0 raw, 2 with lengths, anything else legacy.
     * Binary bodies are announced by a size line.
     */
    private void result(ByteArrayOutputStream out, int status, byte[] body, boolean binary) {
        String framing = settings.get("COM.DMCC-RESPONSE");
        String id = Integer.parseInt(settings.get("COM.DMCC-HEADER")) > 0 ? "::" + resultId : "";
        String sizeLine = binary ? body.length + "\r\n" : "";
        if (framing.equals("2")) {
            int length = binary ? sizeLine.length() : body.length;
            write(out, "||" + (id.isEmpty() ? "::" : id) + ":" + length + "[" + status + "]" + sizeLine);
        } else if (!framing.equals("0")) {
            write(out, "||" + id + "[" + status + "]" + sizeLine);
        }
        out.write(body, 0, body.length);
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }
}
