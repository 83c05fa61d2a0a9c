/*
 * Plays the game end to end on one Phone per test by pressing keys and reading or writing static
 * fields through the driver's get and set. Each test first reaches the main menu with toMainMenu,
 * then waits with await on GameEngine.state or BlackjackGame.gameState before its checks instead
 * of reading once. A deal is fixed by writing cards into the deck with stack while the chip board
 * is up, before the bet that starts dealing, so each hand's outcome is known in advance. Restart
 * tests close one Phone and open another over the same home, so only saved data carries over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.UP;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A match against the phone, two players on one phone, continuing a hand, the records screen,
 * the settings, and leaving and hiding the game.
 */
public class PlayTest {
    private static final String STATE = "unnamed.GameEngine.state";
    private static final String GAME = "unnamed.BlackjackGame.gameState";
    private static final String BJ = "unnamed.BlackjackGame.";

    /**
     * A new folder for each test, so no test sees another's saved data; within a test it is reused
     * as the home of a restarted phone.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Puts cards on top of the deck, the first one to be dealt first.
     */
    private static void stack(Phone phone, int... cards) throws Exception {
        // The next card dealt sits at deck[cardsDealt - 1] and later ones below it, so card i goes
        // to cardsDealt - 1 - i; with cardsDealt 52, stack(32, 33) writes deck[51] = 32 and
        // deck[50] = 33.
        int top = phone.getInt(BJ + "cardsDealt");
        for(int i = 0; i < cards.length; ++i) {
            phone.set(BJ + "deck[" + (top - 1 - i) + "]", cards[i]);
        }
    }

    /**
     * On the chip board: adds 50 chips until the bet is allowed and placed.
     */
    private static void placeBet(Phone phone) throws Exception {
        // Each round adds chips and tries to place; when the bet is refused, roundStage stays the
        // same and another round adds more, so the loop ends only once the stage moves on.
        String stage = phone.get(BJ + "roundStage");
        while(phone.get(BJ + "roundStage").equals(stage)) {
            phone.await(BJ + "animating", false);
            phone.press(FIRE);
            phone.await(BJ + "animating", false);
            phone.press(RIGHT_SOFT);
        }
    }

    /**
     * Hand 0 is the phone's seat in a match ("Player 1 (phone)") and Player 1 with two players;
     * hand 1 is Player 2.
     */
    private static int chips(Phone phone, int hand) throws Exception {
        return phone.getInt(BJ + "handChips[" + hand + "]");
    }

    @Test
    public void matchAgainstThePhone() throws Exception {
        try(Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.press(FIRE, FIRE);
            phone.await(GAME, 8);
            // The phone bets first: at least the 50 that minBetFor gives on an empty pot, taken
            // from its 1000 and put in the pot.
            int phoneBet = phone.getInt(BJ + "handBets[0]");
            assertTrue(phoneBet >= 50);
            assertEquals(1000 - phoneBet, chips(phone, 0));
            assertEquals(phoneBet, phone.getInt(BJ + "potChips"));
            phone.press(FIRE);
            phone.await(GAME, 4);
            // Hand 1 gets 10 and 6, then 5 on a hit; the phone 10 and 7, then 10 if it hits.
            stack(phone, 32, 33, 16, 20, 12, 34);
            phone.await(BJ + "animating", false);
            phone.press(RIGHT_SOFT);
            // RIGHT_SOFT before any chips are added leaves gameState at 4.
            assertEquals("4", phone.get(GAME));
            placeBet(phone);
            phone.await(GAME, 5);
            assertEquals("16", phone.get(BJ + "handLabels[1]"));
            // A single FIRE takes the first action, a hit; the stacked 5 brings hand 1 to 21,
            // which ends its turn, since RulesTest shows a three-card 21 reads as finished.
            phone.press(FIRE);
            phone.await(GAME, 8);
            assertEquals("Player 1 (phone)", phone.get(BJ + "titleLabel"));
            phone.press(FIRE);
            phone.await(GAME, 6);
            // Hand 1's 21 beats the phone's 17.
            assertEquals("1", phone.get(BJ + "winnerHand"));
            assertTrue(chips(phone, 1) > 1000);
            // 2000 is the two starting stacks of 1000, so chips only move between the stacks and
            // the pot.
            assertEquals(2000, chips(phone, 0) + chips(phone, 1) + phone.getInt(BJ + "potChips"));

            phone.press(FIRE);
            assertEquals("Play on?", phone.get(BJ + "titleLabel"));
            phone.press(FIRE);
            phone.await(GAME, 8);
            phone.press(FIRE);
            phone.await(GAME, 4);
            // Hand 1 gets 5 and 6, then 10 on the double; the phone 10 and 10, and no chips left.
            stack(phone, 13, 35, 17, 36, 37);
            // The phone has already bet this hand, so zeroing what it has left means losing this
            // hand leaves it broke and ends the match.
            phone.set(BJ + "handChips[0]", 0);
            placeBet(phone);
            phone.await(GAME, 5);
            int bet = phone.getInt(BJ + "handBets[1]");
            // The action menu moves once in 300 ms.
            phone.press(DOWN);
            Thread.sleep(300);
            // Together with the first DOWN this picks the third action, which doubles the bet
            // (checked below); the stacked 10 gives hand 1 21 against the phone's 20.
            phone.press(DOWN, FIRE);
            phone.await(GAME, 8);
            assertEquals(2 * bet, phone.getInt(BJ + "handBets[1]"));
            phone.press(FIRE);
            phone.await(GAME, 6);
            assertEquals("1", phone.get(BJ + "winnerHand"));

            phone.press(FIRE);
            phone.await(GAME, 7);
            // The end screens come one page per FIRE: title, best-win note, reason, then the
            // achievement now unlocked.
            assertEquals("Player 2 wins the match", phone.get(BJ + "titleLabel"));
            phone.press(FIRE);
            assertEquals("New best win!", phone.get(BJ + "titleLabel"));
            phone.press(FIRE);
            assertEquals("The phone went broke", phone.get(BJ + "subtitleLabel"));
            phone.press(FIRE);
            assertEquals("Every hand of a match won", phone.get(BJ + "subtitleLabel"));
            assertEquals("true", phone.get("unnamed.Achievements.unlocked[1]"));
            assertEquals("true", phone.get("unnamed.Achievements.unlocked[2]"));
            phone.press(FIRE);
            // State 17 is the records screen that the main menu's second entry opens in
            // recordsScreenOpensEachPageAndLeaves.
            phone.await(STATE, 17);
            assertEquals("2", phone.get("unnamed.Achievements.achievementMenu.selected"));
            assertEquals(chips(phone, 1), phone.getInt(BJ + "bestWin"));
            // The match is over: the main menu no longer offers Continue.
            assertEquals("false", phone.get("unnamed.GameEngine.mainMenu.visible[0]"));
        }
    }

