package unnamed;

/**
 * Ids read from config.ini.
 */
public final class ServerIds {
    public static int seriesId = 0;
    public static int avatarsId = 100;
}
