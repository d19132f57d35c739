/*
 * Answers whether any network interface other than loopback is up, by walking the interface list
 * once; it keeps no state, and the private constructor stops instances being made.
 */
package com.lorbeto;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download from.
 */
public final class NetworkChecker {

	private NetworkChecker() {
	}

	/**
	 * True while a network interface other than loopback is up. An interface list that cannot be
	 * read counts as no network.
	 */
	public static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null list, like an empty one, gives false.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no readable interface, so no network
		}
		return false;
	}
}
