package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The framing in ChannelPool: a phone hosts a Bluetooth game and this test is the bare L2CAP
 * peer that joins it. Frames are [command, length, payload...]; 125 acknowledges, 126 keeps the
 * link alive, 127 closes it, 1 to 119 carry data and 124 starts the game.
 */
public class ChannelPoolTest {
    private static final String POOL = "unnamed.GameMenu.server.";

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static Phone.BluetoothServer air;
    private Phone phone;
    private L2CAPConnection peer;

    @BeforeClass
    public static void startEmulatorServer() throws Exception {
        air = new Phone.BluetoothServer(home.getRoot());
        // This JVM is the peer's device on the same emulator.
        for(String property : air.args) {
            String[] pair = property.substring(2).split("=");
            System.setProperty(pair[0], pair[1]);
        }
    }

    @AfterClass
    public static void stopEmulatorServer() throws Exception {
        air.close();
    }

    /**
     * The phone hosts a game and waits; settings ("field value") are made on its pool first.
     */
    private void host(String... settings) throws Exception {
        phone = new Phone(home.newFolder(), air.args);
        phone.toMainMenu();
        phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        phone.await("unnamed.GameMenu.step", 2);
        for(String setting : settings) {
            String[] pair = setting.split(" ");
            phone.set(POOL + pair[0], pair[1]);
        }
        String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
            new UUID("F0E0D0C0B0A000908070605040302010", false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        peer = (L2CAPConnection)Connector.open(url);
    }

    @After
    public void close() throws Exception {
        if(peer != null) peer.close();
        phone.close();
    }

    /**
     * The next frame's command, length and payload, or null when none came within timeoutMs.
     */
    private byte[] receive(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while(!peer.ready()) {
            if(System.currentTimeMillis() > end) return null;
            Thread.sleep(10);
        }
        byte[] frame = new byte[256];
        peer.receive(frame);
        return Arrays.copyOf(frame, 2 + frame[1]);
    }

    private void send(int... frame) throws Exception {
        peer.send(frame(frame));
    }

    /**
     * Skips frames until one with the given command; null when none came.
     */
    private byte[] receiveUntil(int command, long timeoutMs) throws Exception {
        byte[] frame;
        do {
            frame = receive(timeoutMs);
        } while(frame != null && frame[0] != command);
        return frame;
    }

    private static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for(int i = 0; i < bytes.length; ++i) frame[i] = (byte)bytes[i];
        return frame;
    }

    @Test
    public void eachFrameWaitsForTheAcknowledgementOfTheLast() throws Exception {
        host();
        // A fresh link is probed at once; the start command waits behind the probe.
        assertArrayEquals(frame(126, 0), receive(2000));
        assertNull(receive(500));
        send(125, 0);
        assertArrayEquals(frame(124, 0), receive(2000));
        send(125, 0);
        assertArrayEquals(frame(1, 1, phone.getInt("unnamed.BlackjackGame.deckType")), receive(2000));
    }

    @Test
    public void receivedDataIsAcknowledgedAndHandedToTheGame() throws Exception {
        host();
        // The guest's stack of 1000 chips, as the start exchange expects it.
        send(1, 4, 0, 0, 3, 232);
        assertArrayEquals(frame(125, 0), receiveUntil(125, 2000));
        phone.await("unnamed.BlackjackGame.savedNetChips1", 1000);
    }

    @Test
    public void unacknowledgedFrameIsResent() throws Exception {
        host("resendDelayMs 300", "keepAliveEnabled false");
        assertArrayEquals(frame(124, 0), receive(2000));
        assertArrayEquals(frame(124, 0), receive(2000));
    }

    @Test
    public void idleLinkIsProbedAgain() throws Exception {
        host("keepAliveIntervalMs 300");
        assertArrayEquals(frame(126, 0), receive(2000));
        send(125, 0);
        byte[] frame;
        do {
            frame = receive(2000);
            send(125, 0);
        } while(frame != null && frame[0] != 126);
        assertArrayEquals(frame(126, 0), frame);
    }

    @Test
    public void silentPeerTimesOutAndTheHostShowsTheError() throws Exception {
        host("timeoutMs 1000");
        assertArrayEquals(frame(127, 0), receiveUntil(127, 5000));
        phone.await("unnamed.BlackjackGame.gameState", 11);
        assertEquals("0", phone.get(POOL + "activeCount"));
    }
}
