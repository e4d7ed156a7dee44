/*
 * Drives the real AdBlockVpnService under Robolectric through packets. The helpers build raw IPv4
 * packets with UDP, TCP, DNS and TLS ClientHello payloads, and send writes them to the device end
 * of the tun channel. receive splits the service's replies back out by IPv4 total length so they
 * can be checked at fixed byte offsets. start() opens a local UDP resolver, points "upstream_dns"
 * at it and then starts the service, so every forwarded query lands in resolve(); echo servers are
 * opened per test on daemon threads. Results are checked on the packets, in the "adblock"
 * preferences and in the broadcasts the shadow application records.
 */
package com.jalvatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalvatra.host.ShadowTunBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Jobs 10-18: the service runs from ACTION_START on the tun stand-in; packets are written to the
 * device end and the answers read back from it. Upstream DNS is a resolver on 127.0.0.1:53.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockVpnServiceTest {
    /**
     * CLIENT is the source of every packet built here and DNS the address queries go to; replies
     * are expected back with these two swapped.
     */
    private static final byte[] CLIENT = {10, 0, 0, 2}, DNS = {10, 0, 0, 1};
    /**
     * AD_SERVER is the only address the resolver hands out, so it marks an answer that came from
     * upstream rather than a block.
     */
    private static final byte[] LOOPBACK = {127, 0, 0, 1}, AD_SERVER = {127, 0, 0, 2};
    /**
     * Bits of the TCP flags byte, OR-ed together as in SYN | ACK = 18 and compared whole by
     * expect.
     */
    private static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names the resolver thread has answered; it is written on that thread and read on the test
     * thread, hence a thread-safe list.
     */
    private final List<String> resolved = new CopyOnWriteArrayList<>();
    /**
     * Bytes read from the tun so far; the channel is a byte stream, so receive keeps any bytes
     * past one packet here for the next call.
     */
    private final ByteBuffer fromTun = ByteBuffer.allocate(1 << 17);
    private DatagramSocket resolver;
    private ServiceController<AdBlockVpnService> controller;
    private SocketChannel tun;

    @Before
    public void start() throws Exception {
        // The resolver is bound before the service starts, so no forwarded query finds the port
        // closed.
        resolver = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53));
        serve(this::resolve);
        // Set before the service is created so that it forwards to the resolver above; commit
        // writes it before returning.
        prefs().edit().putString("upstream_dns", "127.0.0.1").commit();
        controller = Robolectric.buildService(AdBlockVpnService.class,
                new Intent(AdBlockVpnService.ACTION_START)).create().startCommand(0, 1);
        tun = ShadowTunBuilder.device();
        // Non-blocking, so receive can poll against a deadline instead of hanging on an empty
        // channel.
        tun.configureBlocking(false);
    }

    @After
    public void stop() {
        controller.destroy();
        // Closing the socket makes the resolver thread's receive throw, which serve swallows, and
        // that ends the thread.
        resolver.close();
    }

    @Test
    public void startRunsInForegroundOnTheTunAndStopClosesIt() throws Exception {
        AdBlockVpnService service = controller.get();
        // The start must create the "adblock" channel and a foreground notification whose tap
        // opens MainActivity.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("adblock"));
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
        send(query(7, "ads.yahoo.com"));
        // An answer here shows the loop is reading the tun before the stop is tried.
        assertNotNull(receive(3000));
        // A null intent is accepted and gets START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));

        service.onStartCommand(new Intent(AdBlockVpnService.ACTION_STOP), 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The loop is stopped and the tun closed: a packet that reaches the old reader gets no answer.
        send(query(8, "ads.yahoo.com"));
        // Polls for up to three seconds: read gives 0 while the channel is merely empty and -1
        // once the service's end is closed.
        long end = System.currentTimeMillis() + 3000;
        int read = 0;
        while (read != -1 && System.currentTimeMillis() < end) {
            read = tun.read(ByteBuffer.allocate(64));
            Thread.sleep(10);
        }
        assertEquals(-1, read);
    }

    @Test
    public void startWhileRunningMovesToTheNewTunAndTheOldLoopEnds() throws Exception {
        send(query(3, "example.org"));
        // Offset 28 is the DNS id, past 20 bytes of IPv4 header and 8 of UDP header.
        assertEquals(3, receive(3000).getShort(28));
        SocketChannel old = tun;
        // A second ACTION_START while running; the service then hands out a new device end, which
        // is fetched and made non-blocking like the first.
        controller.startCommand(0, 2);
        tun = ShadowTunBuilder.device();
        tun.configureBlocking(false);
        // A packet left on the old device wakes the old loop, which then ends on its closed tun.
        old.write(ByteBuffer.wrap(query(4, "example.org")));
        // The answer to the query written on the old device must come back on the new one.
        assertEquals(4, receive(3000).getShort(28));
        send(query(5, "example.org"));
        assertEquals(5, receive(3000).getShort(28));
        // No loop may have logged a message starting with "loop:" under the service's tag.
        assertTrue(ShadowLog.getLogsForTag("AdBlockVPN").stream().noneMatch(l -> l.msg.startsWith("loop:")));
    }

    @Test
    public void blockedQueryGetsZeroAddressIsCountedAndItsAddressesAreDropped() throws Exception {
        send(query(0x1234, "ads.yahoo.com"));
        ByteBuffer answer = receive(3000);
        assertEquals(53, answer.getShort(20));
        // Port 40000 reads back as a negative short, so it is masked to its unsigned value.
        assertEquals(40000, answer.getShort(22) & 0xFFFF);
        assertEquals(0x1234, answer.getShort(28));
        // Offset 34 is the DNS answer count (28 + 6): one record, whose 4-byte address at the end
        // of the packet is all zeros.
        assertEquals(1, answer.getShort(34));
        assertArrayEquals(new byte[4], lastAddress(answer));

        assertEquals(1, prefs().getLong("count", 0));
        assertEquals(1, prefs().getLong("today_count", 0));
        // last_day holds the day number since the epoch: milliseconds divided by 86,400,000.
        assertEquals(System.currentTimeMillis() / 86400000L, prefs().getLong("last_day", 0));
        assertEquals("ads.yahoo.com", prefs().getString("blocked_history", ""));
        Intent update = broadcasts("com.jalvatra.UPDATE").get(0);
        assertEquals(1, update.getLongExtra("count", 0));
        assertEquals("ads.yahoo.com", update.getStringExtra("domain"));

        // The resolver answers with AD_SERVER; once learned, a SYN to it is dropped.
        await(() -> !resolved.isEmpty());
        // The blocked name still reached the resolver; the pause leaves room for its AD_SERVER
        // answer to reach the service before the SYN is sent.
        Thread.sleep(200);
        try (ServerSocket adServer = new ServerSocket(0, 5, InetAddress.getByAddress(AD_SERVER))) {
            send(tcp(41000, AD_SERVER, adServer.getLocalPort(), 1, SYN, new byte[0]));
            // Null means nothing came back within 500 ms, neither a SYN|ACK nor a reset.
            assertNull(receive(500));
        }
    }

    @Test
    public void otherQueryIsAnsweredByTheUpstreamResolver() throws Exception {
        send(query(0x4321, "example.org"));
        ByteBuffer answer = receive(3000);
        // Bytes 12-16 and 16-20 are the IPv4 source and destination: the answer must look as if
        // DNS sent it to CLIENT, not carry the loopback resolver's address.
        assertArrayEquals(DNS, Arrays.copyOfRange(answer.array(), 12, 16));
        assertArrayEquals(CLIENT, Arrays.copyOfRange(answer.array(), 16, 20));
        assertEquals(53, answer.getShort(20));
        assertEquals(40000, answer.getShort(22) & 0xFFFF);
        assertEquals(0x4321, answer.getShort(28));
        assertArrayEquals(AD_SERVER, lastAddress(answer));
        // The list must hold exactly this one name, so the query went upstream once.
        assertEquals(List.of("example.org"), resolved);
        assertEquals(0, prefs().getLong("count", 0));

        // The answer to a query that timed out comes late, and is not taken for the next one's.
        send(query(0x1111, "late.example.org"));
        // The resolver holds the late name's answer and sends it just before the next answer, yet
        // the first packet back must carry 0x2222.
        Thread.sleep(200);
        send(query(0x2222, "example.org"));
        assertEquals(0x2222, receive(6000).getShort(28));
    }

    @Test
    public void pastTheFreeLimitBlockedNamesAreForwardedButPremiumStillBlocks() throws Exception {
        // Yesterday's count does not hold today: the query is blocked and the count starts again.
        long today = System.currentTimeMillis() / 86400000L;
        prefs().edit().putLong("today_count", 100).putLong("last_day", today - 1).commit();
        send(query(0, "ads.yahoo.com"));
        assertArrayEquals(new byte[4], lastAddress(receive(3000)));
        // The day change drops yesterday's 100, so this block makes today_count 1.
        assertEquals(1, prefs().getLong("today_count", 0));

        // Now 100 on the current day: the limit is reached, so the listed name goes upstream and
        // comes back as AD_SERVER.
        prefs().edit().putLong("today_count", 100).putLong("last_day", today).commit();
        send(query(1, "ads.yahoo.com"));
        assertArrayEquals(AD_SERVER, lastAddress(receive(3000)));
        send(query(2, "ads.yahoo.com"));
        assertArrayEquals(AD_SERVER, lastAddress(receive(3000)));
        // Two queries passed the limit, but only one LIMIT_REACHED broadcast was sent.
        assertEquals(1, broadcasts("com.jalvatra.LIMIT_REACHED").size());

        prefs().edit().putBoolean("is_premium", true).commit();
        send(query(3, "ads.yahoo.com"));
        assertArrayEquals(new byte[4], lastAddress(receive(3000)));
        // Premium also holds with the flag off when the expiry is one minute ahead.
        prefs().edit().putBoolean("is_premium", false).putLong("premium_expiry", System.currentTimeMillis() + 60_000).commit();
        send(query(4, "ads.yahoo.com"));
        assertArrayEquals(new byte[4], lastAddress(receive(3000)));
        // 100 plus the two premium blocks makes 102; the two forwarded queries did not count.
        assertEquals(102, prefs().getLong("today_count", 0));
    }

    @Test
    public void blockedServerNameIsResetButAnAllowlistedOneIsRelayed() throws Exception {
        // An echo server on loopback port 443, so a relayed ClientHello comes straight back.
        try (ServerSocket https = new ServerSocket(443, 5, InetAddress.getByAddress(LOOPBACK))) {
            serve(() -> echo(https));
            send(tcp(42001, LOOPBACK, 443, 100, SYN, new byte[0]));
            expect(SYN | ACK);
            byte[] hello = clientHello("doubleclick.youtube.com");
            send(tcp(42001, LOOPBACK, 443, 101, PSH | ACK, hello));
            // The allowlisted name is relayed: the echoed payload equals the ClientHello that was
            // sent.
            assertArrayEquals(hello, payload(expect(PSH | ACK)));

            send(tcp(42002, LOOPBACK, 443, 500, SYN, new byte[0]));
            expect(SYN | ACK);
            byte[] blocked = clientHello("ads.yahoo.com");
            send(tcp(42002, LOOPBACK, 443, 501, PSH | ACK, blocked));
            // The reset acknowledges every client byte, seq 501 plus the hello length: a 13-byte
            // name gives a 74-byte hello, so the ack is 575.
            assertEquals(501 + blocked.length, expect(RST | ACK).getInt(28));
            // The RST is written before the block is counted.
            await(() -> prefs().getLong("count", 0) == 1);
            // The history holds the server name taken from the ClientHello.
            assertEquals("ads.yahoo.com", prefs().getString("blocked_history", ""));
        }
    }

    @Test
    public void dnsOverTlsAndHttpsToPublicResolversAreReset() throws Exception {
        send(tcp(43001, LOOPBACK, 853, 500, SYN, new byte[0]));
        // Port 853 is reset at the SYN; the ack is seq 500 + 1, since a SYN takes one sequence
        // number.
        assertEquals(501, expect(RST | ACK).getInt(28));
        send(tcp(43002, new byte[]{1, 1, 1, 1}, 443, 700, SYN, new byte[0]));
        // Port 443 at a public resolver address is reset the same way, with ack 700 + 1.
        assertEquals(701, expect(RST | ACK).getInt(28));
    }

    @Test
    public void tcpIsRelayedUntilEitherSideEndsIt() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByAddress(LOOPBACK))) {
            serve(() -> echo(server));
            int port = server.getLocalPort();
            send(tcp(44001, LOOPBACK, port, 1000, SYN, new byte[0]));
            ByteBuffer synAck = expect(SYN | ACK);
            // The SYN|ACK acknowledges seq 1000 + 1.
            assertEquals(1001, synAck.getInt(28));
            send(tcp(44001, LOOPBACK, port, 1001, PSH | ACK, "hello".getBytes()));
            assertArrayEquals("hello".getBytes(), payload(expect(PSH | ACK)));
            // The echo server closes after echoing, so a FIN|ACK follows; its seq is the SYN|ACK's
            // plus 1 for the SYN and 5 for "hello".
            assertEquals(synAck.getInt(24) + 6, expect(FIN | ACK).getInt(24));

            // A repeated SYN replaces the session; the end of the replaced one leaves the new one.
            send(tcp(44010, LOOPBACK, port, 1, SYN, new byte[0]));
            expect(SYN | ACK);
            send(tcp(44010, LOOPBACK, port, 1, SYN, new byte[0]));
            expect(SYN | ACK);
            // The pause lets the replaced session wind down before data is sent on the new one.
            Thread.sleep(100);
            send(tcp(44010, LOOPBACK, port, 2, PSH | ACK, "again".getBytes()));
            // Data at seq 2 is echoed on the new session, so ending the old one did not remove it.
            assertArrayEquals("again".getBytes(), payload(expect(PSH | ACK)));

            // A client FIN is acknowledged and ends the session; a bare 40-byte RST ends it too.
            for (int flag : new int[]{FIN | ACK, RST}) {
                // Source ports differ per case: 44019 for FIN|ACK and 44006 for RST.
                int sport = 44002 + flag;
                send(tcp(sport, LOOPBACK, port, 1, SYN, new byte[0]));
                expect(SYN | ACK);
                byte[] end = tcp(sport, LOOPBACK, port, 2, flag, new byte[0]);
                // The RST is cut to 40 bytes, dropping the 12 option bytes: total length 40, and
                // data offset byte 0x50 for five words of TCP header.
                if (flag == RST) end = ByteBuffer.wrap(Arrays.copyOf(end, 40)).putShort(2, (short) 40).put(32, (byte) 0x50).array();
                send(end);
                // The FIN is acknowledged with 2 + 1 = 3; a RST gets no answer.
                if (flag != RST) assertEquals(3, expect(ACK).getInt(28));
                Thread.sleep(100);
                send(tcp(sport, LOOPBACK, port, 3, PSH | ACK, "late".getBytes()));
                // Data sent after the end finds no session and is reset.
                expect(RST | ACK);
            }
        }
    }

    @Test
    public void udpIsRelayedBothWays() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getByAddress(LOOPBACK))) {
            serve(() -> {
                DatagramPacket p = new DatagramPacket(new byte[512], 512);
                echo.receive(p);
                echo.send(p);
            });
            // Sent from CLIENT port 5555 to the echo socket.
            send(udp(CLIENT, 5555, LOOPBACK, echo.getLocalPort(), "ping".getBytes()));
            ByteBuffer back = receive(3000);
            assertArrayEquals(LOOPBACK, Arrays.copyOfRange(back.array(), 12, 16));
            assertArrayEquals(CLIENT, Arrays.copyOfRange(back.array(), 16, 20));
            // The echo port may exceed 32767, so it is masked; 5555 fits a signed short as it is.
            assertEquals(echo.getLocalPort(), back.getShort(20) & 0xFFFF);
            assertEquals(5555, back.getShort(22));
            // The payload starts at 28, after 20 bytes of IPv4 and 8 of UDP header.
            assertArrayEquals("ping".getBytes(), Arrays.copyOfRange(back.array(), 28, back.limit()));
        }
    }

    @Test
    public void ipv6AndOtherVersionsAreDropped() throws Exception {
        for (int version : new int[]{6, 5}) {
            byte[] packet = query(9, "ads.yahoo.com");
            // Keeps the 5-word header length and replaces only the version nibble, e.g. 6 gives
            // 0x65.
            packet[0] = (byte) (version << 4 | 5);
            send(packet);
            // Neither version gets any reply within 300 ms.
            assertNull(receive(300));
        }
        send(query(9, "ads.yahoo.com"));
        // A normal query afterwards is still answered, so dropping those packets did not stop the
        // loop.
        assertNotNull(receive(3000));
    }

    // === The test's resolver and servers ===

    private interface Job {
        void run() throws Exception;
    }

    /**
     * Runs a job on a daemon thread so it never keeps the JVM alive; an exception, such as one
     * from a closed socket, ends it silently.
     */
    private static void serve(Job job) {
        Thread t = new Thread(() -> {
            try { job.run(); } catch (Exception ignored) { }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Answers every A query with AD_SERVER, under the query's own id and question; the answer to
     * a "late." name is held back until the next query comes.
     */
    private void resolve() throws IOException {
        // One 512-byte buffer is reused for every query; each answer is copied into its own array
        // before the next receive.
        byte[] buf = new byte[512];
        DatagramPacket held = null;
        while (true) {
            DatagramPacket q = new DatagramPacket(buf, buf.length);
            resolver.receive(q);
            StringBuilder name = new StringBuilder();
            int end = 12;
            // Reads length-prefixed labels from offset 12 up to the zero byte; for example.org the
            // labels at 12 and 20 leave end at 24.
            for (; buf[end] != 0; end += buf[end] + 1) {
                name.append(name.length() > 0 ? "." : "").append(new String(buf, end + 1, buf[end]));
            }
            // The answer copies the header and question, end + 5 bytes (zero byte, type, class),
            // and leaves 16 bytes for the record: 24 + 21 = 45 bytes for example.org.
            ByteBuffer a = ByteBuffer.allocate(end + 21).put(buf, 0, end + 5);
            // Marks the message as a response and sets the answer count at offset 6 to 1.
            a.putShort(2, (short) 0x8180).putShort(6, (short) 1);
            // The record: a name pointer back to the question at offset 12, type A, class IN, a
            // 60-second TTL and the 4 bytes of AD_SERVER.
            a.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(AD_SERVER);
            resolved.add(name.toString());
            DatagramPacket answer = new DatagramPacket(a.array(), a.capacity(), q.getSocketAddress());
            if (name.toString().startsWith("late.")) {
                held = answer;
                continue;
            }
            // A held answer goes out just before the next answer and is then cleared.
            if (held != null) resolver.send(held);
            held = null;
            resolver.send(answer);
        }
    }

    /** Each connection gets back what it sends first, then the server closes it. */
    private static void echo(ServerSocket server) throws IOException {
        // Each connection is closed after its first read, so the service sees the server end it.
        while (true) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buf = new byte[4096];
                int n = in.read(buf);
                // A connection that ends without data is closed with no reply.
                if (n > 0) out.write(buf, 0, n);
            }
        }
    }

    // === Packets on the tun ===

    private void send(byte[] packet) throws IOException {
        // The channel is non-blocking, so one write may take only part of the packet; the loop
        // repeats until all of it is written.
        ByteBuffer b = ByteBuffer.wrap(packet);
        while (b.hasRemaining()) tun.write(b);
    }

    /** The next packet that the service writes, split off by its IPv4 total length; null if none comes. */
    private ByteBuffer receive(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Needs 4 bytes before the total length at offset 2 can be read, then that many bytes in
        // all.
        while (fromTun.position() < 4 || fromTun.position() < (fromTun.getShort(2) & 0xFFFF)) {
            if (System.currentTimeMillis() > end) return null;
            // 0 for an empty channel and -1 for a closed one both lead to a short sleep until the
            // deadline.
            if (tun.read(fromTun) <= 0) Thread.sleep(5);
        }
        byte[] packet = new byte[fromTun.getShort(2) & 0xFFFF];
        fromTun.flip();
        fromTun.get(packet);
        // compact moves any bytes past this packet to the start of the buffer for the next call.
        fromTun.compact();
        return ByteBuffer.wrap(packet);
    }

    /** The next TCP segment with exactly these flags, skipping others. */
    private ByteBuffer expect(int flags) throws Exception {
        // Each wait has its own three-second deadline, so the search fails only after three
        // seconds pass with no packet at all.
        for (ByteBuffer p = receive(3000); p != null; p = receive(3000)) {
            // Byte 9 is the IPv4 protocol (6 for TCP) and byte 33 the TCP flags; the flags must
            // match exactly, so a bare ACK does not match PSH|ACK.
            if (p.get(9) == 6 && p.get(33) == flags) return p;
        }
        throw new AssertionError("no segment with flags " + flags);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails with "timed out" after three seconds.
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static byte[] payload(ByteBuffer segment) {
        // Data starts at byte 40, past 20 bytes of IPv4 header and a 20-byte TCP header with no
        // options.
        return Arrays.copyOfRange(segment.array(), 40, segment.limit());
    }

    private static byte[] lastAddress(ByteBuffer answer) {
        // The last 4 bytes, which in these replies hold the address of the final answer record.
        return Arrays.copyOfRange(answer.array(), answer.limit() - 4, answer.limit());
    }

    private static byte[] ipv4(int protocol, byte[] src, byte[] dst, byte[] transport) {
        ByteBuffer p = ByteBuffer.allocate(20 + transport.length);
        // Version 4 with a 5-word header, total length 20 + transport, zero id and fragment
        // fields, TTL 64 and a zero checksum.
        p.put((byte) 0x45).put((byte) 0).putShort((short) p.capacity()).putInt(0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).put(src).put(dst).put(transport);
        return p.array();
    }

    private static byte[] udp(byte[] src, int sport, byte[] dst, int dport, byte[] data) {
        // The UDP length covers the 8-byte header plus the data; the checksum is left 0.
        ByteBuffer u = ByteBuffer.allocate(8 + data.length).putShort((short) sport).putShort((short) dport)
                .putShort((short) (8 + data.length)).putShort((short) 0).put(data);
        return ipv4(17, src, dst, u.array());
    }

    /**
     * Segments from CLIENT with a 32-byte TCP header: ports, seq, ack 0, data offset byte 0x80 (8
     * words), flags, window 65535, zero checksum and urgent pointer, then 12 option bytes.
     */
    private static byte[] tcp(int sport, byte[] dst, int dport, long seq, int flags, byte[] data) {
        // Each segment carries the timestamps option, as a Linux client's do.
        ByteBuffer t = ByteBuffer.allocate(32 + data.length).putShort((short) sport).putShort((short) dport)
                .putInt((int) seq).putInt(0).put((byte) 0x80).put((byte) flags).putShort((short) 65535).putInt(0)
                .putInt(0x0101080A).putLong(0).put(data);
        return ipv4(6, CLIENT, dst, t.array());
    }

    private static byte[] query(int id, String name) {
        // Header: the id, flags 0x0100, one question, and zero in the other three counts.
        ByteBuffer d = ByteBuffer.allocate(512).putShort((short) id).putShort((short) 0x0100)
                .putShort((short) 1).putShort((short) 0).putInt(0);
        // Each label gets a length byte; example.org gives a 29-byte DNS message and a 57-byte
        // packet.
        for (String label : name.split("\\.")) d.put((byte) label.length()).put(label.getBytes());
        d.put((byte) 0).putShort((short) 1).putShort((short) 1);
        // Trimmed to what was written, then sent from CLIENT port 40000 to DNS port 53.
        return udp(CLIENT, 40000, DNS, 53, Arrays.copyOf(d.array(), d.position()));
    }

    /** A TLS ClientHello whose only extension is server_name. */
    private static byte[] clientHello(String host) {
        byte[] name = host.getBytes();
        // server_name extension: type 0, lengths 5 + n and 3 + n, name type 0, then the n name
        // bytes, 9 + n bytes in all.
        ByteBuffer ext = ByteBuffer.allocate(9 + name.length).putShort((short) 0).putShort((short) (5 + name.length))
                .putShort((short) (3 + name.length)).put((byte) 0).putShort((short) name.length).put(name);
        // Body: version, 32 zero random bytes, empty session id, one cipher suite, one compression
        // method and the extensions, 43 bytes plus the extension.
        ByteBuffer body = ByteBuffer.allocate(43 + ext.capacity()).putShort((short) 0x0303).put(new byte[32])
                .put((byte) 0).putShort((short) 2).putShort((short) 0x1301).put((byte) 1).put((byte) 0)
                .putShort((short) ext.capacity()).put(ext.array());
        // Record header with the handshake content type, then the 4-byte handshake header (type 1,
        // 3-byte length); an 11-byte name gives 20, 63 and 72 bytes.
        return ByteBuffer.allocate(9 + body.capacity()).put((byte) 0x16).putShort((short) 0x0301)
                .putShort((short) (4 + body.capacity())).putInt(0x01000000 | body.capacity()).put(body.array()).array();
    }

    private SharedPreferences prefs() {
        // The same "adblock" file MainActivity reads, so the tests set and check the service's
        // state through it.
        return app.getSharedPreferences("adblock", Context.MODE_PRIVATE);
    }

    private List<Intent> broadcasts(String action) {
        // Every broadcast the app has sent, in order, filtered to one action.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }
}
