package unnamed;

import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.UUID;

/**
 * All per-index methods need setMaxChannels first; the per-channel arrays are null until then.
 */
public abstract class ChannelPool
{
	// L2CAP service uuid
	public final UUID serviceUuid = new UUID("F0E0D0C0B0A000908070605040302010", false);

	// maximum simultaneous L2CAP links for this pool
	public byte maxChannels = 7;
	// inactivity timeout in milliseconds before dropping a link
	public int timeoutMs = 10000;
	// resend delay in milliseconds for unacknowledged packets
	public int resendDelayMs = 3000;
	// keepalive period in milliseconds
	public int keepAliveIntervalMs = 3000;
	// enables periodic keepalive probes (command 126)
	public boolean keepAliveEnabled = true;
	public long lastKeepAlive;
	// parallel L2CAP channel handles
	public L2CAPConnection connections[];
	// per-channel frame size used when sending
	public short transmitMtu[];
	// per-channel frame size used when receiving
	public short receiveMtu[];
	// per-channel last command sent, used for retransmit decisions
	public byte lastCommand[];
	// per-channel flag: the previous packet was acknowledged, the next one may be sent
	public boolean pendingSend[];
	// timestamp of the last received packet per channel, used for timeout check
	public long lastActivity[];
	// timestamp of the last send per channel, used for resend interval check
	public long lastResend[];

	public byte activeCount = 0;

	/**
	 * Clamped to 1..7, e.g. 0 becomes 1 and 9 becomes 7. Every array is reallocated, so existing
	 * connection references are dropped.
	 */
	public final void setMaxChannels(byte max)
	{
		max = max < (byte)1 ? (byte)1 : max;
		max = max > (byte)7 ? (byte)7 : max;
		maxChannels = max;

		connections = new L2CAPConnection[maxChannels];
		transmitMtu = new short[maxChannels];
		receiveMtu = new short[maxChannels];
		lastCommand = new byte[maxChannels];
		pendingSend = new boolean[maxChannels];
		lastActivity = new long[maxChannels];
		lastResend = new long[maxChannels];
	}

	// encodes command + payload into an MTU-sized frame and transmits it
	public static boolean sendPacket(L2CAPConnection connection, short mtu, byte command, byte length, byte[] payload)
	{
		boolean ok = true;

		// allocate MTU-sized frame, fill with zeros, set header
		byte frame[] = new byte[mtu];
		frame[0] = command;
		frame[1] = length;

		// length + 2 must not exceed mtu; this copy is outside the try, so an oversized payload
		// throws to the caller. The frame is always mtu bytes, zero-padded after the payload.
		if(length > 0 && payload != null)
			System.arraycopy(payload, 0, frame, 2, length);

		int frameLen;
		try
		{
			if((frameLen = frame.length) <= mtu)
				connection.send(frame);
			else ok = false;
		}
		catch(Exception e) { ok = false; }

		return ok;
	}

	// receives a frame and decodes command + payload into the provided packet
	public static boolean receivePacket(L2CAPConnection connection, short mtu, Packet out)
	{
		boolean ok = true;

		byte frame[];
		// receive buffer sized to negotiated MTU
		int bytesRead;
		try
		{
			frame = new byte[mtu];
			if((bytesRead = connection.receive(frame)) >= 2)
			{
				out.command = frame[0];
				out.length = frame[1];
				// Command must be positive and length non-negative; byte values above 127 arrive
				// negative and are rejected.
				if(!(out.command > (byte)0 && out.length >= (byte)0)) ok = false;

				if(ok)
				{
					// A length larger than the frame holds makes the copy throw, which yields
					// false.
					if(out.length > 0)
					{
						// payload bytes occupy the remainder of the frame
						out.payload = new byte[out.length];
						System.arraycopy(frame, 2, out.payload, 0, out.length);
					}
				}
			}
			else ok = false;
		}
		catch(Exception e) { ok = false; }

		return ok;
	}

	// closes the connection if not null, ignoring errors
	public static void closeConnection(L2CAPConnection connection)
	{
		if(connection != null)
			try { connection.close(); }
			catch(Exception e) {}
	}

	// returns true if the channel has a packet waiting to be received
	public final boolean isReady(byte idx, boolean doDisconnect)
	{
		// Any exception counts as not ready and can close the channel with error 0.
		boolean ready = false;
		try
		{ ready = connections[idx].ready(); }
		catch(Exception e) { if(doDisconnect) disconnect(idx, (byte)0); }
		return ready;
	}

	// returns true if this channel holds a valid connection
	public final boolean hasConnection(byte idx)
	{
		boolean conn = true;
		if(connections[idx] == null) conn = false;
		return conn;
	}

	// returns true if the command is a data command rather than a control code
	public static boolean isValidCommand(byte cmd)
	{
		boolean valid = true;
		// 121..127 are control codes; negative bytes still count as valid.
		if(cmd > (byte)120) valid = false;
		return valid;
	}

