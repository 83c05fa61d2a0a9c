/*
 * Keeps the saved game in record 1 of the RMS store "save": the four achievement flags, then
 * unlockCount, then whatever GameEngine.saveState writes. update() reads them back in that same
 * order and refresh() writes them. The same class runs the records screen, where back() handles
 * one frame of keys and paint() draws it. Both branch on progress, so init() must run first,
 * because menu starts out null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

/**
 * The saved game in one RMS record, and the records screen (GameEngine state 17): best win,
 * friends told and the four achievements. progress is the screen: 100 the menu, otherwise the
 * page of that menu item.
 */
public final class Achievements {
    private static final String STORE_NAME = "save";
    public static ItemMenu achievementMenu = null;
    public static byte progress = 100;
    public static int unlockCount = 0;
    /**
     * Its length fixes how many booleans lead the record, before the int, so refresh and update
     * must agree on it.
     */
    private static boolean[] unlocked = new boolean[4];
    private static ItemMenu menu = null;

    public static void init() {
        TextLabel[] texts = GameEngine.sprites;
        // back() sets progress to menu.selected and paint titles the page with texts[46 +
        // progress], so each item's label is reused as its page's title.
        achievementMenu = new ItemMenu(new TextLabel[]{texts[46], texts[47], texts[48]});
        achievementMenu.setCurrent(texts[2]);
        achievementMenu.setOffset(-1, -2);
        setMenu((byte)100, achievementMenu);
    }

    public static boolean isUnlocked(int index) {
        return unlocked[index];
    }

    public static void setUnlocked(int index, boolean value) {
        unlocked[index] = value;
    }

    /**
     * Loads the saved record, if any.
     */
    public static void update() {
        try {
            // Opening with false throws when no store exists yet, so the catch leaves the flags
            // and count as they were. A short record throws partway, after the earlier fields are
            // already overwritten.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            for(int i = 0; i < unlocked.length; ++i) {
                unlocked[i] = stream.readBoolean();
            }
            unlockCount = stream.readInt();
            GameEngine.loadState(stream);
        } catch(Exception e) {
            Logger.log("No saved game");
        }
    }

    /**
     * Saves settings, records and the game in play. Every caller passes false.
     */
    public static void refresh(boolean unused) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            for(int i = 0; i < unlocked.length; ++i) {
                stream.writeBoolean(unlocked[i]);
            }
            stream.writeInt(unlockCount);
            GameEngine.saveState(stream);
            byte[] data = bytes.toByteArray();
            // Passing true creates the store on the first save, and the first record added to a
            // new RMS store gets id 1, the id that update and setRecord use.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch(Exception e) {
            Logger.log("Not saved: " + e);
        }
    }

    public static void setMenu(byte state, ItemMenu target) {
        progress = state;
        menu = target;
    }

    /**
     * Input for one frame: the menu moves and opens its pages; back leaves a page for the menu
     * and the menu for the main menu.
     */
    public static void back() {
        if(progress != 100) {
            // Clearing both held flags keeps the press from being seen again by the menu on the
            // next frame, where fire would reopen a page.
            if(KeyInput.fireHeld || KeyInput.softRightHeld) {
                KeyInput.releaseLast();
                KeyInput.fireHeld = false;
                KeyInput.softRightHeld = false;
                progress = 100;
            }
            return;
        }
        if(KeyInput.downHeld || KeyInput.upHeld) {
            // A held up or down moves at most once per 300 ms: after a move at frame time 1000,
            // the next comes no earlier than 1301.
            if(Midlet.frameTime - GameEngine.lastTapTime > 300L) {
                GameEngine.lastTapTime = Midlet.frameTime;
                if(KeyInput.downHeld) {
                    menu.moveNext();
                } else {
                    menu.movePrev();
                }
            }
            return;
        }
        // Resetting to 0 when neither key is held lets the next press move at once instead of
        // waiting out the 300 ms.
        GameEngine.lastTapTime = 0L;
        if(KeyInput.fireHeld) {
            KeyInput.releaseLast();
            KeyInput.fireHeld = false;
            progress = (byte)menu.selected;
        } else if(KeyInput.softRightHeld) {
            KeyInput.releaseLast();
            KeyInput.softRightHeld = false;
            GameEngine.setState((byte)8, GameEngine.mainMenu);
        }
    }

    public static void paint(Graphics g) {
        TextLabel[] texts = GameEngine.sprites;
        if(progress == 100) {
            menu.draw(g);
            GameEngine.paintButtons(g, 7, 8);
            return;
        }
        TextLabel title = texts[46 + progress];
        int y = TextLabel.lineSpacing;
        title.draw(g, Config.screenWidth - title.width >> 1, y);
        y += TextLabel.lineSpacing << 1;
        // Page 0 shows the best win with a "$", page 1 shows unlockCount, and any other page lists
        // the achievements.
        if(progress == 0) {
            TextLabel.drawText(g, "$" + GameEngine.getBestWin(), TextLabel.sideMargin << 1, y);
        } else if(progress == 1) {
            TextLabel.drawText(g, Integer.toString(unlockCount), TextLabel.sideMargin << 1, y);
        } else {
            Sprite badge = GameEngine.cursorIconSprite;
            for(int i = 0; i < unlocked.length; ++i) {
                // An unlocked achievement shows its badge in front of its name.
                if(unlocked[i]) {
                    badge.frame = (byte)i;
                    // Centres the badge on the text line: with lineHeight 14 and a badge 10 high,
                    // (14 - 10) >> 1 puts it 2 pixels down, since >> binds more loosely than -.
                    badge.draw(g, TextLabel.sideMargin, y + (TextLabel.lineHeight - badge.height >> 1));
                }
                // Names are indented past the badge width even when locked, so all names line up.
                texts[121 + i].draw(g, (TextLabel.sideMargin << 1) + badge.width, y);
                y += TextLabel.lineSpacing;
            }
        }
        GameEngine.paintButtons(g, -1, 8);
    }
}
