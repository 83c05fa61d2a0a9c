/*
 * Holds process-wide settings as static fields with built-in defaults. loadSettings replaces them
 * from config.ini, then reads the locale list from localized.ini, so it must run before code
 * relies on the loaded values. Each reader is dropped and System.gc is called after use.
 */
package unnamed;

public final class Config
{
	public static boolean backgroundEnabled = true;
	public static boolean soundEnabled = false;
	public static boolean musicEnabled = false;
	public static boolean vibrationEnabled = true;
	public static boolean optionE = false;
	/**
	 * Stays -1 until a locale is chosen; currentLocale needs it to be a valid index into locales.
	 */
	public static byte localeIndex = -1;
	public static String locales[] = new String[] { "en" };

	public static short screenWidth = 176;
	public static short screenHeight = 208;

	public static int softKey1Code = -6;
	public static int softKey11Code = 0;
	public static int softKey2Code = -7;
	public static int softKey22Code = 0;
	public static int softKey3Code = 0;
	public static int deleteKeyCode = -8;

	public static boolean jvmFreezeTest = false;
	public static boolean manualRepaintWait = false;
	public static boolean fatalErrOnJpgLoad = false;
	public static boolean redrawSplash = false;
	public static boolean noSoftkeys = false;
	public static boolean forceAlpha = false;
	public static boolean useManyPlayers = false;
	public static boolean useResetPos = true;
	public static boolean enableStop = false;
	public static int threadCount = -1;
	public static long stopWaitMs = 1000;
	public static short mtuSize = 256;
	public static boolean useMtu = true;
	public static boolean drawBackCorners = true;

	private static IniFile configReader = null;

	public static void loadSettings()
	{
		configReader = new IniFile("config.ini");
		// Each key falls back to its default when absent; screen size falls back to the current
		// field values.
		softKey1Code = configReader.getInt("softkey1", -6);
		softKey11Code = configReader.getInt("softkey11", 0);
		softKey2Code = configReader.getInt("softkey2", -7);
		softKey22Code = configReader.getInt("softkey22", 0);
		softKey3Code = configReader.getInt("softkey3", 0);
		deleteKeyCode = configReader.getInt("deletekey", -8);
		ServerIds.seriesId = configReader.getInt("series_id", 0);
		ServerIds.avatarsId = configReader.getInt("avatars_id", 100);
		screenWidth =  (short)configReader.getInt("scr_width", screenWidth);
		screenHeight = (short)configReader.getInt("scr_height", screenHeight);
		// Flag keys are true only for the value 1; any other number, including 2, gives false.
		jvmFreezeTest = configReader.getInt("test_jvm_freeze", 0) == 1;
		manualRepaintWait = configReader.getInt("use_manual_repaint_wait", 0) == 1;
		fatalErrOnJpgLoad = configReader.getInt("fatal_err_on_jpg_load", 0) == 1;
		redrawSplash = configReader.getInt("redraw_splash", 0) == 1;
		noSoftkeys = configReader.getInt("no_softkeys", 0) == 1;
		forceAlpha = configReader.getInt("force_alpha", 0) == 1;
		useManyPlayers = configReader.getInt("use_many_players", 0) == 1;
		useResetPos = configReader.getInt("use_reset_pos", 1) == 1;
		enableStop = configReader.getInt("enable_stop", 0) == 1;
		// Maps use_thread to a count: 1 gives 1, 2 gives 5, 3 gives 10, and anything else gives
		// -1.
		switch(configReader.getInt("use_thread", -1))
		{
			case 1:
				threadCount = 1;
			break;
			case 2:
				threadCount = 5;
			break;
			case 3:
				threadCount = 10;
			break;
			default:
				threadCount = -1;
		}
		stopWaitMs = configReader.getInt("stop_wait", 1000);
		mtuSize = (short)configReader.getInt("mtu_size", 256);
		useMtu = configReader.getInt("use_mtu", 1) == 1;
		drawBackCorners = configReader.getInt("draw_back_corners", 1) == 1;
		// Cleared before gc so the parsed file can be reclaimed before localized.ini is read.
		configReader = null;
		System.gc();

		configReader = new IniFile("localized.ini");
		// load available locales from ini file
		String localizedList = configReader.getString("localized");
		if(localizedList != null)
		{
			// got a param
			locales = IniFile.parseList(localizedList);
			// A missing list keeps the built-in {"en"}; a failed parse leaves locales null.
			if(locales == null)
			{
				Logger.log("No localizations!");
			}
		}
		else
		{
			Logger.log("No loc. param!");
		}
		configReader = null;
		System.gc();

		// startApp may test forceAlpha before the game thread has loaded it, so RGB drawing is
		// switched on here as well.
		if(forceAlpha) GameCanvas.useRgbDraw = true;
	}

	// returns the name of the selected locale
	public static String currentLocale()
	{
		// Requires localeIndex within 0 to locales.length - 1.
		return locales[localeIndex];
	}
}
