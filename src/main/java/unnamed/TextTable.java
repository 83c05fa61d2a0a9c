package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The SMS tariffs from tariffs.ini: for each of the three tariffs its price ("0" hides it) and the
 * number the purchase goes to, then the purchase text and the tell-a-friend text.
 */
public final class TextTable {
    public static String[] labels = null;
    public static String[] valueIndexes = null;
    public static String choiceA = null;
    public static String choiceB = null;
    private static String number = null;
    private static String message = null;

    public static void load() {
        IniFile tariffs = new IniFile("tariffs.ini");
        labels = new String[3];
        valueIndexes = new String[3];
        for(int i = 0; i < labels.length; ++i) {
            labels[i] = tariffs.getString("price" + i);
            if(labels[i] == null) {
                labels[i] = "0";
            }
            valueIndexes[i] = tariffs.getString("number" + i);
        }
        choiceA = tariffs.getString("purchase");
        choiceB = tariffs.getString("friend");
    }

    public static void select(String to, String text) {
        number = to;
        message = text;
    }

    /**
     * Sends the selected message; false when the phone refuses it.
     */
    public static boolean ready() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection)Connector.open("sms://" + number);
            TextMessage sms = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            sms.setPayloadText(message);
            connection.send(sms);
            return true;
        } catch(Exception e) {
            Logger.log("Not sent: " + e);
            return false;
        } finally {
            try {
                connection.close();
            } catch(Exception e) {
            }
        }
    }
}
