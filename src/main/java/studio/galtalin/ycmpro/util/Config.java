package studio.galtalin.ycmpro.util;

/**
 * Settings read from system properties, so runs and tests can point the app at a local stand-in.
 */
public class Config {

    public static final String API_KEY = System.getProperty("ycm.api_key", "");

    /** Root URL of the YouTube Data API, with a trailing slash. */
    public static String getApiRootUrl() {
        return System.getProperty("ycm.api_root_url", "https://www.googleapis.com/");
    }

    /** Prefix of a channel's web page; the channel id is appended. */
    public static String getChannelPageUrl() {
        return System.getProperty("ycm.channel_page_url", "https://www.youtube.com/channel/");
    }
}