    @Test
    public void twoPlayersSeeOnlyTheirOwnHand() throws Exception {
        try(Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // FIRE, DOWN, FIRE picks the second entry of the game menu, the two-player game.
            phone.press(FIRE, DOWN, FIRE);
            phone.await(GAME, 4);
            assertEquals("0", phone.get(BJ + "activeHand"));
            placeBet(phone);
            // Hand 0 bets first and hand 1 second; the cards are stacked before hand 1's bet, the
            // one that starts dealing.
            phone.await(BJ + "activeHand", 1);
            // Hand 1 gets 10 and 8, hand 0 10 and 9.
            stack(phone, 32, 33, 24, 28);
            placeBet(phone);
            phone.await(GAME, 8);
            assertEquals("Player 2", phone.get(BJ + "subtitleLabel"));
            // While the subtitle names the next player, neither hand is active; during a turn only
            // the player's own hand is.
            assertEquals("false", phone.get(BJ + "handActive[0]"));
            assertEquals("false", phone.get(BJ + "handActive[1]"));
            phone.press(FIRE);
            phone.await(GAME, 5);
            assertEquals("true", phone.get(BJ + "handActive[1]"));
            assertEquals("false", phone.get(BJ + "handActive[0]"));
            // DOWN, FIRE takes the second action for each player; with hand 0 at 19 and hand 1 at
            // 18, winnerHand reads 0 below.
            phone.press(DOWN, FIRE);
            phone.await(GAME, 8);
            assertEquals("Player 1", phone.get(BJ + "subtitleLabel"));
            assertEquals("false", phone.get(BJ + "handActive[1]"));
            phone.press(FIRE);
            phone.await(GAME, 5);
            assertEquals("true", phone.get(BJ + "handActive[0]"));
            assertEquals("false", phone.get(BJ + "handActive[1]"));
            phone.press(DOWN, FIRE);
            phone.await(GAME, 6);
            assertEquals("0", phone.get(BJ + "winnerHand"));
            assertEquals("true", phone.get(BJ + "handActive[1]"));
        }
    }

    @Test
    public void handLeftToTheMenuContinuesAlsoAfterARestart() throws Exception {
        String hand;
        try(Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.press(FIRE, FIRE);
            phone.await(GAME, 8);
            phone.press(FIRE);
            phone.await(GAME, 4);
            placeBet(phone);
            phone.await(GAME, 5);
            // Two card indices and the stack joined as one string, such as "3216" followed by the
            // chips, compared after the restart.
            hand = phone.get(BJ + "handCards[1][0]") + phone.get(BJ + "handCards[1][1]") + chips(phone, 1);
            // Leaving mid-turn goes to the main menu with entry 0, Continue, selected, and
            // continuing brings back gameState 5.
            phone.press(RIGHT_SOFT);
            phone.await(STATE, 8);
            assertEquals("0", phone.get("unnamed.GameEngine.mainMenu.selected"));
            phone.press(FIRE);
            phone.await(STATE, 12);
            assertEquals("5", phone.get(GAME));
            phone.press(RIGHT_SOFT);
            phone.await(STATE, 8);
            // RIGHT_SOFT then FIRE exits; awaitEnd waits until the MIDlet reports it ended before
            // the second phone opens the same home.
            phone.press(RIGHT_SOFT, FIRE);
            phone.awaitEnd();
        }
        try(Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            assertEquals("0", phone.get("unnamed.GameEngine.mainMenu.selected"));
            phone.press(FIRE);
            phone.await(STATE, 12);
            assertEquals("5", phone.get(GAME));
            assertEquals(hand, phone.get(BJ + "handCards[1][0]") + phone.get(BJ + "handCards[1][1]") + chips(phone, 1));
        }
    }

