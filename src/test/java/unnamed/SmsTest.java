/*
 * Drives the game in an emulated phone by key presses and reads its fields by name, to check the
 * tell-a-friend message and the paid period. Each test gets its own temporary home folder, so
 * saved data never carries over between tests. savePaidPeriod writes a period through one phone
 * run, and the next Phone started on the same folder reads it back. A message goes out only in
 * runs started with ACCEPT, or after the Connector's accept field is set while running; otherwise
 * the send fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT_SOFT;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Telling a friend and the paid period. The phone refuses every SMS; only these tests make it
 * accept one (-Dsms.accept=true, served by the tests' Connector).
 */
public class SmsTest {
    /**
     * Field that each await waits on; the numbers passed with it are the game's screens, compared
     * as they stand.
     */
    private static final String STATE = "unnamed.GameEngine.state";
    private static final String ACCEPT = "-Dsms.accept=true";

    /**
     * A fresh folder for each test serves as the phone's home, where the game keeps its saved
     * data.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private static void tellAFriend(Phone phone) throws Exception {
        phone.toMainMenu();
        tellAFriendFromTheMenu(phone);
    }

    /**
     * Starts from the main menu. The key path opens the entry that asks for a number, the typed
     * digits show up with a leading plus in the text box, and the left soft key sends. The game
     * must then reach state 14 whether the send succeeds or fails.
     */
    private static void tellAFriendFromTheMenu(Phone phone) throws Exception {
        phone.press(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
        phone.await(STATE, 110);
        phone.press('1', '3', '7', '9');
        assertEquals("+1379", phone.get("unnamed.GameEngine.textBox.text"));
        phone.press(LEFT_SOFT);
        phone.await(STATE, 14);
    }

    @Test
    public void tellAFriendIsRefusedByThePhone() throws Exception {
        try(Phone phone = new Phone(home.getRoot())) {
            tellAFriend(phone);
            // Without ACCEPT the send fails, no achievement is unlocked, and fire on the message
            // returns to state 8.
            assertEquals("Sending failed.", phone.get("unnamed.GameEngine.messageSprite"));
            assertEquals("0", phone.get("unnamed.Achievements.unlockCount"));
            phone.press(FIRE);
            phone.await(STATE, 8);
        }
    }

    @Test
    public void tellAFriendSentCounts() throws Exception {
        try(Phone phone = new Phone(home.getRoot(), ACCEPT)) {
            tellAFriend(phone);
            // The send reaches the tests' Connector, which prints the number and text to the
            // phone's output, and one achievement counts it.
            assertEquals("Message sent.", phone.get("unnamed.GameEngine.messageSprite"));
            assertEquals("1", phone.get("unnamed.Achievements.unlockCount"));
            assertTrue(phone.output().contains("SMS +1379: Try this blackjack game on your phone!"));
        }
    }

    /**
     * Ends a paid period in the saved data, as a start after it ran out finds it.
     */
    private static void savePaidPeriod(File home, long until, long lastUpdate) throws Exception {
        // The fields are set directly on the running game. Right soft then fire leave the app, and
        // awaitEnd holds until it has ended, so a Phone started later on the same folder finds
        // what was saved.
        try(Phone phone = new Phone(home)) {
            phone.toMainMenu();
            phone.set("unnamed.GameEngine.premiumUntil", until);
            phone.set("unnamed.GameEngine.lastUpdateTime", lastUpdate);
            phone.set("unnamed.BlackjackGame.roundCount", 1);
            phone.press(RIGHT_SOFT, FIRE);
            phone.awaitEnd();
        }
    }

    /**
     * Starts over data saved with the given paid period and clock reading; says whether the
     * game came up locked.
     */
    private boolean locksAfterSaving(long until, long lastUpdate) throws Exception {
        // A new folder for each call, so the three calls in one test never read each other's data.
        File data = home.newFolder();
        savePaidPeriod(data, until, lastUpdate);
        try(Phone phone = new Phone(data)) {
            phone.toMainMenu();
            // The purchase tests show premium reading true while locked, so true here means the
            // game came up locked.
            return phone.get("unnamed.GameEngine.premium").equals("true");
        }
    }

    @Test
    public void startLocksWhenThePeriodRanOutOrTheClockWentBack() throws Exception {
        long now = System.currentTimeMillis();
        // Until is one day (86400000 ms) ahead and the last update one second back: the period
        // still runs, so the game is open.
        assertFalse(locksAfterSaving(now + 86400000L, now - 1000));
        // Same end, but the saved clock reading lies a day ahead of now, so the clock went back
        // and the game locks.
        assertTrue(locksAfterSaving(now + 86400000L, now + 86400000L));
        // Period ended a second ago: locks.
        assertTrue(locksAfterSaving(now - 1000, now - 2000));
    }

    @Test
    public void lockedGameLeadsToTariffsAndAnUnpaidPurchaseKeepsItLocked() throws Exception {
        // An end and last update of 1 ms put the period long past, so the game starts locked.
        savePaidPeriod(home.getRoot(), 1, 1);
        try(Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // While locked, the first main menu item is the purchase, so fire at the top opens the
            // tariff table (state 111).
            assertEquals("Buy full game", phone.get("unnamed.GameEngine.mainMenu.items[0]"));
            phone.press(FIRE);
            phone.await(STATE, 111);
            assertEquals("3 USD", phone.get("unnamed.TextTable.labels[0]"));
            // Fire buys the first tariff; without ACCEPT the message fails and premium stays true.
            phone.press(FIRE);
            phone.await(STATE, 14);
            assertEquals("Sending failed.", phone.get("unnamed.GameEngine.messageSprite"));
            assertEquals("true", phone.get("unnamed.GameEngine.premium"));
            phone.press(FIRE);
            phone.await(STATE, 8);
            phone.press(FIRE);
            phone.await(STATE, 111);

            // A message to a friend that goes out afterwards counts as told, and buys nothing.
            phone.set("javax.microedition.io.Connector.accept", true);
            // Right soft leaves the tariffs for the main menu, from which the tell-a-friend path
            // starts.
            phone.press(RIGHT_SOFT);
            phone.await(STATE, 8);
            tellAFriendFromTheMenu(phone);
            assertEquals("Message sent.", phone.get("unnamed.GameEngine.messageSprite"));
            assertEquals("1", phone.get("unnamed.Achievements.unlockCount"));
            assertEquals("true", phone.get("unnamed.GameEngine.premium"));
        }
    }

    @Test
    public void sentPurchaseUnlocksForTheChosenPeriod() throws Exception {
        savePaidPeriod(home.getRoot(), 1, 1);
        try(Phone phone = new Phone(home.getRoot(), ACCEPT)) {
            phone.toMainMenu();
            phone.press(FIRE);
            phone.await(STATE, 111);
            long before = System.currentTimeMillis();
            // DOWN picks the second tariff. 2678400000 ms is 31 days, so the bounds below require
            // the new end to lie 31 days after some moment between the key press and the check.
            phone.press(DOWN, FIRE);
            phone.await(STATE, 14);
            assertEquals("false", phone.get("unnamed.GameEngine.premium"));
            long until = Long.parseLong(phone.get("unnamed.GameEngine.premiumUntil"));
            assertTrue(until >= before + 2678400000L && until <= System.currentTimeMillis() + 2678400000L);
            // The purchase goes out as this text to this number.
            assertTrue(phone.output().contains("SMS 1161: BJ PAY"));
            phone.press(FIRE);
            phone.await(STATE, 8);
            // Fire on the main menu now reaches state 112, not the tariff table (111) seen while
            // locked.
            phone.press(FIRE);
            phone.await(STATE, 112);
        }
    }
}
