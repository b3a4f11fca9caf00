/*
 * Looks for a peer that offers the exchange service and returns its connection URL. findServerUrl
 * waits on this object's monitor while the Bluetooth stack calls the listener methods.
 * deviceDiscovered fills devices, servicesDiscovered may set url, and both completion callbacks
 * set done and wake the waiter. Any exception ends the search with url as it stands, possibly
 * null.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Finds the pet exchange service that BluetoothExchange.serve publishes: a LIAC device inquiry,
 * then a service search for the exchange UUID on each device found.
 */
public class ServerFinder implements DiscoveryListener {
	public static final String SERVICE_UUID = "18AAD7EE2BA84730B7871CAA6FC7E6CE";
	private Vector devices = new Vector();
	private String url;
	private boolean done;

	/** The connection URL of the first exchange service found, or null. */
	public String findServerUrl() {
		try {
			DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			UUID[] uuids = { new UUID(SERVICE_UUID, false) };
			synchronized (this) {
				done = false;
				// When startInquiry returns false no inquiryCompleted call will follow, so the
				// wait is skipped.
				if (agent.startInquiry(DiscoveryAgent.LIAC, this)) {
					while (!done) wait();
				}
			}
			for (int i = 0; i < devices.size() && url == null; i++) {
				synchronized (this) {
					done = false;
					// The search starts while the lock is held, so the synchronized completion
					// callback cannot set done before wait releases it.
					agent.searchServices(null, uuids, (RemoteDevice) devices.elementAt(i), this);
					while (!done) wait();
				}
			}
			if (url == null) {
				url = agent.selectService(uuids[0], ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			}
		} catch (Exception e) {
		}
		return url;
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		devices.addElement(device);
	}

	public void servicesDiscovered(int transactionId, ServiceRecord[] records) {
		if (url == null && records != null && records.length > 0) {
			url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		}
	}

	public synchronized void serviceSearchCompleted(int transactionId, int responseCode) {
		done = true;
		notifyAll();
	}

	public synchronized void inquiryCompleted(int discoveryType) {
		done = true;
		notifyAll();
	}
}