	// processes protocol state for one channel in the connection pool
	// drives acknowledgement, keepalive and resend logic
	public final void poll(byte idx)
	{
		// Order per call: receive, acknowledge, resend, then send something new.
		if(connections[idx] != null)
		{
			boolean needAck = false, doResend = false;
			Packet queued;
			Packet recv;
			boolean ready;

			if(ready = isReady(idx, true))
			{
				recv = new Packet();
				if(receivePacket(connections[idx], receiveMtu[idx], recv))
				{
					// update inactivity counter on successful receive
					lastActivity[idx] = System.currentTimeMillis();
					// session terminated by remote end
					if(recv.command == (byte)127)
					{
						// The remote close code 127 is neither acknowledged nor resent.
						disconnect(idx, (byte)1);
						needAck = false;
						doResend = false;
						pendingSend[idx] = false;
					}
					else if(recv.command != (byte)125)
					{
						needAck = true;

						// As the client (network role 2), a received 124 advances the menu step.
						if(GameMenu.networkRole == (byte)2 && recv.command == (byte)124)
						{
							GameMenu.step++;
							GameMenu.needsRedraw = true;
						}

						// Only data commands 1..119 reach the menu, tagged with the source
						// channel. 124 and 126 are acknowledged but not delivered.
						if(recv.command >= (byte)1 && recv.command <= (byte)119)
						{
							recv.channel = idx;
							GameMenu.addMessage((byte)0, recv);
						}
					}
					else
					{
						// acknowledgement: the channel may send again
						pendingSend[idx] = true;
						// Zero stops the resend timer, which runs only while lastResend is
						// nonzero.
						lastResend[idx] = 0;

						// drop the acknowledged packet from the queue
						if(lastCommand[idx] == (byte)124 ||
							(lastCommand[idx] >= (byte)1 &&
								lastCommand[idx] <= (byte)119))
						{
							// Only 124 and data commands are dequeued; an acknowledged keepalive
							// has nothing queued.
							if((queued = findQueuedPacket(idx)) != null)
								GameMenu.outgoingQueue.removeElement(queued);
						}
					}
				}
				else disconnect(idx, (byte)0);
			}
			else
			{
				// disconnect if timeout exceeded without activity
				if(System.currentTimeMillis() - lastActivity[idx] > timeoutMs)
					disconnect(idx, (byte)0);
				else if(lastResend[idx] != 0 && System.currentTimeMillis() - lastResend[idx] > resendDelayMs)
					doResend = true;
			}

			if(needAck && !sendPacket(connections[idx], transmitMtu[idx], (byte)125, (byte)0, null))
				disconnect(idx, (byte)0);

			// Data commands are resent from the queue with their payload, others bare. If nothing
			// is queued, nothing is sent but the timer restarts.
			if(doResend)
			{
				if(lastCommand[idx] >= (byte)1 && lastCommand[idx] <= (byte)119)
				{
					// retry queued packet with original payload
					if((recv = findQueuedPacket(idx)) != null)
						if(!sendPacket(connections[idx], transmitMtu[idx], recv.command, recv.length, recv.payload))
							disconnect(idx, (byte)0);
				}
				else
				{
					// resend a command without payload
					if(!sendPacket(connections[idx], transmitMtu[idx], lastCommand[idx], (byte)0, null))
						disconnect(idx, (byte)0);
				}
				lastResend[idx] = System.currentTimeMillis();
			}

			// At most one unacknowledged packet per channel; a keepalive takes priority over
			// queued data.
			if(pendingSend[idx])
			{
				// keepalive probe
				if(GameMenu.networkRole == (byte)1 && keepAliveEnabled &&
					System.currentTimeMillis() - lastKeepAlive > keepAliveIntervalMs)
				{
					// lastKeepAlive is shared, so once one channel probes, the others wait a full
					// interval.
					lastKeepAlive = System.currentTimeMillis();
					lastCommand[idx] = (byte)126;
					if(!sendPacket(connections[idx], transmitMtu[idx], (byte)126, (byte)0, null))
						disconnect(idx, (byte)0);
					lastResend[idx] = System.currentTimeMillis();
					pendingSend[idx] = false;
				}
				else if(GameMenu.outgoingQueue.size() > 0)
				{
					// send next queued packet
					if((queued = findQueuedPacket(idx)) != null)
					{
						lastCommand[idx] = queued.command;
						if(!sendPacket(connections[idx], transmitMtu[idx], queued.command, queued.length, queued.payload))
							disconnect(idx, (byte)0);
						lastResend[idx] = System.currentTimeMillis();
						pendingSend[idx] = false;
					}
				}
			}
		}
	}

	// disconnects a session and cleans up channel state
	public final void disconnect(byte idx, byte errorId)
	{
		if(GameEngine.state == (byte)12)
			BlackjackGame.showErrorScreen(errorId);

		if(GameMenu.networkRole == (byte)2 && GameEngine.state == (byte)114)
		{
			// The step is offset by the error, e.g. errorId 1 gives step 16.
			GameMenu.step = (byte)(15 + errorId);
			GameMenu.needsRedraw = true;
		}

		closeChannel(idx);

		GameEngine.needsRepaint = true;
	}

	// closes a single channel by index
	public final synchronized void closeChannel(byte idx)
	{
		if(connections[idx] != null)
		{
			// The 127 close notice is best-effort; its result is ignored.
			sendPacket(connections[idx], transmitMtu[idx], (byte)127, (byte)0, null);
			closeConnection(connections[idx]);
			connections[idx] = null;
			pendingSend[idx] = false;
			lastActivity[idx] = 0;
			lastResend[idx] = 0;
			if(GameMenu.networkRole == (byte)1)
			{
				// The count drops only on the host (network role 1).
				activeCount--;
				if(GameEngine.state == (byte)114)
					GameMenu.active = true;
			}
			GameMenu.needsRedraw = true;
		}
	}

	// retrieves a queued outgoing packet for the specified connection
	public static Packet findQueuedPacket(byte connectionIndex)
	{
		// Returns the first queued packet in queue order whose connectionId matches, or null when
		// none does.
		Packet result = null;

		// search the outgoingQueue for a packet scheduled for this connection
		int i = 0;
		Vector queue = GameMenu.outgoingQueue;
		while(i < queue.size())
		{
			result = (Packet)queue.elementAt(i);
			if(result.connectionId == connectionIndex)
				break;
			result = null;
			i++;
		}

		return result;
	}
}
