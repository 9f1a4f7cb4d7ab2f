package nl.bravara.robotsports.r2r;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class MultiCastInterface {

	private static final Logger LOG = Logger.getLogger(MultiCastInterface.class.getName());

	/**
	 * Maps each interface name to one IPv4 address. When an interface has several, the last one
	 * enumerated wins. On SocketException the map is empty or partial.
	 */
	public static Map<String, InetAddress> getInterfaceAddress4Map() {

		Map<String, InetAddress> result = new HashMap<>();
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress address = enumIpAddr.nextElement();
					if (address instanceof Inet4Address) {
						result.put(intf.getName(), address);
					}
				}
			}
		} catch (SocketException e) {
			LOG.info(" (error retrieving network interface list)");
		}
		return result;
	}

	/**
	 * Get default local address to bind.
	 * 
	 * @return {@link InetAddress} 
	 */
	public static InetAddress getInterfaceAddress() {
		Map<String, InetAddress> result = getInterfaceAddress4Map();

		// Preference order is wlan0, eth1, eth0, then lo. Returns null when none of these has an
		// IPv4 address.
		if (result.containsKey("wlan0")) {
			return result.get("wlan0");
		} else if (result.containsKey("eth1")) {
			return result.get("eth1");
		} else if (result.containsKey("eth0")) {
			return result.get("eth0");
		} else {
			return result.get("lo");
		}
	}

	/**
	 * Get local {@link InetAddress} from interface with the name 'name'
	 * 
	 * @param name
	 * @return
	 */
	public static InetAddress getInterfaceAddress(String name) {
		return getInterfaceAddress4Map().get(name);
	}

	/**
	 * Get the {@link NetworkInterface} with the given name.
	 * 
	 * @param name
	 * @return
	 * @throws SocketException
	 */
	public static NetworkInterface getInterface(String name) throws SocketException {
		return NetworkInterface.getByName(name);
	}

	/**
	 * Get the first {@link NetworkInterface} which is found from the list by name.
	 * 
	 * @param names
	 * @return
	 * @throws SocketException
	 */
	public static NetworkInterface getInterface(List<String> names) throws SocketException {
		// List order is the priority. Returns null if no name matches an interface.
		for (String name : names) {
			NetworkInterface ni = NetworkInterface.getByName(name);
			if (ni != null) {
				return ni;
			}
		}
		return null;
	}

	/**
	 * Get {@link NetworkInterface} which is found from the list by name: "wlan0", "eth1" "eth0"
	 * 
	 * @return
	 * @throws SocketException
	 */
	public static NetworkInterface getInterface() throws SocketException {
		return getInterface(Arrays.asList("wlan0", "eth1", "eth0"));
	}

	public static void main(String[] args) throws Exception {

		System.out.println("InterfaceAddressMap: " + getInterfaceAddress4Map());

		// The optional first argument names an interface to look up.
		if (args.length > 0) {
			System.out.println("NetworkInterface: " + getInterface(args[0]).getDisplayName());
		}
	}
}
