/*
 * Stand-in for the tun device, part of stubs/: off Android, VpnService.protect(DatagramSocket)
 * fails for want of an Android-only socket method. Nothing here routes through a tunnel, so
 * every socket is already outside it. Listed in robolectric.properties.
 */
package com.jalvatra.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