    @Test
    public void recordsScreenOpensEachPageAndLeaves() throws Exception {
        try(Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.press(DOWN, FIRE);
            phone.await(STATE, 17);
            // Progress reads 100 on the list, 0 on the first page and 2 on the third; RIGHT_SOFT
            // goes back one level, so two presses from a page reach the main menu.
            assertEquals("100", phone.get("unnamed.Achievements.progress"));
            phone.press(FIRE);
            assertEquals("0", phone.get("unnamed.Achievements.progress"));
            phone.press(RIGHT_SOFT);
            assertEquals("100", phone.get("unnamed.Achievements.progress"));
            phone.press(DOWN, DOWN, FIRE);
            assertEquals("2", phone.get("unnamed.Achievements.progress"));
            phone.press(RIGHT_SOFT, RIGHT_SOFT);
            phone.await(STATE, 8);
        }
    }

    @Test
    public void settingsAreKeptAfterARestart() throws Exception {
        try(Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // The main menu's third entry opens the settings, state 18.
            phone.press(DOWN, DOWN, FIRE);
            phone.await(STATE, 18);
            // FIRE toggles the selected setting and DOWN moves to the next, so five settings
            // change in turn; the asserts give each new value.
            phone.press(FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
            assertEquals("true", phone.get("unnamed.Config.soundEnabled"));
            assertEquals("true", phone.get("unnamed.Config.musicEnabled"));
            assertEquals("false", phone.get("unnamed.Config.vibrationEnabled"));
            assertEquals("1", phone.get("unnamed.Config.localeIndex"));
            assertEquals("0", phone.get(BJ + "deckType"));
            phone.press(RIGHT_SOFT);
            phone.await(STATE, 8);
            phone.press(RIGHT_SOFT, FIRE);
            phone.awaitEnd();
        }
        try(Phone phone = new Phone(home.getRoot())) {
            // The language is known, so the start goes straight to the sound question.
            phone.await(STATE, 5);
            assertEquals("true", phone.get("unnamed.Config.soundEnabled"));
            assertEquals("true", phone.get("unnamed.Config.musicEnabled"));
            assertEquals("false", phone.get("unnamed.Config.vibrationEnabled"));
            assertEquals("0", phone.get(BJ + "deckType"));
            // Entry 22 of sprites holds the sound question, now in the language of localeIndex 1.
            assertEquals("Включить звук?", phone.get("unnamed.GameEngine.sprites[22]"));
        }
    }

    /**
     * Back from a pause: the main menu with Continue selected, which brings the hand back.
     */
    private static void continueTheHand(Phone phone) throws Exception {
        // Pausing returns the game to the main menu, state 8.
        phone.await(STATE, 8);
        // The paused loop looks again only every 500 ms.
        Thread.sleep(600);
        assertEquals("0", phone.get("unnamed.GameEngine.mainMenu.selected"));
        phone.press(FIRE);
        phone.await(STATE, 12);
        // Continue restores the gameState the hand had when it was paused.
        assertEquals("8", phone.get(GAME));
    }

    @Test
    public void exitAsksFirstAndHidingPausesTheHand() throws Exception {
        try(Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            phone.press(FIRE, FIRE);
            phone.await(GAME, 8);
            phone.hide();
            phone.await("phone.Midlet.paused", true);
            phone.show();
            continueTheHand(phone);

            // The emulator's window minimized and restored: the same hand continues.
            String bet = phone.get(BJ + "handBets[0]");
            // The driver answers only after pauseApp returns, so paused is already true without
            // waiting.
            phone.minimize();
            assertEquals("true", phone.get("phone.Midlet.paused"));
            phone.restore();
            continueTheHand(phone);
            assertEquals(bet, phone.get(BJ + "handBets[0]"));

            phone.hide();
            phone.await("phone.Midlet.paused", true);
            phone.show();
            phone.await(STATE, 8);
            Thread.sleep(600);
            // RIGHT_SOFT on the main menu asks first (state 9); DOWN, FIRE picks the other answer
            // and returns with the MIDlet still running, while RIGHT_SOFT, UP, FIRE goes back to
            // the first answer, which ends it as RIGHT_SOFT, FIRE does in the other tests.
            phone.press(RIGHT_SOFT);
            phone.await(STATE, 9);
            phone.press(DOWN, FIRE);
            phone.await(STATE, 8);
            assertEquals("true", phone.get("phone.Midlet.running"));
            phone.press(RIGHT_SOFT, UP, FIRE);
            phone.awaitEnd();
        }
    }
}
