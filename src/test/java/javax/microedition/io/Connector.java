package javax.microedition.io;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * The tests' Connector, first on their class path: Bluetooth goes on to BlueCove's, and sms://
 * is refused as on the phone unless accept is set (-Dsms.accept=true at the start). A message it
 * accepts is printed as "SMS number: text".
 */
public class Connector {
    static boolean accept = Boolean.getBoolean("sms.accept");

    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int READ_WRITE = 3;

    public static Connection open(String name) throws IOException {
        return open(name, READ_WRITE, false);
    }

    public static Connection open(String name, int mode) throws IOException {
        return open(name, mode, false);
    }

    public static Connection open(String name, int mode, boolean timeouts) throws IOException {
        if(!name.startsWith("sms://")) {
            return MicroeditionConnector.open(name, mode, timeouts);
        }
        if(!accept) {
            throw new ConnectionNotFoundException(name);
        }
        final String number = name.substring(6);
        return new MessageConnection() {
            public Message newMessage(String type) {
                return new TextMessage() {
                    String text;

                    public void setPayloadText(String data) {
                        text = data;
                    }

                    public String toString() {
                        return text;
                    }
                };
            }

            public void send(Message message) {
                System.out.println("SMS " + number + ": " + message);
            }

            public void close() {
            }
        };
    }
}
