/*
 * Runs the multiplayer setup screens as a state machine keyed on screenState, with a step counter
 * driving the server and client connection flows. Each frame, update() reads and clears the
 * KeyInput flags, moves the current ItemMenu, and switches screens through setState. paint() then
 * draws the screen that screenState names. advance() moves step forward, or to 10 on failure, and
 * raises needsRedraw, so the next update() runs that step's work once. Packets pass through two
 * Vectors capped at 20: acceptPacket and addMessage fill them, and takeMessage polls incomingQueue
 * between waitFrame sleeps. init() fills items and mainMenu, which update() and paint() read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class GameMenu {
    /**
     * Same array as GameEngine.sprites after init(); the fixed indexes used throughout pick labels
     * from it.
     */
    private static TextLabel[] items = null;
    private static TextLabel header = null;
    private static TextLabel subtitle = null;
    /**
     * With labelY, passed to GameEngine.paintButtons on screens 116, 117 and 119; every step that
     * changes header sets both.
     */
    private static byte labelX = -1;
    private static byte labelY = -1;
    private static BtServer server = null;
    private static BtClient client = null;
    public static ItemMenu mainMenu = null;
    public static ItemMenu resultMenu = null;
    public static boolean enabled = true;
    /**
     * Set back to 0 by reset(), where acceptPacket lets every packet through.
     */
    public static byte networkRole = 0;
    /**
     * Both queues are capped at 20 by addMessage, which drops the oldest entry.
     */
    public static Vector incomingQueue = new Vector();
    public static Vector outgoingQueue = new Vector();
    /**
     * takeMessage sets this true and loops while it stays true, so clearing it from outside ends a
     * pending wait early with whatever was matched.
     */
    public static boolean waiting;
    public static boolean active;
    public static byte screenState;
    public static boolean bluetoothAvailable;
    private static T9Input inputField = null;
    private static String inputText;
    private static int listX = 0;
    private static int inputX = 0;
    private static int inputY = 0;
    /**
     * Main-menu index to return to when name entry on screen 120 ends.
     */
    private static byte inputMode;
    /**
     * Set when item 0 or 1 was chosen with no player name; after the name is stored it turns into
     * reopenInput, which replays that choice.
     */
    private static boolean emptyInput;
    private static boolean reopenInput;
    public static boolean needsRedraw;
    public static byte step;
    /**
     * Time of the last repeated up/down move; zeroed when neither is held, so the next press acts
     * at once.
     */
    private static long lastActionTime;
    private static byte fontHeight = 0;
    private static Font font = null;
    private static ItemMenu currentMenu = null;
    public static boolean skipWait = false;

    /**
     * Must run after GameEngine.sprites is filled, because both menus take their TextLabels from it by
     * index.
     */
    public static void init() {
        try {
            // Probes for the optional Bluetooth API by class name; any exception, not only a
            // missing class, marks it unavailable.
            Class.forName("javax.bluetooth.LocalDevice");
            bluetoothAvailable = true;
        } catch (Exception e) {
            bluetoothAvailable = false;
        }

        items = GameEngine.sprites;
        mainMenu = new ItemMenu(new TextLabel[]{items[146], items[147], items[145]});
        mainMenu.setCurrent(items[148]);
        mainMenu.setOffset(-1, -2);
        // Starts the highlight on the first enabled item.
        mainMenu.selectFrom(0);
        font = Font.getFont(32, 0, 8);
        fontHeight = (byte)font.getHeight();
        reset();
    }

    public static void reset() {
        // Connections close before the screen is chosen, so both firstClientId and acceptPacket's
        // checks see no server or client afterwards.
        closeConnections();
        if (bluetoothAvailable) {
            setState((byte)115, mainMenu);
        } else {
            // Without Bluetooth, screen 119 gets no menu, so its OK is read straight from
            // KeyInput.
            setState((byte)119, null);
        }

        // Queued packets from an earlier session are dropped so they cannot match a later
        // takeMessage.
        incomingQueue.removeAllElements();
        outgoingQueue.removeAllElements();
        networkRole = 0;
        step = 0;
        active = true;
        header = null;
        subtitle = null;
        needsRedraw = true;
    }

    public static void update() {
        // Back is consumed here so one press acts only once, even when the screen below ignores
        // it.
        boolean backPressed = KeyInput.softRightHeld;
        if (backPressed) {
            KeyInput.softRightHeld = false;
        }

        boolean selectPressed = false;
        if (currentMenu != null) {
            if (currentMenu.isMoving()) {
                GameEngine.needsRepaint = true;
            }

            // OK is consumed and centerHeld is cleared with it, so only one select is seen per
            // press.
            if ((selectPressed = KeyInput.fireHeld) != false) {
                KeyInput.centerHeld = false;
                KeyInput.fireHeld = false;
                GameEngine.needsRepaint = true;
            } else {
                // Held up/down repeats every 300 ms: with lastActionTime 0 and frameTime 1000 it
                // moves at once, then again only once frameTime passes 1300. The return skips the
                // screen logic for that frame.
                if (KeyInput.downHeld) {
                    if (Midlet.frameTime - lastActionTime > 300L) {
                        lastActionTime = Midlet.frameTime;
                        currentMenu.moveNext();
                        GameEngine.needsRepaint = true;
                    }
                    return;
                }

                if (KeyInput.upHeld) {
                    if (Midlet.frameTime - lastActionTime > 300L) {
                        lastActionTime = Midlet.frameTime;
                        currentMenu.movePrev();
                        GameEngine.needsRepaint = true;
                    }
                    return;
                }
            }

            lastActionTime = 0;
        }

        switch (screenState) {
            case 115:
                // A pending reopenInput acts as a select, for example: Host with no name sets
                // inputMode 0, selectFrom(2) opens name entry, OK stores the name and reselects
                // item 0, and this frame then starts hosting.
                if (reopenInput) {
                    selectPressed = true;
                    reopenInput = false;
                }

                if (selectPressed) {
                    if (!bluetoothAvailable) {
                        return;
                    }

                    inputText = BlackjackGame.playerName;
                    byte selected = (byte)mainMenu.selected;
                    // Without a player name, ask for one first and come back to the chosen item.
                    if (inputText == "" && (selected == 0 || selected == 1)) {
                        inputMode = selected;
                        mainMenu.selectFrom(2);
                        emptyInput = true;
                    } else {
                        emptyInput = false;
                    }

                    // These checks read selected after the possible selectFrom(2) above, so a
                    // blank name sends items 0 and 1 to name entry instead.
                    if (mainMenu.selected == 0) {
                        // networkRole chooses which connection acceptPacket checks: 1 the server,
                        // 2 the client.
                        networkRole = 1;
                        setState((byte)116, null);
                    }

                    if (mainMenu.selected == 1) {
                        networkRole = 2;
                        setState((byte)117, null);
                    }

                    if (mainMenu.selected == 2) {
                        if (inputText == "") {
                            inputText = "player";
                        }

                        // The field is eight line heights wide unless that reaches the screen
                        // width, then screen width minus two lineSpacings; e.g. lineHeight 20 on a
                        // 176 wide screen keeps 160, so inputX = (176 - 160) >> 1 = 8.
                        int fieldWidth;
                        if ((fieldWidth = TextLabel.lineHeight * 8) >= Config.screenWidth) {
                            fieldWidth = Config.screenWidth - (TextLabel.lineSpacing << 1);
                        }

                        inputX = Config.screenWidth - fieldWidth >> 1;
                        inputField = new T9Input(inputText, fieldWidth, 8, false);
                        // The second layout, at the width found by the first, returns the prompt's
                        // line count, which gives textHeight.
                        items[61].layout(Config.screenWidth - (TextLabel.sideMargin << 1), 0);
                        int textHeight;
                        // listX is the prompt's y. If the prompt fits above mid-screen, the input
                        // row sits just above the middle with the prompt right above it; e.g.
                        // height 208, lineSpacing 16 and 3 lines give inputY 96 and listX 48.
                        // Otherwise the prompt starts at y 2 and the input follows.
                        if ((Config.screenHeight >> 1) - (TextLabel.lineSpacing >> 1) >= (textHeight = items[61].layout(items[61].cachedWidth, 0) * TextLabel.lineSpacing)) {
                            inputY = (Config.screenHeight >> 1) - (TextLabel.lineSpacing >> 1);
                            listX = inputY - textHeight;
                        } else {
                            listX = 2;
                            inputY = listX + textHeight;
                        }

                        setState((byte)120, null);
                    }

                    // Each new screen starts its flow at step 0; needsRedraw makes that step run
                    // on the next update().
                    step = 0;
                    BlackjackGame.threadStarted = false;
                    needsRedraw = true;
                    GameEngine.needsRepaint = true;
                    return;
                }
                // Back from the main menu leaves these screens for engine state 112, playing a
                // sound only when music is off.
                if (backPressed) {
                    reset();
                    GameEngine.setState((byte)112, GameEngine.modeMenu);
                    if (!Config.musicEnabled) {
                        GameEngine.soundPlayer.play(2, 1);
                        return;
                    }
                }
                break;
            case 116:
                // Each step's work runs once per needsRedraw, which advance() or the key handling
                // below raises.
                if (needsRedraw) {
                    switch (step) {
                        case 0:
                            header = null;
                            subtitle = null;
                            showStatus(true);
                            server = new BtServer((byte)1);
                            break;
                        case 1:
                            header = items[127];
                            GameEngine.needsRepaint = true;
                            break;
                        case 2:
                            header = items[128];
                            subtitle = new TextLabel("(");
                            subtitle.append(items[129]);
                            // Subtitle reads "(", then the label, then " N)", where N is the live
                            // client count.
                            subtitle.append(new TextLabel(new StringBuffer().append(" ").append(Integer.toString(server.activeCount)).append(")").toString()));
                            // labelX is 13 only while a client is connected, matching the OK
                            // handler below, which also needs activeCount > 0.
                            if (server.activeCount > 0) {
                                labelX = 13;
                            } else {
                                labelX = -1;
                            }

                            labelY = 12;
                            GameEngine.needsRepaint = true;
                            break;
                        case 3:
                            // If disconnectAll fails, step drops back to 2 and redraws, so the
                            // client count is shown again.
                            if (server.disconnectAll()) {
                                BlackjackGame.gameMode = 2;
                                GameEngine.confirmSelection();
                                GameEngine.setState((byte)12, null);
                                active = false;
                            } else {
                                --step;
                                needsRedraw = true;
                                GameEngine.needsRepaint = true;
                            }
                            break;
                        // Step 10 is the failure step that advance(false) selects.
                        case 10:
                            showStatus(false);
                            closeConnections();
                    }

                    needsRedraw = false;
                }

                // currentMenu is null here, so OK is read directly and consumed.
                if (KeyInput.fireHeld) {
                    KeyInput.releaseLast();
                    KeyInput.fireHeld = false;
                    if (step == 2 && server.activeCount > 0) {
                        boolean notified = true;

                        // Stops at the first client whose isReady throws. That client is
                        // removed and step stays at 2, so the lowered count is shown again.
                        for(byte clientId = firstClientId(); notified && clientId != -1; clientId = nextClientId(clientId)) {
                            try {
                                server.isReady(clientId, false);
                                notified = true;
                            } catch (Exception e) {
                                notified = false;
                            }

                            if (!notified) {
                                server.closeChannel(clientId);
                            }
                        }

                        // Only when every client was notified does step 3 run next; otherwise step
                        // 2 redraws with the lowered count.
                        if (notified) {
                            ++step;
                        } else {
                            active = true;
                        }

                        needsRedraw = true;
                        GameEngine.needsRepaint = true;
                    }

                    // After a failure, OK returns to the main menu.
                    if (step == 10) {
                        setState((byte)115, mainMenu);
                        GameEngine.needsRepaint = true;
                    }
                }

                // Back cancels only while waiting (step 1) or showing the count (step 2).
                if (backPressed && (step == 1 || step == 2)) {
                    reset();
                    GameEngine.needsRepaint = true;
                    return;
                }
                break;
            case 117:
                if (needsRedraw) {
                    switch (step) {
                        case 0:
                            header = null;
                            subtitle = null;
                            showStatus(true);
                            client = new BtClient();
                            break;
                        case 1:
                            // Search starts on step 1; results come back through advance(), and
                            // step 2 turns them into resultMenu.
                            client.startSearch();
                            header = items[130];
                            labelX = -1;
                            labelY = 12;
                            GameEngine.needsRepaint = true;
                            break;
                        case 2:
                            buildResultMenu();
                            setState((byte)118, resultMenu);
                            GameEngine.needsRepaint = true;
                            break;
                        case 3:
                            header = items[131];
                            labelX = -1;
                            labelY = 12;
                            GameEngine.needsRepaint = true;
                            break;
                        case 4:
                            BlackjackGame.gameMode = 2;
                            GameEngine.confirmSelection();
                            GameEngine.setState((byte)12, null);
                            break;
                        // Steps 10 to 12 close connections; steps 14 to 16 keep the client so
                        // another device can be tried.
                        case 10:
                            showStatus(false);
                            closeConnections();
                            break;
                        case 11:
                            closeConnections();
                            header = items[132];
                            labelX = 13;
                            labelY = -1;
                            GameEngine.needsRepaint = true;
                            break;
                        case 12:
                            closeConnections();
                            header = items[133];
                            labelX = 13;
                            labelY = -1;
                            GameEngine.needsRepaint = true;
                            break;
                        case 14:
                            header = items[134];
                            labelX = 13;
                            labelY = -1;
                            GameEngine.needsRepaint = true;
                            break;
                        case 15:
                            header = items[143];
                            labelX = 13;
                            labelY = -1;
                            GameEngine.needsRepaint = true;
                            break;
                        case 16:
                            header = items[135];
                            labelX = 13;
                            labelY = -1;
                            GameEngine.needsRepaint = true;
                    }

                    needsRedraw = false;
                }

                if (KeyInput.fireHeld) {
                    KeyInput.releaseLast();
                    KeyInput.fireHeld = false;
                    // OK after a closing message returns to the main menu; after 14 to 16 it
                    // returns to the device list.
                    if (step >= 10 && step <= 12) {
                        setState((byte)115, mainMenu);
                        GameEngine.needsRepaint = true;
                    }

                    if (step >= 14 && step <= 16) {
                        setState((byte)118, resultMenu);
                        GameEngine.needsRepaint = true;
                    }
                }

                if (backPressed) {
                    // During search, back cancels it before reset() closes the client.
                    if (step == 1) {
                        client.cancelSearch();
                        reset();
                        GameEngine.needsRepaint = true;
                    }

                    if (step == 3) {
                        reset();
                        GameEngine.needsRepaint = true;
                        return;
                    }
                }
                break;
            case 118:
                // Screen 117 is entered before connect so its steps show next; a successful
                // connect moves step from 2 to 3, a failed one jumps to 14.
                if (selectPressed) {
                    needsRedraw = true;
                    setState((byte)117, null);
                    if (client.connect((byte)resultMenu.selected)) {
                        ++step;
                    } else {
                        step = 14;
                    }
                    return;
                }
                if (backPressed) {
                    reset();
                    if (!Config.musicEnabled) {
                        GameEngine.soundPlayer.play(2, 1);
                    }
                    return;
                }
                break;
            case 119:
                // With no Bluetooth, only the header and button arguments are set here.
                if (needsRedraw) {
                    header = items[136];
                    subtitle = null;
                    labelX = 13;
                    labelY = -1;
                    GameEngine.needsRepaint = true;
                }

                if (KeyInput.fireHeld) {
                    KeyInput.releaseLast();
                    KeyInput.fireHeld = false;
                    GameEngine.setState((byte)112, GameEngine.modeMenu);
                    if (!Config.musicEnabled) {
                        GameEngine.soundPlayer.play(2, 1);
                    }
                }
                break;
            case 120:
                // Entered text is trimmed and lower-cased; an empty result keeps the screen open.
                if (KeyInput.fireHeld && KeyInput.lastKeyCode != 53) {
                    KeyInput.releaseLast();
                    KeyInput.fireHeld = false;
                    inputText = inputField.text;
                    inputText = inputText.trim();
                    inputText = inputText.toLowerCase();
                    if (inputText.length() <= 0) {
                        return;
                    }

                    BlackjackGame.playerName = inputText;
                    mainMenu.selectFrom(inputMode);
                    if (emptyInput) {
                        reopenInput = true;
                        emptyInput = false;
                    }

                    setState((byte)115, mainMenu);
                    return;
                }

                // A back press whose last key is Config.deleteKeyCode does not leave; it falls
                // through to inputField.update().
                if (backPressed && KeyInput.lastKeyCode != Config.deleteKeyCode) {
                    KeyInput.releaseLast();
                    KeyInput.softRightHeld = false;
                    mainMenu.selectFrom(inputMode);
                    setState((byte)115, mainMenu);
                    return;
                }

                // All remaining keys go to the text field.
                inputField.update();
        }

    }

    /**
     * Used by step 0 (true) and step 10 (false) of both connection flows to pick the header and
     * button arguments.
     */
    private static void showStatus(boolean waitingForPeers) {
        if (waitingForPeers) {
            header = items[137];
            labelX = -1;
            labelY = 12;
        } else {
            header = items[138];
            labelX = 13;
            labelY = -1;
        }

        needsRedraw = true;
        GameEngine.needsRepaint = true;
    }

    /**
     * Draws only on frames where GameEngine.needsRepaint is set.
     */
    public static void paint(Graphics graphics) {
        if (!GameEngine.needsRepaint) {
            return;
        }

        // Screens 116, 117 and 119 share one message layout, filled by whatever header, subtitle
        // and button arguments the current step set.
        switch (screenState) {
            case 115:
                mainMenu.draw(graphics);
                GameEngine.paintButtons(graphics, 7, 8);
                return;
            case 116:
            case 117:
            case 119:
                BlackjackGame.paintMessage(graphics, header, subtitle, false);
                GameEngine.paintButtons(graphics, labelX, labelY);
                return;
            case 118:
                resultMenu.draw(graphics);
                GameEngine.paintButtons(graphics, 7, 8);
                break;
            case 120:
                // The prompt is centred horizontally at y listX, and the field is drawn one
                // lineSpacing below inputY.
                items[61].drawClipped(graphics, Config.screenWidth - items[61].cachedWidth >> 1, listX, items[61].cachedWidth);
                inputField.render(graphics, inputX, inputY + TextLabel.lineSpacing, true);
                GameEngine.paintButtons(graphics, 13, 12);
        }

    }

    /**
     * currentMenu is the menu update() navigates. With null, OK is not read as a select, so
     * screens 116, 117, 119 and 120 read KeyInput.fireHeld themselves.
     */
    private static void setState(byte state, ItemMenu menu) {
        screenState = state;
        currentMenu = menu;
    }

    /**
     * For example, a server at step 1 that gets advance(true) moves to 2 and shows the client
     * count on the next update(), while advance(false) from any step shows step 10.
     */
    public static void advance(boolean success) {
        if (success) {
            ++step;
        } else {
            step = 10;
        }

        needsRedraw = true;
        GameEngine.needsRepaint = true;
    }

    private static void buildResultMenu() {
        TextLabel[] names = client.deviceNames(items[140]);
        resultMenu = new ItemMenu(names);
        // Device names wrap at three quarters of the screen width, e.g. (176 >> 2) * 3 = 132.
        resultMenu.wrapWidth = (short)((Config.screenWidth >> 2) * 3);
        resultMenu.setCurrent(items[139]);
        resultMenu.setOffset(-1, -2);
        resultMenu.selectFrom(0);
    }

    // Keeps a frame at least 30 ms long unless waiting is skipped.
    public static void waitFrame(long frameStart) {
        if (!skipWait) {
            long elapsed;
            // For example, a frame that started 12 ms ago sleeps 18 ms; an interrupted sleep just
            // ends early.
            if ((elapsed = System.currentTimeMillis() - frameStart) < 30L) {
                try {
                    Thread.sleep(30L - elapsed);
                } catch (Exception e) {
                }
            } else {
                Thread.yield();
            }
        } else {
            Thread.yield();
        }
    }

    /**
     * Returns -1 when no server exists, which ends the client loops at once.
     */
    public static byte firstClientId() {
        byte id = -1;
        if (server != null) {
            id = server.findFirstConnected();
        }

        return id;
    }

    private static byte nextClientId(byte previous) {
        byte id = -1;
        if (server != null) {
            id = server.findNextConnected(previous);
        }

        return id;
    }

    /**
     * In mode 1 only packets from a known client pass, and in mode 2 only packets from the
     * connected server. In both modes the length must also pass ChannelPool.isValidCommand. In
     * mode 0 everything passes. Accepted packets are copied into outgoingQueue.
     */
    public static boolean acceptPacket(Packet packet) {
        boolean accepted = true;
        // When hasConnection fails, accepted stays false and the length is not checked.
        if (networkRole == 1 && (accepted = server.hasConnection(packet.connectionId))) {
            accepted = ChannelPool.isValidCommand(packet.length);
        }

        if (networkRole == 2 && (accepted = client.hasConnection(packet.connectionId))) {
            accepted = ChannelPool.isValidCommand(packet.length);
        }

        if (accepted) {
            addMessage((byte)1, packet);
        }

        return accepted;
    }

    /**
     * Polls incomingQueue once per frame until a packet with this channel and command appears, waiting
     * is set false, or timeoutMs passes. A timeoutMs of 0 waits without limit. Returns null when
     * nothing matched.
     */
    public static Packet takeMessage(byte channel, byte command, long timeoutMs) {
        long timestamp = 0;
        Packet packet = null;
        // timeout holds the start time, so with timeoutMs 500 the loop stops on the first check
        // more than 500 ms later.
        long timeout = System.currentTimeMillis();
        waiting = true;

        while(waiting && (timeoutMs == 0 || System.currentTimeMillis() - timeout <= timeoutMs)) {
            if (!skipWait) {
                // With skipWait set, waitFrame ignores this value, so it is not refreshed.
                timestamp = System.currentTimeMillis();
            }

            // Only the first match is removed; other packets stay queued for later calls.
            for(byte index = 0; index < incomingQueue.size(); ++index) {
                if ((packet = (Packet)incomingQueue.elementAt(index)).channel == channel && packet.command == command) {
                    incomingQueue.removeElementAt(index);
                    waiting = false;
                    break;
                }

                // Cleared so a pass without a match leaves packet null.
                packet = null;
            }

            waitFrame(timestamp);
        }

        return packet;
    }

    /**
     * Type 0 is incomingQueue and type 1 is outgoingQueue. Each holds at most 20 and drops the
     * oldest when full. Outgoing packets are copied, so later reuse of the caller's Packet leaves
     * the queued one unchanged.
     */
    public static void addMessage(byte queueType, Packet packet) {
        Vector target = null;
        int capacity = 0;
        if (queueType == 0) {
            target = incomingQueue;
            capacity = 20;
        }

        if (queueType == 1) {
            target = outgoingQueue;
            capacity = 20;
        }

        // A full queue drops its oldest entry first, so the newest 20 are kept.
        if (target.size() == capacity) {
            target.removeElementAt(0);
        }

        Packet copy = null;
        if (queueType == 0) {
            // Incoming packets are stored as given, so later changes to the caller's Packet show
            // in the queue.
            copy = packet;
        }

        if (queueType == 1) {
            copy = copyMessage(packet);
        }

        target.addElement(copy);
    }

    /**
     * Nulling the fields makes firstClientId return -1 and repeat calls do nothing.
     */
    private static void closeConnections() {
        if (server != null) {
            server.shutdown();
            server = null;
        }

        if (client != null) {
            client.close();
            client = null;
        }

    }

    /**
     * Big-endian split: the left shift then arithmetic right shift isolates each byte, e.g.
     * 0x01020304 becomes {1, 2, 3, 4} and -1 becomes four -1 bytes.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(value >> 24);
        bytes[1] = (byte)(value << 8 >> 24);
        bytes[2] = (byte)(value << 16 >> 24);
        bytes[3] = (byte)(value << 24 >> 24);
        return bytes;
    }

    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        if (bytes != null) {
            // Masking with 255 undoes sign extension, so intToBytes output rebuilds the same int;
            // null gives 0, and at least four bytes are needed.
            value = ((bytes[0] & 255) << 24) + ((bytes[1] & 255) << 16) + ((bytes[2] & 255) << 8) + (bytes[3] & 255);
        }

        return value;
    }

    private static Packet copyMessage(Packet source) {
        Packet copy;
        (copy = new Packet()).connectionId = source.connectionId;
        copy.channel = source.channel;
        copy.command = source.command;
        copy.length = source.length;
        // Only length bytes are copied; a length of 0 or less gives a null payload.
        if (copy.length > 0) {
            copy.payload = new byte[copy.length];
            System.arraycopy(source.payload, 0, copy.payload, 0, source.length);
        } else {
            copy.payload = null;
        }

        return copy;
    }

    static {
        new Vector();
    }
}
