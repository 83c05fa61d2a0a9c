/*
 * Starts the game in an emulated phone on a fresh home folder and checks the screens around a
 * start. It covers loading, the language and sound questions, the main menu, the help and about
 * pages, the bonus link, and the error screen when a picture is missing from the class path. Each
 * test steers by key presses, reads game fields by name, and waits on the state field between
 * screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.UP;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start, the language, the text pages, the bonus link and a missing picture.
 */
public class StartTest {
    private static final String STATE = "unnamed.GameEngine.state";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void startLoadsThenAsksForSoundThenShowsMainMenu() throws Exception {
        try(Phone phone = new Phone(home.getRoot())) {
            // A first start on an empty home stops at state 4, the language question, where fire
            // takes the first language.
            phone.await(STATE, 4);
            phone.press(FIRE);
            phone.await(STATE, 5);
            // Loading has reached 100 by the time the sound question (state 5) shows.
            assertEquals("100", phone.get("unnamed.GameEngine.loadStage"));
            // Left soft answers yes, which turns on both sound and music.
            phone.press(LEFT_SOFT);
            phone.await(STATE, 8);
            assertEquals("true", phone.get("unnamed.Config.soundEnabled"));
            assertEquals("true", phone.get("unnamed.Config.musicEnabled"));
            // No game in play: continue is hidden and new game is selected.
            assertEquals("1", phone.get("unnamed.GameEngine.mainMenu.selected"));
            assertEquals("New game", phone.get("unnamed.GameEngine.mainMenu.items[1]"));
        }
    }

    @Test
    public void firstStartAsksForTheLanguageAndUsesIt() throws Exception {
        try(Phone phone = new Phone(home.getRoot())) {
            phone.await(STATE, 4);
            // The second language is ru. DOWN then FIRE picks it and stores index 1, and the sound
            // question then comes up in Russian.
            assertEquals("ru", phone.get("unnamed.GameEngine.fontMenu.items[1]"));
            phone.press(DOWN, FIRE);
            phone.await(STATE, 5);
            assertEquals("1", phone.get("unnamed.Config.localeIndex"));
            assertEquals("Включить звук?", phone.get("unnamed.GameEngine.sprites[22]"));
        }
    }

    @Test
    public void helpScrollsAndAboutShowsTheVersion() throws Exception {
        try(Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // The fourth main menu entry opens the help text page.
            phone.press(DOWN, DOWN, DOWN, FIRE);
            phone.await(STATE, 15);
            assertTrue(phone.get("unnamed.GameEngine.selectedSprite").startsWith("Both hands bet"));
            // One press down scrolls so the top line passes 0, and two presses up bring it back to
            // the top at 0.
            phone.press(DOWN);
            assertTrue(phone.getInt("unnamed.GameEngine.selectedSprite.topLine") > 0);
            phone.press(UP, UP);
            assertEquals("0", phone.get("unnamed.GameEngine.selectedSprite.topLine"));
            phone.press(RIGHT_SOFT);
            phone.await(STATE, 8);

            // Down then fire opens the menu at state 109. Its first entry is another text page and
            // its fourth the about page with the version.
            phone.press(DOWN, FIRE);
            phone.await(STATE, 109);
            phone.press(FIRE);
            phone.await(STATE, 15);
            assertTrue(phone.get("unnamed.GameEngine.selectedSprite").startsWith("Blackjack for one player"));
            phone.press(RIGHT_SOFT);
            phone.await(STATE, 109);
            phone.press(DOWN, DOWN, DOWN, FIRE);
            phone.await(STATE, 15);
            assertEquals("Blackjack^Version 1.0.0 ^A game for MIDP 2.0 phones.", phone.get("unnamed.GameEngine.selectedSprite"));
        }
    }

    @Test
    public void bonusLinkOpensThroughThePlatform() throws Exception {
        try(Phone phone = new Phone(home.getRoot())) {
            phone.toMainMenu();
            // The fifth main menu entry, second item, opens a page that sets awaitingPurchase;
            // left soft then asks the platform to open the link.
            phone.press(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
            phone.await(STATE, 15);
            assertEquals("true", phone.get("unnamed.GameEngine.awaitingPurchase"));
            phone.press(LEFT_SOFT);
            // MicroEmulator without a window declines the request, so the game stays.
            phone.await(STATE, 109);
            // The link shows up in the phone's output, which awaitOutput waits for.
            phone.awaitOutput("http://wap.gameportal.example/bonuses/");
        }
    }

    @Test
    public void missingPictureShowsTheErrorScreenAndZeroEnds() throws Exception {
        // Copies the built classes into their own folder, leaving out board.png, then swaps that
        // folder for the build folder in the class path, so the game starts with just that picture
        // missing.
        Path classes = home.newFolder("classes").toPath();
        Path built = new File("target/classes").toPath();
        try(Stream<Path> files = Files.walk(built)) {
            for(Path file : (Iterable<Path>)files::iterator) {
                if(!file.getFileName().toString().equals("board.png")) {
                    Files.copy(file, classes.resolve(built.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        String classPath = Phone.classPath().replace(built.toAbsolutePath().toString(), classes.toString());
        // The loader fails on the board picture and the game lands on state 13 with the message.
        // 48 is the key code of 0, which ends the app.
        try(Phone phone = new Phone(classPath, home.getRoot())) {
            phone.await(STATE, 4);
            phone.press(FIRE);
            phone.await(STATE, 13);
            assertEquals("Not cached: board", phone.get("unnamed.ImageLoader.lastMessage"));
            phone.press(48);
            phone.awaitEnd();
        }
    }
}
