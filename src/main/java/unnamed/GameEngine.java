/*
 * Runs the menus of a card game as a state machine keyed by the byte field state. update reads
 * KeyInput each frame and moves between screens through setState, and paint draws whatever screen
 * state names, redrawing most menus only while needsRepaint is set. Start-up goes from init
 * through a black frame, then the logo images, the splash and a progress bar, while loadResources
 * builds the shared labels, sprites and menus over several frames. The table itself is driven by
 * BlackjackGame in state 12 and by GameMenu in state 114. saveState and loadState write and read
 * the settings and the current deal in one fixed field order, so the two must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * Главный менеджер игры: управляет загрузкой ресурсов, навигацией по меню и отрисовкой экранов.
 * Реализует конечный автомат состояний с отдельными экранами для игрового процесса, настроек
 * и оплаты. Также сохраняет и загружает состояние для возобновления игры.
 */
public final class GameEngine
{
   /**
    * Set at the end of init, once the sound player exists and the first state is set.
    */
   public static boolean     initialized    = false;
   /**
    * True while there is a game to continue. It decides whether main-menu item 0 is visible.
    * loadState reads it from the flag that saveState writes from BlackjackGame.isHumanTurn, and
    * that flag also decides whether the deal section follows in the stream.
    */
   public static boolean     menuActive     = false;
   /**
    * True when the pending request of state 16 comes from the tariff menu, where state 111 sets
    * it. False when it comes from the code entry screen, which clears it in state 110. The request
    * thread uses it to choose between opening access and counting an unlock.
    */
   public static boolean     bonusActive    = false;
   /**
    * While true, continuing or starting another round sends the player to the tariff menu in state
    * 111 first. The request thread clears it after a tariff request, and state 3 sets it again
    * when the clock runs backwards or the end time has passed.
    */
   public static boolean     premium  = false;
   /**
    * End of bought access in milliseconds of System.currentTimeMillis. -1 means no end, and it
    * also makes state 3 skip its clock checks.
    */
   public static long        premiumUntil = -1L;
   /**
    * Wall-clock time seen at the last check. A later reading smaller than this one is taken as the
    * clock having been set back.
    */
   public static long        lastUpdateTime = 0L;
   public static Image       logoImage      = null;
   /**
    * Suffix of the next logo resource to try. Paint state 2 loads logo0, logo1 and so on until one
    * fails to load.
    */
   public static int         logoIndex  = 0;
   /**
    * Midlet.frameTime at which the current logo appeared. Each logo stays for 2500 ms.
    */
   public static long        logoShownTime = 0L;
   /**
    * Set by every setState call and by input that changes a menu. Paint clears it after drawing
    * the states that redraw only on demand.
    */
   public static boolean     needsRepaint    = true;
   public static SoundManager soundPlayer    = null;
   public static String      version        = "?.?.?";
   /**
    * Menu that gets up and down steps and the fire click in update. It is null on screens that
    * read KeyInput directly.
    */
   private static ItemMenu    screen        = null;
   /**
    * Together with previousState, it holds one step of history written by setState. States 15 and
    * 110 go back through it, so any setState before going back overwrites it.
    */
   public static ItemMenu    previousScreen     = null;
   public static byte        state           = 0;
   public static byte        previousState;
   /**
    * Set when the text screen of state 15 is opened from extras item 1. Only then does fire open
    * inAppUrl, and only then does the left soft key get a label.
    */
   public static boolean     awaitingPurchase = false;
   /**
    * Label centred by paint in states 14 and 16. State 108 sets it to the waiting text, and the
    * request thread sets it to the result text.
    */
   public static TextLabel    messageSprite    = null;
   public static String      label       = "";
   public static T9Input       textBox        = null;
   /**
    * Vertical span of label 30 on the code entry screen, worked out when extras item 2 is chosen.
    * Paint draws the input box one line height below listBottom.
    */
   private static int         listTop        = 0;
   private static int         listBottom     = 0;
   /**
    * Left edge that centres the input box horizontally, set in loadResources.
    */
   private static int         textX          = 0;
   /**
    * Progress bar geometry chosen from the screen width in paint state 7: the left and right
    * inset, the distance of the bar from the bottom edge, and the bar height.
    */
   public static short       progressX;
   public static short       progressY;
   public static short       progressHeight;
   /**
    * Label shown on the text screen of state 15. Update lays it out before switching.
    */
   public static TextLabel    selectedSprite     = null;
   /**
    * Screen centre, set in loadResources. paintHud centres the background image on it, and states
    * 14 and 16 centre their message on centerY.
    */
   public static int         centerX;
   public static int         centerY;
   /**
    * Language list, built in state 3 only when no language is chosen yet and several exist. State
    * 4 reads its selection.
    */
   public static ItemMenu    fontMenu     = null;
   public static ItemMenu    mainMenu    = null;
   private static ItemMenu    confirmMenu     = null;
   private static ItemMenu    settingsMenu    = null;
   private static ItemMenu    secondaryMenu     = null;
   public static ItemMenu    extrasMenu     = null;
   public static ItemMenu    tariffMenu     = null;
   public static ItemMenu    modeMenu     = null;
   /**
    * UI texts, one TextLabel per row of the language file. update, paint and paintButtons address
    * them by fixed index, and the array stays null until loadTexts succeeds.
    */
   public static TextLabel[] sprites        = null;
   /**
    * Prefixes drawn before the soft-key labels. loadResources creates them only when
    * Config.noSoftkeys is set, and paintButtons uses them only in that case.
    */
   public static TextLabel starPrefix    = null;
   public static TextLabel hashPrefix    = null;
   private static Image       splashImage     = null;
   public static TextTable   textTable      = null;
   /**
    * Handshake for the request of state 16. State 108 sets threadPending, and paint sets
    * frameDrawn once the waiting message is on screen. update starts the request thread only with
    * both set.
    */
   public static boolean      frameDrawn     = false;
   public static boolean      threadPending     = false;
   public static Image       gameImage    = null;
   /**
    * Height of the background image, or 0 when it is missing. paintHud fills the screen only when
    * the screen is taller than this.
    */
   public static short       gameImageHeight;
   public static Sprite      cards1Sprite = null;
   public static Sprite      cards2Sprite = null;
   public static Sprite      sideSprite   = null;
   public static Sprite      cornerSprite  = null;
   public static Sprite      cursorSprite = null;
   public static Sprite      boardSprite  = null;
   public static Sprite      chipSprite   = null;
   public static Sprite      cursorIconSprite  = null;
   /**
    * Progress of loadResources, used directly as the percentage on the bar. It takes the values 0,
    * 40, 60, 70 and finally 100.
    */
   public static int         loadStage      = 0;
   /**
    * Midlet.frameTime of the last up or down step. update keeps steps more than 300 ms apart, and
    * resets it to 0 when no direction is held.
    */
   public static long         lastTapTime;
   /**
    * Gap in pixels used around the soft-key bar and the frame of the language screen.
    */
   public static byte        margin       = 1;

   /**
    * Инициализирует игровой движок. Читает версию приложения из дескриптора MIDlet,
    * создаёт звуковой модуль и задаёт начальное состояние экрана.
    */
   public static void init()
   {
      // The MIDlet-Version property from the descriptor becomes version. loadResources later
      // appends it to label 37, the text that extras item 3 shows.
      String versionStr = Midlet.instance.getAppProperty("MIDlet-Version");
      if (versionStr != null && versionStr != "")
      {
         version = versionStr;
      }
      else
      {
         version = "?.?.?";
      }
      // State 1 makes the next paint clear the screen to black and move on to the logos in state
      // 2.
      soundPlayer = new SoundManager();
      setState((byte) 1, null);
      initialized = true;
   }

