/*
 * Tests of login, the conversation list and its storage. Each test starts a phone with an empty
 * record store through Phone.start. restart keeps that store, so a check after restart shows what
 * ConversationStore saved rather than what it held in memory.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

public class ConversationsTest {

    @After
    public void stopPhones() {
        Phone.stopAll();
    }

    @Test
    public void loginSanitizesTheIdAndAnEmptyIdDoesNothing() {
        Phone phone = Phone.start();
        // An empty ID leaves the app on the ID screen.
        phone.type("");
        phone.fire("loginCommand");
        phone.shows("Enter ID");

        // The space and the "/" both become "-", so no stored ID can hold the separator of
        // ConversationStore.
        phone.type("al ice/b");
        phone.fire("loginCommand");
        phone.shows("[al-ice-b] Messages");
    }

    @Test
    public void theListShowsEachConversationWithItsIconAndIsRedrawnOnlyWhileShown() {
        Phone phone = Phone.start();
        // Set after Phone.start, which resets the period, so that refreshes fall within the test's
        // waits.
        Timing.period = 200;
        phone.login("alice");
        ConversationStore store = (ConversationStore) phone.field("messageStore");
        // The conversation is added straight to the store, skipping the screens, so only a refresh
        // can put it on the list.
        store.addConversation("bob");
        phone.showsRows("To: bob");
        List list = (List) phone.current();
        assertNotNull(list.getImage(0));

        phone.fire("newFriendCommand");
        phone.shows("Enter your friend ID");
        store.addConversation("carol");
        // After three periods the hidden list still has one row, so it isn't redrawn while another
        // screen is shown.
        Phone.pause(3 * Timing.period);
        assertEquals(1, list.size());
        phone.fire("backCommand");
        phone.shows("[alice] Messages");
        phone.select(0);
        phone.shows("To: bob");
        phone.fire("backCommand");
        // Back on the list, the refresh picks up carol.
        phone.showsRows("To: bob", "To: carol");
    }

    @Test
    public void aNewConversationIsListedAndKeptAndAnEmptyFriendIdDoesNothing() {
        Phone phone = Phone.start();
        phone.login("alice");
        // An empty friend ID keeps the friend ID screen open.
        phone.addFriend("");
        phone.shows("Enter your friend ID");
        phone.type("bob");
        phone.fire("startCommand");
        phone.shows("[alice] Messages");
        phone.showsRows("To: bob");

        // The new app reads bob back from the record store.
        phone.restart().showsRows("To: bob");
    }

    @Test
    public void deleteRemovesTheConversationFromTheListAndTheStore() {
        Phone phone = Phone.start();
        phone.login("alice");
        phone.addFriend("bob");
        phone.addFriend("carol");
        phone.showsRows("To: bob", "To: carol");
        phone.select(0);
        phone.shows("To: bob");

        phone.fire("deleteCommand");
        phone.shows("[alice] Messages");
        phone.showsRows("To: carol");
        phone.restart().showsRows("To: carol");
    }

    @Test
    public void logoutForgetsTheIdAndEachUserGetsBackOnlyTheirOwnConversations() {
        Phone phone = Phone.start();
        Timing.period = 200;
        phone.login("alice");
        phone.addFriend("bob");
        phone.showsRows("To: bob");

        phone.fire("logoutCommand");
        phone.shows("Enter ID");
        // Logout empties the loaded conversations, while the store keeps alice's for her next
        // login.
        assertEquals(0, ((ConversationStore) phone.field("messageStore")).getConversationCount());
        phone.login("carol");
        Phone.pause(3 * Timing.period);
        // carol's list stays empty through three refreshes, so alice's record is never shown to
        // her.
        assertEquals(0, phone.rows().size());
        phone.fire("logoutCommand");
        // Starting on the ID screen shows that logout also forgot the saved ID.
        phone = phone.restart();
        phone.shows("Enter ID");
        phone.login("alice");
        phone.showsRows("To: bob");
    }
}
