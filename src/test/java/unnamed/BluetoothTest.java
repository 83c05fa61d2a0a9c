/*
 * Runs separate game phones (Phone) against a BlueCove emulator server that is started anew for
 * each test in a temporary folder. The tests drive the phones with key presses and watch their
 * static fields by name through await, get and set. Menu screens, steps and game states are
 * checked as the game's own numbers: for example, step 11 is the search finding no device, as
 * BtClient's inquiryCompleted sets it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT_SOFT;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two phones on BlueCove's emulator, and the Bluetooth menu's error paths.
 */
public class BluetoothTest {
    /**
     * Fully qualified names of the static fields that the tests read and wait on.
     */
    private static final String STATE = "unnamed.GameEngine.state";
    private static final String GAME = "unnamed.BlackjackGame.gameState";
    private static final String MENU = "unnamed.GameMenu.screenState";
    private static final String STEP = "unnamed.GameMenu.step";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private Phone.BluetoothServer air;

    @Before
    public void startEmulatorServer() throws Exception {
        air = new Phone.BluetoothServer(home.getRoot());
    }

    @After
    public void stopEmulatorServer() throws Exception {
        air.close();
    }

    private Phone phone() throws Exception {
        // Each phone gets its own new folder plus the emulator's arguments, so no two phones share
        // files.
        return new Phone(home.newFolder(), air.args);
    }

    /**
     * From the start to the Bluetooth menu, then to create (0) or join (1) with the offered name,
     * after the given keys are typed into it.
     */
    private static void enter(Phone phone, int item, int... keys) throws Exception {
        phone.toMainMenu();
        // From the main menu, fire, down twice and fire reach the Bluetooth screen 115.
        phone.press(FIRE, DOWN, DOWN, FIRE);
        phone.await(MENU, 115);
        for(int i = 0; i < item; ++i) phone.press(DOWN);
        // LEFT_SOFT opens the chosen item at the name screen 120. After the typed keys, a second
        // LEFT_SOFT confirms and ends at 116 for create or 117 for join.
        phone.press(LEFT_SOFT);
        phone.await(MENU, 120);
        phone.press(keys);
        phone.press(LEFT_SOFT);
        phone.await(MENU, 116 + item);
    }

    private static void placeBet(Phone phone) throws Exception {
        // Each press waits for animating to be false, so no key arrives while an animation is
        // running.
        phone.await(GAME, 4);
        phone.await("unnamed.BlackjackGame.animating", false);
        phone.press(FIRE);
        phone.await("unnamed.BlackjackGame.animating", false);
        phone.press(RIGHT_SOFT);
    }

    @Test
    public void twoPhonesPlayAHandThenTheLinkIsLost() throws Exception {
        try(Phone host = phone(); Phone guest = phone()) {
            enter(host, 0);
            // The host is waited to step 2 before the guest enters, so it is set up before the
            // guest's search starts.
            host.await(STEP, 2);
            enter(guest, 1);
            guest.await(MENU, 118);
            // With no keys typed, the offered name "player" is kept.
            assertEquals("player", host.get("unnamed.BlackjackGame.playerName"));
            guest.press(LEFT_SOFT);
            host.await(STATE, 12);
            guest.await(STATE, 12);

            placeBet(host);
            guest.await(GAME, 4);
            assertEquals(host.get("unnamed.BlackjackGame.handBets[0]"), guest.get("unnamed.BlackjackGame.handBets[0]"));
            placeBet(guest);
            // The guest's hand 1 acts first and stands, then the host's hand 0 hits until done.
            long end = System.currentTimeMillis() + 30000;
            while(!host.get(GAME).equals("6") && System.currentTimeMillis() < end) {
                if(guest.get(GAME).equals("5")) guest.press(DOWN, FIRE);
                if(host.get(GAME).equals("5")) host.press(FIRE);
                Thread.sleep(200);
            }
            guest.await(GAME, 6);
            // After the hand, both phones must agree on each hand's chips, the pot and the winner.
            for(String field : new String[] {"handChips[0]", "handChips[1]", "potChips", "winnerHand"}) {
                assertEquals(field, host.get("unnamed.BlackjackGame." + field), guest.get("unnamed.BlackjackGame." + field));
            }

            // Closing the host drops the link: the guest shows game state 11 with "Connection
            // error", and fire takes it back to the main menu, state 8.
            host.close();
            guest.await(GAME, 11);
            assertEquals("Connection error", guest.get("unnamed.BlackjackGame.titleLabel"));
            guest.press(FIRE);
            guest.await(STATE, 8);
            assertEquals("false", guest.get("unnamed.GameEngine.mainMenu.visible[0]"));
        }
    }

    @Test
    public void joinWithNoGameAroundFindsNothingOrCannotConnect() throws Exception {
        try(Phone alone = phone()) {
            // "player" takes 3 and 7 up to its eight letters; 9 then finds it full, also when
            // pressed again at once.
            enter(alone, 1, 51, 55, 57, 57);
            // The result shows that 3 added "d" and 7 added "p", while neither press of 9 added a
            // letter.
            assertEquals("playerdp", alone.get("unnamed.BlackjackGame.playerName"));
            alone.await(STEP, 11);
            alone.press(LEFT_SOFT);
            alone.await(MENU, 115);

            try(Phone other = phone()) {
                // The other phone has Bluetooth on but hosts no game.
                enter(other, 1);
                alone.press(LEFT_SOFT);
                alone.await(MENU, 118);
                alone.press(LEFT_SOFT);
                // The other phone is found, so screen 118 lists it, but it offers no game service
                // and connecting ends at step 14 while the screen stays 117.
                alone.await(STEP, 14);
                // The field name is prefixed to both sides so that a failure message names the
                // field.
                assertEquals(MENU + " 117", MENU + " " + alone.get(MENU));
                alone.press(LEFT_SOFT);
                alone.await(MENU, 118);
            }
        }
    }

    @Test
    public void hostLeavingBeforeTheStartShowsTheConnectionError() throws Exception {
        try(Phone host = phone(); Phone guest = phone()) {
            enter(host, 0);
            host.await(STEP, 2);
            // The host waits for its own OK before it starts the game.
            host.set("unnamed.GameMenu.enabled", false);
            enter(guest, 1);
            guest.await(MENU, 118);
            guest.press(LEFT_SOFT);
            // Step 3 is the guest connected and waiting for the host. Closing the host then moves
            // the guest to step 15 with the error header.
            guest.await(STEP, 3);
            host.close();
            guest.await(STEP, 15);
            guest.await("unnamed.GameMenu.header", "Connection error");
        }
    }

    @Test
    public void phoneWithoutBluetoothSaysSo() throws Exception {
        StringBuilder classPath = new StringBuilder();
        // Every class path entry that names bluecove is dropped, so the phone runs without the
        // Bluetooth library. The Bluetooth item then opens screen 119 instead of 115, and
        // LEFT_SOFT leads to state 112.
        for(String entry : Phone.classPath().split(File.pathSeparator)) {
            if(!entry.contains("bluecove")) classPath.append(entry).append(File.pathSeparator);
        }
        try(Phone phone = new Phone(classPath.toString(), home.getRoot())) {
            phone.toMainMenu();
            phone.press(FIRE, DOWN, DOWN, FIRE);
            phone.await(MENU, 119);
            phone.press(LEFT_SOFT);
            phone.await(STATE, 112);
        }
    }
}
