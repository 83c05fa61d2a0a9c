package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One phone for a test: a PhoneDriver in its own JVM, so a restart is a new process over the
 * same saved data, and two phones can play over BlueCove's emulator.
 */
final class Phone implements AutoCloseable {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = 53;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;

    private final Process process;
    private final BufferedReader out;
    private final PrintStream in;
    private final StringBuilder output = new StringBuilder();

    /**
     * Starts a phone whose saved data lives under home, on the given class path.
     */
    Phone(String classPath, File home, String... jvmArgs) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Djava.awt.headless=true");
        command.add("-Duser.home=" + home.getAbsolutePath());
        for(String arg : jvmArgs) command.add(arg);
        command.add("-cp");
        command.add(classPath);
        command.add(PhoneDriver.class.getName());
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        in = new PrintStream(process.getOutputStream(), true);
    }

    Phone(File home, String... jvmArgs) throws Exception {
        this(classPath(), home, jvmArgs);
    }

    /**
     * The tests' own class path, which the phones share.
     */
    static String classPath() {
        return System.getProperty("java.class.path");
    }

    /**
     * BlueCove's emulated Bluetooth server on a free port, with a short device search; args put a
     * phone on it.
     */
    static final class BluetoothServer implements AutoCloseable {
        final String[] args;
        private final Process server;

        BluetoothServer(File settingsFolder) throws Exception {
            int port;
            try(ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            File settings = new File(settingsFolder, "emulator.properties");
            Files.write(settings.toPath(), "deviceInquiryDuration=2\n".getBytes());
            server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dbluecove.emulator.properties=" + settings, "-cp", classPath(),
                "com.intel.bluetooth.emu.EmuServer", "--port", Integer.toString(port)).inheritIO().start();
            Thread.sleep(2000);
            args = new String[] {"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Dbluecove.emu.rmiRegistryPort=" + port};
        }

        @Override
        public void close() throws Exception {
            server.destroy();
            server.waitFor();
        }
    }

    private synchronized String ask(String command) throws Exception {
        in.println(command);
        String line;
        while((line = out.readLine()) != null) {
            if(line.startsWith("=> ")) return line.substring(3);
            output.append(line).append('\n');
        }
        throw new IllegalStateException("phone ended before answering " + command);
    }

    void press(int... codes) throws Exception {
        for(int code : codes) ask("key " + code);
    }

    String get(String path) throws Exception {
        return ask("get " + path);
    }

    int getInt(String path) throws Exception {
        return Integer.parseInt(get(path));
    }

    void set(String path, Object value) throws Exception {
        String answer = ask("set " + path + " " + value);
        if(!answer.equals("ok")) throw new IllegalStateException(answer);
    }

    /**
     * What the phone printed so far, answers left out.
     */
    String output() throws Exception {
        ask("get phone.Midlet.running");
        return output.toString();
    }

    void hide() throws Exception {
        ask("hide");
    }

    void show() throws Exception {
        ask("show");
    }

    void minimize() throws Exception {
        ask("minimize");
    }

    void restore() throws Exception {
        ask("restore");
    }

    /**
     * Waits until the field reads value; false after timeoutMs.
     */
    boolean waitFor(String path, Object value, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while(System.currentTimeMillis() < end) {
            if(get(path).equals(String.valueOf(value))) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Waits up to 20 s until the field reads value, and fails the test when it doesn't.
     */
    void await(String path, Object value) throws Exception {
        if(!waitFor(path, value, 20000)) {
            throw new AssertionError(path + " is " + get(path) + ", not " + value);
        }
    }

    /**
     * From the start to the main menu: English when the language is asked, sound off.
     */
    void toMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        String state;
        while(!(state = get("unnamed.GameEngine.state")).equals("8")) {
            if(System.currentTimeMillis() > end) throw new AssertionError("no main menu, state " + state);
            if(state.equals("4")) press(FIRE);
            if(state.equals("5")) press(RIGHT_SOFT);
            Thread.sleep(100);
        }
    }

    /**
     * Waits up to 10 s until the phone has printed text, and fails the test when it hasn't.
     */
    void awaitOutput(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while(!output().contains(text)) {
            if(System.currentTimeMillis() > end) throw new AssertionError("phone never printed " + text);
            Thread.sleep(100);
        }
    }

    /**
     * Waits until the MIDlet has told the emulator it ended.
     */
    void awaitEnd() throws Exception {
        awaitOutput("notifyDestroyed");
    }

    @Override
    public void close() throws Exception {
        in.close();
        process.destroy();
        if(!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
    }
}