   /**
    * Покадровая загрузка игровых ресурсов для отзывчивого показа индикатора загрузки.
    * Этапы: кеширование изображений, загрузка текстов, инициализация модулей,
    * загрузка спрайтов и построение меню. Возвращает процент готовности.
    */
   private static int loadResources()
   {
      short cacheResult;
      // Each call does one stage and returns the new percentage, so paint state 7 can redraw the
      // bar between stages. Stage 0 repeats until ImageLoader.cacheNextImage reports 100.
      switch (loadStage)
      {
         case 0:
            if ((cacheResult = ImageLoader.cacheNextImage()) == 100)
            {
               loadStage = 40;
            }
            // While images are still being cached, the percentage is scaled into 0..40 from the
            // number cached so far. Example: 15 of 30 image names gives 15 * 40 / 30 = 20.
            return loadStage == 40 ? 40 : ImageLoader.cacheIndex * 40 / ResourceNames.imageNames.length;
         case 40:
            // Texts come from texts_<locale>.bin. When that fails, the error is reported,
            // localeIndex becomes -1 and label 37 gets no version text.
            if (!loadTexts(new StringBuffer().append("texts_").append(Config.currentLocale()).append(".bin").toString()))
            {
               ImageLoader.reportError(new StringBuffer().append("No lang: ").append(Config.currentLocale()).toString());
               Config.localeIndex = -1;
            }
            else
            {
               // Label 37 gets a new label with the version followed by " ^", and then label 38
               // after it.
               sprites[37].append(new TextLabel(new StringBuffer().append(version).append(" ^").toString()));
               sprites[37].append(sprites[38]);
            }
            if (Config.noSoftkeys)
            {
               starPrefix   = new TextLabel("*:");
               hashPrefix   = new TextLabel("#:");
            }
            loadStage = 60;
            break;
         case 60:
            // Stage 60 sets up achievements, the TextTable data and GameMenu. The tariff loop in
            // stage 70 reads TextTable.labels, so this stage has to run first.
            Achievements.init();
            TextTable.load();
            textTable = new TextTable();
            GameMenu.init();
            loadStage = 70;
            break;
         case 70:
            Image sideImage;
            // Each frame size comes from its cached image when that image exists; otherwise the
            // BlackjackGame values stay and the Sprite gets a null image. The divisions follow
            // each strip's layout: ugol holds two frames stacked (height halved), cursor four side
            // by side (width / 4) and fishki six (width / 6).
            if ((sideImage = ImageLoader.getCached("side")) != null)
            {
               BlackjackGame.cellWidth   = (short) sideImage.getWidth();
               BlackjackGame.cellHeight  = (short) sideImage.getHeight();
            }
            sideSprite = new Sprite(sideImage, BlackjackGame.cellWidth, BlackjackGame.cellHeight);
            // Both card strips use the cell size taken from the side image, not their own sizes.
            cards1Sprite      = new Sprite(ImageLoader.getCached("cards1"), BlackjackGame.cellWidth, BlackjackGame.cellHeight);
            cards2Sprite      = new Sprite(ImageLoader.getCached("cards2"), BlackjackGame.cellWidth, BlackjackGame.cellHeight);
            Image cornerImage;
            if ((cornerImage = ImageLoader.getCached("ugol")) != null)
            {
               BlackjackGame.cornerWidth  = (short) cornerImage.getWidth();
               BlackjackGame.cornerHeight = (short) (cornerImage.getHeight() >> 1);
            }
            cornerSprite = new Sprite(cornerImage, BlackjackGame.cornerWidth, BlackjackGame.cornerHeight);
            Image cursorImage;
            if ((cursorImage = ImageLoader.getCached("cursor")) != null)
            {
               BlackjackGame.cursorWidth   = (short) (cursorImage.getWidth() >> 2);
               BlackjackGame.cursorHeight  = (short) cursorImage.getHeight();
            }
            cursorSprite = new Sprite(cursorImage, BlackjackGame.cursorWidth, BlackjackGame.cursorHeight);
            Image boardImage;
            if ((boardImage = ImageLoader.getCached("board")) != null)
            {
               BlackjackGame.boardWidth   = (short) boardImage.getWidth();
               BlackjackGame.boardHeight  = (short) boardImage.getHeight();
            }
            boardSprite = new Sprite(boardImage, BlackjackGame.boardWidth, BlackjackGame.boardHeight);
            Image tileImage;
            if ((tileImage = ImageLoader.getCached("fishki")) != null)
            {
               BlackjackGame.chipWidth = (short) (tileImage.getWidth() / 6);
               BlackjackGame.chipHeight = (short) tileImage.getHeight();
            }
            chipSprite = new Sprite(tileImage, BlackjackGame.chipWidth, BlackjackGame.chipHeight);
            Image iconImage;
            // cursorIconSprite reuses the cursor image, cut as a square the width of one cursor
            // frame.
            if ((iconImage = ImageLoader.getCached("cursor")) != null)
            {
               BlackjackGame.badgeSize = (short) (iconImage.getWidth() >> 2);
            }
            cursorIconSprite   = new Sprite(iconImage, BlackjackGame.badgeSize, BlackjackGame.badgeSize);
            // Example: a 176 by 208 screen gives centerX 88 and centerY 104.
            centerX         = Config.screenWidth >> 1;
            centerY         = Config.screenHeight >> 1;
            // The cursor sprite is handed to ItemMenu before any menu is built, and its origin is
            // set to 0,0.
            ItemMenu.setPopup(cursorSprite);
            cursorSprite.setOrigin((short) 0, (short) 0);
            // Item 0 of the main menu is label 31 while premium is set and label 0 otherwise. The
            // request thread puts label 0 back after a tariff request.
            mainMenu               = new ItemMenu(new TextLabel[] { premium ? sprites[31] : sprites[0],
                  sprites[1], sprites[2],
                  sprites[3], sprites[4],
                  sprites[5], sprites[6] });
            mainMenu.setOffset(-1, -2);
            // With no game to continue, item 0 is hidden and the selection starts from item 1.
            if (!menuActive)
            {
               mainMenu.setVisible(0, false);
               mainMenu.selectFrom(1);
            }
            confirmMenu                = new ItemMenu(new TextLabel[] { sprites[9], sprites[10] });
            confirmMenu.setOffset(-1, -2);
            modeMenu                  = new ItemMenu(new TextLabel[] { sprites[112], sprites[113], sprites[116] });
            modeMenu.setCurrent(sprites[114]);
            modeMenu.setOffset(-1, -2);
            // The mode menu starts on the stored game mode, which loadState may already have read.
            modeMenu.selectFrom(BlackjackGame.gameMode);
            settingsMenu          = new ItemMenu(new TextLabel[] { sprites[18], sprites[19], sprites[23],
                  sprites[25], sprites[109] });
            settingsMenu.setOffset(-1, -2);
            // Each on/off row carries the pair of labels 20 and 21, where frame 0 means on and
            // frame 1 means off, so a true flag selects frame 0. Example: musicEnabled false shows
            // frame 1 on row 1.
            settingsMenu.setFrames(0, new TextLabel[] { sprites[20], sprites[21] });
            settingsMenu.setFrame(0, Config.soundEnabled ? 0 : 1);
            settingsMenu.setFrames(1, new TextLabel[] { sprites[20], sprites[21] });
            settingsMenu.setFrame(1, Config.musicEnabled ? 0 : 1);
            settingsMenu.setFrames(2, new TextLabel[] { sprites[20], sprites[21] });
            settingsMenu.setFrame(2, Config.vibrationEnabled ? 0 : 1);
            // Row 3 lists Config.locales and starts at localeIndex. Row 4 starts at deckType, with
            // label 111 for 0 and label 110 for 1.
            TextLabel[] localeLabels = new TextLabel[Config.locales.length];
            for (int i = 0; i < Config.locales.length; ++i)
            {
               localeLabels[i] = new TextLabel(Config.locales[i]);
            }
            settingsMenu.setFrames(3, localeLabels);
            settingsMenu.setFrame(3, Config.localeIndex);
            settingsMenu.setFrames(4, new TextLabel[] { sprites[111], sprites[110] });
            settingsMenu.setFrame(4, BlackjackGame.deckType);
            extrasMenu                  = new ItemMenu(new TextLabel[] { sprites[14], sprites[15], sprites[16],
                  sprites[17] });
            extrasMenu.setOffset(-1, -2);
            tariffMenu               = new ItemMenu(new TextLabel[] { sprites[41], sprites[42], sprites[43] });
            tariffMenu.setCurrent(sprites[40]);
            tariffMenu.setOffset(-1, -2);
            // Тарифы с ценой "0" не предлагаются
            for (int i = 0; i < TextTable.labels.length; ++i)
            {
               if (TextTable.labels[i].length() == 1 && TextTable.labels[i].charAt(0) == '0')
               {
                  tariffMenu.setVisible(i, false);
               }
            }
            // The input box is 11 line heights wide unless that reaches the screen width; in that
            // case it is the screen width less two line heights. Example: lineHeight 14 on a
            // 128-pixel screen gives 154, so the box is 128 - 28 = 100.
            int inputWidth = TextLabel.lineHeight * 11;
            if (inputWidth >= Config.screenWidth)
            {
               inputWidth  = Config.screenWidth - (TextLabel.lineHeight << 1);
            }
            label       = "+";
            textBox          = new T9Input(label, inputWidth, -1, true);
            // The shift binds after the subtraction, so this is (screenWidth - inputWidth) / 2.
            // For the example above, (128 - 100) >> 1 = 14.
            textX         = Config.screenWidth - inputWidth >> 1;
            // If the game image is missing, gameImageHeight is 0, so paintHud fills the background
            // colour on every screen.
            gameImage        = ImageLoader.loadImage("game", false);
            if (gameImage != null)
            {
               gameImageHeight = (short) gameImage.getHeight();
            }
            else
            {
               gameImageHeight = 0;
            }
            // Reaching 100 makes paint state 7 move on to the sound prompt in state 5. Later calls
            // fall into default and keep returning 100.
            loadStage = 100;
            break;
         default:
            break;
      }
      return loadStage;
   }

