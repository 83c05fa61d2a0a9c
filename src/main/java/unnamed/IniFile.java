/*
 * Reads a resource byte by byte, each byte becoming one char, splits it into lines without '\r',
 * and keeps each key=value pair in a hashtable that the getters look up.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import phone.Midlet;

/**
 * key=value lines of a resource under /res/. A missing file reads as empty, so every getter
 * gives its default.
 */
public final class IniFile {
    private Hashtable values = new Hashtable();

    public IniFile(String name) {
        try {
            InputStream stream = Midlet.getResource("/res/" + name);
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = stream.read();
                // End of stream also ends a line, so a last line with no trailing newline is still
                // read.
                if(c == '\n' || c == -1) {
                    addLine(line.toString());
                    line.setLength(0);
                } else if(c != '\r') {
                    line.append((char)c);
                }
            } while(c != -1);
            stream.close();
        } catch(Exception e) {
            Logger.log("No " + name);
        }
    }

    private void addLine(String line) {
        int split = line.indexOf('=');
        // A split above 0 skips lines with no '=' and lines that start with '='. A repeated key
        // keeps its last value.
        if(split > 0) {
            this.values.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
        }
    }

    public final String getString(String key) {
        return (String)this.values.get(key);
    }

    public final int getInt(String key, int defaultValue) {
        try {
            // A missing key gives null and a non-number fails the parse, and both return the
            // default.
            return Integer.parseInt(getString(key));
        } catch(Exception e) {
            return defaultValue;
        }
    }

    /**
     * Splits "en,ru" into its items; null when an item is empty.
     */
    public static String[] parseList(String list) {
        Vector items = new Vector();
        int start = 0;
        // Using <= still reads the item after the last comma: "en,ru" gives "en" (0 to 2), then
        // "ru" (3 to 5), and start 6 stops the loop. "en," and "" both reach an empty item and
        // give null.
        while(start <= list.length()) {
            int end = list.indexOf(',', start);
            if(end < 0) {
                end = list.length();
            }
            String item = list.substring(start, end).trim();
            if(item.length() == 0) {
                return null;
            }
            items.addElement(item);
            start = end + 1;
        }
        String[] result = new String[items.size()];
        items.copyInto(result);
        return result;
    }
}
