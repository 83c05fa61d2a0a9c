/*
 * Hosts a Bluetooth L2CAP service for up to the requested number of clients, clamped to 1–7 by
 * setMaxChannels. An accept thread opens the service, reports the outcome to GameMenu, then
 * accepts clients into free slots of the inherited ChannelPool arrays. A MonitorTask thread
 * separately calls poll for every slot each frame. Both loops end once stopRequested is set, so
 * shutdown sets it, closes the notifier and joins the accept thread before stopping the monitor.
 */
package unnamed;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class BtServer extends ChannelPool implements Runnable
{
	private LocalDevice localDevice;
	private L2CAPConnectionNotifier notifier;

	private volatile boolean stopRequested;
	private Thread acceptThread;
	private MonitorTask monitorTask;

	public BtServer(byte channelCount)
	{
		setMaxChannels(channelCount);
		acceptThread = new Thread(this);
		acceptThread.start();
	}

	public final void run()
	{
		boolean success = false;

		// activate JSR-82 BT service record on local device
		try
		{
			localDevice = LocalDevice.getLocalDevice();
			localDevice.setDiscoverable(DiscoveryAgent.LIAC);
			// the MTU attribute controls how many bytes we can send or receive in a single packet
			String mtuExt = Config.useMtu ? ";receivemtu=" + Config.mtuSize + ";transmitmtu=" + Config.mtuSize : "";
			String options = ";authorize=false" +
				mtuExt +
				";name=" + "russianbj";
			String connectionUrl = "btl2cap://localhost:" +
				super.serviceUuid.toString() + options;
			notifier = (L2CAPConnectionNotifier)Connector.open(
				connectionUrl,
				Connector.READ_WRITE, true);
			success = true;
		}
		catch(Exception e) {}

		// The menu is told the outcome even on failure; only success moves to the next menu step
		// and the accept loop.
		GameMenu.advance(success);
		
		if(!success) return;

		GameMenu.step++;
		GameMenu.needsRedraw = true;

		// monitor connections in a separate thread
		monitorTask = new MonitorTask();
		L2CAPConnection incoming;
		short inboundMtu;
		short outboundMtu;

		long lastCycle = 0;
		byte availSlot;
		
		while(!stopRequested)
		{
			if(!GameMenu.skipWait) lastCycle = System.currentTimeMillis();

			// Once exactly one client has joined while the menu is open, the menu closes and
			// KeyInput.fireHeld is set if GameMenu.enabled.
			if(GameMenu.active && activeCount == (byte)1)
			{
				GameMenu.active = false;
				if(GameMenu.enabled)
					KeyInput.fireHeld = true;
				GameMenu.needsRedraw = true;
			}

			// accept incoming connection attempts
			availSlot = findFreeSlot();
			if(availSlot >= (byte)0)
			{
				try
				{
					// Blocks until a client connects. When shutdown closes the notifier this
					// throws, and the continue leads back to the stopRequested check.
					incoming = notifier.acceptAndOpen();
					inboundMtu = (short)incoming.getReceiveMTU();
					outboundMtu = (short)incoming.getTransmitMTU();
				}
				catch(Exception e) { continue; }

				if(GameMenu.active)
				{
					connections[availSlot] = incoming;
					receiveMtu[availSlot] = inboundMtu;
					transmitMtu[availSlot] = outboundMtu;
					// The new slot may send at once, its inactivity timer starts now, and
					// lastResend 0 keeps poll from resending on it.
					pendingSend[availSlot] = true;
					lastActivity[availSlot] = System.currentTimeMillis();
					lastResend[availSlot] = 0;

					synchronized(this) { activeCount++; }
					GameMenu.needsRedraw = true;
				}
				else
				{
					// Clients arriving while the menu is closed get command 127, which poll treats
					// as the remote ending the session, and are then closed.
					sendPacket(incoming, outboundMtu, (byte)127, (byte)0, null);
					closeConnection(incoming);
				}
			}

			// While slots are free and the menu is open, the next accept starts without waiting a
			// frame.
			if(GameMenu.active && availSlot >= (byte)0) continue;

			GameMenu.waitFrame(lastCycle);
		}
	}

	private byte findFreeSlot()
	{
		byte index = -1;
		if(activeCount < maxChannels)
			for(byte i = (byte)0; i < maxChannels; i++)
				if(connections[i] == null)
				{
					index = i;
					break;
				}
		return index;
	}

	/**
	 * Queues command 124 for each connected slot through GameMenu.acceptPacket. At the first
	 * refusal that slot is closed, later slots are skipped and false is returned.
	 */
	public final boolean disconnectAll()
	{
		boolean success = true;

		// queue command 124 for every connected client
		Packet disconnect;
		for(byte i = (byte)0; i < maxChannels; i++)
			if(connections[i] != null)
			{
				disconnect = new Packet();
				disconnect.connectionId = i;
				disconnect.command = (byte)124;
				disconnect.length = (byte)0;
				disconnect.payload = null;
				if(!GameMenu.acceptPacket(disconnect))
				{
					success = false;
					closeChannel(i);
					break;
				}
			}

		return success;
	}

	public final byte findFirstConnected()
	{
		byte result = -1;

		for(byte i = (byte)0; i < maxChannels; i++)
			if(connections[i] != null)
			{
				result = i;
				break;
			}

		return result;
	}

	public final byte findNextConnected(byte start)
	{
		byte result = -1;

		for(byte i = (byte)(start + (byte)1); i < maxChannels; i++)
			if(connections[i] != null)
			{
				result = i;
				break;
			}

		return result;
	}

	public final void shutdown()
	{
		stopRequested = true;
		if(notifier != null)
			try { notifier.close(); }
			catch(Exception e) {}
		try { acceptThread.join(); }
		catch(Exception ex) {}
		if(monitorTask != null) monitorTask.stop();
		monitorTask = null;
	}

	private final class MonitorTask implements Runnable
	{
		private Thread thread;
		private final BtServer server;

		MonitorTask()
		{
			server = BtServer.this;
			thread = new Thread(this);
			thread.start();
		}

		public final void run()
		{
			long lastCycle = 0;
			while(!isStopRequested(server))
			{
				if(!GameMenu.skipWait) lastCycle = System.currentTimeMillis();

				if(server.activeCount == (byte)0)
				{
					GameMenu.waitFrame(lastCycle);
					continue;
				}

				// poll all channels
				for(byte i = (byte)0; i < server.maxChannels; i++)
				{
					if(isStopRequested(server)) break;
					server.poll(i);
				}

				GameMenu.waitFrame(lastCycle);
			}
		}

		/**
		 * Closes every open channel, then joins the polling thread; that thread only ends if
		 * stopRequested is already set.
		 */
		public final void stop()
		{
			// close remaining connections
			for(byte i = (byte)0; i < server.maxChannels; i++)
				if(server.connections[i] != null)
					server.closeChannel(i);

			try { thread.join(); }
			catch(Exception ex) {}
		}
	}

	public static boolean isStopRequested(BtServer instance) { return instance.stopRequested; }
}
