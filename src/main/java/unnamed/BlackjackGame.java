/*
 * Runs a two-hand blackjack match in one of three modes: against a computer hand, between two
 * people sharing the device, or between two devices over GameMenu's message queue. All state is
 * static. startRound shuffles or receives the deck and resets the hands. updateState advances a
 * state machine keyed by gameState each time it is called, and paintScreen draws that state, but
 * only while GameEngine.needsRepaint is set. Each round, hand 1 plays first and hand 0 second; in
 * mode 0, chooseOpeningBet and chooseAiAction drive hand 0. Stakes go into a shared pot, which
 * settleBet pays out after findWinner decides the round. The match ends when a stack falls below
 * minBet or fewer than four cards remain.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class BlackjackGame {
    /**
     * Pixel sizes read by layoutPositions and the paint methods. This class never assigns them, so
     * they must already hold their values when a round is laid out.
     */
    public static short boardWidth;
    public static short boardHeight;
    public static short cellWidth;
    public static short cellHeight;
    public static short cornerWidth;
    public static short cornerHeight;
    public static short cursorWidth;
    public static short cursorHeight;
    public static short chipWidth;
    public static short chipHeight;
    public static short badgeSize;
    /**
     * Highest stack that hand 1 has ended a won mode-0 match with. Beating it, and also
     * startingChips, sets achievement flag 0.
     */
    public static int bestWin = 0;
    /**
     * Stacks kept across pauses and matches, one pair per mode: savedPhoneChips and
     * savedPlayerChips for mode 0, savedChips0/1 for mode 1, and savedNetChips0/1 for mode 2. In
     * mode 2, savedNetChips0 is this device's own player and savedNetChips1 the peer, on both host
     * and client; restoreChips maps the pairs back onto hands 0 and 1.
     */
    public static int savedPlayerChips = 0;
    public static int savedPhoneChips;
    public static int savedChips0;
    public static int savedChips1;
    public static int savedNetChips0;
    public static int savedNetChips1;
    public static String playerName = "";
    public static String opponentName = "";
    /**
     * Counts finished matches; it is raised when state 6 moves on to the match result.
     */
    public static int roundCount = 0;
    /**
     * State used by updateState and paintScreen: 0 dealing stages, 3 play, 4 betting board, 5
     * action menu, 6 round result, 7 match result, 8 message waiting for a key, 9 timed pause, 10
     * waiting for the peer, 11 error, 12 connecting.
     */
    public static byte gameState = 0;
    /**
     * State that states 8 and 9 return to once their message or pause ends.
     */
    private static byte previousState;
    /**
     * gameState at the moment the player left state 5 for the main menu; restoreState puts it
     * back.
     */
    public static byte savedState;
    private static Random random = null;
    /**
     * Shuffled indices into cardValues. The top card is deck[cardsDealt - 1], and each card dealt
     * is replaced by emptyCard, so slots at or above cardsDealt hold no card.
     */
    public static byte[] deck = null;
    /**
     * Marks which indices drawCard may still hand out while startRound fills the deck.
     */
    private static boolean[] cardAvailable = null;
    /**
     * Cards of each hand in deal order; only the first handSizes[hand] entries count, and at most
     * maxCardsPerHand fit.
     */
    public static byte[][] handCards = null;
    public static byte[] handSizes = null;
    /**
     * Per-hand result set by updateHandStatus and applyAction: 0 still playing, 1 21 on two cards,
     * 2 over 21, 3 finished by standing, by doubling or on 21 with more cards.
     */
    public static byte[] handStatus = null;
    /**
     * handChips is each stack and handBets the stake this round. A confirmed or doubled stake
     * moves chips from handChips into potChips, and settleBet moves them back out.
     */
    public static int[] handChips = null;
    public static int[] handBets = null;
    public static int potChips = 0;
    /**
     * Text of each hand's card total, rebuilt after each card by removeTopCard.
     */
    public static TextLabel[] handLabels = null;
    /**
     * Whether paintHand shows a hand's cards face up; hand 0's first card is drawn face up either
     * way.
     */
    public static boolean[] handActive = null;
    /**
     * Net chips won or lost per hand over the match; this decides the match when the deck runs
     * out.
     */
    public static int[] handWinnings = null;
    /**
     * Number of hands. The per-hand arrays are sized from it, but handRowY, findWinner, settleBet
     * and paintLabels address hands 0 and 1 directly.
     */
    public static byte handCount = 2;
    /**
     * initDeck reads this: 0 selects the 36-card deck and 1 the 52-card deck.
     */
    public static byte deckType = 1;
    public static byte deckSize;
    private static byte[] cardValues;
    /**
     * Marks a dealt-out deck slot and asks cardSprite for a card back. It lies outside the index
     * range isValidDeck accepts, so it never matches a real card.
     */
    private static byte emptyCard = 100;
    public static int startingChips = 1000;
    /**
     * minBet and maxBet clamp minBetFor and maxBetFor, and a stack below minBet cannot continue
     * the match; chipCap bounds a winner's stack in settleBet.
     */
    private static int minBet = 50;
    private static int maxBet = 1000;
    private static int maxCardsPerHand = 10;
    private static int chipCap = 1000000;
    /**
     * Hand that receives cards and whose actions are taken.
     */
    public static byte activeHand = 1;
    /**
     * Number of cards still in the deck: it starts at deckSize and falls by one per card taken.
     */
    public static byte cardsDealt;
    /**
     * Number of card backs paintTable draws for the deck pile.
     */
    public static byte visibleCards;
    /**
     * The pile starts with initialVisible backs. Once the deck is down to lowThreshold + 1 cards,
     * the pile shows one back per card.
     */
    private static byte initialVisible = 6;
    private static byte lowThreshold = 2;
    /**
     * Counts down from 4 as the deck passes pileLimitHigh, pileLimitMid and pileLimitLow, so each
     * limit shrinks the pile once.
     */
    public static byte revealStage;
    private static short cardSpacing = 2;
    /**
     * Card flip style in paintHand: 1 narrows the card vertically, 2 horizontally.
     */
    private static byte animMode = 2;
    /**
     * Top of each hand's card row, set by layoutPositions.
     */
    private static short[] handRowY = null;
    /**
     * Top-left corner of the deck pile.
     */
    private static short dealerX;
    private static short rowY;
    /**
     * Shared by all animations. animStart is the frame time the animation began and animPhase
     * selects it (1, 2 or 3, meaning differs by state); updateState ends it after a fixed time,
     * and the paint methods place sprites from the elapsed time.
     */
    private static long animStart = 0L;
    private static long pauseStart;
    private static boolean animating = false;
    private static byte animPhase = 0;
    /**
     * Deck counts at which the pile loses one back; initDeck computes them.
     */
    private static byte pileLimitHigh;
    private static byte pileLimitMid;
    private static byte pileLimitLow;
    private static TextLabel titleLabel = null;
    private static TextLabel subtitleLabel = null;
    /**
     * 16 by 16 pixel tile that paintTableArea repeats behind messages.
     */
    private static int[] tileBuffer = null;
    private static TextLabel[] chipLabels = null;
    private static TextLabel[] betLabels = null;
    private static TextLabel[] detailLabels = null;
    private static TextLabel potLabel = null;
    private static TextLabel cardCountLabel = null;
    /**
     * Five chip slots on the betting board; betSteps gives the amount each slot adds to the stake.
     */
    private static byte maxSlots = 5;
    private static byte[] betSteps = new byte[]{2, 10, 20, 50, 100};
    /**
     * Chip slot under the betting cursor.
     */
    private static byte selectedSlot;
    /**
     * Slot the cursor last left, which the flip animation lowers. 101 marks a betting turn whose
     * first flip has not finished, and 100 marks that no slot is to be lowered.
     */
    private static byte pendingIcon;
    private static short chipGap = 1;
    /**
     * Whether paintLabels draws the stakes; cleared once the match result is shown.
     */
    public static boolean showPot;
    /**
     * Whether paintLabels draws the hand totals.
     */
    public static boolean needsRedraw;
    /**
     * Action list for state 5, rebuilt by buildOptionMenu for each decision.
     */
    public static ItemMenu menu = null;
    private static short menuX;
    private static TextLabel[] optionLabels = null;
    /**
     * optionEnabled has one flag per action index (0 draws a card, 1 stands, 2 doubles, 3 is
     * cleared by buildOptionMenu). optionMap turns a menu row back into that action index.
     */
    private static boolean[] optionEnabled = new boolean[4];
    private static byte[] optionMap = new byte[4];
    /**
     * Set when exactly one action is enabled; state 5 then selects it without a key press.
     */
    private static boolean singleOption;
    /**
     * aiChoice is the computer's announced action. pendingChoice is the peer's action received in
     * state 10, or -1 while none is waiting.
     */
    private static byte aiChoice;
    private static byte pendingChoice;
    /**
     * Smallest divisor chooseOpeningBet applies to the lower stack.
     */
    private static byte betDivisor = 2;
    /**
     * Round result from findWinner: a hand index, or 3 for a tie.
     */
    private static byte winnerHand;
    /**
     * Match result shown in state 6: a hand index, or 10 when the deck ran out with equal
     * winnings.
     */
    private static byte chosenHand;
    /**
     * Set once initArrays has sized the arrays; later starts reuse them.
     */
    public static boolean initialized = false;
    /**
     * When set before startRound, the match continues with the same deck, stacks and pot.
     * initArrays clears it, so the first start sets up a new match.
     */
    public static boolean restartPending;
    /**
     * Set once play has passed from hand 1 to hand 0 this round; paintLabels then shows both
     * totals in mode 0.
     */
    public static boolean firstHandSwapped;
    /**
     * Set while the continue question (playOnAsked) or rematch question (rematchAsked) is on
     * screen, so the next key answers it.
     */
    public static boolean playOnAsked;
    public static boolean rematchAsked;
    /**
     * Set after the first tick of a betting turn has refreshed its labels.
     */
    public static boolean inputLatched;
    /**
     * bonusPending stays set while state 7 still has achievement messages to show, and bonusCount
     * counts them.
     */
    public static boolean bonusPending = false;
    private static byte bonusCount = 0;
    private static boolean dealerTurnFlag;
    /**
     * Dealing step for state 0. Stages 1 and 2 take the stakes of hands 0 and 1; stages 3 to 6
     * deal two cards to each hand, alternating and starting with hand 1; stage 7 hands play to
     * hand 1. 0 means dealing is over, so states 8 and 9 apply an action instead of advancing.
     */
    private static byte roundStage;
    /**
     * Which game mode we are in
     * order:
     * 0 - versus the computer
     * 1 - two players on one device
     * 2 - network
     */
    public static byte gameMode = 0;
    /**
     * Connection id stamped on every message: 0 on the client, GameMenu.firstClientId() on the
     * host.
     */
    private static byte networkStep;
    /**
     * What state 10 waits for: 0 hand 0's stake, 1 hand 1's stake, 2 the peer's action, 3 the
     * answer to continuing, 4 the answer to a rematch.
     */
    private static byte networkRequest;
    /**
     * winStreak counts hand 1's round wins in mode 0; reaching winStreakTarget sets achievement
     * flag 1 at the end of a won match. blackjackCount and blackjackTarget do the same for flag 4.
     */
    public static byte winStreak;
    private static byte winStreakTarget = 5;
    public static byte blackjackCount;
    private static byte blackjackTarget = 2;
    /**
     * Achievement flags for the current match: 0 a new best win, 1 the win streak, 2 winning the
     * match, 3 winning every round, 4 enough two-card 21s. Flags 1 to 4 map to Achievements
     * entries 0 to 3.
     */
    public static boolean[] achievementFlags = new boolean[5];
    /**
     * Sprite index of the achievement title; adding the flag number gives that achievement's
     * description sprite.
     */
    private static byte achievementBase = 120;
    /**
     * Non-zero while a message for achievement flag 1 to 4 is shown; paintMessage then adds a
     * badge using cursorIconSprite frame achievementIndex - 1.
     */
    private static byte achievementIndex;
    private static boolean hasAchievement = false;
    /**
     * Keeps state 12 from starting more than one connection thread.
     */
    public static boolean threadStarted;
    /**
     * Player names in mode 2, indexed by hand: index 0 is always the host's name and index 1 the
     * client's.
     */
    public static TextLabel[] playerLabels = null;

    /**
     * Starts a round. When restartPending is set it keeps the deck, chips, pot and winnings and
     * clears only the hands and bets; otherwise it sets up a new match. In network mode it first
     * exchanges deck type, deck, chips and names. Any missing or bad message goes to the error
     * screen and returns.
     */
    public static void startRound() {
        // A single Packet carries every outgoing message; its payload is replaced before each
        // send.
        Packet message = new Packet();
        // Client side of the start exchange. It sends its own stack and name first, then reads the
        // deck type from the host; every wait here times out after ten seconds.
        if(!restartPending && gameMode == 2 && GameMenu.networkRole == 2) {
            networkStep = 0;
            message.payload = GameMenu.intToBytes(savedNetChips0);
            if(!sendMessage(message)) {
                showErrorScreen((byte)0);
                return;
            }

            message.payload = playerName.getBytes();
            if(!sendMessage(message)) {
                showErrorScreen((byte)0);
                return;
            }

            if((message = receiveMessage(10000L)) == null) {
                showErrorScreen((byte)0);
                return;
            }

            // The deck type must be known before initArrays, because initDeck picks the deck size
            // and card values from it. The client therefore reads it ahead of the initialization
            // below.
            deckType = message.payload[0];
        }

        if(!initialized) {
            // initDeck inside initArrays picks the deck sizes, so on the client this waits until
            // the deck type has arrived.
            initArrays();
            initialized = true;
        }

        // Action labels are fetched again on every start, including restarts.
        initOptionLabels();
        if(!restartPending) {
            if(gameMode == 2 && GameMenu.networkRole == 2) {
                // The deck arrives as two messages of deckSize / 2 cards each, for example 26 and
                // 26 for the 52-card deck. A short payload or a card index outside cardValues
                // stops the game with the error screen.
                byte half = (byte)(deckSize >> 1);
                Packet firstHalf;
                if((firstHalf = receiveMessage(10000L)) == null) {
                    showErrorScreen((byte)0);
                    return;
                }

                if(firstHalf.payload == null || firstHalf.payload.length < half) {
                    showErrorScreen((byte)0);
                    return;
                }

                System.arraycopy(firstHalf.payload, 0, deck, 0, half);
                Packet secondHalf;
                if((secondHalf = receiveMessage(10000L)) == null) {
                    showErrorScreen((byte)0);
                    return;
                }

                if(secondHalf.payload == null || secondHalf.payload.length < half) {
                    showErrorScreen((byte)0);
                    return;
                }

                System.arraycopy(secondHalf.payload, 0, deck, half, half);
                if(!isValidDeck()) {
                    showErrorScreen((byte)0);
                    return;
                }
                Packet chipsMessage;
                if((chipsMessage = receiveMessage(10000L)) == null) {
                    showErrorScreen((byte)0);
                    return;
                }

                // The host sends savedNetChips0, its own stack, which on the client is the peer's
                // stack.
                savedNetChips1 = GameMenu.bytesToInt(chipsMessage.payload);
                if((message = receiveMessage(10000L)) == null) {
                    showErrorScreen((byte)0);
                    return;
                }

                opponentName = new String(message.payload);
                // The host plays hand 0, so its name goes first on the client too.
                playerLabels[0] = new TextLabel(opponentName);
                playerLabels[1] = new TextLabel(playerName);
            }

            // Locally and on the host, every index is marked available and drawCard fills the
            // slots from the top down, giving a random order of 0 to deckSize - 1.
            if(gameMode != 2 || GameMenu.networkRole != 2) {
                int card = deckSize;
                while(--card >= 0) {
                    cardAvailable[card] = true;
                }

                int slot = deckSize;
                while(--slot >= 0) {
                    deck[slot] = drawCard();
                }

                // the short deck uses the upper part of the card table
                if(deckType == 0) {
                    int shifted = deckSize;
                    while(--shifted >= 0) {
                        if(deck[shifted] != emptyCard) {
                            deck[shifted] += 16;
                        }
                    }
                }
            }

            // The full deck is back in play: the pile starts at initialVisible backs and
            // revealStage 4.
            cardsDealt = deckSize;
            visibleCards = initialVisible;
            revealStage = 4;
            cardCountLabel = new TextLabel(Integer.toString(cardsDealt));
            // Reloads both stacks from the saved slots for this mode. In mode 0 the computer's
            // hand then starts every new match with startingChips.
            restoreChips();
            if(gameMode == 0) {
                handChips[0] = startingChips;
            }

            // Flag 3 starts set and is cleared by the first round that hand 1 does not win.
            for(byte flag = 0; flag < achievementFlags.length; flag++) {
                achievementFlags[flag] = false;
            }

            achievementFlags[3] = true;
            winStreak = 0;
            blackjackCount = 0;
        }

        // Cards are dealt from the top alternately, hand 1 first, so offsets 0 and 2 below the top
        // are hand 1's opening pair and offsets 1 and 3 are hand 0's. While a pair shares a block
        // of four indices, the upper card is exchanged with deck[0], then deck[1] and so on.
        // isSameGroup reads down to cardsDealt - 4, which is why state 6 requires at least four
        // cards before a restart.
        byte swapHand = 0;
        byte swapPosition = 0;
        while(swapHand < handCount) {
            if(isSameGroup(swapHand)) {
                swapCards(swapHand, swapPosition);
                swapPosition++;
                continue;
            }

            swapPosition = 0;
            swapHand++;
        }

        // Host side of the start exchange. It sends the deck type, both deck halves, its buffer and
        // its name, then reads the opponent's chip count and name, in the order the client reads
        // and writes above.
        if(!restartPending && gameMode == 2 && GameMenu.networkRole == 1) {
            // The host sends after the duplicate check above, so the client receives a deck
            // without such pairs and its own pass makes no exchanges.
            networkStep = GameMenu.firstClientId();
            message.payload = new byte[]{deckType};
            if(!sendMessage(message)) {
                showErrorScreen((byte)0);
                return;
            }

            // Both halves are copied into the same half-size buffer in turn.
            byte half = (byte)(deckSize >> 1);
            message.payload = new byte[half];
            System.arraycopy(deck, 0, message.payload, 0, half);
            if(!sendMessage(message)) {
                showErrorScreen((byte)0);
                return;
            }

            System.arraycopy(deck, half, message.payload, 0, half);
            if(!sendMessage(message)) {
                showErrorScreen((byte)0);
                return;
            }

            message.payload = GameMenu.intToBytes(savedNetChips0);
            if(!sendMessage(message)) {
                showErrorScreen((byte)0);
                return;
            }

            message.payload = playerName.getBytes();
            if(!sendMessage(message)) {
                showErrorScreen((byte)0);
                return;
            }

            Packet chipsMessage;
            if((chipsMessage = receiveMessage(10000L)) == null) {
                showErrorScreen((byte)0);
                return;
            }

            savedNetChips1 = GameMenu.bytesToInt(chipsMessage.payload);
            Packet nameMessage;
            if((nameMessage = receiveMessage(10000L)) == null) {
                showErrorScreen((byte)0);
                return;
            }

            opponentName = new String(nameMessage.payload);
            // Run again now that savedNetChips1 holds the client's stack; the earlier call still
            // had the previous value.
            restoreChips();
            playerLabels[0] = new TextLabel(playerName);
            playerLabels[1] = new TextLabel(opponentName);
        }

        // Every hand starts empty with no stake. On a new match the pot and winnings are cleared,
        // and a stack below minBet is refilled to startingChips so both hands can open.
        for(byte seat = 0; seat < handCount; seat++) {
            handStatus[seat] = 0;
            handBets[seat] = 0;

            for(byte card = 0; card < maxCardsPerHand; card++) {
                handCards[seat][card] = 0;
            }

            handSizes[seat] = 0;
            handLabels[seat] = new TextLabel("0");
            if(!restartPending) {
                if(handChips[seat] < minBet) {
                    handChips[seat] = startingChips;
                }

                potChips = 0;
                handWinnings[seat] = 0;
            }

            refreshHandLabels(seat);
        }

        showPot = true;
        needsRedraw = false;
        firstHandSwapped = false;
        inputLatched = false;
        playOnAsked = false;
        rematchAsked = false;
        // Dealing begins at stage 1, hand 0's stake, in state 0.
        roundStage = 1;
        gameState = 0;
        GameEngine.needsRepaint = true;
    }

    /**
     * Sizes every per-hand array by handCount and the deck arrays by deckSize. It must run after
     * deckType is final.
     */
    public static void initArrays() {
        // initDeck sets deckSize, which the deck arrays below are sized from.
        initDeck(deckType);
        deck = new byte[deckSize];
        cardAvailable = new boolean[deckSize];
        layoutPositions();
        handStatus = new byte[handCount];
        handBets = new int[handCount];
        handChips = new int[handCount];
        handCards = new byte[handCount][maxCardsPerHand];
        handSizes = new byte[handCount];
        handLabels = new TextLabel[handCount];
        handActive = new boolean[handCount];
        chipLabels = new TextLabel[handCount];
        betLabels = new TextLabel[handCount];
        detailLabels = new TextLabel[handCount];
        handWinnings = new int[handCount];
        playerLabels = new TextLabel[handCount];
        // Forces the first round after sizing to set up a new match.
        restartPending = false;
    }

    /**
     * The four action labels, indexed like optionEnabled.
     */
    private static void initOptionLabels() {
        optionLabels = new TextLabel[]{GameEngine.sprites[92], GameEngine.sprites[93], GameEngine.sprites[94], GameEngine.sprites[95]};
    }

    /**
     * Places the deck pile an eighth of the way across and centred vertically. For example, a
     * 240x320 screen with 30x40 cells gives dealerX = 30 - 15 = 15 and rowY = 160 - 20 = 140.
     */
    private static void layoutPositions() {
        dealerX = (short)((Config.screenWidth >> 3) - (cellWidth >> 1));
        rowY = (short)((Config.screenHeight >> 1) - (cellHeight >> 1));
        // A quarter and three quarters down the screen, used by paintHand as each hand's row.
        handRowY = new short[]{(short)((Config.screenHeight >> 2) - (cellHeight >> 1)), (short)((Config.screenHeight >> 2) * 3 - (cellHeight >> 1))};
    }

    /**
     * Chooses the deck size and card-value table, then the three pile limits. Both tables have 52
     * entries indexed by card; the 36-card deck uses indices from 16 up because startRound adds 16
     * to each of its cards.
     */
    private static void initDeck(byte type) {
        if(type == 0) {
            deckSize = 36;
            cardValues = new byte[]{2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 11, 11, 11, 11};
        }

        if(type == 1) {
            deckSize = 52;
            cardValues = new byte[]{2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 11, 11, 11};
        }

        // Precedence makes the quarter (deckSize - lowThreshold) >> 2. For 52 cards it is 12 and
        // the limits are 39, 27 and 15; for 36 cards it is 8 and they are 27, 19 and 11.
        byte quarter;
        pileLimitHigh = (byte)((quarter = (byte)(deckSize - lowThreshold >> 2)) * 3 + lowThreshold + 1);
        pileLimitMid = (byte)((quarter << 1) + lowThreshold + 1);
        pileLimitLow = (byte)(quarter + lowThreshold + 1);
    }

    /**
     * Accepts a received deck only if every slot indexes cardValues; for the 52-entry table, 51
     * passes and 52 fails.
     */
    private static boolean isValidDeck() {
        for(int slot = 0; slot < deckSize; slot++) {
            if(deck[slot] < 0 || deck[slot] >= cardValues.length) {
                return false;
            }
        }

        return true;
    }

    /**
     * Widest label, used to centre the option menu; 0 for an empty array.
     */
    private static int maxLabelWidth(TextLabel[] labels) {
        short widest = 0;

        for(int index = 0; index < labels.length; ++index) {
            if(labels[index].width > widest) {
                widest = labels[index].width;
            }
        }

        return widest;
    }

    /**
     * Picks a random start index and walks forward, wrapping at deckSize, to the first card still
     * available, then marks it taken. remaining stops the walk after deckSize steps and yields -1
     * when no card is left. For example, with 52 cards, a roll of 51 and card 51 already taken,
     * the walk wraps to 0.
     */
    private static byte drawCard() {
        int remaining = deckSize;
        byte card = (byte)(Math.abs(random.nextInt()) % deckSize);

        while(!cardAvailable[card]) {
            if(++card >= deckSize) {
                card = 0;
            }

            if(--remaining == 0) {
                break;
            }
        }

        if(remaining == 0) {
            return -1;
        }

        cardAvailable[card] = false;
        return card;
    }

    /**
     * Seeds the shared Random from the frame time and fills the message background tile. drawCard
     * and the computer's choices read this Random, so an instance must exist before startRound
     * runs.
     */
    public BlackjackGame() {
        random = new Random();
        random.setSeed(Midlet.frameTime);
        tileBuffer = new int[256];
        int index = 256;

        while(--index >= 0) {
            tileBuffer[index] = Integer.MIN_VALUE;
        }
    }

    /**
     * Resumes the state saved when state 5 was left. Only for state 5 does it rebuild the action
     * labels, layout, pile count, hand totals, stack labels and menu before the next paint.
     */
    public static void restoreState() {
        gameState = savedState;
        GameEngine.needsRepaint = true;
        if(gameState == 5) {
            initOptionLabels();
            layoutPositions();
            cardCountLabel = new TextLabel(Integer.toString(cardsDealt));

            for(byte hand = 0; hand < handCount; ++hand) {
                handLabels[hand] = new TextLabel(Integer.toString(handTotal(hand)));
                refreshHandLabels(hand);
            }

            buildOptionMenu();
        }
    }

    /**
     * True only while a local player is choosing from the action menu; network play always returns
     * false.
     */
    public static boolean isHumanTurn() {
        boolean result = true;
        if(gameState != 5 || gameMode == 2) {
            result = false;
        }

        return result;
    }

    /**
     * Starts a card's flight only when the deck has a card and the active hand has room; otherwise
     * no card is drawn and state 3 carries on at its next pass.
     */
    private static void startHitAnim() {
        int started = 0;
        if(cardsDealt > 0 && handSizes[activeHand] < maxCardsPerHand) {
            animStart = Midlet.frameTime;
            animating = true;
            animPhase = 1;
            started = 1;
        }

        if(started != 0) {
            GameEngine.soundPlayer.play(1, 1);
        }
    }

    /**
     * startDealAnim and startFlipAnim both set phase 2, startSlideAnim phase 1 and startSwapAnim
     * phase 3; each phase means something different in state 3 and state 4.
     */
    private static void startDealAnim() {
        animStart = Midlet.frameTime;
        animating = true;
        animPhase = 2;
    }

    private static void startSlideAnim() {
        animStart = Midlet.frameTime;
        animating = true;
        animPhase = 1;
    }

    private static void startFlipAnim() {
        animStart = Midlet.frameTime;
        animating = true;
        animPhase = 2;
    }

    private static void startSwapAnim() {
        animStart = Midlet.frameTime;
        animating = true;
        animPhase = 3;
    }

    /**
     * True when taking the next card will remove a back from the pile: at a limit, removeTopCard
     * moves cardsDealt below it, and at lowThreshold + 1 or fewer each card removes one.
     * paintTable then hides the top back during the flight, so it appears to be the card moving.
     */
    private static boolean isStopCount() {
        if(cardsDealt == pileLimitHigh) {
            return true;
        }
        if(cardsDealt == pileLimitMid) {
            return true;
        }
        if(cardsDealt == pileLimitLow) {
            return true;
        }
        if(cardsDealt <= lowThreshold + 1) {
            return true;
        }
        return false;
    }

    /**
     * Moves the top deck card onto the active hand, marks its slot empty and rebuilds the count
     * and total labels. Each limit crossed drops one back; with 52 cards, going from 39 to 38
     * takes the pile from six backs to five.
     */
    private static void removeTopCard() {
        handSizes[activeHand]++;
        handCards[activeHand][handSizes[activeHand] - 1] = deck[cardsDealt - 1];
        deck[cardsDealt - 1] = emptyCard;
        cardsDealt--;
        cardCountLabel = new TextLabel(Integer.toString(cardsDealt));
        if(revealStage == 4 && cardsDealt < pileLimitHigh) {
            visibleCards--;
            revealStage--;
        }

        if(revealStage == 3 && cardsDealt < pileLimitMid) {
            visibleCards--;
            revealStage--;
        }

        if(revealStage == 2 && cardsDealt < pileLimitLow) {
            visibleCards--;
            revealStage--;
        }

        // From three cards down, the pile shows exactly the cards left; revealStage drops once
        // more at three so the earlier steps cannot fire again.
        if(cardsDealt <= lowThreshold + 1) {
            visibleCards = cardsDealt;
            if(cardsDealt == lowThreshold + 1) {
                revealStage--;
            }
        }

        handLabels[activeHand] = new TextLabel(Integer.toString(handTotal(activeHand)));
    }

    /**
     * Rebuilds the pot, stack and stake texts of one hand. Only in state 4 does it add the allowed
     * range from minBetFor and maxBetFor; paintLabels treats a non-null detail label as a betting
     * turn in progress.
     */
    private static void refreshHandLabels(byte hand) {
        potLabel = new TextLabel((new StringBuffer()).append("$").append(Integer.toString(potChips)).toString());
        chipLabels[hand] = new TextLabel((new StringBuffer()).append("$").append(Integer.toString(handChips[hand])).toString());
        betLabels[hand] = new TextLabel((new StringBuffer()).append("$").append(Integer.toString(handBets[hand])).toString());
        if(gameState == 4) {
            detailLabels[hand] = new TextLabel(GameEngine.sprites[125].text);
            detailLabels[hand].append(new TextLabel((new StringBuffer()).append(" $").append(Integer.toString(minBetFor(hand))).append(" / ").toString()));
            detailLabels[hand].append(GameEngine.sprites[126]);
            detailLabels[hand].append(new TextLabel((new StringBuffer()).append(" $").append(Integer.toString(maxBetFor(hand))).toString()));
        } else {
            detailLabels[hand] = null;
        }

        GameEngine.needsRepaint = true;
    }

    /**
     * Advances the state machine by one step. Each case reads the key flags in KeyInput, clears
     * the ones it acts on, and sets needsRepaint when the screen changes.
     */
    public static void updateState() {
        switch(gameState) {
            case 0:
                switch(roundStage) {
                    case 1:
                        subtitleLabel = null;
                        // The computer stakes for hand 0 and announces the amount in state 8;
                        // dismissing it returns to state 0 with roundStage advanced.
                        if(gameMode == 0) {
                            activeHand = 0;
                            chooseOpeningBet();
                            KeyInput.releaseLast();
                            titleLabel = new TextLabel(GameEngine.sprites[90].text);
                            titleLabel.append(GameEngine.sprites[97]);
                            subtitleLabel = new TextLabel(GameEngine.sprites[96].text);
                            subtitleLabel.append(new TextLabel((new StringBuffer()).append("$").append(Integer.toString(handBets[0])).toString()));
                            previousState = gameState;
                            pauseStart = Midlet.frameTime;
                            gameState = 8;
                        }

                        // Locally and on the host, hand 0's owner bets on the betting board, which
                        // slides in first.
                        if(gameMode == 1 || gameMode == 2 && GameMenu.networkRole == 1) {
                            KeyInput.releaseLast();
                            activeHand = 0;
                            if(gameMode == 2) {
                                titleLabel = new TextLabel(playerLabels[activeHand].text);
                            } else {
                                titleLabel = new TextLabel(GameEngine.sprites[90 + activeHand].text);
                            }

                            titleLabel.append(new TextLabel((new StringBuffer()).append(" ($").append(Integer.toString(handChips[activeHand])).append(")").toString()));
                            selectedSlot = 3;
                            pendingIcon = 101;
                            startSlideAnim();
                            gameState = 4;
                        }

                        // The client waits in state 10 for hand 0's stake from the host.
                        if(gameMode == 2 && GameMenu.networkRole == 2) {
                            titleLabel = GameEngine.sprites[141];
                            networkRequest = 0;
                            gameState = 10;
                        }
                        break;
                    case 2:
                        // In mode 2 the client owns hand 1 and bets here, while the host waits in
                        // state 10 for the amount.
                        if(gameMode == 0 || gameMode == 1 || gameMode == 2 && GameMenu.networkRole == 2) {
                            KeyInput.releaseLast();
                            activeHand = 1;
                            if(gameMode == 2) {
                                titleLabel = new TextLabel(playerLabels[activeHand].text);
                            } else {
                                titleLabel = new TextLabel(GameEngine.sprites[90 + activeHand].text);
                            }

                            titleLabel.append(new TextLabel((new StringBuffer()).append(" ($").append(Integer.toString(handChips[activeHand])).append(")").toString()));
                            selectedSlot = 3;
                            pendingIcon = 101;
                            startSlideAnim();
                            gameState = 4;
                        }

                        if(gameMode == 2 && GameMenu.networkRole == 1) {
                            titleLabel = GameEngine.sprites[141];
                            networkRequest = 1;
                            gameState = 10;
                        }
                        break;
                    case 3:
                        KeyInput.releaseLast();
                        // Before the first card, decides which hands are face up: in mode 0 the
                        // human's hand 1 only, in mode 2 this device's own hand only, in mode 1
                        // neither until each player's turn.
                        activeHand = 1;
                        if(gameMode == 0 || gameMode == 2) {
                            handActive[0] = false;
                            handActive[1] = true;
                            needsRedraw = true;
                        }

                        if(gameMode == 1) {
                            for(byte hand = 0; hand < handCount; hand++) {
                                handActive[hand] = false;
                            }
                        }

                        if(gameMode == 2) {
                            if(GameMenu.networkRole == 1) {
                                handActive[0] = true;
                                handActive[1] = false;
                                needsRedraw = true;
                            }

                            if(GameMenu.networkRole == 2) {
                                handActive[0] = false;
                                handActive[1] = true;
                                needsRedraw = true;
                            }
                        }

                        startHitAnim();
                        gameState = 3;
                        break;
                    case 4:
                        // Stages 4 to 6 continue the alternating deal; when each card lands, state
                        // 3 advances roundStage and returns here.
                        activeHand = 0;
                        startHitAnim();
                        gameState = 3;
                        break;
                    case 5:
                        activeHand = 1;
                        startHitAnim();
                        gameState = 3;
                        break;
                    case 6:
                        activeHand = 0;
                        startHitAnim();
                        gameState = 3;
                        break;
                    // After the deal, hand 1 plays first. Mode 1 shows a pass-the-device message
                    // before revealing the hand.
                    case 7:
                        KeyInput.releaseLast();
                        activeHand = 1;
                        if(gameMode == 0 || gameMode == 2) {
                            gameState = 3;
                            pendingChoice = -1;
                        }

                        if(gameMode == 1) {
                            titleLabel = GameEngine.sprites[89];
                            subtitleLabel = GameEngine.sprites[90 + activeHand];
                            previousState = 3;
                            gameState = 8;
                        }

                        // Zero marks dealing as finished, so card arrivals in state 3 no longer
                        // return to state 0.
                        roundStage = 0;
                        break;
                    default:
                        break;
                }

                GameEngine.needsRepaint = true;
                return;
            case 3:
                // Phase 1 (500 ms) is the card flying to the hand; the card is only taken from the
                // deck when it ends. Phase 2 (250 ms) then flips it face up.
                if(animating) {
                    int finished = 0;
                    if(animPhase == 1 && Midlet.frameTime - animStart > 500L) {
                        removeTopCard();
                        animating = false;
                        animPhase = 0;
                        // A face-down card needs no flip, except hand 0's first card, which is
                        // drawn face up.
                        if(!handActive[activeHand] && (activeHand != 0 || handSizes[activeHand] != 1)) {
                            // While dealing, a landed card returns to state 0 for the next stage;
                            // in play, state 3 checks the new total at its next pass.
                            if(roundStage > 0) {
                                roundStage++;
                                gameState = 0;
                            }

                            finished = 1;
                        } else {
                            startDealAnim();
                        }

                        GameEngine.needsRepaint = true;
                    }

                    if(animPhase == 2 && Midlet.frameTime - animStart > 250L) {
                        animating = false;
                        animPhase = 0;
                        if(roundStage > 0) {
                            roundStage++;
                            gameState = 0;
                        }

                        finished = 1;
                        GameEngine.needsRepaint = true;
                    }

                    if(finished == 0) {
                        GameEngine.needsRepaint = true;
                        return;
                    }

                    return;
                }

                // The status is checked before anything else, so a card that makes 21 or goes over
                // ends the hand without another menu.
                updateHandStatus(activeHand);
                // When hand 1 ends on 21 or by standing, play passes once to hand 0. Mode 0 turns
                // hand 0 face up; mode 1 hides both hands behind a message naming the next player.
                if(handStatus[activeHand] == 3 && activeHand == 1 && !firstHandSwapped) {
                    activeHand = nextHand(activeHand);
                    firstHandSwapped = true;
                    if(gameMode == 0) {
                        handActive[0] = true;
                        if(activeHand == 0) {
                            dealerTurnFlag = false;
                        }

                        needsRedraw = true;
                    }

                    if(gameMode == 1) {
                        titleLabel = GameEngine.sprites[89];
                        subtitleLabel = GameEngine.sprites[90 + activeHand];

                        for(byte hand = 0; hand < handCount; hand++) {
                            handActive[hand] = false;
                        }

                        previousState = gameState;
                        gameState = 8;
                        needsRedraw = false;
                    }

                    GameEngine.needsRepaint = true;
                    return;
                }

                // The round ends when the active hand has a two-card 21 or is over 21, or when
                // both hands have finished. For example, hand 1 going over ends the round at once
                // with hand 0 winning, before hand 0 acts.
                if(handStatus[activeHand] > 0 && handStatus[activeHand] < 3 || handStatus[0] == 3 && handStatus[1] == 3) {
                    winnerHand = findWinner();
                    settleBet(winnerHand);

                    for(byte hand = 0; hand < handCount; ++hand) {
                        refreshHandLabels(hand);
                    }

                    // A tie uses its own title; otherwise the title names the winner and the
                    // subtitle gives the reason, picked by the winner's status and then the
                    // loser's.
                    if(winnerHand == 3) {
                        titleLabel = GameEngine.sprites[98];
                        subtitleLabel = null;
                    } else {
                        if(gameMode == 2) {
                            titleLabel = new TextLabel(playerLabels[winnerHand].text);
                        } else {
                            titleLabel = new TextLabel(GameEngine.sprites[90 + winnerHand].text);
                        }

                        titleLabel.append(GameEngine.sprites[99]);
                        if(handStatus[winnerHand] == 1) {
                            subtitleLabel = GameEngine.sprites[100];
                        } else if(handStatus[nextHand(winnerHand)] == 2) {
                            subtitleLabel = new TextLabel("(");
                            if(gameMode == 2) {
                                subtitleLabel.append(playerLabels[nextHand(winnerHand)]);
                            } else {
                                subtitleLabel.append(GameEngine.sprites[90 + nextHand(winnerHand)]);
                            }

                            subtitleLabel.append(GameEngine.sprites[101]);
                            subtitleLabel.append(new TextLabel(")"));
                        } else if(handStatus[winnerHand] == 3) {
                            subtitleLabel = GameEngine.sprites[102];
                        }

                        // The win sound plays in every round of modes 1 and 2, but in mode 0 only
                        // when the human's hand 1 wins.
                        if(gameMode > 0 || gameMode == 0 && winnerHand == 1) {
                            GameEngine.soundPlayer.play(4, 1);
                        }
                    }

                    // Mode 0 streaks. winStreak counts hand 1's wins and blackjackCount counts
                    // hand 1's two-card-21 wins. Any other result resets each one only while it is
                    // below its target, so a reached target is kept for the match.
                    if(gameMode == 0) {
                        if(winnerHand == 1) {
                            winStreak++;
                            if(handStatus[winnerHand] == 1) {
                                blackjackCount++;
                                Midlet.vibrate(500);
                            }
                        } else {
                            achievementFlags[3] = false;
                            if(winStreak < winStreakTarget) {
                                winStreak = 0;
                            }

                            if(blackjackCount < blackjackTarget) {
                                blackjackCount = 0;
                            }
                        }
                    } else {
                        achievementFlags[3] = false;
                    }

                    // All hands are turned face up for the result.
                    for(byte hand = 0; hand < handCount; hand++) {
                        handActive[hand] = true;
                    }

                    needsRedraw = true;
                    gameState = 6;
                } else {
                    // The round goes on: the menu is rebuilt for the active hand, and the mode
                    // decides who picks from it.
                    buildOptionMenu();
                    if(gameMode == 0) {
                        // In mode 0, hand 0 is the computer: chooseAiAction picks an action, state
                        // 8 announces it, and dismissing the message applies it through
                        // applyAction.
                        if(activeHand == 0) {
                            if(!dealerTurnFlag) {
                                aiChoice = chooseAiAction();
                                pauseStart = Midlet.frameTime;
                                titleLabel = new TextLabel(GameEngine.sprites[90].text);
                                titleLabel.append(GameEngine.sprites[97]);
                                subtitleLabel = new TextLabel(GameEngine.sprites[103].text);
                                subtitleLabel.append(optionLabels[aiChoice]);
                                previousState = 3;
                                gameState = 8;
                                dealerTurnFlag = true;
                            }

                            dealerTurnFlag = false;
                        } else {
                            gameState = 5;
                        }
                    }

                    if(gameMode == 1) {
                        gameState = 5;
                    }

                    // The hand owned by the peer waits in state 10 for its action, unless one has
                    // already arrived, which is applied here and cleared. The device's own hand
                    // opens the menu.
                    if(gameMode == 2) {
                        if(activeHand == 1) {
                            if(GameMenu.networkRole == 1) {
                                if(pendingChoice == -1) {
                                    titleLabel = GameEngine.sprites[141];
                                    networkRequest = 2;
                                    gameState = 10;
                                } else {
                                    applyAction(pendingChoice);
                                    pendingChoice = -1;
                                }
                            } else {
                                gameState = 5;
                            }
                        }

                        if(activeHand == 0) {
                            if(GameMenu.networkRole == 2) {
                                if(pendingChoice == -1) {
                                    titleLabel = GameEngine.sprites[141];
                                    networkRequest = 2;
                                    gameState = 10;
                                } else {
                                    applyAction(pendingChoice);
                                    pendingChoice = -1;
                                }
                            } else {
                                gameState = 5;
                            }
                        }
                    }
                }

                GameEngine.needsRepaint = true;
                return;
            case 4:
                // The first tick of each betting turn rebuilds the labels so the allowed range
                // appears.
                if(!inputLatched) {
                    refreshHandLabels(activeHand);
                    inputLatched = true;
                }

                // Phase 1 slides the board in for 750 ms and then starts the first flip. Phase 2
                // (250 ms) moves chips between slots, and afterwards pendingIcon 101 becomes 100.
                // Phase 3 (300 ms) bounces a chip just added. Keys are not read while any of them
                // runs.
                if(animating) {
                    int finished = 0;
                    if(animPhase == 1 && Midlet.frameTime - animStart > 750L) {
                        animating = false;
                        animPhase = 0;
                        startFlipAnim();
                        GameEngine.needsRepaint = true;
                    }

                    if(animPhase == 2 && Midlet.frameTime - animStart > 250L) {
                        animating = false;
                        animPhase = 0;
                        if(pendingIcon == 101) {
                            pendingIcon = 100;
                        }

                        GameEngine.needsRepaint = true;
                        finished = 1;
                    }

                    if(animPhase == 3 && Midlet.frameTime - animStart > 300L) {
                        animating = false;
                        animPhase = 0;
                        GameEngine.needsRepaint = true;
                        finished = 1;
                    }

                    if(finished == 0) {
                        GameEngine.needsRepaint = true;
                        return;
                    }
                }

                // Moving left or right records the slot left in pendingIcon so the flip can lower
                // it while the new slot rises.
                if(KeyInput.leftHeld) {
                    KeyInput.leftHeld = false;
                    if(selectedSlot > 0) {
                        pendingIcon = selectedSlot;
                        selectedSlot--;
                        startFlipAnim();
                    }

                    GameEngine.needsRepaint = true;
                }

                if(KeyInput.rightHeld) {
                    KeyInput.rightHeld = false;
                    if(selectedSlot < maxSlots - 1) {
                        pendingIcon = selectedSlot;
                        selectedSlot++;
                        startFlipAnim();
                    }

                    GameEngine.needsRepaint = true;
                }

                // Adds the selected slot's amount only if the new stake stays within the stack and
                // maxBetFor. For example, a stake of 40 plus slot 2 (20) becomes 60 unless the
                // stack or limit is below 60.
                if(KeyInput.fireHeld && KeyInput.centerHeld) {
                    KeyInput.releaseLast();
                    KeyInput.centerHeld = false;
                    KeyInput.fireHeld = false;
                    int newBet;
                    if((newBet = handBets[activeHand] + betSteps[selectedSlot]) <= handChips[activeHand] && newBet <= maxBetFor(activeHand)) {
                        handBets[activeHand] = newBet;
                        refreshHandLabels(activeHand);
                        startSwapAnim();
                        GameEngine.soundPlayer.play(2, 1);
                    }

                    GameEngine.needsRepaint = true;
                }

                // Fire without center clears the stake back to zero.
                if(KeyInput.fireHeld && !KeyInput.centerHeld) {
                    KeyInput.releaseLast();
                    KeyInput.softRightHeld = false;
                    handBets[activeHand] = 0;
                    refreshHandLabels(activeHand);
                    GameEngine.needsRepaint = true;
                }

                // Confirms the stake only if canPlaceBet agrees: the amount moves into the pot and
                // dealing goes to its next stage. In mode 2 the amount is sent so the peer's state
                // 10 can apply the same stake.
                if(KeyInput.softRightHeld) {
                    KeyInput.releaseLast();
                    KeyInput.fireHeld = false;
                    if(canPlaceBet(activeHand)) {
                        potChips += handBets[activeHand];
                        handChips[activeHand] -= handBets[activeHand];
                        roundStage++;
                        gameState = 0;
                        refreshHandLabels(activeHand);
                        inputLatched = false;
                        if(gameMode == 2) {
                            Packet message;
                            (message = new Packet()).payload = GameMenu.intToBytes(handBets[activeHand]);
                            if(!sendMessage(message)) {
                                showErrorScreen((byte)0);
                                return;
                            }
                        }
                    } else {
                        GameEngine.soundPlayer.play(3, 1);
                    }

                    GameEngine.needsRepaint = true;
                    return;
                }
                break;
            case 5:
                // With one enabled action, the center press is simulated so the menu chooses it at
                // once.
                if(singleOption) {
                    KeyInput.centerHeld = true;
                }

                // Up and down move the menu at most once per 300 ms, timed with
                // GameEngine.lastTapTime; the move sound plays only with music off.
                if(KeyInput.downHeld) {
                    if(Midlet.frameTime - GameEngine.lastTapTime > 300L) {
                        GameEngine.lastTapTime = Midlet.frameTime;
                        menu.moveNext();
                        if(!Config.musicEnabled) {
                            GameEngine.soundPlayer.play(1, 1);
                        }

                        GameEngine.needsRepaint = true;
                    }

                    return;
                }

                if(KeyInput.upHeld) {
                    if(Midlet.frameTime - GameEngine.lastTapTime > 300L) {
                        GameEngine.lastTapTime = Midlet.frameTime;
                        menu.movePrev();
                        if(!Config.musicEnabled) {
                            GameEngine.soundPlayer.play(1, 1);
                        }

                        GameEngine.needsRepaint = true;
                    }

                    return;
                }

                if(KeyInput.centerHeld) {
                    KeyInput.releaseLast();
                    KeyInput.fireHeld = false;
                    KeyInput.centerHeld = false;
                    // optionMap turns the menu row into the action index, and in mode 2 the same
                    // index goes to the peer.
                    applyAction(optionMap[menu.selected]);
                    if(gameMode == 2) {
                        Packet message;
                        (message = new Packet()).payload = new byte[]{optionMap[menu.selected]};
                        if(!sendMessage(message)) {
                            showErrorScreen((byte)0);
                            return;
                        }
                    }

                    gameState = 3;
                    GameEngine.needsRepaint = true;
                } else if(KeyInput.softRightHeld) {
                    // Leaving for the main menu stores the stacks in this mode's saved slots and
                    // remembers state 5, so restoreState can resume the decision.
                    KeyInput.releaseLast();
                    KeyInput.softRightHeld = false;
                    if(gameMode == 0) {
                        savedPlayerChips = handChips[1];
                    }

                    if(gameMode == 1) {
                        savedChips0 = handChips[0];
                        savedChips1 = handChips[1];
                    }

                    if(gameMode == 2) {
                        if(GameMenu.networkRole == 1) {
                            savedNetChips0 = handChips[0];
                            savedNetChips1 = handChips[1];
                        }

                        if(GameMenu.networkRole == 2) {
                            savedNetChips0 = handChips[1];
                            savedNetChips1 = handChips[0];
                        }
                    }

                    savedState = gameState;
                    GameEngine.setState((byte)8, GameEngine.mainMenu);
                    if(Config.musicEnabled) {
                        GameEngine.soundPlayer.play(0, -1);
                    }
                }

                if(menu.isMoving()) {
                    GameEngine.needsRepaint = true;
                    return;
                }
                break;
            case 6:
                // Stacks are saved on every tick of the round result, so leaving from here keeps
                // them.
                if(gameMode == 0) {
                    savedPlayerChips = handChips[1];
                }

                if(gameMode == 1) {
                    savedChips0 = handChips[0];
                    savedChips1 = handChips[1];
                }

                if(gameMode == 2) {
                    if(GameMenu.networkRole == 1) {
                        savedNetChips0 = handChips[0];
                        savedNetChips1 = handChips[1];
                    }

                    if(GameMenu.networkRole == 2) {
                        savedNetChips0 = handChips[1];
                        savedNetChips1 = handChips[0];
                    }
                }

                // && binds tighter: fire always continues, and the right soft key continues only
                // while the prompt is not yet shown.
                if(KeyInput.fireHeld || KeyInput.softRightHeld && !playOnAsked) {
                    KeyInput.releaseLast();
                    KeyInput.softRightHeld = false;
                    KeyInput.centerHeld = false;
                    KeyInput.fireHeld = false;
                    // A new round needs both stacks at minBet or more and at least four cards for
                    // the opening deal. The first press shows the question and the second answers
                    // it; in mode 2 the peer must agree through state 10.
                    if(handChips[0] >= minBet && handChips[1] >= minBet && cardsDealt >= 4) {
                        if(!playOnAsked) {
                            titleLabel = GameEngine.sprites[115];
                            subtitleLabel = null;
                            playOnAsked = true;
                        } else if(gameMode == 2) {
                            Packet message;
                            (message = new Packet()).payload = new byte[]{1};
                            if(!sendMessage(message)) {
                                showErrorScreen((byte)0);
                                return;
                            }

                            titleLabel = GameEngine.sprites[141];
                            networkRequest = 3;
                            gameState = 10;
                        } else {
                            restartPending = true;
                            startRound();
                            gameState = 0;
                        }
                    } else {
                        // Otherwise the match is over, and the next start will be a new match.
                        restartPending = false;
                        // Both can still pay but the deck ran out, so net winnings decide. For
                        // example, +150 against -150 gives hand 0; equal winnings leave chosenHand
                        // 10 and a draw title.
                        if(handChips[0] >= minBet && handChips[1] >= minBet && cardsDealt < 4) {
                            chosenHand = 10;
                            if(handWinnings[0] > handWinnings[1]) {
                                chosenHand = 0;
                            }

                            if(handWinnings[1] > handWinnings[0]) {
                                chosenHand = 1;
                            }

                            if(chosenHand == 10) {
                                titleLabel = GameEngine.sprites[105];
                            } else {
                                if(gameMode == 2) {
                                    titleLabel = new TextLabel(playerLabels[chosenHand].text);
                                } else {
                                    titleLabel = new TextLabel(GameEngine.sprites[90 + chosenHand].text);
                                }

                                titleLabel.append(GameEngine.sprites[107]);
                            }

                            subtitleLabel = GameEngine.sprites[106];
                        } else {
                            // Here at least one stack is below minBet, so findMatchWinner gives
                            // the other hand, or hand 0 when both are short.
                            chosenHand = findMatchWinner();
                            if(gameMode == 2) {
                                titleLabel = new TextLabel(playerLabels[chosenHand].text);
                            } else {
                                titleLabel = new TextLabel(GameEngine.sprites[90 + chosenHand].text);
                            }

                            titleLabel.append(GameEngine.sprites[107]);
                            subtitleLabel = new TextLabel("(");
                            if(gameMode == 2) {
                                subtitleLabel.append(playerLabels[nextHand(chosenHand)]);
                            } else {
                                subtitleLabel.append(GameEngine.sprites[90 + nextHand(chosenHand)]);
                            }

                            subtitleLabel.append(GameEngine.sprites[104]);
                            subtitleLabel.append(new TextLabel(")"));
                            if(gameMode == 0 && chosenHand == 1) {
                                achievementFlags[2] = true;
                            }
                        }

                        GameEngine.resetMenu();
                        if(gameMode > 0 || gameMode == 0 && chosenHand == 1) {
                            GameEngine.soundPlayer.play(5, 1);
                        }

                        roundCount++;
                        // Achievements apply only when the human wins a mode-0 match.
                        if(gameMode == 0 && chosenHand == 1) {
                            if(savedPlayerChips > bestWin && savedPlayerChips > startingChips) {
                                bestWin = savedPlayerChips;
                                achievementFlags[0] = true;
                            }

                            if(winStreak >= winStreakTarget) {
                                achievementFlags[1] = true;
                            }

                            if(blackjackCount >= blackjackTarget) {
                                achievementFlags[4] = true;
                            }

                            // Flags 1 to 4 that Achievements already has unlocked are dropped, so
                            // only new ones are announced. Flag 0 is not looked up and shows on
                            // each new best.
                            for(byte flag = 1; flag < achievementFlags.length; flag++) {
                                if(achievementFlags[flag]) {
                                    if(Achievements.isUnlocked(flag - 1)) {
                                        achievementFlags[flag] = false;
                                    } else {
                                        Achievements.setUnlocked(flag - 1, true);
                                    }
                                }
                            }

                            // hasAchievement later opens the achievement screen, and bonusCount is
                            // the number of messages state 7 will show first.
                            for(byte flag = 0; flag < achievementFlags.length; flag++) {
                                if(achievementFlags[flag]) {
                                    hasAchievement = true;
                                    bonusPending = true;
                                    break;
                                }
                            }

                            bonusCount = 0;

                            for(byte flag = 0; flag < achievementFlags.length; flag++) {
                                if(achievementFlags[flag]) {
                                    bonusCount++;
                                }
                            }

                            Achievements.refresh(false);
                        }

                        showPot = false;
                        needsRedraw = false;
                        gameState = 7;
                    }
                }

                // Right soft key while the continue question is shown declines it: in mode 2 the
                // peer is told with 2 and the connection is reset before returning to the main
                // menu.
                if(KeyInput.softRightHeld && playOnAsked) {
                    KeyInput.releaseLast();
                    KeyInput.softRightHeld = false;
                    if(gameMode == 2) {
                        Packet message;
                        (message = new Packet()).payload = new byte[]{2};
                        if(!sendMessage(message)) {
                            showErrorScreen((byte)0);
                            return;
                        }

                        GameMenu.reset();
                    }

                    GameEngine.resetMenu();
                    GameEngine.setState((byte)8, GameEngine.mainMenu);
                    if(Config.musicEnabled) {
                        GameEngine.soundPlayer.play(0, -1);
                    }
                }

                GameEngine.needsRepaint = true;
                return;
            case 7:
                // Each press shows one result screen in order: pending achievement messages, then
                // the achievement screen, then in mode 2 the rematch question.
                if(KeyInput.fireHeld || KeyInput.softRightHeld && !rematchAsked) {
                    KeyInput.releaseLast();
                    KeyInput.softRightHeld = false;
                    KeyInput.centerHeld = false;
                    KeyInput.fireHeld = false;
                    // Shows the next set flag and clears it. Flag 0 uses its own title; the others
                    // use achievementBase plus the flag. bonusPending stays set until every message
                    // has been shown.
                    if(bonusPending) {
                        byte flag = 0;

                        while(flag < achievementFlags.length) {
                            if(!achievementFlags[flag]) {
                                flag++;
                                continue;
                            }

                            if(flag == 0) {
                                titleLabel = GameEngine.sprites[80];
                                subtitleLabel = null;
                            } else {
                                titleLabel = GameEngine.sprites[achievementBase];
                                subtitleLabel = GameEngine.sprites[achievementBase + flag];
                                achievementIndex = flag;
                            }

                            achievementFlags[flag] = false;
                            Midlet.vibrate(500);
                            break;
                        }

                        bonusCount--;
                        if(bonusCount == 0) {
                            bonusPending = false;
                        }
                    } else {
                        // hasAchievement and achievementIndex are cleared here, so the badge stops
                        // once the achievement screen opens.
                        if(hasAchievement) {
                            Achievements.achievementMenu.selectFrom(2);
                            Achievements.setMenu((byte)100, Achievements.achievementMenu);
                            GameEngine.setState((byte)17, null);
                            hasAchievement = false;
                            achievementIndex = 0;
                        } else if(gameMode == 2) {
                            // The first press asks about a rematch; the second sends 1 and waits
                            // in state 10 for the peer's answer.
                            if(!rematchAsked) {
                                titleLabel = GameEngine.sprites[142];
                                subtitleLabel = null;
                                rematchAsked = true;
                            } else {
                                Packet message;
                                (message = new Packet()).payload = new byte[]{1};
                                if(!sendMessage(message)) {
                                    showErrorScreen((byte)0);
                                    return;
                                }

                                titleLabel = GameEngine.sprites[141];
                                networkRequest = 4;
                                gameState = 10;
                            }
                        } else {
                            GameEngine.resetMenu();
                            GameEngine.setState((byte)8, GameEngine.mainMenu);
                        }

                        GameEngine.soundPlayer.stopPlayer();
                        if(Config.musicEnabled) {
                            GameEngine.soundPlayer.play(0, -1);
                        }
                    }

                    GameEngine.needsRepaint = true;
                }

                // Declining the rematch tells the peer with 2, resets the connection and returns
                // to the main menu.
                if(KeyInput.softRightHeld && rematchAsked) {
                    KeyInput.releaseLast();
                    KeyInput.softRightHeld = false;
                    if(gameMode == 2) {
                        Packet message;
                        (message = new Packet()).payload = new byte[]{2};
                        if(!sendMessage(message)) {
                            showErrorScreen((byte)0);
                            return;
                        }

                        GameMenu.reset();
                    }

                    GameEngine.resetMenu();
                    GameEngine.setState((byte)8, GameEngine.mainMenu);
                    if(Config.musicEnabled) {
                        GameEngine.soundPlayer.play(0, -1);
                        return;
                    }
                }
                break;
            case 8:
                // A message waits for center or the right soft key. Then mode 0 either advances the
                // setup stage or carries out the computer's announced action, and mode 1 reveals
                // only the active hand.
                if(!KeyInput.centerHeld && !KeyInput.softRightHeld) {
                    break;
                }

                KeyInput.releaseLast();
                KeyInput.centerHeld = false;
                KeyInput.softRightHeld = false;
                if(gameMode == 0) {
                    if(roundStage > 0) {
                        roundStage++;
                    } else {
                        needsRedraw = true;
                        applyAction(aiChoice);
                    }
                }

                if(gameMode == 1) {
                    if(roundStage > 0) {
                        roundStage++;
                    } else {
                        handActive[activeHand] = true;
                        handActive[nextHand(activeHand)] = false;
                        needsRedraw = true;
                    }
                }

                animStart = Midlet.frameTime;
                gameState = previousState;
                GameEngine.needsRepaint = true;
                return;
            case 9:
                // Same return as state 8, but 750 ms after pauseStart instead of on a key.
                if(Midlet.frameTime - pauseStart > 750L) {
                    if(gameMode == 0) {
                        if(roundStage > 0) {
                            roundStage++;
                        } else {
                            needsRedraw = true;
                        }
                    }

                    animStart = Midlet.frameTime;
                    gameState = previousState;
                    GameEngine.needsRepaint = true;
                    return;
                }
                break;
            case 10:
                {
                    // Each request polls with a 1 ms timeout, so painting and the right soft key
                    // keep working while it waits.
                    switch(networkRequest) {
                        case 0:
                            {
                                Packet reply;
                                if((reply = receiveMessage(1L)) != null) {
                                    // A received stake outside 0 to the hand's stack goes to the
                                    // error screen instead of being applied.
                                    int bet = GameMenu.bytesToInt(reply.payload);
                                    if(bet < 0 || bet > handChips[0]) {
                                        showErrorScreen((byte)0);
                                        break;
                                    }

                                    handBets[0] = bet;
                                    potChips += handBets[0];
                                    handChips[0] -= handBets[0];
                                    refreshHandLabels((byte)0);
                                    roundStage++;
                                    gameState = 0;
                                    GameEngine.needsRepaint = true;
                                }
                                break;
                            }
                        case 1:
                            {
                                Packet reply;
                                if((reply = receiveMessage(1L)) != null) {
                                    int bet = GameMenu.bytesToInt(reply.payload);
                                    if(bet < 0 || bet > handChips[1]) {
                                        showErrorScreen((byte)0);
                                        break;
                                    }

                                    handBets[1] = bet;
                                    potChips += handBets[1];
                                    handChips[1] -= handBets[1];
                                    refreshHandLabels((byte)1);
                                    roundStage++;
                                    gameState = 0;
                                    GameEngine.needsRepaint = true;
                                }
                                break;
                            }
                        case 2:
                            {
                                Packet reply;
                                if((reply = receiveMessage(1L)) != null) {
                                    // The action byte becomes pendingChoice; state 3 applies it at
                                    // its next pass.
                                    pendingChoice = reply.payload[0];
                                    gameState = 3;
                                    GameEngine.needsRepaint = true;
                                }
                                break;
                            }
                        case 3:
                            {
                                Packet reply;
                                if((reply = receiveMessage(1L)) != null) {
                                    // 1 means the peer continues the match; any other answer
                                    // returns to the main menu.
                                    if(reply.payload[0] == 1) {
                                        restartPending = true;
                                        startRound();
                                        gameState = 0;
                                        break;
                                    }

                                    GameEngine.resetMenu();
                                    GameEngine.setState((byte)8, GameEngine.mainMenu);
                                    GameMenu.reset();
                                }
                                break;
                            }
                        case 4:
                            {
                                Packet reply;
                                if((reply = receiveMessage(1L)) != null) {
                                    // A rematch starts a new match, so restartPending is cleared
                                    // before startRound.
                                    if(reply.payload[0] == 1) {
                                        restartPending = false;
                                        startRound();
                                        gameState = 0;
                                        break;
                                    }

                                    GameEngine.resetMenu();
                                    GameEngine.setState((byte)8, GameEngine.mainMenu);
                                    GameMenu.reset();
                                }
                                break;
                            }
                        default:
                            break;
                    }

                    // The right soft key leaves at any time while waiting.
                    if(KeyInput.softRightHeld) {
                        KeyInput.releaseLast();
                        KeyInput.softRightHeld = false;
                        GameEngine.resetMenu();
                        GameEngine.setState((byte)8, GameEngine.mainMenu);
                        GameMenu.reset();
                        return;
                    }
                    break;
                }
            case 11:
                // Fire leaves the error screen and resets the connection.
                if(KeyInput.fireHeld) {
                    KeyInput.releaseLast();
                    KeyInput.fireHeld = false;
                    GameEngine.resetMenu();
                    GameEngine.setState((byte)8, GameEngine.mainMenu);
                    GameMenu.reset();
                    return;
                }
                break;
            case 12:
                // Runs startRound on its own thread so its ten-second waits do not block updates;
                // startRound ends in state 0 or on the error screen.
                if(!threadStarted) {
                    titleLabel = GameEngine.sprites[127];
                    subtitleLabel = null;
                    threadStarted = true;
                    GameEngine.needsRepaint = true;
                    (new Thread() {
                        public final void run() {
                            BlackjackGame.startRound();
                        }
                    }).start();
                }

                if(KeyInput.softRightHeld) {
                    KeyInput.releaseLast();
                    KeyInput.softRightHeld = false;
                    GameEngine.resetMenu();
                    GameEngine.setState((byte)8, GameEngine.mainMenu);
                    GameMenu.reset();
                    GameEngine.needsRepaint = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the error screen; kind 0 and kind 1 only differ in title.
     */
    public static void showErrorScreen(byte kind) {
        subtitleLabel = null;
        if(kind == 0) {
            titleLabel = GameEngine.sprites[143];
        }

        if(kind == 1) {
            titleLabel = GameEngine.sprites[135];
        }

        gameState = 11;
        GameEngine.needsRepaint = true;
    }

    /**
     * Queues the message just filled in for the peer's channel (networkStep) as data command 1.
     */
    private static boolean sendMessage(Packet message) {
        message.connectionId = networkStep;
        message.command = 1;
        message.length = (byte)message.payload.length;
        return GameMenu.acceptPacket(message);
    }

    /**
     * Takes the peer's next message, or null when none came within timeoutMs.
     */
    private static Packet receiveMessage(long timeoutMs) {
        return GameMenu.takeMessage(networkStep, (byte)1, timeoutMs);
    }

    /**
     * Exchanges the card offset places below the top with the card at position from the bottom.
     */
    private static void swapCards(byte offset, byte position) {
        byte card = deck[cardsDealt - 1 - offset];
        deck[cardsDealt - 1 - offset] = deck[position];
        deck[position] = card;
    }

    /**
     * True when the card offset below the top and the card two further down fall in the same block
     * of four indices. For example, 8 and 11 share the block starting at 8, while 11 and 12 do
     * not.
     */
    private static boolean isSameGroup(byte offset) {
        boolean same = false;

        for(byte group = 0; group < cardValues.length; group += 4) {
            if(deck[cardsDealt - 1 - offset] >= group && deck[cardsDealt - 1 - offset] <= group + 3 && deck[cardsDealt - 1 - offset - 2] >= group && deck[cardsDealt - 1 - offset - 2] <= group + 3) {
                same = true;
            }

            if(same) {
                break;
            }
        }

        return same;
    }

    /**
     * A stake is allowed when it is at least minBetFor and no more than the stack. It must also be
     * at least half the pot, rounded down to even, when both the stack and maxBetFor exceed that
     * half. For hand 1 it may not exceed the pot. For example, hand 1 facing a pot of 100 may
     * stake 50 to 100.
     */
    private static boolean canPlaceBet(byte hand) {
        boolean allowed = true;
        int halfPot;
        if((halfPot = potChips >> 1) % 2 != 0) {
            --halfPot;
        }

        if(handBets[hand] < minBetFor(hand)) {
            allowed = false;
        }

        if(allowed && handChips[hand] < handBets[hand]) {
            allowed = false;
        }

        if(allowed && halfPot < handChips[hand] && handBets[hand] < halfPot && maxBetFor(hand) >= halfPot) {
            allowed = false;
        }

        if(hand > 0 && handBets[hand] > potChips) {
            allowed = false;
        }

        return allowed;
    }

    /**
     * Half the pot or the whole stack, whichever is smaller, made even and clamped to
     * minBet..maxBet. For example, pot 250 with stack 1000 gives 125, then 124; an empty pot gives
     * 0, raised to 50.
     */
    private static int minBetFor(byte hand) {
        int amount;
        if(potChips >> 1 < handChips[hand]) {
            amount = potChips >> 1;
        } else {
            amount = handChips[hand];
        }

        if(amount % 2 != 0) {
            --amount;
        }

        if(amount < minBet) {
            amount = minBet;
        }

        if(amount > maxBet) {
            amount = maxBet;
        }

        return amount;
    }

    /**
     * Hand 0 opens, so it may stake up to the smaller of the two stacks; hand 1 may stake up to
     * the smaller of its stack and the pot. For example, hand 1 with 800 chips facing a pot of 121
     * gets 120.
     */
    private static int maxBetFor(byte hand) {
        int amount;
        if(hand == 0) {
            amount = handChips[0] >= handChips[1] ? handChips[1] : handChips[0];
        } else if(handChips[hand] > potChips) {
            amount = potChips;
        } else {
            amount = handChips[hand];
        }

        if(amount % 2 != 0) {
            --amount;
        }

        if(amount < minBet) {
            amount = minBet;
        }

        if(amount > maxBet) {
            amount = maxBet;
        }

        return amount;
    }

    /**
     * 0 draws a card and 1 stands. 2 doubles: the same stake again goes from the stack into the
     * pot, the stake doubles, one card is drawn and the hand is marked finished. For example,
     * stake 100 with stack 400 becomes stake 200 with stack 300.
     */
    private static void applyAction(byte action) {
        switch(action) {
            case 0:
                startHitAnim();
                return;
            case 1:
                handStatus[activeHand] = 3;
                return;
            case 2:
                startHitAnim();
                potChips += handBets[activeHand];
                handChips[activeHand] -= handBets[activeHand];
                handBets[activeHand] = handBets[activeHand] * 2;
                handStatus[activeHand] = 3;
                refreshHandLabels(activeHand);
                break;
            default:
                break;
        }
    }

    /**
     * Stakes for hand 0 from the lower of the two stacks. Below half of startingChips the divisor
     * is betDivisor (2), up to startingChips 3, up to one and a half times it 4, above that 5. The
     * share is then split into at least six steps of one betSteps amount, and a random multiple of
     * that amount is staked.
     */
    private static void chooseOpeningBet() {
        int minimum = minBetFor((byte)0);
        int steps = 1;
        byte divisor = 1;
        byte step = 4;
        int lowest;
        if(handChips[0] <= handChips[1]) {
            lowest = handChips[0];
        } else {
            lowest = handChips[1];
        }

        int pending = 1;
        if(lowest < startingChips >> 1) {
            divisor = betDivisor;
            pending = 0;
        }

        if(pending != 0 && lowest <= startingChips) {
            divisor = (byte)(betDivisor + 1);
            pending = 0;
        }

        if(pending != 0) {
            if(lowest <= startingChips + (startingChips >> 1)) {
                divisor = (byte)(betDivisor + 2);
            } else {
                divisor = (byte)(betDivisor + 3);
            }
        }

        int share;
        if((share = lowest / divisor) > maxBet) {
            share = maxBet;
        }

        // Tries the slot amounts from 50 down until the share holds six of them. For example,
        // lowest 1000, divisor 3 and share 333 stop at 50, since 333 / 50 = 6.
        for(; steps < 6; steps = share / betSteps[step]) {
            step--;
        }

        // Picks 0 to steps - 1 steps; with the example, 0 to 5 times 50.
        int pick = Math.abs(random.nextInt()) % steps;
        handBets[0] = pick * betSteps[step];
        if(handBets[0] % 2 != 0) {
            handBets[0]--;
        }

        if(handBets[0] > maxBet) {
            handBets[0] = maxBet;
        }

        // A pick that breaks the rules, for example 0, falls back to minBetFor, or minBet if that
        // is 0.
        if(!canPlaceBet((byte)0)) {
            if(minimum > 0) {
                handBets[0] = minimum;
            } else {
                handBets[0] = minBet;
            }
        }

        potChips += handBets[0];
        handChips[0] -= handBets[0];
        refreshHandLabels((byte)0);
    }

    /**
     * Computer play by hand 0's total. At 20 or more it stands. From 17 to 19 it draws only if a
     * roll modulo 20 - total comes out 2, which can happen only at 17 (one chance in three). From
     * 12 to 16 it doubles if a roll modulo 17 - total is 2 or more, possible only at 14 or below
     * (three in five at 12); otherwise it draws. Below 12 it draws, falling back to standing when
     * drawing is disabled.
     */
    private static byte chooseAiAction() {
        int choice = 10;
        int pending = 1;
        byte total;
        if((total = handTotal((byte)0)) >= 20) {
            choice = 1;
            pending = 0;
        }

        if(pending != 0 && total >= 17) {
            int roll;
            if((roll = Math.abs(random.nextInt()) % (20 - total)) == 2 && optionEnabled[0]) {
                choice = 0;
            } else {
                choice = 1;
            }

            pending = 0;
        }

        if(pending != 0 && total >= 12) {
            int roll;
            if((roll = Math.abs(random.nextInt()) % (17 - total)) >= 2 && optionEnabled[2]) {
                choice = 2;
                pending = 0;
            }

            if(pending != 0) {
                if(optionEnabled[0]) {
                    choice = 0;
                } else if(optionEnabled[1]) {
                    choice = 1;
                }

                pending = 0;
            }
        }

        if(pending != 0 && total < 12) {
            if(optionEnabled[0]) {
                choice = 0;
            } else if(optionEnabled[1]) {
                choice = 1;
            }
        }

        return (byte)choice;
    }

    /**
     * Loads both stacks from this mode's saved slots. On the client the two network slots are
     * crossed, because the client plays hand 1.
     */
    public static void restoreChips() {
        if(gameMode == 0) {
            handChips[0] = savedPhoneChips;
            handChips[1] = savedPlayerChips;
        }

        if(gameMode == 1) {
            handChips[0] = savedChips0;
            handChips[1] = savedChips1;
        }

        if(gameMode == 2) {
            if(GameMenu.networkRole == 1) {
                handChips[0] = savedNetChips0;
                handChips[1] = savedNetChips1;
            }

            if(GameMenu.networkRole == 2) {
                handChips[0] = savedNetChips1;
                handChips[1] = savedNetChips0;
            }
        }
    }

    /**
     * A tie returns both stakes from the pot. Otherwise the winner gets twice its stake, or two
     * and a half times for a two-card 21, capped at the pot. For example, a 100 stake on a
     * two-card 21 pays 250 and a normal win pays 200. The winner's winnings grow by payout minus
     * stake and the loser's shrink by its stake.
     */
    private static void settleBet(byte winner) {
        if(winner == 3) {
            potChips -= handBets[0] + handBets[1];
            handChips[0] += handBets[0];
            handChips[1] += handBets[1];
            handBets[0] = 0;
            handBets[1] = 0;
            return;
        }

        int payout;
        if(handStatus[winner] == 1) {
            payout = handBets[winner] * 2 + (handBets[winner] >> 1);
        } else {
            payout = handBets[winner] * 2;
        }

        if(potChips < payout) {
            payout = potChips;
        }

        handChips[winner] += payout;
        potChips -= payout;
        handWinnings[winner] += payout - handBets[winner];
        handWinnings[nextHand(winner)] -= handBets[nextHand(winner)];

        for(int hand = 0; hand < handCount; hand++) {
            handBets[hand] = 0;
        }

        if(handChips[winner] > chipCap) {
            handChips[winner] = chipCap;
        }
    }

    /**
     * A two-card 21 wins first, with hand 1's taking precedence over hand 0's. Then going over
     * loses, and when both went over hand 0 wins. Otherwise the higher total wins and equal totals
     * give 3.
     */
    private static byte findWinner() {
        int winner = 10;
        if(handStatus[1] == 1) {
            winner = 1;
        } else if(handStatus[0] == 1) {
            winner = 0;
        }

        if(winner == 10) {
            if(handStatus[0] == 2 && handStatus[1] == 2) {
                winner = 0;
            } else if(handStatus[0] == 2) {
                winner = 1;
            } else if(handStatus[1] == 2) {
                winner = 0;
            }
        }

        if(winner == 10) {
            byte firstTotal = handTotal((byte)0);
            byte secondTotal = handTotal((byte)1);
            if(firstTotal == secondTotal) {
                winner = 3;
            } else if(firstTotal > secondTotal) {
                winner = 0;
            } else {
                winner = 1;
            }
        }

        return (byte)winner;
    }

    /**
     * The hand whose opponent is below minBet; when both are below it, hand 0. It gives 10 only
     * when neither is, which state 6 does not pass in.
     */
    private static byte findMatchWinner() {
        int hand = 10;
        if(handChips[0] < minBet) {
            hand = 1;
        }

        if(handChips[1] < minBet) {
            hand = 0;
        }

        return (byte)hand;
    }

    /**
     * Enables the actions for the active hand. Doubling needs a card in the deck and a stack of at
     * least twice the stake. Standing is open to hand 1 at any total but to hand 0 only from 17,
     * or when the deck is empty. Drawing needs a card in the deck. The menu lists enabled actions
     * in index order, centred on screen, and the method returns whether drawing is allowed.
     */
    private static boolean buildOptionMenu() {
        for(byte option = 0; option < optionEnabled.length; option++) {
            optionEnabled[option] = false;
        }

        boolean canDouble;
        if(handChips[activeHand] >= handBets[activeHand] * 2 && cardsDealt >= 1) {
            canDouble = true;
        } else {
            canDouble = false;
        }

        optionEnabled[2] = canDouble;
        optionEnabled[3] = false;
        boolean canStand;
        if(activeHand == 0) {
            if(handTotal(activeHand) < 17) {
                canStand = false;
            } else {
                canStand = true;
            }
        } else {
            canStand = true;
        }

        optionEnabled[1] = canStand;
        boolean canHit;
        if(cardsDealt == 0) {
            canHit = false;
            if(activeHand == 0) {
                optionEnabled[1] = true;
            }
        } else {
            canHit = true;
        }

        optionEnabled[0] = canHit;
        byte count = 0;

        for(byte option = 0; option < optionLabels.length; option++) {
            if(optionEnabled[option]) {
                count++;
            }
        }

        if(count == 1) {
            singleOption = true;
        } else {
            singleOption = false;
        }

        TextLabel[] labels = new TextLabel[count];
        byte position = 0;

        for(byte option = 0; option < optionLabels.length; option++) {
            if(optionEnabled[option]) {
                labels[position] = optionLabels[option];
                optionMap[position] = option;
                position++;
            }
        }

        menu = new ItemMenu(labels);
        menuX = (short)(Config.screenWidth - maxLabelWidth(labels) >> 1);
        menu.setOffset(menuX, -2);
        menu.selectFrom(0);
        menu.showValue = false;
        return canHit;
    }

    /**
     * Next hand in turn order, wrapping around: with two hands, 0 gives 1 and 1 gives 0.
     */
    private static byte nextHand(byte hand) {
        byte next;
        if(hand < handCount - 1) {
            next = (byte)(hand + 1);
        } else {
            next = 0;
        }

        return next;
    }

    /**
     * Sums card values with each ace first at 11, then lowers one ace at a time by 10 while the
     * total exceeds 21. For example, ace, ace, 9 sums to 31 and becomes 21 after one ace drops.
     */
    private static byte handTotal(byte hand) {
        byte total = 0;
        byte aces = 0;

        for(int card = 0; card < handSizes[hand]; card++) {
            if(cardValues[handCards[hand][card]] == 11) {
                aces++;
            }
        }

        for(int card = 0; card < handSizes[hand]; card++) {
            total += cardValues[handCards[hand][card]];
        }

        // count aces as 1 while the hand is over 21
        for(; aces > 0 && total > 21; total -= 10, aces--) {
        }

        return total;
    }

    /**
     * Only a hand still playing or finished can change. A total of 21 gives status 1 on two cards
     * and 3 otherwise, and any total over 21 gives 2, so a double that goes over still loses.
     */
    private static void updateHandStatus(byte hand) {
        if(handStatus[hand] == 0 || handStatus[hand] == 3) {
            byte total;
            if((total = handTotal(hand)) == 21) {
                if(handSizes[hand] == 2) {
                    handStatus[hand] = 1;
                } else {
                    handStatus[hand] = 3;
                }
            }

            if(total > 21) {
                handStatus[hand] = 2;
            }
        }
    }

    /**
     * Exact 128-wide and 130-wide screens no taller than their width get tighter text placement in
     * paintTable, paintLabels and paintPlayerLabel.
     */
    private static boolean isSmallScreen() {
        boolean result = false;
        if(Config.screenWidth == 128 && Config.screenHeight <= 128) {
            result = true;
        }

        return result;
    }

    private static boolean isTinyScreen() {
        boolean result = false;
        if(Config.screenWidth == 130 && Config.screenHeight <= 130) {
            result = true;
        }

        return result;
    }

    /**
     * Draws only when needsRepaint is set, then clears it. States 7 and 9 break out of the switch
     * to the shared message drawing at the end; the others return directly.
     */
    public static void paintScreen(Graphics graphics) {
        switch(gameState) {
            case 0:
                if(GameEngine.needsRepaint) {
                    paintTable(graphics);
                    paintLabels(graphics);

                    for(byte hand = 0; hand < handCount; hand++) {
                        paintHand(graphics, hand);
                    }

                    GameEngine.needsRepaint = false;
                    return;
                }
                return;
            case 3:
                if(GameEngine.needsRepaint) {
                    paintTable(graphics);
                    paintLabels(graphics);

                    for(byte hand = 0; hand < handCount; hand++) {
                        paintHand(graphics, hand);
                    }

                    GameEngine.needsRepaint = false;
                    return;
                }
                return;
            case 4:
                if(GameEngine.needsRepaint) {
                    paintTable(graphics);
                    paintLabels(graphics);
                    paintAnimationFrame(graphics);
                    GameEngine.needsRepaint = false;
                    return;
                }
                return;
            case 5:
                if(GameEngine.needsRepaint) {
                    paintTable(graphics);
                    paintLabels(graphics);

                    for(byte hand = 0; hand < handCount; hand++) {
                        paintHand(graphics, hand);
                    }

                    menu.draw(graphics);
                    GameEngine.paintButtons(graphics, -1, 108);
                    GameEngine.needsRepaint = false;
                    return;
                }
                return;
            case 6:
                if(GameEngine.needsRepaint) {
                    paintTable(graphics);
                    if(!playOnAsked) {
                        paintLabels(graphics);
                        GameEngine.paintButtons(graphics, -1, 13);
                    } else {
                        GameEngine.paintButtons(graphics, 9, 10);
                    }

                    paintMessage(graphics, titleLabel, subtitleLabel, true);
                    GameEngine.needsRepaint = false;
                    return;
                }
                return;
            case 7:
                if(GameEngine.needsRepaint) {
                    paintTable(graphics);
                    if(!rematchAsked) {
                        paintLabels(graphics);
                        GameEngine.paintButtons(graphics, -1, 13);
                        break;
                    }

                    GameEngine.paintButtons(graphics, 9, 10);
                    break;
                }
                return;
            case 8:
                if(GameEngine.needsRepaint) {
                    paintTable(graphics);
                    paintLabels(graphics);
                    paintMessage(graphics, titleLabel, subtitleLabel, true);
                    GameEngine.paintButtons(graphics, -1, 13);
                    GameEngine.needsRepaint = false;
                    return;
                }
                return;
            case 9:
                if(GameEngine.needsRepaint) {
                    paintTable(graphics);
                    paintLabels(graphics);
                    break;
                }
                return;
            case 10:
                if(GameEngine.needsRepaint) {
                    paintTable(graphics);

                    for(byte hand = 0; hand < handCount; hand++) {
                        paintHand(graphics, hand);
                    }

                    paintLabels(graphics);
                    paintMessage(graphics, titleLabel, subtitleLabel, true);
                    GameEngine.paintButtons(graphics, -1, 12);
                    GameEngine.needsRepaint = false;
                    return;
                }
                return;
            case 11:
            case 12:
                if(GameEngine.needsRepaint) {
                    GameEngine.paintHud(graphics, true);
                    paintMessage(graphics, titleLabel, subtitleLabel, false);
                    if(gameState == 11) {
                        GameEngine.paintButtons(graphics, 13, -1);
                    } else {
                        GameEngine.paintButtons(graphics, -1, 12);
                    }

                    GameEngine.needsRepaint = false;
                    return;
                }
                return;
            default:
                return;
        }

        paintMessage(graphics, titleLabel, subtitleLabel, true);
        GameEngine.needsRepaint = false;
    }

    /**
     * Joins title and subtitle with a " ^" separator and wraps them to the screen width minus
     * margins, leaving room for the badge while achievementIndex is set. The box height is (lines
     * - 1) * lineSpacing + lineHeight, and the box is centred on the screen. first must be set
     * whenever second is, since its text is read.
     */
    public static void paintMessage(Graphics graphics, TextLabel first, TextLabel second, boolean withHands) {
        if(first == null && second == null) {
            return;
        }

        if(withHands) {
            for(byte hand = 0; hand < handCount; hand++) {
                paintHand(graphics, hand);
            }
        }

        TextLabel message = new TextLabel(first.text);
        if(second != null) {
            message.append(new TextLabel(" ^"));
            message.append(second);
        }

        short padding = TextLabel.padding;
        short margin = (short)(TextLabel.padding << 2);
        if(achievementIndex > 0) {
            message.layout(Config.screenWidth - margin - 16 - padding - badgeSize, 0);
        } else {
            message.layout(Config.screenWidth - margin - 16, 0);
        }

        short boxHeight = (short)((message.lineCount - 1) * TextLabel.lineSpacing + TextLabel.lineHeight);
        short textY = (short)(GameEngine.centerY - (boxHeight >> 1));
        short boxWidth = (short)(message.cachedWidth + (margin >> 1));
        short textX;
        short boxX;
        if(achievementIndex > 0) {
            textX = (short)(GameEngine.centerX - (message.cachedWidth + padding + badgeSize >> 1));
            boxWidth += (padding << 1) + badgeSize;
            boxX = (short)(GameEngine.centerX - (boxWidth >> 1));
        } else {
            boxX = textX = (short)(GameEngine.centerX - (message.cachedWidth >> 1));
        }

        // The tiled background is drawn before the text, so the text lands on top of it.
        paintTableArea(graphics, boxWidth, boxHeight);
        message.drawClipped(graphics, textX, textY, message.cachedWidth);
        if(achievementIndex > 0) {
            // The badge sits right of the text, vertically centred in the box, with two frames
            // drawn around it.
            short badgeX = (short)(boxX + (message.cachedWidth + badgeSize + 1));
            short badgeY = (short)(textY + (short)((boxHeight - badgeSize >> 1) - 1));
            graphics.setColor(15515667);
            graphics.fillRect(badgeX - 1, badgeY - 1, badgeSize + 3, badgeSize + 3);
            graphics.setColor(12425743);
            graphics.drawRect(badgeX - 2, badgeY - 2, badgeSize + 4, badgeSize + 4);
            GameEngine.cursorIconSprite.frame = (byte)(achievementIndex - 1);
            GameEngine.cursorIconSprite.draw(graphics, badgeX, badgeY);
        }
    }

    /**
     * Rounds the area up to whole 16-pixel tiles, centres it and tiles tileBuffer over it, then
     * draws a double border. For example, 100x30 becomes 112x32, which is 7 columns by 2 rows.
     */
    private static void paintTableArea(Graphics graphics, short areaWidth, short areaHeight) {
        short width;
        if(areaWidth % 16 != 0) {
            width = (short)((areaWidth / 16 + 1) * 16);
        } else {
            width = areaWidth;
        }

        short left = (short)(GameEngine.centerX - (width >> 1));
        short height;
        if(areaHeight % 16 != 0) {
            height = (short)((areaHeight / 16 + 1) * 16);
        } else {
            height = areaHeight;
        }

        short top = (short)(GameEngine.centerY - (height >> 1));
        short columns = (short)(width / 16);
        short rows = (short)(height / 16);
        int column = columns;

        while(--column >= 0) {
            int row = rows;

            while(--row >= 0) {
                GameCanvas.drawPixels(graphics, tileBuffer, 0, 16, left + column * 16, top + row * 16, 16, 16, true);
            }
        }

        // The clip is reset after the tiles, so the border is not cut off by the last tile's
        // region.
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        graphics.setColor(12425743);
        graphics.drawRect(left, top, width, height);
        graphics.setColor(15515667);
        graphics.drawRect(left - 1, top - 1, width + 2, height + 2);
    }

    /**
     * Draws the betting board for state 4. Phase 1 slides it up. In phase 2, the selected chip
     * rises to half a chip height above its rest position while the slot left (pendingIcon below
     * 100) sinks back. In phase 3, the selected chip dips halfway toward rest and rises again.
     * Chip frame 5 is drawn at the rest position under a moving chip.
     */
    private static void paintAnimationFrame(Graphics graphics) {
        if(animating) {
            short slotsX = (short)(GameEngine.centerX - (chipWidth * maxSlots + chipGap * (maxSlots - 1) >> 1));
            short restY;
            short liftedY = (short)((restY = (short)(Config.screenHeight - boardHeight + (boardHeight >> 3))) - (chipHeight >> 1));
            long elapsed = Midlet.frameTime - animStart;
            if(animPhase == 1) {
                // Slides the board up from the bottom edge. Example: height 320, boardHeight 60, 375
                // ms → y 290.
                paintBoard(graphics, (short)(Config.screenHeight + (Config.screenHeight - boardHeight - Config.screenHeight) * elapsed / 750L));
            }

            if(animPhase == 2) {
                paintBoard(graphics, (short)(Config.screenHeight - boardHeight));

                for(byte pass = 0; pass < 2; pass++) {
                    byte slot;
                    // On the second pass, swapping restY and liftedY makes the chip that was left
                    // move from lifted to rest; restY is then set so its frame 5 still lands at
                    // rest.
                    if(pass == 1 && pendingIcon < 100) {
                        slot = pendingIcon;
                        short swap = restY;
                        restY = liftedY;
                        liftedY = swap;
                    } else {
                        slot = selectedSlot;
                    }

                    short chipX = (short)(slotsX + slot * (chipWidth + chipGap));
                    short chipY = (short)(restY + (liftedY - restY) * elapsed / 250L);
                    GameEngine.chipSprite.frame = 5;
                    if(pass == 1 && pendingIcon < 100) {
                        restY = liftedY;
                    }

                    GameEngine.chipSprite.setPosition(chipX, restY);
                    GameEngine.chipSprite.draw(graphics);
                    GameEngine.chipSprite.frame = slot;
                    GameEngine.chipSprite.setPosition(chipX, chipY);
                    GameEngine.chipSprite.draw(graphics);
                }
            }

            if(animPhase == 3) {
                paintBoard(graphics, (short)(Config.screenHeight - boardHeight));
                short chipX = (short)(slotsX + selectedSlot * (chipWidth + chipGap));
                short chipY;
                // For example, with chipHeight 20 the lifted chip sits 10 pixels up; at 150 ms it
                // is 5 pixels up, and at 300 ms it is back at 10.
                if(elapsed <= 150L) {
                    chipY = (short)(liftedY + (restY - liftedY) * elapsed / 300L);
                } else {
                    chipY = (short)(restY + (liftedY - restY) * elapsed / 300L);
                }

                GameEngine.chipSprite.frame = 5;
                GameEngine.chipSprite.setPosition(chipX, restY);
                GameEngine.chipSprite.draw(graphics);
                GameEngine.chipSprite.frame = selectedSlot;
                GameEngine.chipSprite.setPosition(chipX, chipY);
                GameEngine.chipSprite.draw(graphics);
            }
        } else {
            paintBoard(graphics, (short)(Config.screenHeight - boardHeight));
        }

        // The soft-key labels appear once the board has stopped sliding.
        if(!animating || animPhase >= 2) {
            GameEngine.paintButtons(graphics, 87, 13);
        }
    }

    /**
     * Draws the board as a left half and a mirrored right half at height y, with the title above
     * it and the five chips in a row. Slots that the running phase draws itself are skipped, and
     * once the first flip is done the selected chip is drawn lifted over frame 5.
     */
    private static void paintBoard(Graphics graphics, short y) {
        GameEngine.boardSprite.frame = 0;
        GameEngine.boardSprite.flipX = 0;
        GameEngine.boardSprite.setPosition((short)0, y);
        GameEngine.boardSprite.draw(graphics);
        GameEngine.boardSprite.flipX = 2;
        GameEngine.boardSprite.setPosition((short)(Config.screenWidth - boardWidth), y);
        GameEngine.boardSprite.draw(graphics);
        titleLabel.draw(graphics, GameEngine.centerX - (titleLabel.width >> 1), y - TextLabel.lineSpacing);
        short slotsX = (short)(GameEngine.centerX - (chipWidth * maxSlots + chipGap * (maxSlots - 1) >> 1));

        for(byte slot = 0; slot < maxSlots; slot++) {
            if((animPhase != 2 || slot != selectedSlot && slot != pendingIcon) && (animPhase != 3 || slot != selectedSlot)) {
                short chipX = (short)(slotsX + slot * (chipWidth + chipGap));
                short chipY = (short)(y + (boardHeight >> 3));
                if(slot == selectedSlot && pendingIcon < 101) {
                    GameEngine.chipSprite.frame = 5;
                    GameEngine.chipSprite.setPosition(chipX, chipY);
                    GameEngine.chipSprite.draw(graphics);
                    chipY -= (short)(chipHeight >> 1);
                }

                GameEngine.chipSprite.frame = slot;
                GameEngine.chipSprite.setPosition(chipX, chipY);
                GameEngine.chipSprite.draw(graphics);
            }
        }
    }

    /**
     * Draws the HUD, the pile of visibleCards backs stepped by cardSpacing, and the remaining
     * count centred under the pile, one pixel lower except on 128- and 130-wide screens.
     */
    private static void paintTable(Graphics graphics) {
        GameEngine.paintHud(graphics, true);
        GameEngine.sideSprite.frame = 0;

        for(short card = 0; card < visibleCards; card++) {
            // During a card's flight, the top back is hidden when isStopCount says it is the one
            // leaving the pile.
            if(!animating || animPhase != 1 || !isStopCount() || card != visibleCards - 1) {
                GameEngine.sideSprite.setPosition((short)(dealerX + card * cardSpacing), rowY);
                GameEngine.sideSprite.draw(graphics);
            }
        }

        int offset = 0;
        if(!isSmallScreen() && !isTinyScreen()) {
            offset = 1;
        }

        if(cardsDealt > 0) {
            cardCountLabel.draw(graphics, dealerX + (visibleCards * cardSpacing + cellWidth - cardCountLabel.width >> 1), rowY + cellHeight + offset);
        }
    }

    /**
     * emptyCard maps to the side sprite's frame 0; card indices below 28 come from the first card
     * sheet and the rest from the second, starting again at frame 0.
     */
    private static Sprite cardSprite(byte card) {
        Sprite sprite = null;
        int pending = 1;
        if(card == emptyCard) {
            (sprite = GameEngine.sideSprite).frame = 0;
            pending = 0;
        }

        if(pending != 0) {
            if(card < 28) {
                (sprite = GameEngine.cards1Sprite).frame = card;
            } else {
                (sprite = GameEngine.cards2Sprite).frame = (byte)(card - 28);
            }
        }

        return sprite;
    }

    /**
     * Lays out a hand's cards centred, each step half a cell plus one pixel apart, at that hand's
     * row. While the active hand's card flies (phase 1), the existing cards slide from the old
     * centred position to the new one and a back moves from the pile top to the new slot. During
     * the flip (phase 2), the last card is drawn narrowing: its back up to half time, then its
     * face widening again.
     */
    private static void paintHand(Graphics graphics, byte hand) {
        int targetX = 0;
        int isActive = 0;
        short step = (short)((cellWidth >> 1) + 1);
        if(hand == activeHand) {
            isActive = 1;
        }

        short handY = handRowY[hand];
        // An empty hand draws nothing unless an animation may be bringing it its first card.
        if(handSizes[hand] == 0 && !animating) {
            return;
        }

        int startX = (Config.screenWidth >> 1) - (step * (handSizes[hand] - 1) + cellWidth >> 1);
        long elapsed = 0L;
        if(animating && isActive != 0) {
            elapsed = Midlet.frameTime - animStart;
            targetX = (Config.screenWidth >> 1) - (step * handSizes[hand] + cellWidth >> 1);
            if(animPhase == 1) {
                startX = (int)(startX + (targetX - startX) * elapsed / 500L);
            }
        }

        for(short card = 0; card < handSizes[hand]; card++) {
            Sprite sprite;
            if(handActive[hand]) {
                sprite = cardSprite(handCards[hand][card]);
            } else {
                sprite = cardSprite(emptyCard);
            }

            // Hand 0's first card is always drawn face up, even while the hand is hidden.
            if(hand == 0 && card == 0) {
                sprite = cardSprite(handCards[hand][card]);
            }

            if(!animating || isActive == 0 || animPhase != 2 || card != handSizes[hand] - 1) {
                sprite.setPosition((short)(startX + card * step), handY);
                sprite.draw(graphics);
            }
        }

        if(animating && isActive != 0) {
            if(animPhase == 1) {
                int fromX = dealerX + (visibleCards - 1) * cardSpacing;
                short movingX = (short)(fromX + (targetX + handSizes[hand] * step - fromX) * elapsed / 500L);
                short movingY = (short)(rowY + (handY - rowY) * elapsed / 500L);
                Sprite sprite;
                (sprite = cardSprite(emptyCard)).setPosition(movingX, movingY);
                sprite.draw(graphics);
            }

            if(animPhase == 2) {
                int percent;
                Sprite sprite;
                // For example, with animMode 2 at 62 ms the percent is 24, so the back is drawn
                // 48% narrower and shifted 24% of a cell right, keeping it centred.
                if((percent = (int)(100L * elapsed / 250L)) <= 50) {
                    sprite = cardSprite(emptyCard);
                } else {
                    percent = 100 - percent;
                    sprite = cardSprite(handCards[hand][handSizes[hand] - 1]);
                }

                int flipX = (Config.screenWidth >> 1) - (step * (handSizes[hand] - 1) + cellWidth >> 1) + (handSizes[hand] - 1) * step;
                int clipY = 0;
                int clipHeight = 0;
                int clipWidth = 0;
                if(animMode == 1) {
                    clipY = handY + cellHeight * percent / 100;
                    clipWidth = cellWidth;
                    clipHeight = cellHeight - cellHeight * percent / 100 * 2;
                }

                if(animMode == 2) {
                    flipX += cellWidth * percent / 100;
                    clipY = handY;
                    clipWidth = cellWidth - cellWidth * percent / 100 * 2;
                    clipHeight = cellHeight;
                }

                sprite.setPosition((short)flipX, handY);
                sprite.drawRegion(graphics, flipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Draws the top-right header and pot, each hand's stake near the centre, and names with stacks
     * at the top left (hand 0) and bottom left (hand 1). During betting, an invalid stake on the
     * active hand gets a highlight box. Totals follow needsRedraw: both at the round result, none
     * during stages 1 to 3, and otherwise as the mode allows.
     */
    private static void paintLabels(Graphics graphics) {
        int headerX = Config.screenWidth - GameEngine.sprites[88].width;
        GameEngine.sprites[88].draw(graphics, headerX, 0);
        int potX = Config.screenWidth - potLabel.width;
        int potY = TextLabel.lineSpacing;
        potLabel.draw(graphics, potX, potY);
        if(showPot) {
            for(byte hand = 0; hand < handCount; hand++) {
                int betX = GameEngine.centerX - (betLabels[hand].width >> 1);
                int betY = GameEngine.centerY;
                if(hand == 0) {
                    betY -= TextLabel.lineSpacing + 25;
                }

                if(hand == 1) {
                    betY += TextLabel.lineSpacing + 25 - TextLabel.lineHeight;
                }

                if(detailLabels[hand] != null && hand == activeHand && !canPlaceBet(hand)) {
                    graphics.setColor(16711680);
                    graphics.fillRect(betX - 1, betY - 1, betLabels[hand].width + 2, TextLabel.lineHeight + 2);
                    if(!isSmallScreen() && !isTinyScreen()) {
                        graphics.setColor(12425743);
                        graphics.drawRect(betX - 1, betY - 1, betLabels[hand].width + 2, TextLabel.lineHeight + 2);
                        graphics.setColor(15515667);
                        graphics.drawRect(betX - 2, betY - 2, betLabels[hand].width + 4, TextLabel.lineHeight + 4);
                    }
                }

                betLabels[hand].draw(graphics, betX, betY);
                if(detailLabels[hand] != null) {
                    int detailX = GameEngine.centerX - (detailLabels[hand].width >> 1);
                    // The range text goes just inside each stake line, except on small screens,
                    // where both move up.
                    if(!isSmallScreen()) {
                        if(hand == 0) {
                            betY += TextLabel.lineSpacing;
                        }

                        if(hand == 1) {
                            betY -= TextLabel.lineSpacing;
                        }
                    } else {
                        if(hand == 0) {
                            betY -= TextLabel.lineSpacing;
                        }

                        if(hand == 1) {
                            betY -= TextLabel.lineSpacing * 2;
                        }
                    }

                    detailLabels[hand].draw(graphics, detailX, betY);
                }
            }
        }

        if(gameMode == 2) {
            playerLabels[0].draw(graphics, 0, 0);
        } else {
            GameEngine.sprites[90].draw(graphics, 0, 0);
        }

        chipLabels[0].draw(graphics, 0, TextLabel.lineSpacing);
        int bottomY = Config.screenHeight - TextLabel.lineSpacing * 2;
        if(gameMode == 2) {
            playerLabels[1].draw(graphics, 0, bottomY);
        } else {
            GameEngine.sprites[91].draw(graphics, 0, bottomY);
        }

        chipLabels[1].draw(graphics, 0, bottomY + TextLabel.lineSpacing);
        if(needsRedraw) {
            if(gameState == 6) {
                for(byte hand = 0; hand < handCount; hand++) {
                    paintPlayerLabel(graphics, hand);
                }

                return;
            }

            if(roundStage > 0 && roundStage < 4) {
                return;
            }

            // Mode 0 hides the computer's total until play has passed to it; mode 1 shows the
            // active hand's total; mode 2 shows this device's own hand's total.
            if(gameMode == 0) {
                if(!firstHandSwapped) {
                    paintPlayerLabel(graphics, (byte)1);
                } else {
                    paintPlayerLabel(graphics, (byte)0);
                    paintPlayerLabel(graphics, (byte)1);
                }
            }

            if(gameMode == 1) {
                paintPlayerLabel(graphics, activeHand);
            }

            if(gameMode == 2) {
                if(GameMenu.networkRole == 1) {
                    paintPlayerLabel(graphics, (byte)0);
                }

                if(GameMenu.networkRole == 2) {
                    paintPlayerLabel(graphics, (byte)1);
                }
            }
        }
    }

    /**
     * Centres a hand's total at the top (hand 0) or bottom (hand 1) of the screen, with a wider
     * margin on exactly 128x128 screens.
     */
    private static void paintPlayerLabel(Graphics graphics, byte hand) {
        short x = 0;
        short y = 0;
        int margin = 2;
        if(Config.screenWidth == 128 && Config.screenHeight == 128) {
            margin = 6;
        }

        if(hand == 0) {
            x = (short)(GameEngine.centerX - (handLabels[0].width >> 1));
            y = (short)margin;
        }

        if(hand == 1) {
            x = (short)(GameEngine.centerX - (handLabels[1].width >> 1));
            y = (short)(Config.screenHeight - TextLabel.lineSpacing - margin);
        }

        handLabels[hand].draw(graphics, x, y);
    }
}
