package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import phone.Midlet;

/**
 * Plays sound clips either from prefetched Player objects or from raw bytes turned into a Player
 * on demand. All state is static, so every instance shares one set of clips and one playback
 * thread.
 */
public final class SoundManager
implements Runnable
{
	public static boolean initialized;

	private static boolean usePlayers, rewindOnPlay, stopFirst;
	private static volatile boolean threadRunning;
	private static Thread playThread;
	private static Player[] players;
	private static byte[][] clipData;
	private static byte[] clipTypes;
	private static Player currentPlayer;
	/**
	 * -1 in loadedIndex means no Player has been built from bytes; -1 in pendingIndex means no
	 * queued request. pendingLoops falls back to 1, a single play.
	 */
	private static int loadedIndex = -1, pendingIndex = -1, pendingLoops = 1;

	/**
	 * This array runs in step with fileExtensions: index B picks both, and clipTypes stores B. The
	 * first extension that loads wins, so ".mid" is tried before ".amr".
	 */
	private static final String[] mimeTypes = new String[] {
		"audio/midi", "audio/amr", "audio/mmf", "audio/x-wav", "audio/mp3"
	};
	private static final String[] fileExtensions = new String[] {
		".mid", ".amr", ".mmf", ".wav", ".mp3"
	};

	// Reset the initialised flag
	public SoundManager()
	{
		// play() ignores requests until load() sets this flag again.
		initialized = false;

	}// End SoundManager()

	// Load sound resources and optionally start playback thread
	// Method: usePlayers (true = MIDlet Player objects, false = byte arrays), priority (-1 = no thread)
	public final void load(String[] filenames, boolean method, int priority, boolean rewind, boolean stopFirst)
	{
		// Clean memory before loading
		System.gc();

		SoundManager.usePlayers = method;
		SoundManager.rewindOnPlay = rewind;  // Rewind before playing
		SoundManager.stopFirst = stopFirst;  // Stop playing before starting a new sound?

		// Initialise data structures for provided filename count
		if(method)
			players = new Player[filenames.length];
		else
		{
			clipData = new byte[filenames.length][];
			// Each entry is an index into mimeTypes. With five types it fits in a byte.
			clipTypes = new byte[filenames.length];
		}// End if(method)

		// Load files
		// A & B: Go through provided filenames
		InputStream inStr = null;
		ByteArrayOutputStream buffer;
		int data;
		byte[] byteArray;

		for(int A = 0; A < filenames.length; ++A)
		{
			// Initialise slot
			if(method)
				players[A] = null;
			else
				clipData[A] = null;

			// Find rightly-typed file
			boolean success = false;

			// Attempt to load a file by filename+extension; if
			// retrieved, create the corresponding Player or store in byte array
			for(int B = 0; B < fileExtensions.length && !success; ++B)
			{
				if(method)  // Create Player
				{
					try
					{
						// Manager.createPlayer throws on a null stream, so a missing file lands in
						// the catch and the next extension is tried.
						players[A] = Manager.createPlayer(Midlet.getResource("/res/"+filenames[A]+fileExtensions[B]), mimeTypes[B]);
						players[A].realize();
						players[A].prefetch();
						success = true;
					}
					catch(Exception e) { success = false; }
				}
				else  // Read into byte array
				{
					inStr = null;
					buffer = null;

					try
					{
						inStr = Midlet.getResource("/res/"+filenames[A]+fileExtensions[B]);

						// Copy contents into byte array
						if(inStr != null)
						{
							buffer = new ByteArrayOutputStream();
							// The resource is copied one byte at a time until read() returns -1.
							while((data = inStr.read()) != -1)
								buffer.write(data);

							// Store data
							byteArray = buffer.toByteArray();
							// clipData[A] is only set on a successful read. It stays null when no
							// extension matched.
							clipData[A] = byteArray;
							clipTypes[A] = (byte) B;

							success = true;
						}// End if(inStr != null)
					}// End try
					catch(Exception e) { success = false; }
					finally
					{
						// Close streams
						try
						{
							if(buffer != null)
								buffer.close();

							if(inStr != null)
								inStr.close();
						}
						catch(Exception e) { /* Do nothing */ }

					}// End try/catch/finally block
				}// End if(method)

			}// End for(B)

		}// End for(A)

		// Start threaded implementation
		if(priority != -1)
		{
			// Start playback thread
			threadRunning = true;
			// The thread is only started when priority is not -1. Otherwise play() runs
			// startPlayer on the caller's thread.
			playThread = new Thread(this);
			playThread.setPriority(priority);
			playThread.start();

		}// End if(priority != -1)

		initialized = true;

	}// End load()

	// Run sound thread
	public final void run()
	{
		// Continuously monitor play status
		while(threadRunning)
		{
			// Is there a pending play request?
			// Note: No need to check running status; play() already does.
			if(pendingIndex != -1)
			{
				// Requests that arrive between polls overwrite pendingIndex and pendingLoops, so
				// only the most recent one is played.
				int index = pendingIndex;
				pendingIndex = -1;
				startPlayer(index, pendingLoops);

			}// End if(pendingIndex != -1)

			// Yield to other threads
			Thread.yield();
			// The pending request is polled about every 10 ms.
			try { Thread.sleep(10); } catch(Exception e) { /* Do nothing */ }

		}// End while(threadRunning)

	}// End run()

	// Play sound(s) (if loaded and initialised);
	// If sound threading is disabled, playback occurs immediately
	public final void play(int index, int loops)
	{
		// Ignore play request?
		if(!initialized || (!Config.soundEnabled && loops != -1) || (!Config.musicEnabled && loops == -1))
			return;

		// Hand the request to the playback thread through the pending
		// variables if it is running; otherwise play directly
		if(threadRunning)
		{
			// The playback thread consumes these on its next poll.
			pendingIndex = index;
			pendingLoops = loops;
		}// End if(threadRunning)
		else
			startPlayer(index, loops);

	}// End play()

	// Create player if necessary and begin playback of the provided index
	private void startPlayer(int index, int loops)
	{
		// If configured to only use one player, stop it before playing
		// another request
		if(stopFirst)
			stopPlayer();

		// Ignore play request if a clip is still playing
		else
			if(isPlaying())
				return;

		// Retrieve current Player or create one from the stored byte array
		if(usePlayers)
			currentPlayer = players[index];
		else
		{
			// A null slot means no file was found; currentPlayer becomes null and nothing plays.
			if(clipData[index] != null)
			{
				try
				{
					// If the clip hasn't already been loaded, close any open
					// Player and create another from the byte array
					if(loadedIndex != index)
					{
						if(currentPlayer != null)
							currentPlayer.close();

						currentPlayer = Manager.createPlayer(new ByteArrayInputStream(clipData[index]), mimeTypes[clipTypes[index]]);
						currentPlayer.realize();
						currentPlayer.prefetch();
						loadedIndex = index;

					}// End if(loadedIndex != index)

				}// End try
				catch(Exception e) { loadedIndex = -1; }

			}// End if(clipData[index] != null)
			else
			{
				if(currentPlayer != null)
					currentPlayer.close();
				currentPlayer = null;
				loadedIndex = -1;
			}

		}// End if(usePlayers)

		// Start playback
		if(currentPlayer != null)  // Will be null if clip wasn't previously loaded
		{
			try
			{
				// Set player properties and play sound
				try
				{
					// 1 is the Player default, so the call is skipped. -1 loops until stopped.
					if(loops != 1)
						currentPlayer.setLoopCount(loops);

					// Without this, a Player stopped earlier resumes from where it stopped.
					if(rewindOnPlay)
						currentPlayer.setMediaTime(0);
				}
				catch(Exception e) { /* Do nothing */ }

				currentPlayer.start();

			}// End try
			catch(Exception e) { /* Do nothing */ }

		}// End if(currentPlayer != null)

	}// End startPlayer()

	// Determine if the current sound clip is playing
	public static boolean isPlaying()
	{
		// Only the STARTED state counts as playing; a prefetched or paused Player does not.
		if(currentPlayer == null || currentPlayer.getState() != Player.STARTED)
			return false;
		else
			return true;

	}// End isPlaying()

	// Stop the current clip (if playing) and wait for playback status to update,
	// for a maximum of a specified number of milliseconds
	public final void stopPlayer()
	{
		if(!isPlaying())
			return;

		try
		{
			currentPlayer.stop();

			// Wait for stopping to process
			long start = System.currentTimeMillis();
			// Busy-waits for the state change, giving up after Config.stopWaitMs milliseconds.
			while(currentPlayer.getState() == Player.STARTED)
			{
				if(System.currentTimeMillis()-start > Config.stopWaitMs)
					break;
			}// End while

		}// End try
		catch(Exception e) { /* Do nothing */ }

	}// End stopPlayer()

	// Prepare for midlet shutdown: Free memory and stop thread if started
	public final void unload()
	{
		// Nothing to free if no sound data has been loaded
		if(!initialized)
			return;

		// Close playback thread if started, before the clips it plays are freed
		if(threadRunning)
		{
			// Cleared before join() so run() leaves its loop. join() then waits at most one sleep
			// plus one startPlayer call.
			threadRunning = false;
			try { playThread.join(); }
			catch(Exception e) { /* Do nothing */ }
			playThread = null;

		}// End if(threadRunning)

		// Stop playback
		stopPlayer();

		if(currentPlayer != null)
		{
			currentPlayer.close();
			currentPlayer = null;
		}// End if(currentPlayer != null)
		players = null;
		clipData = null;
		clipTypes = null;
		pendingIndex = -1;
		loadedIndex = -1;
		pendingLoops = 1;

		// Ask the VM to reclaim the freed memory
		System.gc();

	}// End unload()

}// End class SoundManager
