/*
 * Checks BlackjackGame's scoring, hand status, winner, payout, bet limits and phone-player choices
 * by calling its static methods through reflection, with no emulator. Each test assigns hands,
 * stacks, bets and pot in the static arrays directly, calls one method and reads back what it
 * changed. Status codes here are 0 still playing, 1 two-card 21, 2 bust and 3 finished, and
 * findWinner returns the winning hand or 3 for a push.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules a match rests on, run on BlackjackGame itself with a 52-card deck. Card indices:
 * 0 a two, 12 a five, 16 a six, 20 a seven, 24 an eight, 28 a nine, 32 to 47 tens and faces, 48 an ace.
 */
public class RulesTest {
    /**
     * Ranks take blocks of four indices, so SEVEN + 1 and SEVEN + 2 are other sevens, and TEN and
     * KING both count ten.
     */
    private static final int TWO = 0, FIVE = 12, SIX = 16, SEVEN = 20, EIGHT = 24, NINE = 28, TEN = 32, KING = 44, ACE = 48;

    /**
     * The game's fields are static and outlive a test, so each test starts from the same
     * construction, the 52-card deck, fresh arrays and an empty pot.
     */
    @Before
    public void freshMatch() {
        new BlackjackGame();
        BlackjackGame.deckType = 1;
        BlackjackGame.initArrays();
        BlackjackGame.potChips = 0;
    }

