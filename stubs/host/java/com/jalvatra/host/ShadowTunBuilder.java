/*
 * Stand-in for the tun device, part of stubs/: Robolectric has no VPN, so establish() hands the
 * service one end of a connected Unix-domain socket pair, and the other end plays the device.
 * Listed in robolectric.properties, so every test and run uses it.
 */
package com.jalvatra.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The address, route and DNS calls parse numeric addresses with an Android-only method, so they
 * only return the builder here.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    private static volatile SocketChannel device;
    /** Held so that the service's end stays open while the service uses its descriptor. */
    private static volatile SocketChannel serviceEnd;

    @RealObject private VpnService.Builder builder;

    /**
     * The device end of the tun established last: IPv4 packets written to it reach the service,
     * and what the service writes to the tun is read from it.
     */
    public static SocketChannel device() {
        return device;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        Path dir = Files.createTempDirectory("tun");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("tun0"));
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            device = SocketChannel.open(address);
            serviceEnd = server.accept();
        } finally {
            Files.deleteIfExists(address.getPath());
            Files.delete(dir);
        }
        Method getFD = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD");
        getFD.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) getFD.invoke(serviceEnd));
    }
}
