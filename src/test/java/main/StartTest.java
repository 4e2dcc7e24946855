package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void startAsksForTheIdThenGoesStraightToTheSavedUsersMessages() {
        Phone phone = Phone.start();
        phone.shows("Enter ID");
        phone.login("alice");

        phone.restart().shows("[alice] Messages");
    }

    @Test
    public void aboutShowsVersionCopyrightAndSupportThenBackReturns() {
        Phone phone = Phone.start();
        phone.fire("aboutCommand");
        phone.shows("About");
        Form about = (Form) phone.current();
        StringItem version = (StringItem) about.get(0);
        // The version is split between the StringItem's label and its text.
        assertEquals("Messenger 1.2.0", version.getLabel() + " " + version.getText());
        assertEquals("Copyright \u00a9 2015", about.get(1).getLabel());
        assertEquals("support@studio.example", ((StringItem) about.get(2)).getText());

        phone.fire("backCommand");
        phone.shows("Enter ID");
    }

    @Test
    public void backOnTheIdScreenEndsTheMidlet() {
        Phone phone = Phone.start();
        assertNotNull(MIDletBridge.getMIDletContext(phone.midlet));

        phone.fire("backCommand");
        // MIDletBridge no longer has a context for the MIDlet, which the test takes as the MIDlet
        // having ended.
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }
}
