package com.mitedor.abksani;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * This tells whether the device has a network, without a Context.
 */
public class NetworkChecker {

	/**
	 * True when a network interface other than loopback is up
	 */
	public static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// null when the device has no interface at all
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// Being up is enough to count as connected, even for an interface with no address.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
			}
		} catch (SocketException e) {
			// No interface could be read
		}
		return false;
	}

	public static boolean isNetworkAvailable() {
		// Gives the same answer as isConnected().
		return isConnected();
	}
}
