/*
 * Loads and holds the resources the screens draw with: five bitmap fonts built from config
 * entries, a fixed set of PNG images, the about text, a ten-row high-score table and the player's
 * fund. The constructor reads all of it from the config lines and two record stores. It falls back
 * to built-in defaults and deletes a store whose contents fail to load. Lists in config values and
 * in stored records are strings joined by '¬', split by splitList and parseIntArray. pushScore and
 * saveFund write the table and fund back through writeRecords, in the layout the constructor
 * reads.
 */
package unnamed;

import engine.BitmapFont;
import engine.GameCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AssetStore {

    /**
     * Parallel to scores: index i is the name on row i of the table.
     */
    String[] playerNames;
    /**
     * Kept highest first; pushScore relies on that order to find a rank.
     */
    int[] scores;
    /**
     * Read from the fund store as decimal text; 5 when that store is missing or unreadable.
     */
    int fund;
    Image logo;
    Image buttonSelected;
    Image winFrame;
    Image winBar;
    Image buttons2;
    Image buttons1;
    Image buttons0;
    Image digit1;
    Image digit2;
    Image digit3;
    Image digit4;
    Image digit5;
    Image digit6;
    Image spin1;
    Image spin2;
    Image spin3;
    Image mainHeader;
    Image gameMiddle;
    Image mainFooter;
    Image helpImage;
    Image promptOverlay;
    final BitmapFont fontMenu;
    final BitmapFont fontContent;
    final BitmapFont fontContentBold;
    final BitmapFont fontTextBold;
    final BitmapFont fontTextBoldSelected;
    String aboutText;

    /**
     * A missing image or font resource ends construction with an IOException, and a missing config
     * key with the RuntimeException from findConfigValue; record store failures never escape, they
     * fall back to defaults.
     */
    public AssetStore(GameCanvas canvas, Vector config) throws IOException {
        fontMenu = loadFont("fontMenu", config);
        fontContent = loadFont("fontContent", config);
        fontContentBold = loadFont("fontContentBold", config);
        fontTextBold = loadFont("fontTextBold", config);
        fontTextBoldSelected = loadFont("fontTextBoldSelected", config);
        logo = Image.createImage("/logo.png");
        mainHeader = Image.createImage("/main_header.png");
        gameMiddle = Image.createImage("/game_middle.png");
        mainFooter = Image.createImage("/main_footer.png");
        buttonSelected = Image.createImage("/button_selected.png");
        buttons2 = Image.createImage("/buttons_2.png");
        buttons1 = Image.createImage("/buttons_1.png");
        buttons0 = Image.createImage("/buttons_0.png");
        winFrame = Image.createImage("/win_frame.png");
        winBar = Image.createImage("/win_bar.png");
        digit1 = Image.createImage("/1.png");
        digit2 = Image.createImage("/2.png");
        digit3 = Image.createImage("/3.png");
        digit4 = Image.createImage("/4.png");
        digit5 = Image.createImage("/5.png");
        digit6 = Image.createImage("/6.png");
        spin1 = Image.createImage("/spin_1.png");
        spin2 = Image.createImage("/spin_2.png");
        spin3 = Image.createImage("/spin_3.png");
        helpImage = Image.createImage("/help.png");
        promptOverlay = Image.createImage("/promptoverlay.png");
        aboutText = findConfigValue("about", config);
        // the rules entry must exist, its value is not kept
        findConfigValue("rules", config);
        System.gc();
        RecordStore store = null;

        try {
            // Opened with create set, so an absent store is created empty; getRecord(1) then
            // throws and the catch below installs the defaults.
            store = RecordStore.openRecordStore("brightAI.slots.pref", true);
            byte[] record = store.getRecord(1);
            playerNames = splitList(new String(record, 0, record.length));
            record = store.getRecord(2);
            scores = parseIntArray(new String(record, 0, record.length));
            // A table that parses but is not exactly ten rows also goes to the catch, which
            // deletes the store.
            if (playerNames.length != 10 || scores.length != 10) {
                throw new Exception();
            }

            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
            }

            try {
                // Removes the unreadable store so the next launch finds none and recreates it
                // empty.
                RecordStore.deleteRecordStore("brightAI.slots.pref");
            } catch (Exception deleteError) {
            }

            // Defaults replace the table only when a record failed to parse at all; they are
            // joined strings so the same parsers build them.
            if (playerNames == null || scores == null) {
                playerNames = splitList("Tom¬Chris¬Jane¬Alice¬Susan¬Richard¬Christopher¬Mary¬Betty¬Frank");
                scores = parseIntArray("500¬475¬445¬400¬339¬300¬220¬150¬125¬50");
            }
        }

        try {
            // Opened without create, so a missing fund store throws and the fund starts at 5.
            byte[] record = (store = RecordStore.openRecordStore("brightAI.slotsFund.pref", false)).getRecord(1);
            fund = Integer.parseInt(new String(record, 0, record.length));
            store.closeRecordStore();
            System.out.println("successfully read " + fund);
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
            }

            try {
                RecordStore.deleteRecordStore("brightAI.slotsFund.pref");
            } catch (Exception deleteError) {
            }

            fund = 5;
        }

        System.out.println("AssetStore: loaded assets");
    }

    /**
     * Stores the value as decimal text in record 1 of the fund store, the form the constructor
     * parses back.
     */
    public static void saveFund(int value) {
        if (writeRecords("brightAI.slotsFund.pref", new String[]{String.valueOf(value)})) {
            System.out.println("successfully wrote " + value);
        }
    }

    // replaces the record store with one that holds the given records, from record 1 on; false if that failed
    private static boolean writeRecords(String storeName, String[] records) {
        RecordStore store = null;

        try {
            // The delete is what puts the records at IDs 1 and up: a newly created store numbers
            // records from 1, while appending to an old store would continue after its last ID.
            // Failure, as when no store exists, is ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }

        try {
            store = RecordStore.openRecordStore(storeName, true);
            for (int i = 0; i < records.length; i++) {
                byte[] bytes = records[i].getBytes();
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
            }
            return false;
        }
    }

    // puts the score and name at their rank in the table, which is kept highest first; the last row drops off,
    // and keeps the table in the record store as the constructor reads it: the names in record 1, the scores in record 2
    void pushScore(int score, String name) {
        // Starts below the last row and climbs while the new score beats the row above; the strict
        // comparison places a tie below the existing equal score. Example with scores 500, 475,
        // 445, 400, ...: score 460 stops at scores[1]=475, so rank is 2.
        int rank = scores.length;
        while (rank > 0 && score > scores[rank - 1]) {
            rank--;
        }

        // Shifts rows rank through 8 down one, overwriting the last row; nothing moves when rank
        // is at or past the last index.
        for (int i = scores.length - 1; i > rank; i--) {
            scores[i] = scores[i - 1];
            playerNames[i] = playerNames[i - 1];
        }

        // rank equals the table length when the score beats no row; the table is then left as it
        // was but still rewritten.
        if (rank < scores.length) {
            scores[rank] = score;
            playerNames[rank] = name;
        }

        // Joins both columns with '¬' so splitList and parseIntArray in the constructor rebuild
        // them.
        String names = playerNames[0];
        String values = "" + scores[0];
        for (int i = 1; i < scores.length; i++) {
            names += "¬" + playerNames[i];
            values += "¬" + scores[i];
        }

        writeRecords("brightAI.slots.pref", new String[]{names, values});
    }

    private static BitmapFont loadFont(String key, Vector config) throws IOException {
        // The key's value has the form image¬prefix: spec[0] names the PNG at the resource root
        // and spec[1] prefixes the Chars, Widths, WhiteSpace and Height keys that describe it.
        String[] spec = splitList(findConfigValue(key, config));
        Image image = Image.createImage("/" + spec[0]);
        String chars = findConfigValue(spec[1] + "Chars", config);
        int[] charWidths = parseIntArray(findConfigValue(spec[1] + "Widths", config));
        int whiteSpace = Integer.parseInt(findConfigValue(spec[1] + "WhiteSpace", config));
        // Sized from the last character's code modulo 256; since each character's slot is its code
        // minus 33, the list is expected to end with its highest character.
        int[] widths = new int[(256 + chars.charAt(chars.length() - 1)) % 256];

        int height;
        // The Height key is optional: findConfigValue throws when it is absent, and the image
        // height is used then, as it is for a non-numeric value.
        try {
            height = Integer.parseInt(findConfigValue(spec[1] + "Height", config));
        } catch (Exception e) {
            height = image.getHeight();
        }

        // widths are indexed from '!' (33)
        for (int i = 0; i < chars.length(); ++i) {
            // charWidths is index-aligned with chars, one width per listed character.
            widths[chars.charAt(i) - 33] = charWidths[i];
        }

        return new BitmapFont(image, widths, whiteSpace, height);
    }

    private static int[] parseIntArray(String list) {
        int start = 0;
        int count = 1;
        // Counts '¬' separators; the element count is one more, so "500¬475" yields two values,
        // and an empty string yields one that fails to parse with a NumberFormatException.
        for (int i = 0; i < list.length(); i++) {
            if (list.charAt(i) == '¬') {
                count++;
            }
        }

        int[] values = new int[count];
        for (int i = 0; i < count - 1; i++) {
            values[i] = Integer.parseInt(list.substring(start, list.indexOf("¬", start)));
            start = list.indexOf("¬", start) + 1;
        }
        values[count - 1] = Integer.parseInt(list.substring(start));
        return values;
    }

    public static String[] splitList(String list) {
        int position = 0;
        int count = 1;
        // indexOf returns -1 when no separator remains, so adding 1 gives 0 and ends the count;
        // each hit moves the search past the separator.
        while ((position = list.indexOf('¬', position) + 1) > 0) {
            count++;
        }

        int start = 0;
        String[] parts = new String[count];
        // Empty pieces are kept: "a¬¬b" splits into "a", "" and "b", and a trailing separator
        // yields a trailing empty string.
        for (int i = 0; i < count - 1; i++) {
            parts[i] = list.substring(start, list.indexOf('¬', start));
            start = list.indexOf('¬', start) + 1;
        }
        parts[count - 1] = list.substring(start);
        return parts;
    }

    // searches from the end, so a later line overrides an earlier one
    static String findConfigValue(String key, Vector config) {
        // The '=' in the prefix keeps a key from matching a longer key that starts with it, such
        // as fontContent against fontContentBold.
        String prefix = key + "=";
        for (int i = config.size() - 1; i >= 0; i--) {
            String line;
            if ((line = (String) config.elementAt(i)).startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        // loadFont's Height lookup catches this to fall back; the other callers let it propagate.
        throw new RuntimeException("Unable to find " + prefix);
    }

    static String formatWithCommas(int value) {
        String text = "" + value;

        // Inserts a comma every three digits counting from the right. Example: 1234567 has length
        // 7, so a comma goes in at 4 giving "1234,567" and then at 1 giving "1,234,567".
        for (int i = text.length() - 3; i > 0; i -= 3) {
            text = text.substring(0, i) + "," + text.substring(i);
        }

        return text;
    }
}