   /**
    * Сбрасывает флаг активной партии и скрывает пункт продолжения в главном меню.
    */
   public static void resetMenu()
   {
      // This is called when a new game is confirmed in state 19. It hides the continue item before
      // the mode menu opens.
      bonusActive   = false;
      setMenuActive(false);
   }

   /**
    * Запускает новую партию в выбранном режиме и открывает пункт продолжения в главном меню.
    */
   static void confirmSelection()
   {
      // Showing and selecting item 0 makes the main menu offer to continue this game when the
      // player comes back to it.
      menuActive  = true;
      mainMenu.setVisible(0, true);
      mainMenu.selectFrom(0);
      // Menu music is stopped as play begins. When music is off the player is left alone.
      if (Config.musicEnabled)
      {
         soundPlayer.stopPlayer();
      }
      // BlackjackGame.initialized is cleared for every mode. Modes 0 and 1 start a round at once,
      // while mode 2 only sets gameState 12.
      BlackjackGame.initialized = false;
      if (BlackjackGame.gameMode != 2)
      {
         BlackjackGame.startRound();
         return;
      }
      BlackjackGame.gameState = 12;
   }

   /**
    * Останавливает музыку (если она включена) и восстанавливает сохранённую партию.
    */
   private static void continueGame()
   {
      if (Config.musicEnabled)
      {
         soundPlayer.stopPlayer();
      }
      BlackjackGame.restoreState();
   }

   /**
    * Включает или выключает пункт продолжения игры в главном меню.
    */
   private static void setMenuActive(boolean active)
   {
      // When item 0 is hidden, the selection moves to item 1 so it does not stay on the hidden
      // item.
      if (active)
      {
         menuActive  = true;
         mainMenu.setVisible(0, true);
         mainMenu.selectFrom(0);
         return;
      }
      menuActive  = false;
      mainMenu.setVisible(0, false);
      mainMenu.selectFrom(1);
   }

   /**
    * Переключает на новое состояние. Сохраняет текущее состояние для возможного
    * возврата и инвалидирует перерисовку.
    */
   public static void setState(byte newState, ItemMenu targetScreen)
   {
      // State 13 is final. Once it is entered every later call returns here, so its screen stays
      // until key code 48 stops the MIDlet.
      if (state == 13)
      {
         return;
      }
      // Only one step is kept. The old state and menu go to previousState and previousScreen,
      // which states 15 and 110 use to go back.
      previousState  = state;
      state       = newState;
      previousScreen      = screen;
      screen      = targetScreen;
      needsRepaint = true;
   }

