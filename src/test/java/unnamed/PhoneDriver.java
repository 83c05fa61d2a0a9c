package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import phone.Midlet;

/**
 * Runs one phone: MicroEmulator without a window, the MIDlet on the system class loader and
 * record stores in files under user.home. Commands come one a line on standard input and each
 * is answered with one line starting "=> ": "key CODE" presses and releases a key on the canvas,
 * "get CLASS.FIELD[INDEX]" and "set CLASS.FIELD VALUE" read and write a static field, "hide" and
 * "show" put another screen in front of the canvas and take it away, "minimize" and "restore"
 * pause and start the MIDlet as the emulator's window does.
 */
public final class PhoneDriver {
    public static void main(String[] args) throws Exception {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
            "--propertiesjad", "src/main/jad/midlet.jad", "phone.Midlet"});
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while((line = in.readLine()) != null) {
            String[] words = line.split(" ", 3);
            String answer = "ok";
            try {
                if(words[0].equals("key")) {
                    int code = Integer.parseInt(words[1]);
                    Midlet.canvas.keyPressed(code);
                    Thread.sleep(120);
                    Midlet.canvas.keyReleased(code);
                    Thread.sleep(60);
                } else if(words[0].equals("get")) {
                    answer = String.valueOf(read(words[1]));
                } else if(words[0].equals("set")) {
                    write(words[1], words[2]);
                } else if(words[0].equals("hide")) {
                    Midlet.display.setCurrent(new Form(""));
                } else if(words[0].equals("show")) {
                    Midlet.display.setCurrent(Midlet.canvas);
                } else if(words[0].equals("minimize")) {
                    MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
                } else if(words[0].equals("restore")) {
                    MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
                }
            } catch(Throwable e) {
                answer = "error " + e;
            }
            System.out.println("=> " + answer);
        }
        System.exit(0);
    }

    /**
     * Finds the class named by the longest start of path, then follows the fields and [index]
     * steps after it. Returns {holder, Field} or {array, Integer} for the last step.
     */
    private static Object[] locate(String path) throws Exception {
        String[] steps = path.split("\\.");
        int names = steps.length - 1;
        Class type = null;
        while(type == null) {
            try {
                type = Class.forName(String.join(".", java.util.Arrays.copyOf(steps, names)));
            } catch(ClassNotFoundException e) {
                --names;
            }
        }
        Object holder = null;
        Object[] last = null;
        for(int i = names; i < steps.length; ++i) {
            String name = steps[i];
            int bracket = name.indexOf('[');
            Field field = field(holder == null ? type : holder.getClass(), bracket < 0 ? name : name.substring(0, bracket));
            last = new Object[] {holder, field};
            if(bracket >= 0) {
                Object array = field.get(holder);
                last = new Object[] {array, Integer.valueOf(name.substring(bracket + 1, name.length() - 1))};
            }
            if(i < steps.length - 1) holder = value(last);
        }
        return last;
    }

    private static Field field(Class type, String name) throws Exception {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch(NoSuchFieldException e) {
            if(type.getSuperclass() == null) throw e;
            return field(type.getSuperclass(), name);
        }
    }

    private static Object value(Object[] place) throws Exception {
        if(place[1] instanceof Field) return ((Field)place[1]).get(place[0]);
        return Array.get(place[0], (Integer)place[1]);
    }

    private static Object read(String path) throws Exception {
        Object result = value(locate(path));
        if(result instanceof TextLabel) {
            short[] text = ((TextLabel)result).text;
            char[] chars = new char[text.length];
            for(int i = 0; i < text.length; ++i) chars[i] = (char)text[i];
            return new String(chars);
        }
        return result;
    }

    private static void write(String path, String text) throws Exception {
        Object[] place = locate(path);
        if(place[1] instanceof Field) {
            Field field = (Field)place[1];
            field.set(place[0], parse(field.getType(), text));
        } else {
            Array.set(place[0], (Integer)place[1], parse(place[0].getClass().getComponentType(), text));
        }
    }

    private static Object parse(Class type, String value) {
        if(type == boolean.class) return Boolean.valueOf(value);
        if(type == byte.class) return Byte.valueOf(value);
        if(type == int.class) return Integer.valueOf(value);
        if(type == long.class) return Long.valueOf(value);
        return value;
    }
}
