package com.jalvatra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdBlockVpnService extends VpnService {
    private static final String TAG = "AdBlockVPN";
    public static final String ACTION_START = "START", ACTION_STOP = "STOP", EXTRA_DOMAIN = "domain";
    /**
     * CH is both the notification channel id and the SharedPreferences file name; the two resolver
     * addresses are the default upstream and are also refused on port 443 in handleTcp.
     */
    private static final String CH = "adblock", UPSTREAM_DNS = "94.140.14.14", UPSTREAM_DNS2 = "94.140.15.15";

    /**
     * running is volatile because mainLoop, tcpProxy and UdpRelay threads read it while halt
     * clears it from the service thread.
     */
    private ParcelFileDescriptor tun; private volatile boolean running = false; private Thread mainThread;
    private FileOutputStream tunOut; private ExecutorService workers; private DatagramSocket dnsSocket;
    /**
     * count is the all-time block total, reloaded from prefs in boot and raised only in
     * broadcastBlock.
     */
    private volatile long count = 0; private DnsFilter filter; private SharedPreferences prefs;
    /**
     * Dotted IPv4 strings learned from answers to blocked queries; a concurrent set because pool
     * threads add to it while mainLoop reads it.
     */
    private final Set<String> blockedIps = ConcurrentHashMap.newKeySet();
    /**
     * TCP sessions keyed only by the client's source port, shared by handleTcp on the main loop
     * thread and the pool thread running tcpProxy for that session.
     */
    private final ConcurrentHashMap<Integer, TcpSession> tcpSessions = new ConcurrentHashMap<>();
    private UdpRelay udpRelay;

    @Override public void onCreate() { super.onCreate(); filter = new DnsFilter(this); prefs = getSharedPreferences(CH, MODE_PRIVATE); }

    /**
     * A null intent, as on a restart by the system, does nothing and asks not to be restarted
     * again; STOP tears down and stops; START posts the foreground notification before boot. Other
     * actions fall through to START_STICKY without any change.
     */
    @Override public int onStartCommand(Intent i, int f, int id) {
        if (i == null) return START_NOT_STICKY;
        if (ACTION_STOP.equals(i.getAction())) { halt(); stopSelf(); return START_NOT_STICKY; }
        if (ACTION_START.equals(i.getAction())) { makeChannel(); startForeground(1, buildNote()); boot(); }
        return START_STICKY;
    }

    /**
     * halt runs first so a repeated START closes the old tun, threads and sockets before new ones
     * are made.
     */
    private void boot() {
        halt(); count = prefs().getLong("count", 0);
        try {
            // Both routes are default routes, so all IPv4 and IPv6 traffic of other apps enters
            // the tunnel, though mainLoop handles only IPv4. The DNS server set here makes apps
            // send their queries into the tunnel, where handleDns answers them; setBlocking(true)
            // makes reads in mainLoop wait for a packet.
            VpnService.Builder b = new VpnService.Builder().setSession("AdBlocker")
                .addAddress("10.0.0.2", 32).addRoute("0.0.0.0", 0)
                .addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128).addRoute("::", 0)
                .addDnsServer(UPSTREAM_DNS).setMtu(1500).setBlocking(true);
            // Keep this app's own traffic out of the tunnel
            try { b.addDisallowedApplication(getPackageName()); } catch (Exception ignored) {}
            // establish returns null when the app does not hold VPN permission, and the service
            // then stops with nothing started.
            tun = b.establish(); if (tun == null) { stopSelf(); return; }
            tunOut = new FileOutputStream(tun.getFileDescriptor());
            workers = Executors.newCachedThreadPool();
            // protect keeps this socket's packets out of the tunnel, otherwise forwarded queries
            // would come back into mainLoop; the 3 s timeout bounds how long handleDns holds this
            // socket's lock.
            dnsSocket = new DatagramSocket(); protect(dnsSocket); dnsSocket.setSoTimeout(3000);
            udpRelay = new UdpRelay(); new Thread(udpRelay, "UdpRelay").start();
            // running must be true before the thread starts, or mainLoop exits at once.
            running = true; mainThread = new Thread(this::mainLoop, "vpn-main"); mainThread.start();
            Log.i(TAG, "VPN started");
        } catch (Exception e) { Log.e(TAG, "boot: " + e.getMessage()); stopSelf(); }
    }

    private void mainLoop() {
        byte[] buf = new byte[32767];
        FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        // halt() interrupts this thread, so a loop replaced by a new start ends here too.
        while (running && !Thread.currentThread().isInterrupted()) {
            try {
                // The IP version is the high nibble of byte 0: 0x45 gives 4 and 0x60 gives 6;
                // packets other than IPv4 are read and discarded.
                int n = in.read(buf); if (n <= 0) { Thread.sleep(5); continue; }
                int ver = (buf[0] & 0xFF) >> 4; if (ver != 4) continue;
                // Packets of 20 bytes or fewer carry no transport header and are skipped. Header
                // length is the low nibble times four, so 0x45 gives 20 and 0x46 gives 24; byte 9
                // is the protocol, 17 for UDP and 6 for TCP.
                if (n <= 20) continue; int proto = buf[9] & 0xFF; int ihl = (buf[0] & 0x0F) * 4;
                // DNS queries always pass; everything else is checked against learned ad-server addresses
                if (proto != 17 || (n > ihl + 8 && readU16(buf, ihl + 2) != 53)) {
                    String ipKey = (buf[16] & 0xFF) + "." + (buf[17] & 0xFF) + "." + (buf[18] & 0xFF) + "." + (buf[19] & 0xFF);
                    if (blockedIps.contains(ipKey)) continue; // Drop subsequent packets to learned ad IPs
                }
                // The packet is copied because buf is reused by the next read while a worker may
                // still be handling this one.
                byte[] pkt = new byte[n]; System.arraycopy(buf, 0, pkt, 0, n);
                // UDP goes to the pool since handleDns can wait seconds on the resolver; TCP is
                // handled on this thread, so segments of one connection are processed in arrival
                // order.
                if (proto == 17 && n > ihl + 8) workers.execute(() -> handleUdp(pkt, n, ihl));
                else if (proto == 6 && n >= ihl + 20) handleTcp(pkt, n, ihl);
            } catch (InterruptedException ignored) { break; }
            catch (Exception e) { if (running) Log.w(TAG, "loop: " + e.getMessage()); }
        }
        try { in.close(); } catch (Exception ignored) {}
    }

    /**
     * Port 53 with at least a 12-byte DNS header goes to handleDns; any other port except 443 goes
     * through UdpRelay, and UDP to port 443 is not relayed.
     */
    private void handleUdp(byte[] buf, int n, int ihl) {
        try {
            // udpDL is the payload length after the 8-byte UDP header; a 60-byte packet with ihl
            // 20 gives 32.
            int dPort = readU16(buf, ihl + 2); int udpDL = n - (ihl + 8);
            if (udpDL <= 0) return;
            if (dPort == 53 && udpDL >= 12) { handleDns(buf, n, ihl, ihl + 8, udpDL); }
            else if (dPort != 443 && udpRelay != null) udpRelay.send(buf, ihl, ihl + 8, udpDL, dPort);
        } catch (Exception e) { Log.w(TAG, "udp: " + e.getMessage()); }
    }

    /**
     * doff is where the DNS message starts and dl its length. A blocked name gets a synthetic
     * answer written to the tun and is then resolved separately only to learn its addresses; an
     * allowed name, or a blocked one over the daily limit, is forwarded upstream and the real
     * answer relayed back.
     */
    private void handleDns(byte[] buf, int n, int ihl, int doff, int dl) {
        try {
            String domain = parseDomain(buf, doff);
            boolean blocked = false;
            // parseDomain returns null for a question it cannot read, and such queries are
            // forwarded unfiltered.
            if (domain != null && filter.shouldBlock(domain)) {
                boolean premium = isPremium();
                if (premium) {
                    broadcastBlock(domain);
                    byte[] resp = dnsBlockResponse(buf, n, ihl, doff, dl);
                    if (resp != null) writeTun(resp);
                    Log.d(TAG, "BLOCKED " + domain + " #" + count);
                    blocked = true;
                } else {
                    // A count from an earlier day does not hold today.
                    long today = todayCount();
                    // Non-premium users get 100 blocks per UTC day; the 101st blocked name that
                    // day and all after it are forwarded instead.
                    if (today < 100) {
                        broadcastBlock(domain);
                        byte[] resp = dnsBlockResponse(buf, n, ihl, doff, dl);
                        if (resp != null) writeTun(resp);
                        Log.d(TAG, "BLOCKED " + domain + " #" + count);
                        blocked = true;
                    } else {
                        // sendLimitBroadcast sends at most one notice per hour, so calling it on
                        // every query over the limit stays quiet.
                        sendLimitBroadcast();
                        // Fall through to forward the query so the user isn't blocked
                    }
                }
            }
            // query is the bare DNS message without IP and UDP headers, since a DatagramSocket
            // sends payload only; at most 4096 bytes of an upstream reply are read.
            byte[] query = copyOf(buf, doff, dl); byte[] r = new byte[4096];
            DatagramPacket rp = new DatagramPacket(r, r.length);
            if (blocked) {
                // Resolve the blocked name on a separate socket only to learn its ad-server addresses
                DatagramSocket sock = null;
                try {
                    sock = new DatagramSocket();
                    protect(sock);
                    sock.setSoTimeout(2000);
                    // The blocked answer has already been written, so a timeout or failure here
                    // only means no addresses are learned.
                    sock.send(new DatagramPacket(query, query.length, InetAddress.getByName(upstreamDns()), 53));
                    sock.receive(rp);
                    sock.close();
                    // Only rp.getLength() bytes of r hold the reply, so that length bounds the
                    // parse.
                    learnIpsFromDnsResponse(r, rp.getLength());
                } catch (Exception ignored) {
                    if (sock != null) sock.close();
                }
                return;
            }
            // Forward to the upstream resolver and relay its answer
            synchronized (dnsSocket) {
                // One shared socket serves all pool threads, so send and receive are held under
                // its lock together; otherwise one thread could take another's reply.
                dnsSocket.send(new DatagramPacket(query, query.length, InetAddress.getByName(upstreamDns()), 53));
                // A late reply to an earlier query that timed out is skipped by its ID.
                do dnsSocket.receive(rp); while (r[0] != query[0] || r[1] != query[1]);
            }
            // udpReply wraps the reply in IPv4 and UDP headers addressed back to the querying app.
            byte[] resp2 = udpReply(buf, ihl, r, rp.getLength()); if (resp2 != null) writeTun(resp2);
        } catch (Exception e) { Log.w(TAG, "dns: " + e.getMessage()); }
    }

    /**
     * Builds an IPv4/UDP packet with a 20-byte header and no options, 28 + len bytes in all; len
     * 100 gives 128, stored big-endian in bytes 2 and 3.
     */
    private byte[] buildUdpPkt(byte[] srcIp, byte[] dstIp, int srcPort, int dstPort, byte[] buf, int off, int len) {
        byte[] p = new byte[20 + 8 + len];
        // 0x45 is version 4 with a five-word header; TTL 64, protocol 17.
        p[0] = (byte) 0x45; p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length; p[8] = 64; p[9] = 17;
        System.arraycopy(srcIp, 0, p, 12, 4); System.arraycopy(dstIp, 0, p, 16, 4);
        // The header checksum is computed with its own field zeroed, then stored high byte first.
        p[10] = 0; p[11] = 0; int ck = ipChecksum(p, 20); p[10] = (byte) (ck >> 8); p[11] = (byte) ck;
        p[20] = (byte) (srcPort >> 8); p[21] = (byte) srcPort;
        p[22] = (byte) (dstPort >> 8); p[23] = (byte) dstPort;
        // The UDP length covers header and data, 8 + len; a zero UDP checksum means none was
        // computed, which IPv4 allows.
        p[24] = (byte) ((8 + len) >> 8); p[25] = (byte) (8 + len); p[26] = 0; p[27] = 0;
        System.arraycopy(buf, off, p, 28, len); return p;
    }

    /**
     * Acts as the far end of each client connection, keeping one session per client source port;
     * the real connection to the server is opened in tcpProxy.
     */
    private void handleTcp(byte[] buf, int n, int ihl) {
        try {
            int sport = readU16(buf, ihl); int dport = readU16(buf, ihl + 2);
            long seq = readU32(buf, ihl + 4); long ackNum = readU32(buf, ihl + 8);
            // Data offset is the high nibble of TCP byte 12 times four: 0x50 gives 20, 0x80 gives
            // 32 with options. Flag bits are FIN 1, SYN 2, RST 4 and ACK 16.
            int hl = ((buf[ihl + 12] & 0xF0) >> 4) * 4; int flags = buf[ihl + 13] & 0xFF;
            // doff is where the payload starts in the packet; dlen is 0 for a bare SYN or ACK.
            int doff = ihl + hl; int dlen = n - doff;
            boolean syn = (flags & 2) != 0, fin = (flags & 1) != 0, rst = (flags & 4) != 0, ack = (flags & 16) != 0;
            byte[] srcIp4 = copyOf(buf, 12, 4), dstIp4 = copyOf(buf, 16, 4);

            // A client RST ends the session and closes its socket with no reply.
            if (rst) { TcpSession s = tcpSessions.remove(sport); if (s != null) s.close(); return; }
            if (syn && !ack) {
                // Refuse DNS-over-TLS connections with a RST
                if (dport == 853) {
                    // Flags 0x14 are RST plus ACK; acknowledging seq+1 accounts for the SYN, and
                    // addresses and ports are swapped so the packet comes from the server's side.
                    byte[] rstPkt = buildTcpPkt(dstIp4, srcIp4, dport, sport, 0, seq+1, (byte)0x14, null, 0, 0);
                    if (rstPkt != null) writeTun(rstPkt);
                    return;
                }
                // Refuse HTTPS connections to well-known public DNS resolvers (DoH bypass)
                if (dport == 443) {
                    String dstIpStr = (dstIp4[0]&0xFF)+"."+(dstIp4[1]&0xFF)+"."+(dstIp4[2]&0xFF)+"."+(dstIp4[3]&0xFF);
                    // Compared as dotted strings; on a match the SYN gets a RST instead of a
                    // session, so the client falls back to plain DNS, which handleDns filters.
                    if (dstIpStr.equals("8.8.8.8") || dstIpStr.equals("8.8.4.4")
                        || dstIpStr.equals("1.1.1.1") || dstIpStr.equals("1.0.0.1")
                        || dstIpStr.equals("9.9.9.9") || dstIpStr.equals("149.112.112.112")
                        || dstIpStr.equals("208.67.222.222") || dstIpStr.equals("208.67.220.220")
                        || dstIpStr.equals(UPSTREAM_DNS) || dstIpStr.equals(UPSTREAM_DNS2)) {
                        // RST to kill DoH connection attempt
                        byte[] rstPkt = buildTcpPkt(dstIp4, srcIp4, dport, sport, 0, seq+1, (byte)0x14, null, 0, 0);
                        if (rstPkt != null) writeTun(rstPkt);
                        Log.d(TAG, "Blocked DoH to " + dstIpStr);
                        return;
                    }
                }
                // A new SYN on a port still held replaces the old session and closes its socket.
                TcpSession old = tcpSessions.remove(sport); if (old != null) old.close();
                // protect keeps the outgoing socket off the tunnel; a read idle for 30 s throws,
                // which ends tcpProxy through its catch and finally.
                Socket sock = new Socket(); protect(sock); sock.setTcpNoDelay(true); sock.setSoTimeout(30000);
                TcpSession s = new TcpSession(sock, sport, dport, srcIp4, dstIp4, seq);
                // The session is registered before tcpProxy connects, so segments arriving
                // meanwhile find it.
                tcpSessions.put(sport, s); workers.execute(() -> tcpProxy(s));
            } else {
                // Only the first data on a connection to port 443 holds a readable ClientHello;
                // later encrypted data makes extractSni return null.
                if (ack && dlen > 0 && dport == 443) {
                    // Check SNI before data gets encrypted
                    String sni = extractSni(buf, doff, dlen);
                    if (sni != null && !filter.isAllowed(sni) && filter.shouldBlock(sni)) {
                        // The same 100-per-day limit as for DNS applies; over it, the connection
                        // is left alone.
                        if (isPremium() || todayCount() < 100) {
                            // Send RST back to the client
                            byte[] rstPkt = buildTcpPkt(dstIp4, srcIp4, dport, sport, ackNum, seq+dlen, (byte)0x14, null, 0, 0);
                            if (rstPkt != null) writeTun(rstPkt);
                            TcpSession s = tcpSessions.remove(sport); if (s != null) s.close();
                            broadcastBlock(sni); Log.d(TAG, "SNI BLOCKED " + sni + " #" + count);
                            return;
                        } else {
                            sendLimitBroadcast();
                            // Fall through to forward the traffic normally
                        }
                    }
                }
                TcpSession s = tcpSessions.get(sport);
                if (s == null) { // No session for this port, reset the connection
                    // A segment for a port with no session, such as one arriving after a session
                    // closed, gets a RST so the client gives up.
                    byte[] rstPkt = buildTcpPkt(dstIp4, srcIp4, dport, sport, ackNum, seq+1, (byte)0x14, null, 0, 0);
                    if (rstPkt != null) writeTun(rstPkt); return;
                }
                if (fin) {
                    s.clientFinished = true;
                    // Flags 0x10 are a bare ACK; the client's FIN takes one sequence number, hence
                    // seq+1. The session closes at once, and no FIN of ours is sent from here.
                    byte[] ack2 = buildTcpPkt(dstIp4, srcIp4, dport, sport, s.ourSeq, seq+1, (byte)0x10, null, 0, 0);
                    if (ack2 != null) writeTun(ack2);
                    s.close(); tcpSessions.remove(sport); return;
                }
                // out is set by tcpProxy only after its connect succeeds.
                if (dlen > 0 && s.out != null) {
                    // lastClientSeq becomes the next expected client byte, so seq 5000 with 300
                    // bytes gives 5300, and both this ACK and later data from tcpProxy acknowledge
                    // up to it.
                    try { s.out.write(buf, doff, dlen); s.out.flush(); s.lastClientSeq = seq + dlen;
                        byte[] ack3 = buildTcpPkt(dstIp4, srcIp4, dport, sport, s.ourSeq, s.lastClientSeq, (byte)0x10, null, 0, 0);
                        if (ack3 != null) writeTun(ack3);
                    } catch (Exception e) { tcpSessions.remove(sport); s.close(); }
                }
            }
        } catch (Exception e) { Log.w(TAG, "tcp: " + e.getMessage()); }
    }

    /**
     * Runs on a pool thread per session: connects to the real server, answers the client's SYN,
     * then turns server bytes into PSH-ACK segments until EOF, the client's FIN or an error,
     * ending with a FIN-ACK. The finally removes the session only if the map still holds this one,
     * so a replacement for the same port stays.
     */
    private void tcpProxy(TcpSession s) {
        try {
            // Connect waits at most 10 s; on failure no SYN-ACK is sent and the session is removed
            // in finally.
            s.socket.connect(new InetSocketAddress(InetAddress.getByAddress(s.dstIp), s.dport), 10000);
            s.out = s.socket.getOutputStream(); s.in = s.socket.getInputStream();
            s.ourSeq = 1000;
            // Answer the client's SYN with a SYN-ACK
            byte[] first = buildTcpPkt(s.dstIp, s.srcIp, s.dport, s.sport, s.ourSeq, s.initSeq+1, (byte)0x12, null, 0, 0);
            // The SYN-ACK takes one sequence number, so our first data byte is 1001.
            s.ourSeq += 1; s.lastClientSeq = s.initSeq + 1;
            if (first != null) writeTun(first);
            byte[] buf = new byte[16384];
            while (running && !s.clientFinished && !s.socket.isClosed()) {
                int n = s.in.read(buf); if (n <= 0) break;
                // Flags 0x18 are PSH plus ACK, and each read becomes one segment; with ourSeq 1001
                // and 500 bytes read, the next segment starts at 1501.
                byte[] resp = buildTcpPkt(s.dstIp, s.srcIp, s.dport, s.sport, s.ourSeq, s.lastClientSeq, (byte)0x18, buf, 0, n);
                s.ourSeq += n; if (resp != null) writeTun(resp);
            }
            // Graceful close
            byte[] fin = buildTcpPkt(s.dstIp, s.srcIp, s.dport, s.sport, s.ourSeq, s.lastClientSeq, (byte)0x11, null, 0, 0);
            if (fin != null) writeTun(fin);
        } catch (Exception e) { Log.w(TAG, "proxy " + s.sport + ": " + e.getMessage()); }
        finally { s.close(); tcpSessions.remove(s.sport, s); }
    }

    /**
     * Every thread that replies writes through here; the lock keeps each packet's write whole so
     * two packets never interleave on the tun.
     */
    private void writeTun(byte[] b) {
        try { synchronized (tunOut) { tunOut.write(b); } }
        catch (Exception e) { if (running) Log.w(TAG, "tunOut: " + e.getMessage()); }
    }

    /**
     * Builds an IPv4/TCP packet with 20-byte headers and no options, 40 bytes plus data; callers
     * pass the server's address as srcIp when replying to the client.
     */
    private byte[] buildTcpPkt(byte[] srcIp, byte[] dstIp, int srcPort, int dstPort,
                                long seq, long ack, byte flags, byte[] data, int off, int len) {
        // With data null, len is ignored and the packet carries no payload.
        int dl = data != null ? len : 0; int total = 40 + dl;
        byte[] p = new byte[total]; p[0] = 0x45; p[2] = (byte)(total >> 8); p[3] = (byte)total;
        // 0x40 in byte 6 sets Don't Fragment; TTL 64, protocol 6.
        p[6] = 0x40; p[8] = 64; p[9] = 6;
        System.arraycopy(srcIp, 0, p, 12, 4); System.arraycopy(dstIp, 0, p, 16, 4);
        p[10] = 0; p[11] = 0; int ck = ipChecksum(p, 20); p[10] = (byte)(ck >> 8); p[11] = (byte)ck;
        p[20] = (byte)(srcPort >> 8); p[21] = (byte)srcPort;
        p[22] = (byte)(dstPort >> 8); p[23] = (byte)dstPort;
        // Sequence and acknowledgement numbers are written as four big-endian bytes each, keeping
        // the low 32 bits.
        p[24] = (byte)(seq >> 24); p[25] = (byte)(seq >> 16); p[26] = (byte)(seq >> 8); p[27] = (byte)seq;
        p[28] = (byte)(ack >> 24); p[29] = (byte)(ack >> 16); p[30] = (byte)(ack >> 8); p[31] = (byte)ack;
        // 0x50 is a data offset of five words, a 20-byte TCP header.
        p[32] = 0x50; p[33] = flags;
        // The advertised window is 65535, the largest without window scaling.
        p[34] = (byte)0xFF; p[35] = (byte)0xFF;
        if (data != null && len > 0) System.arraycopy(data, off, p, 40, len);
        // The checksum covers the IPv4 pseudo-header, built from the packet's source and
        // destination, then the TCP header and data.
        int tc = tcpChecksum(p, 20, srcIp, dstIp, 20 + dl);
        p[36] = (byte)(tc >> 8); p[37] = (byte)tc; return p;
    }

    /**
     * Makes a whole IPv4/UDP reply saying the queried name resolves to 0.0.0.0. i walks the
     * question labels to their zero byte, then i += 5 skips that byte plus QTYPE and QCLASS. For
     * ads.example.com the question is 21 bytes, so dnsL = 21 + 12 + 16 = 49, udpL = 57, and with
     * ihl 20 the packet is 77 bytes. Any index past the array makes it return null.
     */
    private byte[] dnsBlockResponse(byte[] req, int n, int ihl, int doff, int dl) {
        int qs = doff + 12; int i = qs;
        try { while (i < n && (req[i] & 0xFF) != 0) i += (req[i] & 0xFF) + 1; i += 5;
        int dnsL = (i - qs) + 12 + 16, udpL = 8 + dnsL, pktL = ihl + udpL;
        byte[] resp = new byte[pktL]; System.arraycopy(req, 0, resp, 0, ihl);
        // Source and destination addresses are swapped so the reply returns to the app that asked.
        System.arraycopy(req, 16, resp, 12, 4); System.arraycopy(req, 12, resp, 16, 4);
        resp[2] = (byte)(pktL >> 8); resp[3] = (byte)pktL;
        resp[10] = 0; resp[11] = 0; int ck = ipChecksum(resp, ihl); resp[10] = (byte)(ck >> 8); resp[11] = (byte)ck;
        // Ports are swapped likewise, and the UDP checksum is left at zero.
        resp[ihl] = req[ihl+2]; resp[ihl+1] = req[ihl+3]; resp[ihl+2] = req[ihl]; resp[ihl+3] = req[ihl+1];
        resp[ihl+4] = (byte)(udpL >> 8); resp[ihl+5] = (byte)udpL; resp[ihl+6] = 0; resp[ihl+7] = 0;
        // The query ID is copied so the app can match the answer; 0x8180 marks a response with
        // recursion desired and available and no error.
        resp[ihl+8] = req[doff]; resp[ihl+9] = req[doff+1]; resp[ihl+10] = (byte)0x81; resp[ihl+11] = (byte)0x80;
        resp[ihl+12] = 0; resp[ihl+13] = 1; resp[ihl+14] = 0; resp[ihl+15] = 1;
        resp[ihl+16] = 0; resp[ihl+17] = 0; resp[ihl+18] = 0; resp[ihl+19] = 0;
        int a = ihl + 20; System.arraycopy(req, qs, resp, a, i - qs); a += (i - qs);
        // 0xC00C is a name pointer to offset 12, the question name; then type 1 (A) and class 1
        // (IN).
        resp[a] = (byte)0xC0; resp[a+1] = 0x0C; resp[a+2] = 0; resp[a+3] = 1; resp[a+4] = 0; resp[a+5] = 1;
        // TTL 0x00005180, 20864 seconds, then a data length of 4; the four zero bytes after it are
        // the address 0.0.0.0.
        resp[a+6] = 0; resp[a+7] = 1; resp[a+8] = 0x51; resp[a+9] = (byte)0x80; resp[a+10] = 0; resp[a+11] = 4;
        resp[a+12] = 0; resp[a+13] = 0; resp[a+14] = 0; resp[a+15] = 0; return resp;
        } catch (Exception e) { return null; }
    }

    /**
     * Wraps rl bytes of an upstream reply in the request's IP header with addresses and ports
     * swapped; the total is ihl + 8 + rl, so 20 + 8 + 100 = 128, and any IP options in the request
     * are copied too.
     */
    private byte[] udpReply(byte[] req, int ihl, byte[] resp, int rl) {
        int l = ihl + 8 + rl; byte[] p = new byte[l]; System.arraycopy(req, 0, p, 0, ihl);
        System.arraycopy(req, 16, p, 12, 4); System.arraycopy(req, 12, p, 16, 4);
        p[2] = (byte)(l >> 8); p[3] = (byte)l; p[10] = 0; p[11] = 0;
        int ck = ipChecksum(p, ihl); p[10] = (byte)(ck >> 8); p[11] = (byte)ck;
        p[ihl] = req[ihl + 2]; p[ihl + 1] = req[ihl + 3]; p[ihl + 2] = req[ihl]; p[ihl + 3] = req[ihl + 1];
        p[ihl + 4] = (byte)((8 + rl) >> 8); p[ihl + 5] = (byte)(8 + rl); p[ihl + 6] = 0; p[ihl + 7] = 0;
        System.arraycopy(resp, 0, p, ihl + 8, rl); return p;
    }

    /**
     * Ones' complement sum of big-endian 16-bit words over the first l bytes, an odd last byte
     * padded with zero, carries folded back until the sum fits 16 bits, then inverted; a sum of
     * 0x1A2B3 folds to 0xA2B4 and gives 0x5D4B.
     */
    private int ipChecksum(byte[] b, int l) { long s = 0; for (int i = 0; i < l; i += 2) s += ((b[i] & 0xFF) << 8) | (i + 1 < l ? b[i + 1] & 0xFF : 0);
        while (s >> 16 != 0) s = (s & 0xFFFF) + (s >> 16); return (int)(~s & 0xFFFF); }

    /**
     * Adds the pseudo-header words (both addresses, protocol 6 and the TCP length dl), then every
     * byte of b from lo to its end; the checksum field must be zero when called, as buildTcpPkt
     * leaves it.
     */
    private int tcpChecksum(byte[] b, int lo, byte[] src, byte[] dst, int dl) {
        long s = 0; for (int i = 0; i < 4; i += 2) s += ((src[i] & 0xFF) << 8) | (src[i + 1] & 0xFF);
        for (int i = 0; i < 4; i += 2) s += ((dst[i] & 0xFF) << 8) | (dst[i + 1] & 0xFF);
        s += (6 + dl); for (int i = lo; i < b.length; i += 2) s += ((b[i] & 0xFF) << 8) | (i + 1 < b.length ? b[i + 1] & 0xFF : 0);
        while (s >> 16 != 0) s = (s & 0xFFFF) + (s >> 16); return (int)(~s & 0xFFFF); }

    /**
     * Reads the question name after the 12-byte DNS header, joining labels with dots and
     * lowercasing for the filter: 3 a d s 7 e x a m p l e 3 c o m 0 gives "ads.example.com". Stops
     * at the zero byte, a compression pointer or a label running past the array, keeping what was
     * read; no labels gives null.
     */
    private String parseDomain(byte[] p, int o) { int pos = o + 12; try { StringBuilder sb = new StringBuilder();
        while (pos < p.length) { int len = p[pos] & 0xFF; if (len == 0 || (p[pos] & 0xC0) == 0xC0) break;
            pos++; int end = pos + len; if (end > p.length) break; if (sb.length() > 0) sb.append('.');
            sb.append(new String(p, pos, len, "ASCII")); pos = end; }
        return sb.length() > 0 ? sb.toString().toLowerCase() : null; } catch (Exception e) { return null; } }

    private int readU16(byte[] b, int o) { return ((b[o] & 0xFF) << 8) | (b[o + 1] & 0xFF); }
    /**
     * The first byte is widened to long before shifting, so values of 2^31 and above stay
     * positive.
     */
    private long readU32(byte[] b, int o) { return ((long)(b[o] & 0xFF) << 24) | ((b[o+1] & 0xFF) << 16) | ((b[o+2] & 0xFF) << 8) | (b[o+3] & 0xFF); }
    private byte[] copyOf(byte[] b, int o, int l) { byte[] r = new byte[l]; System.arraycopy(b, o, r, 0, l); return r; }

    // Parse A records from a DNS response and remember the addresses so direct connections to them are dropped
    private void learnIpsFromDnsResponse(byte[] resp, int len) {
        // resp is a raw DNS message with its header at offset 0. Each answer is a name, either a
        // 2-byte pointer or labels, then 10 fixed bytes of type, class, TTL and data length; only
        // type 1 records with 4 data bytes are stored. The loop ends after ancount records or when
        // fewer than 12 bytes remain.
        try {
            int pos = 12;
            // Skip the question name
            while (pos < len) { int l = resp[pos] & 0xFF; if (l == 0) break; if ((l & 0xC0) == 0xC0) { pos += 2; break; } pos += 1 + l; }
            // Steps over the zero byte ending the question name; the next line skips QTYPE and
            // QCLASS.
            if (pos < len && (resp[pos] & 0xFF) == 0) pos++;
            pos += 4;
            // ancount is the answer count in header bytes 6 and 7.
            int ancount = ((resp[6] & 0xFF) << 8) | (resp[7] & 0xFF);
            for (int ans = 0; ans < ancount && pos + 12 <= len; ans++) {
                // Top two bits set mark a compression pointer, which is 2 bytes long.
                if ((resp[pos] & 0xC0) == 0xC0) pos += 2;
                else { while (pos < len) { int l = resp[pos] & 0xFF; if (l == 0) break; pos += 1 + l; } pos++; }
                if (pos + 10 > len) break;
                int atype = ((resp[pos] & 0xFF) << 8) | (resp[pos + 1] & 0xFF);
                int rdlen = ((resp[pos + 8] & 0xFF) << 8) | (resp[pos + 9] & 0xFF);
                if (atype == 1 && rdlen == 4 && pos + 14 <= len) {
                    String ip = (resp[pos + 10] & 0xFF) + "." + (resp[pos + 11] & 0xFF) + "."
                        + (resp[pos + 12] & 0xFF) + "." + (resp[pos + 13] & 0xFF);
                    blockedIps.add(ip);
                    Log.d(TAG, "Learned ad IP: " + ip);
                }
                // Moves past the 10 fixed bytes and the record data, so CNAME records ahead of the
                // A records are stepped over.
                pos += 10 + rdlen;
            }
        } catch (Exception e) { Log.w(TAG, "learnIps: " + e.getMessage()); }
    }
    /**
     * Returns the host name from a TLS ClientHello lying in p[o, o + le), or null if the segment
     * holds none or the name is not wholly inside it. The record header is 5 bytes: type 0x16
     * (handshake) and a 2-byte length at o + 3; byte o + 5 must be handshake type 1, ClientHello.
     */
    private String extractSni(byte[] p, int o, int le) { if (le < 6) return null;
        try { int end = le + o;
        if ((p[o] & 0xFF) != 0x16 || o + 5 + ((p[o + 3] & 0xFF) << 8 | (p[o+4] & 0xFF)) > end || (p[o + 5] & 0xFF) != 0x01) return null;
        // o + 43 skips the 5-byte record header, 4-byte handshake header, 2-byte version and
        // 32-byte random, landing on the session ID length, which is then skipped.
        int pos = o + 43; if (pos >= end) return null; pos += 1 + (p[pos] & 0xFF);
        // Skips the cipher suites, whose length takes 2 bytes.
        if (pos + 2 >= end) return null; pos += 2 + (((p[pos] & 0xFF) << 8) | (p[pos + 1] & 0xFF));
        // Skips the compression methods, whose length takes 1 byte.
        if (pos >= end) return null; pos += 1 + (p[pos] & 0xFF);
        // Reads the 2-byte extensions length and moves past it; eEnd is capped at the segment end
        // so the scan stays inside p.
        if (pos + 2 >= end) return null; pos += 2; int eEnd = pos + (((p[pos - 2] & 0xFF) << 8) | (p[pos - 1] & 0xFF));
        if (eEnd > end) eEnd = end;
        while (pos + 4 < eEnd) { int et = ((p[pos] & 0xFF) << 8) | (p[pos + 1] & 0xFF);
            int el = ((p[pos + 2] & 0xFF) << 8) | (p[pos + 3] & 0xFF);
            // Extension type 0 is server_name: a 2-byte list length, a name type at pos + 6 (0 for
            // a host name), a 2-byte name length and the name from pos + 9.
            if (et == 0x0000 && el > 2) { if (pos + 9 > eEnd) return null;
                if ((p[pos + 6] & 0xFF) == 0) { int sLen = ((p[pos + 7] & 0xFF) << 8) | (p[pos + 8] & 0xFF);
                    if (pos + 9 + sLen <= eEnd) return new String(p, pos + 9, sLen, "ASCII").toLowerCase(); } }
            // Any other extension is skipped by its 4-byte header plus its length.
            pos += 4 + el; } return null; } catch (Exception e) { return null; } }

    /**
     * Saves count and broadcasts it without a domain extra.
     */
    private void broadcast() {
        prefs().edit().putLong("count", count).apply();
        sendBroadcast(new Intent("com.jalvatra.UPDATE").putExtra("count", count));
    }
    /** Counts the block; synchronized, as pool threads and the main loop both block names. */
    private synchronized void broadcastBlock(String d) {
        // Also raises the daily count behind the 100-per-day limit; todayCount gives 0 on a new
        // day, so the first block of a day stores 1.
        count++;
        SharedPreferences p = prefs();
        // Whole UTC days since the epoch, 86,400,000 ms each, the same day number todayCount
        // compares against.
        long todayEpoch = System.currentTimeMillis() / 86400000L;
        long dayCount = todayCount();
        SharedPreferences.Editor e = p.edit();
        e.putLong("count", count);
        e.putLong("last_day", todayEpoch);
        e.putLong("today_count", dayCount + 1);
        String hist = p.getString("blocked_history", "");
        // History is a comma-joined list, newest first, cut to 100 names: with 100 stored, adding
        // one makes 101 and the oldest is dropped.
        if (hist.isEmpty()) { hist = d; } else { hist = d + "," + hist; String[] arr = hist.split(","); if (arr.length > 100) { StringBuilder sb = new StringBuilder(); for (int i = 0; i < 100; i++) sb.append(arr[i]).append(","); hist = sb.toString(); if (hist.endsWith(",")) hist = hist.substring(0, hist.length()-1); } }
        e.putString("blocked_history", hist); e.apply();
        sendBroadcast(new Intent("com.jalvatra.UPDATE").putExtra("count", count).putExtra(EXTRA_DOMAIN, d));
    }
    /**
     * running is cleared first so loops stop at their next check; then the relay, the pool
     * (shutdownNow interrupts its tasks), the DNS socket and the tun are closed, and TCP sessions
     * last. Each part is null-checked, so calling it with nothing running does nothing.
     */
    private void halt() { running = false; if (mainThread != null) { mainThread.interrupt(); mainThread = null; }
        if (udpRelay != null) { udpRelay.shutdown(); udpRelay = null; }
        if (workers != null) { workers.shutdownNow(); workers = null; }
        if (dnsSocket != null) { dnsSocket.close(); dnsSocket = null; }
        if (tunOut != null) { try { tunOut.close(); } catch (Exception ignored) {} tunOut = null; }
        if (tun != null) { try { tun.close(); } catch (Exception ignored) {} tun = null; }
        closeSessions(); }
    /**
     * Closing each session socket also ends tcpProxy reads blocked on it.
     */
    private void closeSessions() { for (TcpSession s : tcpSessions.values()) s.close(); tcpSessions.clear(); }
    @Override public void onDestroy() { halt(); super.onDestroy(); }
    /**
     * Called when VPN permission is taken from the app; the stored flag records that the VPN is no
     * longer on.
     */
    @Override public void onRevoke() { halt(); prefs().edit().putBoolean("running", false).apply(); super.onRevoke(); }
    private SharedPreferences prefs() { return getSharedPreferences(CH, MODE_PRIVATE); }
    /** The resolver that queries go to upstream; prefs "upstream_dns" sets it. */
    private String upstreamDns() { return prefs().getString("upstream_dns", UPSTREAM_DNS); }
    /**
     * Premium is either a stored flag or an expiry time in epoch milliseconds still in the future.
     */
    private boolean isPremium() { return prefs().getBoolean("is_premium", false) ||
        prefs().getLong("premium_expiry", 0) > System.currentTimeMillis(); }
    /** Prefs "today_count" when "last_day" is today's UTC day number, else 0. */
    private long todayCount() { SharedPreferences p = prefs();
        return p.getLong("last_day", 0) == System.currentTimeMillis() / 86400000L ? p.getLong("today_count", 0) : 0; }
    /**
     * 3,600,000 ms is one hour, so notices go out at most once an hour; the first call always
     * sends, as the stored time defaults to 0.
     */
    private void sendLimitBroadcast() {
        long lastNotify = prefs().getLong("limit_notified_ts", 0);
        if (System.currentTimeMillis() - lastNotify > 3600_000) {
            Intent i = new Intent("com.jalvatra.LIMIT_REACHED");
            // setPackage limits delivery to receivers in this app.
            i.setPackage(getPackageName());
            sendBroadcast(i);
            prefs().edit().putLong("limit_notified_ts", System.currentTimeMillis()).apply();
        }
    }
    /**
     * Notification channels exist only from API 26; the channel is created once and reused after.
     */
    private void makeChannel() { if (Build.VERSION.SDK_INT >= 26) { NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null && nm.getNotificationChannel(CH) == null) nm.createNotificationChannel(
            new NotificationChannel(CH, "Ad Blocker", NotificationManager.IMPORTANCE_LOW)); } }
    /**
     * Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for PendingIntents
     * from API 31.
     */
    private Notification buildNote() { PendingIntent pi = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this))
            .setContentTitle("Ad Blocker Active").setContentText("Blocking ads system-wide")
            .setSmallIcon(android.R.drawable.ic_lock_lock).setContentIntent(pi).setOngoing(true).build(); }

    /**
     * Per-connection state shared between handleTcp on the main loop thread and tcpProxy on a pool
     * thread, hence the volatile fields. ourSeq is the next sequence number we send, lastClientSeq
     * the next client byte expected, initSeq the client's SYN sequence.
     */
    private static class TcpSession {
        final Socket socket; final int sport, dport; final byte[] srcIp, dstIp; final long initSeq;
        volatile long ourSeq = 0, lastClientSeq = 0; volatile boolean clientFinished = false;
        volatile OutputStream out; volatile InputStream in;
        TcpSession(Socket s, int sp, int dp, byte[] si, byte[] di, long is) { socket = s; sport = sp; dport = dp; srcIp = si; dstIp = di; initSeq = is; }
        /**
         * Each close is tried on its own, so a failure in one still lets the rest run.
         */
        void close() { try { if (out != null) out.close(); } catch (Exception ignored) {} try { if (in != null) in.close(); } catch (Exception ignored) {} try { socket.close(); } catch (Exception ignored) {} }
    }

    private class UdpRelay implements Runnable {
        private Selector sel; private volatile boolean active = true;
        /**
         * map holds the channel for each client port; lastActive holds each port's last send or
         * receive time in ms.
         */
        private final ConcurrentHashMap<Integer, DatagramChannel> map = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<Integer, Long> lastActive = new ConcurrentHashMap<>();
        /**
         * If Selector.open fails, sel stays null and run exits at once.
         */
        UdpRelay() { try { sel = Selector.open(); } catch (Exception ignored) {} }
        /**
         * wakeup returns a blocked select so the loop sees active false promptly rather than after
         * up to 1 s.
         */
        void shutdown() { active = false; try { if (sel != null) sel.wakeup(); } catch (Exception ignored) {} }
        void send(byte[] pkt, int ihl, int doff, int dl, int dstPort) {
            try { int sport = readU16(pkt, ihl); DatagramChannel ch = map.get(sport);
                if (ch == null) { synchronized (map) { ch = map.get(sport);
                    // Checked again under the map lock so two threads cannot open two channels for
                    // one port. The port is the key's attachment, read back in run to address
                    // replies; wakeup returns a pending select early.
                    if (ch == null) { ch = DatagramChannel.open(); protect(ch.socket()); ch.configureBlocking(false); ch.register(sel, SelectionKey.OP_READ, sport); map.put(sport, ch); sel.wakeup(); } } }
                lastActive.put(sport, System.currentTimeMillis());
                // Only the payload is sent, to the packet's original destination address and port.
                byte[] dstIp = copyOf(pkt, 16, 4); ch.send(ByteBuffer.wrap(copyOf(pkt, doff, dl)), new InetSocketAddress(InetAddress.getByAddress(dstIp), dstPort));
            } catch (Exception ignored) {} }
        @Override public void run() { byte[] buf = new byte[32767]; ByteBuffer rb = ByteBuffer.wrap(buf);
            // Idle cleanup runs before every select, so traffic on one port does not keep others open.
            while (active && sel != null) { try { cleanup(); int ready = sel.select(1000); if (ready == 0) continue;
                // Each key is removed from the selected set by hand, or the next select would
                // report it again.
                for (Iterator<SelectionKey> it = sel.selectedKeys().iterator(); it.hasNext();) { SelectionKey k = it.next(); it.remove();
                    // receive returns null when no datagram is waiting; rb's position after it is
                    // the datagram's length.
                    if (k.isReadable()) { DatagramChannel ch = (DatagramChannel) k.channel(); rb.clear(); InetSocketAddress from = (InetSocketAddress) ch.receive(rb);
                        // The reply goes to the client's port from the remote endpoint, and
                        // refreshing lastActive keeps channels that still get replies.
                        if (from != null) { int sport = (int) k.attachment(); int rlen = rb.position(); byte[] pkt = buildUdpPkt(from.getAddress().getAddress(), new byte[]{10,0,0,2}, from.getPort(), sport, buf, 0, rlen); if (pkt != null) writeTun(pkt); lastActive.put(sport, System.currentTimeMillis()); } } } }
                catch (Exception ignored) {} } for (DatagramChannel ch : map.values()) { try { ch.close(); } catch (Exception ignored) {} } map.clear();
            try { sel.close(); } catch (Exception ignored) {} }
        /**
         * Closes channels whose last activity is over 60,000 ms ago and drops both map entries;
         * closing a channel also cancels its selector key.
         */
        private void cleanup() { long now = System.currentTimeMillis(); for (Iterator<Integer> it = lastActive.keySet().iterator(); it.hasNext();) { int sport = it.next();
            if (now - lastActive.get(sport) > 60_000) { DatagramChannel ch = map.remove(sport); if (ch != null) try { ch.close(); } catch (Exception ignored) {} it.remove(); } } }
    }
}
