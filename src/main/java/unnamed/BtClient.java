package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * The client side of ChannelPool. Its thread sets up JSR-82, runs the device search that
 * startSearch asks for and polls channel 0, where connect() opens the host's L2CAP service.
 * The search callbacks live in SearchListener, so this class loads on a phone without JSR-82.
 */
public final class BtClient extends ChannelPool implements Runnable
{
	private DiscoveryAgent agent;
	private SearchListener listener;
	private Vector devices = new Vector();
	private boolean searchRequested;
	private volatile boolean stopRequested;
	private Thread thread;

	private final Object serviceLock = new Object();
	private boolean serviceSearchDone;
	private String serviceUrl;

	public BtClient()
	{
		setMaxChannels((byte)1);
		thread = new Thread(this);
		thread.start();
	}

	public final void run()
	{
		boolean success = false;
		try
		{
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			listener = new SearchListener();
			success = true;
		}
		catch(Exception e) {}

		GameMenu.advance(success);

		long lastCycle = 0;
		while(success && !stopRequested)
		{
			if(!GameMenu.skipWait) lastCycle = System.currentTimeMillis();

			if(searchRequested)
			{
				searchRequested = false;
				try { agent.startInquiry(DiscoveryAgent.GIAC, listener); }
				catch(Exception e) { listener.inquiryCompleted(DiscoveryListener.INQUIRY_ERROR); }
			}

			poll((byte)0);
			GameMenu.waitFrame(lastCycle);
		}
	}

	// The search starts on the client's thread; inquiryCompleted moves the menu step on.
	public final void startSearch()
	{
		devices.removeAllElements();
		searchRequested = true;
	}

	public final void cancelSearch()
	{
		searchRequested = false;
		if(agent != null) agent.cancelInquiry(listener);
	}

	public final TextLabel[] deviceNames(TextLabel unknownLabel)
	{
		TextLabel[] names = new TextLabel[devices.size()];
		for(int i = 0; i < names.length; i++)
		{
			names[i] = unknownLabel;
			try
			{
				String name = ((RemoteDevice)devices.elementAt(i)).getFriendlyName(false);
				if(name != null && name.length() > 0) names[i] = new TextLabel(name);
			}
			catch(Exception e) {}
		}
		return names;
	}

	/**
	 * Finds the game's service on the chosen device and opens it into channel 0.
	 */
	public final boolean connect(byte index)
	{
		try
		{
			synchronized(serviceLock)
			{
				serviceUrl = null;
				serviceSearchDone = false;
				agent.searchServices(null, new UUID[] { serviceUuid }, (RemoteDevice)devices.elementAt(index), listener);
				if(!serviceSearchDone) serviceLock.wait(timeoutMs);
			}
			L2CAPConnection connection = (L2CAPConnection)Connector.open(serviceUrl);
			receiveMtu[0] = (short)connection.getReceiveMTU();
			transmitMtu[0] = (short)connection.getTransmitMTU();
			pendingSend[0] = true;
			lastActivity[0] = System.currentTimeMillis();
			lastResend[0] = 0;
			connections[0] = connection;
			activeCount = 1;
			return true;
		}
		catch(Exception e) { return false; }
	}

	public final void close()
	{
		stopRequested = true;
		cancelSearch();
		try { thread.join(); }
		catch(Exception e) {}
		closeChannel((byte)0);
	}

	private final class SearchListener implements DiscoveryListener
	{
		public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
		{
			devices.addElement(device);
		}

		public final void inquiryCompleted(int discType)
		{
			// A cancelled search leaves the menu where the back key took it.
			if(discType == DiscoveryListener.INQUIRY_TERMINATED) return;
			if(discType != DiscoveryListener.INQUIRY_COMPLETED) GameMenu.step = 12;
			else GameMenu.step = (byte)(devices.isEmpty() ? 11 : 2);
			GameMenu.needsRedraw = true;
			GameEngine.needsRepaint = true;
		}

		public final void servicesDiscovered(int transID, ServiceRecord[] records)
		{
			if(records.length > 0)
				serviceUrl = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		}

		public final void serviceSearchCompleted(int transID, int respCode)
		{
			synchronized(serviceLock)
			{
				serviceSearchDone = true;
				serviceLock.notifyAll();
			}
		}
	}
}