    /**
     * Takes the first declared method with that name, so overloads aren't told apart; invoke with
     * null needs a static method, and arguments must match parameter types after unboxing, hence
     * the byte casts.
     */
    private static Object call(String name, Object... args) throws Exception {
        for(Method method : BlackjackGame.class.getDeclaredMethods()) {
            if(method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void hand(int hand, int... cards) {
        for(int i = 0; i < cards.length; ++i) BlackjackGame.handCards[hand][i] = (byte)cards[i];
        BlackjackGame.handSizes[hand] = (byte)cards.length;
    }

    private static int total(int... cards) throws Exception {
        hand(0, cards);
        return (Byte)call("handTotal", (byte)0);
    }

    /**
     * The earlier status is set first because updateHandStatus checks a hand again from it.
     */
    private static int status(int before, int... cards) throws Exception {
        hand(1, cards);
        BlackjackGame.handStatus[1] = (byte)before;
        call("updateHandStatus", (byte)1);
        return BlackjackGame.handStatus[1];
    }

    private static int winner(int status0, int status1) throws Exception {
        BlackjackGame.handStatus[0] = (byte)status0;
        BlackjackGame.handStatus[1] = (byte)status1;
        return (Byte)call("findWinner");
    }

    @Test
    public void acesCountElevenUntilTheHandIsOver21() throws Exception {
        // An ace drops from 11 to 1 only while the total is over 21: ace, ace is 11 + 1 = 12, ace,
        // ace, nine is 11 + 1 + 9 = 21, and ace, five, king is 1 + 5 + 10 = 16; a total over 21 is
        // not capped.
        assertEquals(21, total(ACE, KING));
        assertEquals(12, total(ACE, ACE));
        assertEquals(21, total(ACE, ACE, NINE));
        assertEquals(16, total(ACE, FIVE, KING));
        assertEquals(25, total(KING, TEN, FIVE));
    }

    @Test
    public void handStatusTellsTwoCard21BustAndFinished() throws Exception {
        assertEquals(1, status(0, ACE, KING));
        // Three sevens make 21 in three cards, which reads as finished, not as a two-card 21.
        assertEquals(3, status(0, SEVEN, SEVEN + 1, SEVEN + 2));
        assertEquals(2, status(0, KING, TEN, FIVE));
        assertEquals(0, status(0, TEN, SIX));
        // A hand that stood or doubled is checked again: it can still bust.
        assertEquals(2, status(3, TEN, SIX, NINE));
        assertEquals(3, status(3, TEN, SEVEN));
    }

    @Test
    public void winnerIsTwoCard21ThenNotBustThenHigherTotal() throws Exception {
        // A two-card 21 beats anything, and when both have one hand 1 wins; a bust loses to a
        // finished hand, and when both bust hand 0 wins.
        assertEquals(1, winner(1, 1));
        assertEquals(0, winner(1, 0));
        assertEquals(1, winner(2, 3));
        assertEquals(0, winner(3, 2));
        assertEquals(0, winner(2, 2));
        hand(0, TEN, NINE);
        hand(1, TEN, EIGHT);
        assertEquals(0, winner(3, 3));
        hand(1, NINE, TEN);
        // Equal totals of 19 give 3, a push.
        assertEquals(3, winner(3, 3));
    }

    @Test
    public void payoutComesFromThePotAndPushReturnsTheBets() throws Exception {
        BlackjackGame.handChips[0] = 900;
        BlackjackGame.handChips[1] = 900;
        BlackjackGame.handBets[0] = 100;
        BlackjackGame.handBets[1] = 100;
        BlackjackGame.potChips = 200;
        // A push hands each bet of 100 back: 900 + 100 = 1000 each, and the pot empties.
        call("settleBet", (byte)3);
        assertEquals(1000, BlackjackGame.handChips[0]);
        assertEquals(1000, BlackjackGame.handChips[1]);
        assertEquals(0, BlackjackGame.potChips);

        // A two-card 21 pays two and a half times the bet, no more than the pot holds.
        BlackjackGame.handBets[0] = 100;
        BlackjackGame.handBets[1] = 100;
        BlackjackGame.potChips = 300;
        BlackjackGame.handStatus[1] = 1;
        // A two-card 21 on 100 takes 250 of the 300 in the pot: the stack goes 1000 + 250 = 1250,
        // 50 stays, hand 1's winnings are 250 less its 100 bet, and the loser's bet is cleared and
        // counted as -100.
        call("settleBet", (byte)1);
        assertEquals(1250, BlackjackGame.handChips[1]);
        assertEquals(50, BlackjackGame.potChips);
        assertEquals(150, BlackjackGame.handWinnings[1]);
        assertEquals(-100, BlackjackGame.handWinnings[0]);
        assertEquals(0, BlackjackGame.handBets[0]);

        BlackjackGame.handBets[0] = 100;
        BlackjackGame.handStatus[0] = 3;
        BlackjackGame.potChips = 150;
        // Hand 0 takes all 150 left in the pot: 1000 + 150 = 1150.
        call("settleBet", (byte)0);
        assertEquals(1150, BlackjackGame.handChips[0]);
        assertEquals(0, BlackjackGame.potChips);
    }

    @Test
    public void betLimitsFollowThePotAndTheStacks() throws Exception {
        BlackjackGame.handChips[0] = 700;
        BlackjackGame.handChips[1] = 301;
        // With an empty pot and stacks of 700 and 301, the limits are 50 and 300; a pot of 150
        // gives a minimum of 74 and a maximum of 150, and stacks of 5000 stop the maximum at 1000.
        assertEquals(50, call("minBetFor", (byte)0));
        assertEquals(300, call("maxBetFor", (byte)0));
        BlackjackGame.potChips = 150;
        assertEquals(74, call("minBetFor", (byte)0));
        assertEquals(150, call("maxBetFor", (byte)1));
        BlackjackGame.handChips[0] = 5000;
        BlackjackGame.handChips[1] = 5000;
        assertEquals(1000, call("maxBetFor", (byte)0));

        BlackjackGame.handChips[1] = 400;
        BlackjackGame.potChips = 300;
        BlackjackGame.handBets[1] = 100;
        // With a pot of 300, 100 is refused, 150 accepted and 310 refused; a bet beyond the stack
        // is refused, but going all in with 60 is accepted though below half the pot.
        assertFalse("below half the pot", (Boolean)call("canPlaceBet", (byte)1));
        BlackjackGame.handBets[1] = 150;
        assertTrue((Boolean)call("canPlaceBet", (byte)1));
        BlackjackGame.handBets[1] = 310;
        assertFalse("above the pot", (Boolean)call("canPlaceBet", (byte)1));
        BlackjackGame.handChips[0] = 60;
        BlackjackGame.handBets[0] = 70;
        assertFalse("above the stack", (Boolean)call("canPlaceBet", (byte)0));
        BlackjackGame.handBets[0] = 60;
        assertTrue("all in below half the pot", (Boolean)call("canPlaceBet", (byte)0));
    }

    @Test
    public void phoneStandsHighHitsLowAndNeverDoublesOn15Or16() throws Exception {
        Field enabled = BlackjackGame.class.getDeclaredField("optionEnabled");
        enabled.setAccessible(true);
        boolean[] options = (boolean[])enabled.get(null);
        options[0] = true;
        options[1] = true;
        options[2] = true;
        // Each case runs 20 times, so a choice that varied between calls would fail: 20 and 18
        // give 1, 15 and 11 give 0.
        for(int i = 0; i < 20; ++i) {
            hand(0, TEN, KING);
            assertEquals(1, (byte)call("chooseAiAction"));
            hand(0, TEN, EIGHT);
            assertEquals(1, (byte)call("chooseAiAction"));
            hand(0, TEN, FIVE);
            assertEquals(0, (byte)call("chooseAiAction"));
            hand(0, NINE, TWO);
            assertEquals(0, (byte)call("chooseAiAction"));
        }
        // With option 0 off, the 11 that gave 0 gives 1.
        options[0] = false;
        hand(0, NINE, TWO);
        assertEquals(1, (byte)call("chooseAiAction"));
    }
}
