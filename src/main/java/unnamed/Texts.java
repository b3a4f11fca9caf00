/*
 * Loads /resources/text.txt into groups of lines and serves them by group and index through
 * getText. Lines are split at each CR and the byte after it is skipped. A line containing "****"
 * closes the current group and starts the next one, and lines before the first marker are dropped.
 */
package unnamed;

import game.Main;

import java.io.DataInputStream;

public class Texts {
    public static String[][] texts;

    public static void load() {
        try {
            int start;
            DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/resources/text.txt"));
            byte[] bytes = new byte[stream.available()];
            stream.readFully(bytes);
            stream.close();
            int count = 0;
            start = 0;
            int index = -1;
            String[][] loaded = new String[100][];
            String[] lines = new String[100];
            int end;
            // Lines end with CR LF; a line containing "****" starts a new group
            do {
                for (end = start; end < bytes.length && bytes[end] != 13; ++end) {
                }
                String line = new String(bytes, start, end - start);
                if (line.indexOf("****") != -1) {
                    if (index > -1) {
                        String[] slice = new String[count];
                        System.arraycopy(lines, 0, slice, 0, count);
                        loaded[index] = slice;
                    }
                    count = 0;
                    ++index;
                } else {
                    lines[count++] = line;
                }
                // A file ending in CR LF leaves start at the end, so one more pass adds an empty
                // string to the last group.
                start = end + 2;
            } while (end < bytes.length);
            String[] slice = new String[count];
            System.arraycopy(lines, 0, slice, 0, count);
            // If no marker line was seen, index is still -1 here and this write throws. The catch
            // then leaves texts unchanged, as it does for a missing file or a group of more than
            // 100 lines.
            loaded[index++] = slice;
            texts = new String[index][];
            System.arraycopy(loaded, 0, texts, 0, index);
        } catch (Exception exception) {
        }
    }

    public static String getText(int group, int index) {
        return texts[group][index];
    }
}
