/*
 * Stand-in for com.potterhsu.Pinger, which no registry serves (stubs/, see README). Only the member
 * the app calls: ping(url, timeout) tells whether the URL's host answers a TCP connection on the
 * URL's port (80 or 443 by default) within the timeout.
 */
package com.potterhsu;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class Pinger {

    public boolean ping(String url, int timeoutMillis) throws InterruptedException {
        URI uri;
        try {
            uri = URI.create(url.contains("://") ? url : "http://" + url);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (uri.getHost() == null) {
            return false;
        }
        int port = uri.getPort() != -1 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), port), timeoutMillis);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (Thread.interrupted()) {
                throw new InterruptedException("ping of " + url + " interrupted");
            }
        }
    }
}
