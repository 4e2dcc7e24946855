package main;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Main as MicroEmulator runs it in this JVM, headless, worked through its own commands. */
final class Phone {

    /** The app's own list refresh period: a redrawn list loses its selection, so only tests of the refresh shorten it. */
    private static final int PERIOD = Timing.period;

    private static final List<Phone> started = new ArrayList<>();

    final Main midlet;

    private Phone(Main midlet) {
        this.midlet = midlet;
        started.add(this);
    }

    /** Stops the polling and refresh timers of the apps started so far, which would go on into later tests. */
    static void stopAll() {
        for (Phone phone : started) {
            if (phone.field("messenger") != null) {
                ((MessageChat) phone.field("messenger")).stopPolling();
            }
            ((ConversationStore) phone.field("messageStore")).stopRefresh();
        }
        started.clear();
    }

    /** A new phone (an empty record store) running the app, as the emulator starts it. */
    static Phone start() {
        Timing.delay = 200;
        Timing.period = PERIOD;
        forgetRun();
        Headless.main(new String[] {"--appclassloader", "system", "main.Main"});
        Phone phone = new Phone((Main) MIDletBridge.getCurrentMIDlet());
        phone.shows("Enter ID"); // the emulator starts the MIDlet on a thread of its own
        return phone;
    }

    /** The app started again on this phone, its record store kept. */
    Phone restart() {
        Display.getDisplay(midlet).setCurrent(new Form("Phone's home screen"));
        forgetRun();
        Main again = new Main();
        again.startApp();
        return new Phone(again);
    }

    /** The ad stand-in's and Main's statics live as long as the JVM: a new run starts without them. */
    private static void forgetRun() {
        VservManager.startMainApp = false;
        Main.isStartInstanceRunning = false;
        Main.isEndInstanceRunning = false;
    }

    Object field(String name) {
        try {
            Field field = Main.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(midlet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Fires one of Main's own commands, by its field name, on the screen shown. */
    void fire(String command) {
        midlet.commandAction((Command) field(command), current());
    }

    void select(int index) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        list.setSelectedIndex(index, true);
        midlet.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    void type(String text) {
        ((TextField) ((Form) current()).get(0)).setString(text);
    }

    void login(String id) {
        type(id);
        fire("loginCommand");
        shows("[" + id + "] Messages");
    }

    void addFriend(String id) {
        fire("newFriendCommand");
        shows("Enter your friend ID");
        type(id);
        fire("startCommand");
    }

    /** The title of the screen shown, or the label of its first item where it has none. */
    String title() {
        Displayable screen = current();
        if (screen instanceof Form && screen.getTitle() == null) {
            return ((Form) screen).get(0).getLabel();
        }
        return screen == null ? null : screen.getTitle();
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        Displayable screen = current();
        if (screen instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen;
            try {
                for (int i = 0; i < list.size(); i++) {
                    rows.add(list.getString(i));
                }
            } catch (IndexOutOfBoundsException redrawn) {
                // read again by the caller
            }
        }
        return rows;
    }

    void shows(String title) {
        waitFor(title, this::title);
    }

    void showsRows(String... rows) {
        waitFor(Arrays.asList(rows), this::rows);
    }

    /** Waits for the screen to show what is expected: a redrawn List is read once a try. */
    private static <T> void waitFor(T expected, Supplier<T> screen) {
        T shown = screen.get();
        for (int i = 0; i < 50 && !expected.equals(shown); i++) {
            pause(100);
            shown = screen.get();
        }
        assertEquals(expected, shown);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
