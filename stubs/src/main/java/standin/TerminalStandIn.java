package standin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the payment terminal (the mx8xx family: PIN pad, card reader, display, keypad,
 * signature pad and form agent) that the project's TCPIPDeviceManager reaches over TCP. No such
 * terminal can be had here, so this program plays one so that the project's code can run.
 *
 * Link layer (as javapos/protocol/Protocol expects on TCP): every write, ACK and NAK included,
 * starts with a 2-byte big-endian length; a frame is STX payload ETX LRC, the LRC being the XOR of
 * every byte after STX up to and including ETX. Each good frame is ACKed (06), a bad LRC is NAKed
 * (15), and a frame of ours that is NAKed or not ACKed within 3 s is sent again (3 tries in all).
 *
 * The customer's actions are lines typed on standard input (type "help"); a test in the same JVM
 * calls {@link #perform(String)} with the same lines. Replies are computed from the commands
 * received and from what is typed: there is no cryptography here and no stored answer.
 *
 * Serial line (PP201DeviceManager, and USBDeviceManager through the USBHelper stand-in): the
 * stand-in serves one end of a pseudo-terminal pair (socat pty,raw,echo=0,link=/dev/ttyVF0
 * pty,raw,echo=0,link=/dev/ttyVF1; the registry's portName is /dev/ttyVF0, the stand-in opens
 * /dev/ttyVF1) with the same frames and single ACK/NAK bytes as on TCP, but no length prefix.
 *
 * Check reader: with --cr600 the serial line plays the CR600 MICR reader instead, in its
 * carriage-return dialect as CR600DeviceManager expects: commands DLE DLE text CR, answered
 * OK CR or YUK CR ("RQ OFF" switches the document sensor on, "RQ ON" off, "CLD" clears, "RAW"
 * sends the raw MICR line of the check read, then OK). A check inserted while the sensor is on
 * sends status FS transit FS account FS serial CR, computed from the MICR line typed at
 * "check", written with t for the transit symbol, o for on-us, a for amount, d for dash.
 *
 * Run: java -cp CLASSPATH standin.TerminalStandIn [port]   (default port 9700)
 *      java -cp CLASSPATH standin.TerminalStandIn --serial /dev/ttyVF1 [--cr600]
 */
public class TerminalStandIn {

    static final byte STX = 0x02, ETX = 0x03, EOT = 0x04, ACK = 0x06, NAK = 0x15;
    static final char FS = 0x1C, RS = 0x1E;

    /** Screen of the played terminal: 320 x 234 units, character cells 8 x 14 (40 x 16 text). */
    static final int CELL_W = 8, CELL_H = 14;

    private final ServerSocket server;                 // null on a serial line
    private boolean serial = false;                    // serial line: no length prefix
    private boolean checkReader = false;               // serial line playing the CR600
    private InputStream serialIn;
    private volatile OutputStream out;                 // the connected host, null when none
    private final Object writeLock = new Object();
    private final LinkedBlockingQueue<Out> outbox = new LinkedBlockingQueue<Out>();
    private final LinkedBlockingQueue<Byte> acks = new LinkedBlockingQueue<Byte>();
    private volatile boolean running = true;

    /** When true, the ACK of a command and its immediate reply go out in one TCP write. */
    private volatile boolean joinAckAndReply = false;
    /** Whether XDTX gets a reply (the registry entry's XDTXResp says whether the host waits). */
    private volatile boolean xdtxReply = true;
    /**
     * PIN reply kind: "dukpt" gives 73. with a key serial number, "ms" gives 71., "pp1000" gives
     * 710 with the key serial number right after the code (no five bytes before it).
     */
    private volatile String pinMode = "dukpt";

    // terminal state, all computed from what the host sent
    private String pendingCardRead = null;            // Q11..Q16 waiting for a swipe
    private String pendingPin = null;                  // Z60./Z62. waiting for a PIN
    private boolean pendingSignature = false;          // S00 waiting for a signature
    private String pendingKeys = null;                 // Z50/Z42 waiting for keypad input
    private int pinCount = 0;                          // PIN entries made, the key serial number
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private String storingName = null;                 // file announced by SFL
    private int storingSize = 0;
    private ByteArrayOutputStream storing = null;
    private String initForm = null, shownForm = null;
    private final List<String> screen = new ArrayList<String>();
    private final List<String> received = new ArrayList<String>();

    public TerminalStandIn(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread a = new Thread(this::acceptLoop, "standin-accept");
        a.setDaemon(true);
        a.start();
        Thread s = new Thread(this::sendLoop, "standin-send");
        s.setDaemon(true);
        s.start();
    }

    /**
     * Serves the serial line at path (the stand-in's end of a pseudo-terminal pair): the terminal
     * with unprefixed frames, or the CR600 check reader when checkReader is true.
     */
    public TerminalStandIn(String path, boolean checkReader) throws IOException {
        server = null;
        serial = true;
        this.checkReader = checkReader;
        serialIn = new BufferedInputStream(new FileInputStream(path));
        out = new FileOutputStream(path);
        Thread r = new Thread(this::serialReadLoop, "standin-serial");
        r.setDaemon(true);
        r.start();
        Thread s = new Thread(this::sendLoop, "standin-send");
        s.setDaemon(true);
        s.start();
    }

    public int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    public void close() {
        running = false;
        try {
            if (server != null)
                server.close();
            if (serialIn != null)
                serialIn.close();
        } catch (IOException e) {
        }
        OutputStream o = out;
        if (o != null)
            try {
                o.close();
            } catch (IOException e) {
            }
    }

    public void setJoinAckAndReply(boolean b) {
        joinAckAndReply = b;
    }

    /** Payloads of the frames received from the host, control bytes shown as <FS> etc. */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    /** What the display shows: texts written since the last clear, and the form shown. */
    public synchronized String display() {
        StringBuilder sb = new StringBuilder();
        for (String s : screen)
            sb.append(s).append('\n');
        if (shownForm != null)
            sb.append("[form ").append(shownForm).append("]\n");
        return sb.toString();
    }

    // ------------------------------------------------------------------ customer actions

    /**
     * Performs one customer action, given as the line typed at the stand-in. Returns what the
     * stand-in did, as printed on its console.
     */
    public synchronized String perform(String line) {
        line = line.trim();
        int sp = line.indexOf(' ');
        String verb = sp < 0 ? line : line.substring(0, sp);
        String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
        switch (verb) {
        case "swipe": {
            if (pendingCardRead == null)
                return "no card read pending (the host has not sent Q1x)";
            String[] t = (arg + "|||").split("\\|", -1);
            send("81." + t[0].trim() + FS + t[1].trim() + FS + t[2].trim() + FS + "M");
            pendingCardRead = null;
            return "card swiped";
        }
        case "pin": {
            if (pendingPin == null)
                return "no PIN request pending (the host has not sent Z60./Z62.)";
            if (!arg.matches("[0-9]{1,12}"))
                return "a PIN is 1 to 12 digits";
            // PIN field of an ISO format-0 block, not encrypted: 0, length, digits, F padding
            StringBuilder block = new StringBuilder("0" + Integer.toHexString(arg.length()).toUpperCase() + arg);
            while (block.length() < 16)
                block.append('F');
            pinCount++;
            // the reply code, five bytes the services skip (sent as 0), [key serial number], block
            if (pinMode.equals("ms"))
                send("71." + "00000" + block);
            else if (pinMode.equals("pp1000"))
                send("710" + String.format("%020X", pinCount) + block);
            else   // key serial number: the count of PIN entries, 20 hex digits
                send("73." + "00000" + String.format("%020X", pinCount) + block);
            pendingPin = null;
            return "PIN entered";
        }
        case "cancel": {
            if (pendingPin == null)
                return "no PIN request pending";
            send(new byte[] { EOT });
            pendingPin = null;
            return "PIN entry cancelled";
        }
        case "enter":   // text typed on the form's keypad, then ENTER (keypad event, control 0)
            send("XEVT" + FS + "0" + FS + "0" + FS + "2" + FS + arg);
            return "keypad entry sent";
        case "button":
            if (arg.isEmpty())
                return "which button? (button <id>)";
            send("XEVT" + FS + "2" + FS + arg);
            return "button " + arg + " pressed";
        case "type": {   // text typed on the keypad for a Z50 line request, cut to its length
            if (pendingKeys == null || !pendingKeys.startsWith("Z50"))
                return "no line input pending (the host has not sent Z50)";
            int max = pendingKeys.length() >= 9 ? num(pendingKeys.substring(7, 9)) : arg.length();
            send("Z51" + arg.substring(0, Math.min(max, arg.length())));
            pendingKeys = null;
            return "line input sent";
        }
        case "key":   // one key for a Z42 request: a character (Z43), or a key code 10-255 (Z41)
            if (pendingKeys == null || !pendingKeys.startsWith("Z42"))
                return "no key input pending (the host has not sent Z42)";
            if (arg.matches("[0-9]{2,3}") && num(arg) < 256)
                send("Z41" + (char) num(arg));
            else if (arg.length() == 1)
                send("Z43" + arg);
            else
                return "a key is one character, or a key code of 2 or 3 digits";
            pendingKeys = null;
            return "key sent";
        case "sign":
            return sign(arg);
        case "xdtx":
            xdtxReply = !arg.equals("off");
            return "XDTX replies " + (xdtxReply ? "on" : "off");
        case "pinmode":
            pinMode = arg.equals("ms") || arg.equals("pp1000") ? arg : "dukpt";
            return "PIN replies " + (pinMode.equals("ms") ? "71. (master/session)"
                    : pinMode.equals("pp1000") ? "710 (PP1000 DUKPT)" : "73. (DUKPT)");
        case "check":
            return insertCheck(arg);
        case "screen":
            return display() + "files: " + files.keySet();
        case "":
            return "";
        default:
            return "commands: swipe T1|T2|T3, pin DIGITS, cancel, enter TEXT, button ID, type TEXT, key K|CODE,"
                    + " sign X,Y X,Y ...,"
                    + " xdtx on|off, pinmode dukpt|ms|pp1000, screen, quit"
                    + (checkReader ? "; check reader: check MICRLINE (e.g. check t011000015t 123456789o 1001)" : "");
        }
    }

    /** Signature drawn as points "x,y x,y ...": S01 header, then S02 data. */
    private String sign(String arg) {
        if (!pendingSignature)
            return "no signature capture pending (the host has not sent S00)";
        String[] pts = arg.isEmpty() ? new String[0] : arg.split("\\s+");
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write("VFISIG00".getBytes(StandardCharsets.ISO_8859_1), 0, 8);
        writeShort(raw, pts.length);
        for (String p : pts) {
            String[] xy = p.split(",");
            if (xy.length != 2 || !xy[0].matches("\\d+") || !xy[1].matches("\\d+"))
                return "points are x,y pairs of numbers";
            writeShort(raw, Integer.parseInt(xy[0]));
            writeShort(raw, Integer.parseInt(xy[1]));
        }
        byte[] data = raw.toByteArray();
        // header: total bytes (5 digits), then fields the services do not read as zeros, with
        // the image type 0 (point list) at offset 9
        send(String.format("S01%05d000000000", data.length).getBytes(StandardCharsets.ISO_8859_1));
        for (int off = 0; off < data.length; off += 1024) {
            int n = Math.min(1024, data.length - off);
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            byte[] head = String.format("S02%s%04d", off + n >= data.length ? "N" : "Y", n)
                    .getBytes(StandardCharsets.ISO_8859_1);
            p.write(head, 0, head.length);
            p.write(data, off, n);
            send(p.toByteArray());
        }
        pendingSignature = false;
        return "signature of " + pts.length + " points sent";
    }

    private static void writeShort(ByteArrayOutputStream b, int v) {
        b.write((v >> 8) & 0xFF);
        b.write(v & 0xFF);
    }

    // ------------------------------------------------------------------ commands from the host

    /**
     * Handles one command payload; returns the immediate reply, or null when there is none.
     * Replies that follow it go into later.
     */
    private synchronized String command(byte[] payload, List<String> later) {
        String cmd = new String(payload, StandardCharsets.ISO_8859_1);
        received.add(bracket(cmd));
        if (cmd.startsWith("XDAT" + FS))
            return storeBlock(payload, later);
        String[] f = cmd.split(String.valueOf(FS), -1);
        if (cmd.startsWith("Q1")) {
            pendingCardRead = cmd;
            say("card read requested (" + cmd + "): type  swipe TRACK1|TRACK2|TRACK3");
        } else if (cmd.startsWith("Q3")) {
            pendingCardRead = null;
        } else if (cmd.startsWith("Z62.") || cmd.startsWith("Z60.")) {
            pendingPin = cmd;
            say("PIN requested for account " + f[0].substring(4) + ": type  pin DIGITS  (or cancel)");
        } else if (cmd.startsWith("72")) {
            pendingPin = null;
            pendingSignature = false;
        } else if (cmd.startsWith("Z2")) {   // display text; 0x1A (SUB) clears, text after it is shown
            String text = cmd.substring(2);
            int sub = text.lastIndexOf(0x1A);
            if (sub >= 0) {
                screen.clear();
                shownForm = null;
                text = text.substring(sub + 1);
                say("display cleared");
            }
            if (!text.isEmpty()) {
                screen.add(text);
                say("display: " + text);
            }
        } else if (cmd.startsWith("Z50") || cmd.startsWith("Z42")) {
            pendingKeys = cmd;
            say(cmd.startsWith("Z50") ? "line input requested (" + cmd + "): type  type TEXT"
                    : "key requested (" + cmd + "): type  key K  or  key CODE");
        } else if (cmd.startsWith("S00")) {
            pendingSignature = true;
            say("signature requested: type  sign X,Y X,Y ...");
        } else if (cmd.startsWith("XBATCH" + FS)) {
            boolean ok = true;
            for (String sub : cmd.substring(7).split(String.valueOf(RS))) {
                if (sub.isEmpty())
                    continue;
                String r = command(sub.getBytes(StandardCharsets.ISO_8859_1), later);
                ok &= r == null || r.endsWith(FS + "1") || r.contains(FS + "1" + FS);
            }
            return "XBATCH" + FS + (ok ? "1" : "0");
        } else if (f[0].equals("XCLS")) {
            screen.clear();
            shownForm = null;
            say("display cleared");
            return "XCLS" + FS + "1";
        } else if (f[0].equals("XDTX") && f.length >= 9) {
            String text = f[8].replace("<R>", "");
            int x = num(f[1]), y = num(f[2]), w = num(f[4]);
            int cols = Math.max(1, w / CELL_W), n = text.length();
            screen.add(text);
            say("display: " + text);
            if (!xdtxReply)
                return null;
            return "XDTX" + FS + "1" + FS + (x + (n % cols) * CELL_W) + FS + (y + (n / cols) * CELL_H);
        } else if (f[0].equals("XDIA") && f.length >= 4) {
            return "XDIA" + FS + (files.containsKey(f[3]) ? "1" : "0");
        } else if (f[0].equals("XIFL") && f.length >= 2) {
            return "XIFL" + FS + (files.containsKey(f[1]) || files.containsKey(f[1] + ".FRM") ? "1" : "0");
        } else if (f[0].equals("XIFM") && f.length >= 2) {
            boolean have = files.containsKey(f[1]) || files.containsKey(f[1] + ".FRM");
            initForm = have ? f[1] : null;
            return "XIFM" + FS + (have ? "1" : "0");
        } else if (f[0].equals("XSFM")) {
            shownForm = initForm;
            if (initForm != null)
                say("form " + initForm + " shown: type  button ID  or  enter TEXT");
            return "XSFM" + FS + (initForm != null ? "1" : "0");
        } else if (f[0].equals("XRFL") && f.length >= 2) {
            return "XRFL" + FS + (files.remove(f[1]) != null ? "1" : "0");
        } else if (f[0].equals("SFL") && f.length >= 3) {
            storingName = f[1];
            storingSize = num(f[2]);
            storing = new ByteArrayOutputStream();
            return "SFL" + FS + "1";
        } else if (!cmd.startsWith("S03") && !cmd.startsWith("S04") && !cmd.startsWith("XCHKHLTH")) {
            say("(no reply: " + bracket(f[0]) + " is not played by the stand-in)");
        }
        return null;
    }

    /** XDAT FS flag(Y|N) length(4) sequence(4) data: one block of the file announced by SFL. */
    private String storeBlock(byte[] p, List<String> later) {
        if (storing == null || p.length < 14)
            return "XDAT" + FS + "0";
        int n = num(new String(p, 6, 4, StandardCharsets.ISO_8859_1));
        storing.write(p, 14, Math.min(n, p.length - 14));
        if (p[5] != 'N')
            return "XDAT" + FS + "1";
        boolean whole = storing.size() == storingSize;
        if (whole) {
            files.put(storingName, storing.toByteArray());
            say("file " + storingName + " stored (" + storingSize + " bytes)");
        }
        storing = null;
        // the last block is answered, then the file store itself is confirmed
        later.add("SFL" + FS + (whole ? "1" : "0"));
        return "XDAT" + FS + (whole ? "1" : "0");
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ link layer

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                say("host connected from " + s.getRemoteSocketAddress());
                Thread r = new Thread(() -> readLoop(s), "standin-read");
                r.setDaemon(true);
                r.start();
            } catch (IOException e) {
                if (running)
                    say("accept failed: " + e);
            }
        }
    }

    private void readLoop(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            while (true) {
                byte[] unit = new byte[in.readUnsignedShort()];
                in.readFully(unit);
                unit(unit);
            }
        } catch (IOException e) {
            say("host disconnected");
            synchronized (this) {
                pendingCardRead = null;
                pendingPin = null;
                pendingSignature = false;
                pendingKeys = null;
            }
        }
    }

    /**
     * Serial line: the host's bytes cut into units with no length prefix (a single ACK or NAK, or
     * STX ... ETX LRC), or into CR-ended commands when playing the check reader.
     */
    private void serialReadLoop() {
        ByteArrayOutputStream u = new ByteArrayOutputStream();
        try {
            for (int c; (c = serialIn.read()) >= 0;) {
                if (checkReader) {
                    if (c != '\r') {
                        u.write(c);
                    } else if (u.size() > 0) {   // the host may end a command with more than one CR
                        checkReaderCommand(new String(u.toByteArray(), StandardCharsets.ISO_8859_1));
                        u.reset();
                    }
                    continue;
                }
                if (u.size() == 0 && c != STX) {
                    if (c == ACK || c == NAK)
                        unit(new byte[] { (byte) c });
                    else
                        say("ignored: " + bracket(String.valueOf((char) c)));
                    continue;
                }
                u.write(c);
                byte[] b = u.toByteArray();
                if (b.length >= 3 && b[b.length - 2] == ETX) {   // the LRC after ETX has come
                    u.reset();
                    unit(b);
                }
            }
        } catch (IOException e) {
            if (running)
                say("serial line: " + e);
        }
        say("serial line closed");
    }

    // ------------------------------------------------------------------ check reader (CR600)

    private boolean sensorOn = false;                  // RQ OFF switches it on, RQ ON off
    private String checkRead = null;                   // MICR line of the check read, for RAW

    /** One command from the host: DLE DLE text (CR already cut off). */
    private synchronized void checkReaderCommand(String line) throws IOException {
        received.add(bracket(line));
        String c = line.startsWith("\u0010\u0010") ? line.substring(2).trim() : line.trim();
        String reply = "OK\r";
        if (c.equals("RQ OFF")) {
            sensorOn = true;
            say("document sensor on: type  check MICRLINE");
        } else if (c.equals("RQ ON")) {
            sensorOn = false;
            say("document sensor off");
        } else if (c.equals("CLD")) {
            checkRead = null;
        } else if (c.equals("RAW") && checkRead != null) {
            reply = checkRead + "\r" + reply;        // the raw line, then OK
        } else {
            reply = "YUK\r";
        }
        say("<- " + bracket(line) + "   -> " + bracket(reply));
        write(reply.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * A check passes the reader: status 0 (read well, US check), transit, account and serial
     * number taken from the MICR line, e.g. "t011000015t 123456789o 1001" (personal check) or
     * "o001001o t011000015t 123456789o" (business check, serial number in the auxiliary on-us).
     */
    private String insertCheck(String line) {
        if (!checkReader)
            return "not a check reader (start the stand-in with --serial PATH --cr600)";
        if (!sensorOn)
            return "the document sensor is off (the host has not sent RQ OFF)";
        int t1 = line.indexOf('t'), t2 = line.indexOf('t', t1 + 1);
        if (t1 < 0 || t2 < 0)
            return "a MICR line has the routing number between two t symbols: t011000015t 123456789o 1001";
        String transit = line.substring(t1 + 1, t2).replace(" ", "");
        String aux = line.substring(0, t1).replace("o", "").replace(" ", "");
        String rest = line.substring(t2 + 1);
        int o = rest.indexOf('o');
        String account = (o < 0 ? rest : rest.substring(0, o)).replace(" ", "");
        String after = o < 0 ? "" : rest.substring(o + 1).replaceAll("a[0-9]*a", "").trim();
        String serialNo = !aux.isEmpty() ? aux : after.split("\\s+")[0];
        checkRead = line;
        try {
            write(("0" + FS + transit + FS + account + FS + serialNo + "\r").getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            return "write failed: " + e;
        }
        return "check read: transit " + transit + ", account " + account + ", serial number " + serialNo;
    }

    /** One unit from the host (on TCP the length prefix is already taken off): ACK, NAK, or a frame. */
    private void unit(byte[] u) throws IOException {
        if (u.length == 1 && (u[0] == ACK || u[0] == NAK)) {
            acks.offer(u[0]);
            return;
        }
        if (u.length < 3 || u[0] != STX || u[u.length - 2] != ETX) {
            say("ignored: " + bracket(new String(u, StandardCharsets.ISO_8859_1)));
            return;
        }
        if (lrc(u, 1, u.length - 1) != u[u.length - 1]) {
            say("bad LRC, NAK");
            write(prefixed(new byte[] { NAK }));
            return;
        }
        byte[] payload = new byte[u.length - 3];
        System.arraycopy(u, 1, payload, 0, payload.length);
        boolean join = joinAckAndReply;
        if (!join)
            write(prefixed(new byte[] { ACK }));
        List<String> replies = new ArrayList<String>();
        String reply = command(payload, replies);
        say("<- " + bracket(new String(payload, StandardCharsets.ISO_8859_1))
                + (reply == null ? "" : "   -> " + bracket(reply)));
        if (reply != null)
            replies.add(0, reply);
        if (join && replies.isEmpty())
            write(prefixed(new byte[] { ACK }));
        for (int i = 0; i < replies.size(); i++)
            outbox.offer(new Out(replies.get(i).getBytes(StandardCharsets.ISO_8859_1), join && i == 0));
    }

    /** A frame to send; withAck puts the ACK of the host's command in the same write. */
    private static class Out {
        final byte[] payload;
        final boolean withAck;

        Out(byte[] payload, boolean withAck) {
            this.payload = payload;
            this.withAck = withAck;
        }
    }

    private void send(String payload) {
        send(payload.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Queues a frame to go to the host (a single EOT goes bare, not framed). */
    private void send(byte[] payload) {
        outbox.offer(new Out(payload, false));
    }

    /** Sends the queued frames one at a time, each waiting for the host's ACK. */
    private void sendLoop() {
        while (running) {
            try {
                Out o = outbox.poll(1, TimeUnit.SECONDS);
                if (o == null || out == null)
                    continue;
                if (o.payload.length == 1 && o.payload[0] == EOT) {
                    write(prefixed(o.payload));
                    continue;
                }
                byte[] frame = prefixed(frame(o.payload));
                acks.clear();
                if (o.withAck) {
                    byte[] ack = prefixed(new byte[] { ACK });
                    byte[] both = new byte[ack.length + frame.length];
                    System.arraycopy(ack, 0, both, 0, ack.length);
                    System.arraycopy(frame, 0, both, ack.length, frame.length);
                    write(both);
                } else {
                    write(frame);
                }
                for (int tries = 1; tries <= 3; tries++) {
                    Byte a = acks.poll(3, TimeUnit.SECONDS);
                    if (a != null && a == ACK)
                        break;
                    if (tries < 3) {
                        say(a == null ? "no ACK, sending again" : "NAK, sending again");
                        write(frame);
                    } else {
                        say("frame dropped after 3 tries");
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                say("write failed: " + e);
            }
        }
    }

    static byte[] frame(byte[] payload) {
        byte[] f = new byte[payload.length + 3];
        f[0] = STX;
        System.arraycopy(payload, 0, f, 1, payload.length);
        f[f.length - 2] = ETX;
        f[f.length - 1] = lrc(f, 1, f.length - 1);
        return f;
    }

    static byte lrc(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++)
            x ^= b[i];
        return x;
    }

    /** The 2-byte length prefix of TCP; a serial line has none. */
    byte[] prefixed(byte[] b) {
        if (serial)
            return b;
        byte[] p = new byte[b.length + 2];
        p[0] = (byte) (b.length >> 8);
        p[1] = (byte) b.length;
        System.arraycopy(b, 0, p, 2, b.length);
        return p;
    }

    private void write(byte[] b) throws IOException {
        OutputStream o = out;
        if (o == null)
            throw new IOException("no host connected");
        synchronized (writeLock) {
            o.write(b);
            o.flush();
        }
    }

    static String bracket(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == FS)
                sb.append("<FS>");
            else if (c == RS)
                sb.append("<RS>");
            else if (c < 0x20 || c >= 0x7F)
                sb.append(String.format("<%02X>", (int) c));
            else
                sb.append(c);
        }
        return sb.length() > 200 ? sb.substring(0, 200) + "..." : sb.toString();
    }

    private static void say(String s) {
        if (!s.isEmpty())
            System.out.println("[terminal] " + s);
    }

    public static void main(String[] args) throws IOException {
        List<String> a = new ArrayList<String>(java.util.Arrays.asList(args));
        boolean cr600 = a.remove("--cr600");
        int s = a.indexOf("--serial");
        TerminalStandIn t;
        if (s >= 0 && s + 1 < a.size()) {
            t = new TerminalStandIn(a.get(s + 1), cr600);
            say((cr600 ? "check reader (CR600)" : "terminal") + " stand-in on serial line " + a.get(s + 1)
                    + "; type help");
        } else {
            int port = a.size() > 0 ? Integer.parseInt(a.get(0)) : 9700;
            t = new TerminalStandIn(port);
            say("terminal stand-in listening on 127.0.0.1:" + t.getPort() + "; type help");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (line.trim().equals("quit"))
                break;
            say(t.perform(line));
        }
        t.close();
    }
}