   /**
    * Обновляет конечный автомат меню каждый кадр. Обрабатывает ввод пользователя
    * и переходы состояний. Листание меню ограничено одним шагом в 300 мс.
    */
   public static void update()
   {
      // States 17 and 114 are run entirely by Achievements and GameMenu, so the shared menu
      // handling below is skipped for them.
      if (state == 17)
      {
         Achievements.back();
         return;
      }
      if (state == 114)
      {
         GameMenu.update();
         return;
      }
      // fireConsumed keeps a fire press after KeyInput.fireHeld is cleared below. Cases with an
      // ItemMenu screen test fireConsumed, while cases with a null screen read KeyInput.fireHeld
      // directly.
      boolean fireConsumed = false;
      if (screen != null)
      {
         // A menu that is still moving keeps asking for redraws.
         if (screen.isMoving())
         {
            needsRepaint = true;
         }
         if (!(fireConsumed = KeyInput.fireHeld))
         {
            if (KeyInput.downHeld)
            {
               // A step is allowed once more than 300 ms have passed. Holding down with frameTime
               // 1000, 1100, 1350 steps at 1000 and again at 1350. The return keeps the state
               // cases from seeing the direction press.
               if (Midlet.frameTime - lastTapTime > 300L)
               {
                  lastTapTime        = Midlet.frameTime;
                  screen.moveNext();
                  // UI clicks play only while musicEnabled is off. With musicEnabled on, track 0 loops, and
                  // that loop is stopped when a game starts.
                  if (!Config.musicEnabled) {
                     soundPlayer.play(1, 1);
                  }
                  needsRepaint = true;
               }
               return;
            }
            if (KeyInput.upHeld)
            {
               if (Midlet.frameTime - lastTapTime > 300L)
               {
                  lastTapTime        = Midlet.frameTime;
                  screen.movePrev();
                  if (!Config.musicEnabled) {
                     soundPlayer.play(1, 1);
                  }
                  needsRepaint = true;
               }
               return;
            }
         }
         else
         {
            // The confirm click is skipped for settings rows 0 and 1, which play or stop sound
            // themselves.
            if (!Config.musicEnabled && (state != 18 || state == 18 && settingsMenu.selected > 1)) {
               soundPlayer.play(2, 1);
            }
            needsRepaint   = true;
            KeyInput.fireHeld   = false;
         }
         // Resetting to 0 lets the next up or down press move at once, since any frameTime above
         // 300 passes the check.
         lastTapTime = 0L;
      }
      switch (state)
      {
         // During the logos, the right soft key quits and fire skips straight to state 3.
         case 2:
            if (KeyInput.softRightHeld)
            {
               KeyInput.softRightHeld   = false;
               Midlet.stop();
               return;
            }
            if (KeyInput.fireHeld)
            {
               KeyInput.fireHeld   = false;
               setState((byte) 3, null);
               return;
            }
            break;
         case 3:
            // State 3 runs once after the logos. It creates the game object, updates achievements,
            // checks bought time, loads fonts and then opens either the language list or the
            // splash.
            new BlackjackGame();
            Achievements.update();
            // The check runs only while access is open and has an end time. Example: premiumUntil
            // 1000 at time 2000 sets premium and puts premiumUntil to 0. lastUpdateTime 5000 with
            // the clock reading 4000 also sets premium.
            if (!premium  && premiumUntil != -1L)
            {
               long currentMillis = System.currentTimeMillis();
               // Перевод часов назад или истёкший срок снимают оплаченный доступ
               if (lastUpdateTime > currentMillis)
               {
                  premium = true;
               }
               if (premiumUntil < currentMillis)
               {
                  premium = true;
                  premiumUntil   = 0L;
               }
               lastUpdateTime = System.currentTimeMillis();
            }
            Achievements.refresh(false);
            // With no language chosen and more than one available, only the en and num fonts load
            // and the list opens in state 4. With a single locale, that locale is chosen and its
            // font loads with the others.
            if (Config.localeIndex == -1 && Config.locales.length > 1)
            {
               TextLabel.loadFonts(new String[] { "en.fnt", "num.fnt" }, 3);
               TextLabel[] localeLabels = new TextLabel[Config.locales.length];
               for (int i = 0; i < localeLabels.length; ++i)
               {
                  localeLabels[i] = new TextLabel(Config.locales[i]);
               }
               fontMenu = new ItemMenu(localeLabels);
               fontMenu.setOffset(-1, -2);
               setState((byte) 4, fontMenu);
            }
            else
            {
               if (Config.locales.length == 1)
               {
                  Config.localeIndex = 0;
               }
               TextLabel.loadFonts(new String[] { "en.fnt", "num.fnt",
                     new StringBuffer().append(Config.currentLocale()).append(".fnt").toString() }, 3);
               setState((byte) 6, null);
            }
            // Fire is cleared so a press from the logo screen does not act on the next screen.
            KeyInput.fireHeld = false;
            return;
         case 4:
            if (fireConsumed)
            {
               // The chosen row becomes localeIndex and its font is loaded. If the font fails, an
               // error is reported and localeIndex goes back to -1 before the splash starts.
               Config.localeIndex = (byte) fontMenu.selected;
               Achievements.refresh(false);
               if (!TextLabel.loadFont(new StringBuffer().append(Config.currentLocale()).append(".fnt").toString()))
               {
                  ImageLoader.reportError(new StringBuffer().append("Font ").append(Config.currentLocale()).append(".fnt not inited!").toString());
                  Config.localeIndex = -1;
               }
               setState((byte) 6, null);
               return;
            }
            break;
         case 5:
            // Sound prompt. The right soft key turns both sound options off; fire turns both on,
            // loads the sounds and loops track 0.
            if (KeyInput.softRightHeld)
            {
               KeyInput.softRightHeld   = false;
               Config.soundEnabled    = false;
               Config.musicEnabled   = false;
               settingsMenu.setFrame(0, Config.soundEnabled ? 0 : 1);
               settingsMenu.setFrame(1, Config.musicEnabled ? 0 : 1);
               setState((byte) 8, mainMenu);
               return;
            }
            if (KeyInput.fireHeld)
            {
               KeyInput.fireHeld = false;
               Config.soundEnabled  = true;
               Config.musicEnabled = true;
               settingsMenu.setFrame(0, Config.soundEnabled ? 0 : 1);
               settingsMenu.setFrame(1, Config.musicEnabled ? 0 : 1);
               soundPlayer.load(ResourceNames.soundNames, Config.useManyPlayers, Config.threadCount, Config.useResetPos, Config.enableStop);
               soundPlayer.play(0, -1);
               setState((byte) 8, mainMenu);
               return;
            }
            break;
         // States 6 and 7 do their work in paint: drawing the splash and loading resources. Here
         // only quitting is handled.
         case 6:
         case 7:
            if (KeyInput.softRightHeld)
            {
               KeyInput.softRightHeld   = false;
               Midlet.stop();
               return;
            }
            break;
         case 8:
            if (fireConsumed)
            {
               KeyInput.releaseLast();
               // Items are 0 continue, 1 new game, 2 achievements (17), 3 settings (18), 4 text
               // screen with label 39 (15), 5 extras (109), and any other value opens the exit
               // confirmation (9).
               switch (mainMenu.selected)
               {
                  case 0:
                     // While premium is set, continuing opens the tariff menu, first moved up by
                     // one line height. Otherwise the game is restored and state 12 runs it.
                     if (premium)
                     {
                        tariffMenu.selectFrom(0);
                        tariffMenu.setOffset(-1, -2);
                        tariffMenu.baseY   -= TextLabel.lineHeight;
                        setState((byte) 111, tariffMenu);
                        return;
                     }
                     continueGame();
                     setState((byte) 12, null);
                     return;
                  case 1:
                     // A new game needs the tariff menu only when premium is set and at least one
                     // round has been played. With a game to continue, the player is asked to
                     // confirm first.
                     if (premium  && BlackjackGame.roundCount > 0)
                     {
                        tariffMenu.selectFrom(0);
                        tariffMenu.setOffset(-1, -2);
                        tariffMenu.baseY   -= TextLabel.lineHeight;
                        setState((byte) 111, tariffMenu);
                        return;
                     }
                     if (menuActive)
                     {
                        setState((byte) 19, confirmMenu);
                        // confirmMenu is shared. It asks about exiting in state 9 (caption 11)
                        // and about starting a new game in state 19 (caption 32), so the caption
                        // and offset are set again on every entry.
                        confirmMenu.setCurrent(sprites[32]);
                        confirmMenu.setOffset(-1, -2);
                        return;
                     }
                     setState((byte) 112, modeMenu);
                     return;
                  case 2:
                     setState((byte) 17, null);
                     return;
                  case 3:
                     setState((byte) 18, settingsMenu);
                     return;
                  case 4:
                     setState((byte) 15, null);
                     needsRepaint = true;
                     selectedSprite        = sprites[39];
                     // The label is laid out to the screen less 20 pixels in each direction, and
                     // paint draws it at 10,5 on state 15.
                     selectedSprite.layout(Config.screenWidth - 20, Config.screenHeight - 20);
                     return;
                  case 5:
                     setState((byte) 109, extrasMenu);
                     return;
                  default:
                     setState((byte) 9, confirmMenu);
                     confirmMenu.setCurrent(sprites[11]);
                     confirmMenu.setOffset(-1, -2);
                     return;
               }
            }
            // The right soft key on the main menu opens the same exit confirmation as the last
            // item.
            if (KeyInput.softRightHeld)
            {
               KeyInput.softRightHeld = false;
               setState((byte) 9, confirmMenu);
               confirmMenu.setCurrent(sprites[11]);
               confirmMenu.setOffset(-1, -2);
               if (!Config.musicEnabled)
               {
                  soundPlayer.play(2, 1);
                  return;
               }
            }
            break;
         case 9:
            if (fireConsumed)
            {
               // Row 0 confirms quitting. Any other row goes back to the main menu.
               if (confirmMenu.selected == 0)
               {
                  Midlet.stop();
                  return;
               }
               setState((byte) 8, mainMenu);
               if (!Config.musicEnabled)
               {
                  soundPlayer.play(2, 1);
                  return;
               }
               break;
            }
            if (KeyInput.softRightHeld)
            {
               KeyInput.softRightHeld = false;
               setState((byte) 8, mainMenu);
               if (!Config.musicEnabled)
               {
                  soundPlayer.play(2, 1);
                  return;
               }
            }
            break;
         case 12:
            BlackjackGame.updateState();
            return;
         // Key code 48 is the 0 key in MIDP, which matches the "[0] - exit" hint that paint draws
         // on this screen.
         case 13:
            if (KeyInput.lastKeyCode == 48)
            {
               Midlet.stop();
            }
            break;
         case 14:
            // State 14 shows the result of the request until any key is pressed, then returns to
            // the main menu.
            if (KeyInput.anyKeyHeld)
            {
               KeyInput.releaseLast();
               setState((byte) 8, mainMenu);
               if (!Config.musicEnabled)
               {
                  soundPlayer.play(2, 1);
                  return;
               }
            }
            break;
         case 15:
            // Up and down switch the label's highlight flag and ask for a redraw. The right soft
            // key goes back through previousState and previousScreen.
            if (KeyInput.upHeld)
            {
               needsRepaint   = true;
               selectedSprite.setHighlight(false);
               return;
            }
            if (KeyInput.downHeld)
            {
               needsRepaint   = true;
               selectedSprite.setHighlight(true);
               return;
            }
            if (KeyInput.softRightHeld)
            {
               awaitingPurchase = false;
               KeyInput.softRightHeld   = false;
               setState(previousState, previousScreen);
               if (!Config.musicEnabled)
               {
                  soundPlayer.play(2, 1);
                  return;
               }
               break;
            }
            // Fire or the centre key on a purchase text clears the flag, returns to the previous
            // screen and passes inAppUrl to Midlet.openPlatformUrl. If that call returns true the
            // MIDlet stops; otherwise the previous screen is redrawn.
            if (awaitingPurchase && (KeyInput.fireHeld || KeyInput.centerHeld))
            {
               awaitingPurchase = false;
               KeyInput.centerHeld = false;
               KeyInput.fireHeld = false;
               setState(previousState, previousScreen);
               String inAppUrl = "http://wap.gameportal.example/bonuses/";
               if (Midlet.openPlatformUrl(inAppUrl))
               {
                  Midlet.stop();
                  return;
               }
               needsRepaint = true;
               return;
            }
            break;
         case 16:
            // The request starts only after paint has shown the waiting message once.
            // threadPending is cleared first so later frames do not start a second thread.
            if (threadPending && frameDrawn)
            {
               threadPending = false;
               Runnable netTask = new Runnable()
               {
                  public final void run()
                  {
                     // When TextTable.ready() is true, a tariff request clears premium and sets
                     // the end from the row: row 0 none, row 1 now + 2678400000 ms (31 days), row
                     // 2 now + 604800000 ms (7 days). A code request adds one to
                     // Achievements.unlockCount. Either way the thread moves to state 14.
                     if (TextTable.ready())
                     {
                        messageSprite        = sprites[29];
                        if (GameEngine.bonusActive)
                        {
                           premium = false;
                           switch (tariffMenu.selected)
                           {
                              case 0:
                                 premiumUntil      = -1L;
                                 break;
                              case 1:
                                 premiumUntil      = System.currentTimeMillis() + 2678400000L;
                                 break;
                              case 2:
                                 premiumUntil      = System.currentTimeMillis() + 604800000L;
                                 break;
                              default:
                                 break;
                           }
                           Achievements.refresh(false);
                           mainMenu.setItem(0, sprites[0]);
                        }
                        else
                        {
                           ++Achievements.unlockCount;
                           Achievements.refresh(false);
                        }
                     }
                     else
                     {
                        messageSprite        = sprites[28];
                     }
                     KeyInput.releaseLast();
                     setState((byte) 14, null);
                  }
               };
               Thread thread = new Thread(netTask);
               thread.start();
               return;
            }
            break;
         case 18:
            if (fireConsumed)
            {
               // Each row moves to its next value with nextFrame, and a result of 0 means on.
               switch (settingsMenu.selected)
               {
                  case 0:
                     // Turning sound on loads the sounds if SoundManager is not yet initialized.
                     // Click 1 then plays only when nothing is already playing.
                     Config.soundEnabled   = settingsMenu.nextFrame(0) == 0;
                     if (Config.soundEnabled)
                     {
                        if (!SoundManager.initialized) {
                           soundPlayer.load(ResourceNames.soundNames, Config.useManyPlayers, Config.threadCount, Config.useResetPos, Config.enableStop);
                        }
                        if (!SoundManager.isPlaying()) {
                           soundPlayer.play(1, 1);
                           return;
                        }
                     }
                     return;
                  case 1:
                     // Turning music on loads the sounds if needed, stops the current sound when
                     // sound is on, and loops track 0. Turning it off stops the player.
                     Config.musicEnabled   = settingsMenu.nextFrame(1) == 0;
                     if (Config.musicEnabled)
                     {
                        if (!SoundManager.initialized) {
                           soundPlayer.load(ResourceNames.soundNames, Config.useManyPlayers, Config.threadCount, Config.useResetPos, Config.enableStop);
                        }
                        if (Config.soundEnabled)
                        {
                           soundPlayer.stopPlayer();
                        }
                        soundPlayer.play(0, -1);
                        return;
                     }
                     else if (soundPlayer != null)
                     {
                        soundPlayer.stopPlayer();
                        return;
                     }
                     return;
                  case 2:
                     Config.vibrationEnabled  = settingsMenu.nextFrame(2) == 0;
                     if (Config.vibrationEnabled)
                     {
                        Midlet.vibrate(500);
                        return;
                     }
                     return;
                  case 3:
                     // Only the new localeIndex is stored. Texts and fonts are not reloaded here.
                     Config.localeIndex   = settingsMenu.nextFrame(3);
                     return;
                  case 4:
                     // Changing the deck ends any game in progress and forces the game to
                     // initialise again.
                     BlackjackGame.deckType   = settingsMenu.nextFrame(4);
                     if (menuActive)
                     {
                        setMenuActive(false);
                     }
                     BlackjackGame.initialized    = false;
                     return;
                  default:
                     setState((byte) 8, mainMenu);
                     return;
               }
            }
            // Leaving settings puts the selection back on row 0 and refreshes achievements.
            if (KeyInput.softRightHeld)
            {
               KeyInput.softRightHeld   = false;
               setState((byte) 8, mainMenu);
               settingsMenu.selectFrom(0);
               if (!Config.musicEnabled)
               {
                  soundPlayer.play(2, 1);
               }
               Achievements.refresh(false);
               return;
            }
            break;
         case 19:
            if (fireConsumed)
            {
               // Item 0 confirms the new game. It resets GameMenu in mode 2, hides the continue
               // item and opens the mode menu.
               if (confirmMenu.selected == 0)
               {
                  if (BlackjackGame.gameMode == 2)
                  {
                     GameMenu.reset();
                  }
                  resetMenu();
                  setState((byte) 112, modeMenu);
                  return;
               }
               // Declining opens the tariff menu while premium is set, and otherwise returns to
               // the main menu.
               if (premium)
               {
                  tariffMenu.selectFrom(0);
                  tariffMenu.setOffset(-1, -2);
                  tariffMenu.baseY   -= TextLabel.lineHeight;
                  setState((byte) 111, tariffMenu);
               }
               else
               {
                  setState((byte) 8, mainMenu);
               }
               if (!Config.musicEnabled)
               {
                  soundPlayer.play(2, 1);
                  return;
               }
               break;
            }
            if (KeyInput.softRightHeld)
            {
               KeyInput.softRightHeld   = false;
               setState((byte) 8, mainMenu);
               if (!Config.musicEnabled)
               {
                  soundPlayer.play(2, 1);
                  return;
               }
            }
            break;
         case 108:
            // State 108 lasts one update. It sets the waiting label and arms the request, which
            // state 16 starts once paint has drawn it.
            threadPending        = true;
            messageSprite           = sprites[27];
            setState((byte) 16, null);
            return;
         case 109:
            if (fireConsumed)
            {
               KeyInput.releaseLast();
               // Items are 0 text label 35, 1 text label 36 with the purchase action, 2 code entry
               // (110) and 3 label 37 carrying the version.
               switch (extrasMenu.selected)
               {
                  case 0:
                     setState((byte) 15, null);
                     needsRepaint = true;
                     selectedSprite        = sprites[35];
                     selectedSprite.layout(Config.screenWidth - 20, Config.screenHeight - 20);
                     return;
                  case 1:
                     setState((byte) 15, null);
                     needsRepaint = true;
                     selectedSprite        = sprites[36];
                     selectedSprite.layout(Config.screenWidth - 20, Config.screenHeight - 20);
                     awaitingPurchase = true;
                     return;
                  case 2:
                     // Label 30 is laid out to the screen width less two side margins, then laid
                     // out again at its own cachedWidth. The value that second call returns, times
                     // lineHeight, gives blockHeight.
                     sprites[30].layout(Config.screenWidth - (TextLabel.sideMargin << 1), 0);
                     int blockHeight = sprites[30].layout(sprites[30].cachedWidth, 0) * TextLabel.lineHeight;
                     // If the block fits above the middle, it ends half a line above the centre;
                     // otherwise it starts at y 2. Example: screenHeight 220, lineHeight 12 and 3
                     // lines give a limit of 110 - 6 = 104 and a block of 36, so listBottom is 104
                     // and listTop 68.
                     if ((Config.screenHeight >> 1) - (TextLabel.lineHeight >> 1) >= blockHeight)
                     {
                        listBottom  = (Config.screenHeight >> 1) - (TextLabel.lineHeight >> 1);
                        listTop        = listBottom - blockHeight;
                     }
                     else
                     {
                        listTop        = 2;
                        listBottom     = listTop + blockHeight;
                     }
                     setState((byte) 110, null);
                     return;
                  case 3:
                     setState((byte) 15, null);
                     needsRepaint = true;
                     selectedSprite        = sprites[37];
                     selectedSprite.layout(Config.screenWidth - 20, Config.screenHeight - 20);
                     return;
                  default:
                     setState((byte) 8, mainMenu);
                     return;
               }
            }
            if (KeyInput.softRightHeld)
            {
               KeyInput.softRightHeld   = false;
               setState((byte) 8, mainMenu);
               extrasMenu.selectFrom(0);
               if (!Config.musicEnabled)
               {
                  soundPlayer.play(2, 1);
                  return;
               }
            }
            break;
         case 110:
            // Key code 53 is the 5 key in MIDP. Fire with that code goes to the text box as typing
            // instead of sending. Sending passes the typed text to TextTable.select with choiceB
            // and goes through state 108.
            if (KeyInput.fireHeld && KeyInput.lastKeyCode != 53)
            {
               KeyInput.fireHeld = false;
               // Cleared here, since a purchase tried earlier leaves it set.
               bonusActive = false;
               TextTable.select(textBox.text, TextTable.choiceB);
               setState((byte) 108, null);
               return;
            }
            // The right soft key leaves the screen unless it is Config.deleteKeyCode; in that case
            // the press is handed to the text box.
            if (KeyInput.softRightHeld && KeyInput.lastKeyCode != Config.deleteKeyCode)
            {
               KeyInput.softRightHeld   = false;
               setState(previousState, previousScreen);
               if (!Config.musicEnabled)
               {
                  soundPlayer.play(2, 1);
                  return;
               }
            }
            else
            {
               textBox.update();
            }
            return;
         // Confirming a tariff marks the request as a purchase and selects the row's valueIndexes
         // entry with choiceA.
         case 111:
            if (fireConsumed)
            {
               bonusActive  = true;
               TextTable.select(TextTable.valueIndexes[tariffMenu.selected], TextTable.choiceA);
               setState((byte) 108, null);
               if (!Config.musicEnabled)
               {
                  soundPlayer.play(2, 1);
               }
               return;
            }
            if (KeyInput.softRightHeld)
            {
               KeyInput.softRightHeld   = false;
               setState((byte) 8, mainMenu);
               if (!Config.musicEnabled)
               {
                  soundPlayer.play(2, 1);
               }
               return;
            }
            break;
         case 112:
            if (fireConsumed)
            {
               // Rows 0 and 1 store the mode, start play through confirmSelection and switch to
               // state 12.
               byte gameMode = (byte) modeMenu.selected;
               if (gameMode == 0 || gameMode == 1)
               {
                  BlackjackGame.gameMode   = gameMode;
                  confirmSelection();
                  setState((byte) 12, null);
               }
               if (gameMode == 2)
               {
                  // For mode 2, an inactive GameMenu always opens state 114. An active one goes
                  // through the tariff screen first when premium is set.
                  if (!GameMenu.active)
                  {
                     setState((byte) 114, null);
                     return;
                  }
                  if (premium)
                  {
                     tariffMenu.selectFrom(0);
                     tariffMenu.setOffset(-1, -2);
                     tariffMenu.baseY   -= TextLabel.lineHeight;
                     setState((byte) 111, tariffMenu);
                     break;
                  }
                  setState((byte) 114, null);
               }
               return;
            }
            if (KeyInput.softRightHeld)
            {
               KeyInput.softRightHeld   = false;
               setState((byte) 8, mainMenu);
               if (!Config.musicEnabled)
               {
                  soundPlayer.play(2, 1);
               }
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Рисует общий фон экранов: заливку, фоновую картинку и, по желанию, уголки рамки.
    */
   public static void paintHud(Graphics graphics, boolean drawCorners)
   {
      // The solid fill is drawn only when the screen is taller than the background image.
      if (Config.screenHeight > gameImageHeight)
      {
         graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
         graphics.setColor(24832);
         graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
      }
      if (Config.backgroundEnabled && gameImage != null)
      {
         // Anchor 3 is HCENTER | VCENTER in MIDP, so the image is centred on centerX, centerY.
         graphics.drawImage(gameImage, centerX, centerY, 3);
      }
      // One corner frame is drawn at all four screen corners, with flipX 0 or 2 and flipY 0 or 1
      // set on the sprite before each draw. Afterwards flipX stays 2 and flipY stays 1.
      if (Config.drawBackCorners && drawCorners)
      {
         short rightX     = (short) (Config.screenWidth - cornerSprite.width);
         short bottomY = (short) (Config.screenHeight - cornerSprite.height);
         cornerSprite.flipX    = 0;
         cornerSprite.flipY    = 0;
         cornerSprite.setPosition((short) 0, (short) 0);
         cornerSprite.draw(graphics);
         cornerSprite.flipY    = 1;
         cornerSprite.setPosition((short) 0, bottomY);
         cornerSprite.draw(graphics);
         cornerSprite.flipX    = 2;
         cornerSprite.flipY    = 0;
         cornerSprite.setPosition(rightX, (short) 0);
         cornerSprite.draw(graphics);
         cornerSprite.flipY    = 1;
         cornerSprite.setPosition(rightX, bottomY);
         cornerSprite.draw(graphics);
      }
   }

   /**
    * Рисует текущее состояние меню. Диспетчеризует к соответствующей функции рисования
    * для текущего состояния. Большинство экранов перерисовывается только при needsRepaint.
    */
   public static void paint(Graphics graphics)
   {
      switch (state)
      {
         // State 1 clears the screen to black for one frame and then starts the logos.
         case 1:
            graphics.setColor(0);
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            setState((byte) 2, null);
            return;
         case 2:
            if (logoImage != null)
            {
               // A logo stays for 2500 ms. It is then freed and, in the same call, logo<logoIndex>
               // is loaded. When that load fails, state 3 begins.
               if (Midlet.frameTime - logoShownTime > 2500L)
               {
                  ImageLoader.freeImage(logoImage);
                  logoImage   = null;
                  System.gc();
               }
               else
               {
                  graphics.setColor(16777215);
                  graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                  graphics.drawImage(logoImage, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
               }
            }
            if (logoImage == null)
            {
               System.gc();
               logoImage   = ImageLoader.loadImage(new StringBuffer().append("logo").append(logoIndex).toString(), false);
               if (logoImage != null)
               {
                  logoShownTime = Midlet.frameTime;
                  ++logoIndex;
                  return;
               }
               setState((byte) 3, null);
               return;
            }
            break;
         case 4:
            if (needsRepaint)
            {
               graphics.setColor(16711424);
               graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
               graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
               graphics.setColor(13356032);
               // The inner panel is inset by padding plus margin on each side. Example: padding 8
               // and margin 1 give an inset of 9, so on a 176-pixel screen the panel is 158 wide.
               int inset = TextLabel.padding + margin;
               graphics.fillRect(inset, inset, Config.screenWidth - (inset << 1), Config.screenHeight - (inset << 1));
               fontMenu.draw(graphics);
               needsRepaint = false;
               return;
            }
            break;
         case 5:
            if (needsRepaint)
            {
               // The splash kept by state 6, which happens only when Config.redrawSplash is set,
               // is drawn once under the prompt and then freed.
               if (splashImage != null)
               {
                  graphics.drawImage(splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
                  ImageLoader.freeImage(splashImage);
                  splashImage   = null;
                  System.gc();
               }
               // Prompt label 22 is centred in a framed band when it fits between the side
               // margins. Otherwise it is drawn clipped from the left margin.
               short promptWidth = sprites[22].width;
               int maxWidth = Config.screenWidth - (TextLabel.sideMargin << 1);
               if (promptWidth <= maxWidth)
               {
                  graphics.setColor(16711424);
                  graphics.fillRect(0, (Config.screenHeight >> 1) - (TextLabel.padding >> 1), Config.screenWidth, TextLabel.padding << 1);
                  graphics.setColor(13356032);
                  graphics.drawRect(0, (Config.screenHeight >> 1) - (TextLabel.padding >> 1), Config.screenWidth - 1, TextLabel.padding << 1);
                  sprites[22].draw(graphics, Config.screenWidth - promptWidth >> 1, Config.screenHeight >> 1);
               }
               else
               {
                  sprites[22].drawClipped(graphics, TextLabel.sideMargin, Config.screenHeight >> 1, maxWidth);
               }
               graphics.setColor(16711424);
               graphics.fillRect(0, Config.screenHeight - TextLabel.padding - (margin << 1), Config.screenWidth, TextLabel.padding + (margin << 1));
               graphics.setColor(13356032);
               graphics.drawRect(0, Config.screenHeight - TextLabel.padding - (margin << 1), Config.screenWidth - 1, TextLabel.padding + (margin << 1) - 1);
               paintButtons(graphics, 9, 10);
               needsRepaint = false;
               return;
            }
            break;
         case 6:
            // State 6 lasts one frame. The splash is drawn on white and kept for state 7 only when
            // Config.redrawSplash is set.
            System.gc();
            if ((splashImage = ImageLoader.loadImage("splash", false)) != null)
            {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
               graphics.drawImage(splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
               if (!Config.redrawSplash)
               {
                  ImageLoader.freeImage(splashImage);
                  splashImage   = null;
                  System.gc();
               }
            }
            setState((byte) 7, null);
            return;
         case 7:
            // loadResources runs one stage per frame, so this state is drawn several times.
            // Example: width 176 uses inset 25, so at 40 the bar is (176 - 50) * 40 / 100 = 50
            // pixels wide, 5 above the bottom and 2 high.
            int progressPercent  = loadResources();
            if (splashImage != null) {
               graphics.drawImage(splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
            }
            // Widths not listed here keep the previous geometry, which stays zero until one of
            // these branches sets it.
            if (Config.screenWidth <= 128)
            {
               progressX   = 24;
               progressY    = 4;
               progressHeight = 2;
            }
            else if (Config.screenWidth == 130)
            {
               progressX   = 24;
               progressY    = 4;
               progressHeight = 2;
            }
            else if (Config.screenWidth == 132)
            {
               progressX   = 25;
               progressY    = 4;
               progressHeight = 2;
            }
            else if (Config.screenWidth == 176)
            {
               progressX   = 25;
               progressY    = 5;
               progressHeight = 2;
            }
            else if (Config.screenWidth == 208)
            {
               progressX   = 26;
               progressY    = 5;
               progressHeight = 2;
            }
            else if (Config.screenWidth == 240)
            {
               progressX   = 29;
               progressY    = 12;
               progressHeight = 4;
            }
            else if (Config.screenWidth >= 352)
            {
               progressX   = 31;
               progressY    = 12;
               progressHeight = 4;
            }
            graphics.setColor(15335424);
            graphics.fillRect(progressX, Config.screenHeight - progressY, (Config.screenWidth - (progressX << 1)) * progressPercent / 100, progressHeight);
            // At 100 the sound prompt of state 5 follows.
            if (progressPercent == 100)
            {
               setState((byte) 5, null);
               return;
            }
            break;
         case 8:
            if (needsRepaint)
            {
               paintHud(graphics, true);
               mainMenu.draw(graphics);
               paintButtons(graphics, 7, 6);
               needsRepaint = false;
               return;
            }
            break;
         case 9:
         case 19:
            if (needsRepaint)
            {
               paintHud(graphics, true);
               confirmMenu.draw(graphics);
               paintButtons(graphics, 7, 12);
               needsRepaint = false;
               return;
            }
            break;
         case 10:
            if (needsRepaint)
            {
               paintHud(graphics, false);
               secondaryMenu.draw(graphics);
               paintButtons(graphics, 2, 3);
               needsRepaint = false;
               return;
            }
            break;
         case 12:
            BlackjackGame.paintScreen(graphics);
            return;
         case 13:
            // The error screen is redrawn every frame with ImageLoader.lastMessage. While state is
            // 13, setState ignores every change.
            graphics.setColor(255);
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString(ImageLoader.lastMessage, 1, 1, 0);
            graphics.drawString("[0] - exit", 5, Config.screenHeight - 20, 0);
            break;
         case 14:
         case 16:
            paintHud(graphics, true);
            // The message is laid out once, to the screen less four side margins. It is then
            // centred horizontally and, using its line count, vertically around centerY.
            if (messageSprite.cachedWidth == 0)
            {
               messageSprite.layout(Config.screenWidth - (TextLabel.sideMargin << 2), 0);
            }
            messageSprite.drawClipped(graphics, Config.screenWidth - messageSprite.cachedWidth >> 1, centerY - (messageSprite.lineCount * TextLabel.lineHeight >> 1), messageSprite.cachedWidth);
            // State 14 adds the right soft-key label. State 16 instead marks the frame as drawn,
            // so update may start the request.
            if (state != 16)
            {
               paintButtons(graphics, -1, 13);
               return;
            }
            // Запрос запускается только после того, как сообщение об ожидании показано
            frameDrawn  = true;
            return;
         case 15:
            if (needsRepaint)
            {
               paintHud(graphics, false);
               // The label drawn at 10,5 was laid out by update to the screen less 20 pixels. The
               // left soft-key label appears only for a purchase text.
               selectedSprite.paintAt(graphics, 10, 5);
               paintButtons(graphics, awaitingPurchase ? 26 : -1, 8);
               needsRepaint = false;
               return;
            }
            break;
         case 17:
            // Achievements draws the screen itself. Corners are added only when its progress is
            // 100 and premium is clear.
            if (Achievements.progress == 100 && !premium )
            {
               paintHud(graphics, true);
            }
            else
            {
               paintHud(graphics, false);
            }
            Achievements.paint(graphics);
            return;
         case 18:
            if (needsRepaint)
            {
               paintHud(graphics, true);
               settingsMenu.draw(graphics);
               paintButtons(graphics, 7, 8);
               needsRepaint = false;
               return;
            }
            break;
         case 109:
            if (needsRepaint)
            {
               paintHud(graphics, true);
               extrasMenu.draw(graphics);
               paintButtons(graphics, 7, 8);
               needsRepaint = false;
               return;
            }
            break;
         case 110:
            paintHud(graphics, false);
            // This screen redraws every frame without checking needsRepaint. Label 30 starts at
            // listTop and the input box sits at textX, one line below listBottom.
            sprites[30].drawClipped(graphics, Config.screenWidth - sprites[30].cachedWidth >> 1, listTop, sprites[30].cachedWidth);
            textBox.render(graphics, textX, listBottom + TextLabel.lineHeight, true);
            paintButtons(graphics, 13, 12);
            return;
         case 111:
            if (needsRepaint)
            {
               paintHud(graphics, false);
               tariffMenu.draw(graphics);
               // The price line sits one line height below the bottom of the tariff menu.
               int tariffY = tariffMenu.baseY + tariffMenu.getHeight() + TextLabel.lineHeight;
               // The price from TextTable.labels is drawn after label 44, one side margin to the
               // right of the x position that draw returns.
               int tariffX = sprites[44].draw(graphics, TextLabel.sideMargin, tariffY);
               tariffX += TextLabel.sideMargin;
               TextLabel.drawText(graphics, new StringBuffer().append("").append(TextTable.labels[tariffMenu.selected]).toString(), tariffX, tariffY);
               paintButtons(graphics, 7, 8);
               needsRepaint = false;
               return;
            }
            break;
         case 112:
            if (needsRepaint)
            {
               paintHud(graphics, true);
               modeMenu.draw(graphics);
               paintButtons(graphics, 7, 8);
               needsRepaint = false;
               return;
            }
            break;
         case 114:
            // The frame corners are drawn only while GameMenu.screenState is 115.
            if (GameMenu.screenState != 115)
            {
               paintHud(graphics, false);
            }
            else
            {
               paintHud(graphics, true);
            }
            GameMenu.paint(graphics);
            return;
         default:
            break;
      }
   }

   /**
    * Рисует подписи левой и правой мягких клавиш внизу экрана.
    * На телефонах без мягких клавиш перед подписями выводятся префиксы "*:" и "#:".
    */
   public static void paintButtons(Graphics graphics, int leftIndex, int rightIndex)
   {
      // Both labels share one baseline, padding plus margin above the bottom edge. An index below
      // 0 leaves that side empty.
      int barY = Config.screenHeight - TextLabel.padding - margin;
      if (leftIndex >= 0)
      {
         int leftX = margin;
         if (Config.noSoftkeys)
         {
            // draw returns the x position after the drawn text, so the label follows the "*:"
            // prefix.
            leftX   = starPrefix.draw(graphics, leftX, barY);
         }
         sprites[leftIndex].draw(graphics, leftX, barY);
      }
      if (rightIndex >= 0)
      {
         // The right label is right-aligned together with its "#:" prefix. Example: screen 176,
         // label width 40, margin 1 and no prefix give 176 - 40 - 1 = 135.
         int rightX = Config.screenWidth - (sprites[rightIndex].width + (Config.noSoftkeys ? hashPrefix.width : (short) 0)) - margin;
         if (Config.noSoftkeys)
         {
            rightX   = hashPrefix.draw(graphics, rightX, barY);
         }
         sprites[rightIndex].draw(graphics, rightX, barY);
      }
   }

   /**
    * Загружает тексты интерфейса для текущего языка из бинарного ресурса.
    * Возвращает false, если файл не удалось прочитать.
    */
   private static boolean loadTexts(String path)
   {
      try
      {
         // The resource path is /res/ followed by the given name, for example
         // /res/texts_<locale>.bin.
         DataInputStream stream = new DataInputStream(Midlet.getResource(new StringBuffer().append("/res/").append(path).toString()));
         // Any exception makes the method return false, including the one entries.length throws
         // when readShortTable returned null. In that case sprites keeps its earlier value.
         short[][] entries = readShortTable(stream);
         stream.close();
         sprites = new TextLabel[entries.length];
         int i = entries.length;
         // Each row of shorts becomes one TextLabel at the same index, filled from the last row
         // down.
         while (--i >= 0)
         {
            sprites[i]     = new TextLabel(entries[i]);
         }
         System.gc();
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * Загрузчик двумерного массива из бинарного потока. Формат: количество строк (short), затем
    * для каждой строки её длина (short) и сами значения (short).
    * Возвращает null при ошибке чтения.
    */
   private static short[][] readShortTable(DataInputStream stream)
   {
      try
      {
         // Example: the shorts 2, 3, 10, 11, 12, 1, 7 give the rows {10, 11, 12} and {7}. A
         // negative count or length, or an early end of stream, throws and the method returns
         // null.
         short count = stream.readShort();
         short[][] table = new short[count][];
         for (int i = 0; i < table.length; ++i)
         {
            short length = stream.readShort();
            table[i] = new short[length];
            for (int j = 0; j < length; ++j)
            {
               table[i][j] = stream.readShort();
            }
         }
         return table;
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Записывает настройки и состояние партии в поток для последующего возобновления игры.
    * Данные раздачи пишутся только если партия идёт.
    */
   public static void saveState(DataOutputStream stream) throws IOException
   {
      // Order: localeIndex, the in-game flag, four setting flags, premium, lastUpdateTime,
      // premiumUntil, roundCount, gameMode, six chip totals, deckType, savedState and the name.
      // The deal follows only when the in-game flag is true, and loadState reads in the same
      // order.
      stream.writeByte(Config.localeIndex);
      stream.writeBoolean(BlackjackGame.isHumanTurn());
      stream.writeBoolean(Config.soundEnabled);
      stream.writeBoolean(Config.musicEnabled);
      stream.writeBoolean(Config.vibrationEnabled);
      stream.writeBoolean(Config.optionE);
      stream.writeBoolean(premium);
      // A zero lastUpdateTime is replaced by the current time before it is written.
      if (lastUpdateTime == 0L)
      {
         lastUpdateTime = System.currentTimeMillis();
      }
      stream.writeLong(lastUpdateTime);
      stream.writeLong(premiumUntil);
      stream.writeInt(BlackjackGame.roundCount);
      stream.writeByte(BlackjackGame.gameMode);
      // Current chip counts are copied into the save fields of the active mode before the totals
      // are written.
      if (BlackjackGame.handChips != null)
      {
         if (BlackjackGame.gameMode == 0)
         {
            BlackjackGame.savedPhoneChips = BlackjackGame.handChips[0];
            BlackjackGame.savedPlayerChips = BlackjackGame.handChips[1];
            // bestWin moves up only when the player's chips beat both the previous best and
            // startingChips. For example, bestWin 500, startingChips 1000 and 1200 chips gives
            // bestWin 1200.
            if (BlackjackGame.savedPlayerChips > BlackjackGame.bestWin && BlackjackGame.savedPlayerChips > BlackjackGame.startingChips)
            {
               BlackjackGame.bestWin     = BlackjackGame.savedPlayerChips;
            }
         }
         if (BlackjackGame.gameMode == 1)
         {
            BlackjackGame.savedChips0 = BlackjackGame.handChips[0];
            BlackjackGame.savedChips1   = BlackjackGame.handChips[1];
         }
         if (BlackjackGame.gameMode == 2)
         {
            // In mode 2 the order of the two chip counts depends on GameMenu.networkRole. The
            // client (role 2) stores them swapped. Any other role leaves the saved values as they
            // were.
            if (GameMenu.networkRole   == 1)
            {
               BlackjackGame.savedNetChips0  = BlackjackGame.handChips[0];
               BlackjackGame.savedNetChips1  = BlackjackGame.handChips[1];
            }
            if (GameMenu.networkRole   == 2)
            {
               BlackjackGame.savedNetChips0  = BlackjackGame.handChips[1];
               BlackjackGame.savedNetChips1  = BlackjackGame.handChips[0];
            }
         }
      }
      stream.writeInt(BlackjackGame.bestWin);
      stream.writeInt(BlackjackGame.savedPlayerChips);
      stream.writeInt(BlackjackGame.savedPhoneChips);
      stream.writeInt(BlackjackGame.savedChips0);
      stream.writeInt(BlackjackGame.savedChips1);
      stream.writeInt(BlackjackGame.savedNetChips0);
      stream.writeByte(BlackjackGame.deckType);
      stream.writeByte(BlackjackGame.savedState);
      // The name is written as its bytes in the default encoding after a one-byte length.
      // loadState turns them back into a String the same way.
      byte[] nameBytes = BlackjackGame.playerName.getBytes();
      byte nameLength = (byte) nameBytes.length;
      stream.writeByte(nameLength);
      if (nameLength > 0)
      {
         stream.write(nameBytes);
      }
      // When the player is not in a hand, the stream ends here. loadState stops at the same point
      // when the flag it read is false.
      if (!BlackjackGame.isHumanTurn())
      {
         return;
      }
      // The deal section holds the cards dealt, deckSize deck bytes, the pot, reveal and hand
      // indices and flags. It then has, for each of handCount hands, its status, bet, size, cards,
      // active flag and winnings.
      stream.writeByte(BlackjackGame.cardsDealt);
      for (byte i = 0; i < BlackjackGame.deckSize; ++i)
      {
         stream.writeByte(BlackjackGame.deck[i]);
      }
      stream.writeInt(BlackjackGame.potChips);
      stream.writeByte(BlackjackGame.visibleCards);
      stream.writeByte(BlackjackGame.revealStage);
      stream.writeByte(BlackjackGame.activeHand);
      stream.writeBoolean(BlackjackGame.firstHandSwapped);
      stream.writeBoolean(BlackjackGame.showPot);
      stream.writeBoolean(BlackjackGame.needsRedraw);
      stream.writeByte(BlackjackGame.winStreak);
      stream.writeBoolean(BlackjackGame.achievementFlags[3]);
      stream.writeByte(BlackjackGame.blackjackCount);
      for (byte i = 0; i < BlackjackGame.handCount; ++i)
      {
         stream.writeByte(BlackjackGame.handStatus[i]);
         stream.writeInt(BlackjackGame.handBets[i]);
         stream.writeByte(BlackjackGame.handSizes[i]);
         for (byte j = 0; j < BlackjackGame.handSizes[i]; ++j)
         {
            stream.writeByte(BlackjackGame.handCards[i][j]);
         }
         stream.writeBoolean(BlackjackGame.handActive[i]);
         stream.writeInt(BlackjackGame.handWinnings[i]);
      }
   }

   /**
    * Читает настройки и состояние партии, записанные saveState. Данные раздачи
    * читаются только если сохранена идущая партия.
    */
   public static void loadState(DataInputStream stream) throws Exception
   {
      // Fields are read in the order saveState writes them, and the in-game flag ends up in
      // menuActive.
      Config.localeIndex  = stream.readByte();
      menuActive      = stream.readBoolean();
      Config.soundEnabled    = stream.readBoolean();
      Config.musicEnabled   = stream.readBoolean();
      Config.vibrationEnabled  = stream.readBoolean();
      Config.optionE = stream.readBoolean();
      premium     = stream.readBoolean();
      lastUpdateTime = stream.readLong();
      // A zero time read from the stream is replaced by the current time.
      if (lastUpdateTime == 0L)
      {
         lastUpdateTime = System.currentTimeMillis();
      }
      premiumUntil   = stream.readLong();
      BlackjackGame.roundCount         = stream.readInt();
      BlackjackGame.gameMode        = stream.readByte();
      BlackjackGame.bestWin      = stream.readInt();
      BlackjackGame.savedPlayerChips = stream.readInt();
      BlackjackGame.savedPhoneChips      = stream.readInt();
      BlackjackGame.savedChips0      = stream.readInt();
      BlackjackGame.savedChips1      = stream.readInt();
      BlackjackGame.savedNetChips0      = stream.readInt();
      BlackjackGame.deckType      = stream.readByte();
      // initArrays and restoreChips run once the chip totals and deckType are read, before the
      // deal section below fills BlackjackGame.deck and the hand arrays.
      BlackjackGame.initArrays();
      BlackjackGame.initialized  = true;
      BlackjackGame.restoreChips();
      BlackjackGame.savedState       = stream.readByte();
      // A length of 0 or less gives an empty name.
      byte nameLength = stream.readByte();
      if (nameLength > 0)
      {
         byte[] nameBytes = new byte[nameLength];
         stream.read(nameBytes, 0, nameLength);
         BlackjackGame.playerName = new String(nameBytes);
      }
      else
      {
         BlackjackGame.playerName = "";
      }
      // Without a game in progress no deal data was written, so reading stops here.
      if (!menuActive)
      {
         return;
      }
      BlackjackGame.cardsDealt      = stream.readByte();
      for (byte i = 0; i < BlackjackGame.deckSize; ++i)
      {
         BlackjackGame.deck[i] = stream.readByte();
      }
      BlackjackGame.potChips       = stream.readInt();
      BlackjackGame.visibleCards       = stream.readByte();
      BlackjackGame.revealStage      = stream.readByte();
      BlackjackGame.activeHand        = stream.readByte();
      BlackjackGame.firstHandSwapped     = stream.readBoolean();
      BlackjackGame.showPot        = stream.readBoolean();
      BlackjackGame.needsRedraw  = stream.readBoolean();
      BlackjackGame.winStreak           = stream.readByte();
      BlackjackGame.achievementFlags[3]     = stream.readBoolean();
      BlackjackGame.blackjackCount          = stream.readByte();
      for (byte i = 0; i < BlackjackGame.handCount; ++i)
      {
         BlackjackGame.handStatus[i]         = stream.readByte();
         BlackjackGame.handBets[i]         = stream.readInt();
         BlackjackGame.handSizes[i]        = stream.readByte();
         for (byte j = 0; j < BlackjackGame.handSizes[i]; ++j)
         {
            BlackjackGame.handCards[i][j] = stream.readByte();
         }
         BlackjackGame.handActive[i]        = stream.readBoolean();
         BlackjackGame.handWinnings[i] = stream.readInt();
      }
   }

   /**
    * Возвращает лучший выигрыш игрока.
    */
   public static int getBestWin()
   {
      return BlackjackGame.bestWin;
   }

   /**
    * Останавливает воспроизведение, если звуковой модуль инициализирован.
    */
   public static void stopSound()
   {
      // The stop is skipped until SoundManager has been initialized by a load.
      if (SoundManager.initialized)
      {
         soundPlayer.stopPlayer();
      }
   }

   /**
    * Восстанавливает игру после паузы: из игрового экрана возвращает в главное меню
    * с запоминанием состояния партии, иначе снова включает музыку.
    */
   public static void resume()
   {
      needsRepaint    = true;
      // Leaving the game screen stores gameState in savedState and returns to the main menu with
      // continue selected. On other screens, music is restarted if musicEnabled is set.
      if (state == 12)
      {
         BlackjackGame.savedState          = BlackjackGame.gameState;
         mainMenu.selectFrom(0);
         setState((byte) 8, mainMenu);
         return;
      }
      if (Config.musicEnabled)
      {
         soundPlayer.play(0, -1);
      }
   }

   /**
    * Освобождает ресурсы перед выходом.
    */
   public static void release()
   {
      // Achievements are refreshed and GameMenu reset before the sound player is unloaded.
      Achievements.refresh(false);
      GameMenu.reset();
      soundPlayer.unload();
   }
}
