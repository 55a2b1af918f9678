package com.cylenix.pecellele;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class ConnectivityUtils {

	/**
	 * True when the device has a network interface that is up and is not the loopback.
	 */
	static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch(SocketException e) {
			// no interface can be read
		}
		return false;
	}
}
