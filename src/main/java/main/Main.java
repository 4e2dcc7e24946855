/*
 * Runs the messenger's user interface on one MIDlet, with a login form, a conversations list, a
 * conversation view, and forms for adding a friend, composing, reading one message in full and an
 * about page. While VservManager.startMainApp is unset, startApp builds a configuration table and
 * starts VservManager instead of the app, and startMainApp runs only once that flag is set.
 * commandAction dispatches every command and moves between screens through ScreenNavigator. The
 * saved id lives in UserIdStore and the conversations in ConversationStore. Opening a conversation
 * creates a MessageChat, whose background fetches redraw the conversation list through
 * refreshConversation.
 */
package main;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Main extends MIDlet implements CommandListener {

    private ScreenNavigator navigator;

    private Displayable loginScreen;
    private TextField idField;
    private Command loginCommand;

    private Displayable aboutScreen;
    private Command aboutCommand;

    private Displayable messagesScreen;
    private List messageList;
    private Command newFriendCommand;

    private Displayable friendIdScreen;
    private TextField friendIdField;
    private Command startCommand;
    private Command logoutCommand;

    private Displayable conversationScreen;
    private List conversationList;
    private Command newMessageCommand;
    private Command deleteCommand;

    private Displayable composeScreen;
    private TextField messageField;
    private Command sendCommand;

    private Displayable fullMessageScreen;
    private TextField fullMessageField;

    private Command backCommand;
    private Command nextCommand;
    private UserIdStore store;
    private String userId;
    private String friendId;
    private ConversationStore messageStore;
    private MessageChat messenger;
    /**
     * Row last selected in the conversation view, passed to MessageChat.getMessage, whose indexes
     * match the list rows.
     */
    private int selectedMessageIndex;
    /**
     * Row last opened in the conversations list; the Delete command removes the conversation at
     * this index.
     */
    private int selectedFriendIndex;
    /**
     * Table handed to VservManager, rebuilt for both the start flow and the exit flow.
     */
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isStartInstanceRunning = false;
    static boolean isEndInstanceRunning = false;

    protected void startApp() {
        if (VservManager.startMainApp) {
            startMainApp();
        } else {
            // startApp can be called again after a pause, and this flag lets the start flow create
            // only one VservManager.
            if (!isStartInstanceRunning) {
                isStartInstanceRunning = true;
                configHashTable = new Hashtable();
                configHashTable.put("cache", "YOUR_ZONE_ID");
                configHashTable.put("staticAdOnlyOnFailure", "false");
                configHashTable.put("zoneId", "YOUR_ZONE_ID");
                configHashTable.put("viewMandatory", "true");
                configHashTable.put("staticAdPosition", "0");
                configHashTable.put("showAt", "both");
                configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                configHashTable.put("showAds", "true");
                new VservManager(this, configHashTable).showAtStart();
            } else {
                return;
            }
        }
    }
    /**
     * Does nothing until VservManager.startMainApp is set, and pauseMainApp itself is empty.
     */
    protected void pauseApp() {
        if (!VservManager.startMainApp) {
            return;
        }
        pauseMainApp();
    }
    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Builds the stores, the navigator, the commands and the fixed forms, and must run before
     * startMainApp, which uses navigator, loginScreen and userId set here. An empty userId stands
     * for no saved id, and a saved one fills the login field.
     */
    public void constructorMainApp() {
        store = new UserIdStore();
        if (store.hasSavedId()) {
            userId = store.getSavedId();
            System.out.println("Old id:" + userId);
        } else {
            userId = "";
        }

        // The store is created with the saved id, which is empty before the first login.
        messageStore = new ConversationStore(this, userId);
        navigator = new ScreenNavigator(Display.getDisplay(this));
        backCommand = new Command("Back", Command.BACK, 1);
        nextCommand = new Command("Next", Command.OK, 1);
        loginCommand = new Command("Login", Command.OK, 1);
        aboutCommand = new Command("About", Command.SCREEN, 2);
        newFriendCommand = new Command("+New", Command.OK, 1);
        logoutCommand = new Command("Logout", Command.SCREEN, 2);
        startCommand = new Command("Start", Command.OK, 1);
        newMessageCommand = new Command("+New messenge", Command.OK, 1);
        sendCommand = new Command("Send", Command.OK, 1);
        deleteCommand = new Command("Delete", Command.SCREEN, 2);

        Form f;

        f = new Form("Enter ID");
        idField = new TextField("ID: (Phone, Username,...)", "", 50, 0);
        f.append(idField);
        idField.setString(userId);
        loginScreen = f;
        loginScreen.setCommandListener(this);
        loginScreen.addCommand(backCommand);
        loginScreen.addCommand(loginCommand);
        loginScreen.addCommand(aboutCommand);

        f = new Form("About");
        StringItem aboutItem = new StringItem("Messenger", "1.2.0");
        f.append(aboutItem);
        aboutItem = new StringItem("Copyright \u00a9 2015", "Example Studio");
        f.append(aboutItem);
        aboutItem = new StringItem("Email Support:", "support@studio.example");
        f.append(aboutItem);
        aboutScreen = f;
        aboutScreen.setCommandListener(this);
        aboutScreen.addCommand(backCommand);

        f = new Form("Enter your friend ID");
        friendIdField = new TextField("ID: (Phone, Username,...)", "", 50, 0);
        f.append(friendIdField);
        friendIdScreen = f;
        friendIdScreen.setCommandListener(this);
        friendIdScreen.addCommand(backCommand);
        friendIdScreen.addCommand(startCommand);

        f = new Form(null);
        messageField = new TextField("Enter your message:", "", 500, 0);
        f.append(messageField);
        composeScreen = f;
        composeScreen.setCommandListener(this);
        composeScreen.addCommand(backCommand);
        composeScreen.addCommand(sendCommand);

    }

    /**
     * The login form is always shown first, so with a saved id the conversations list is pushed
     * above it and the user skips typing the id.
     */
    protected void startMainApp() {
        navigator.show(loginScreen);
        //check login directly if user id not blank
        if (!userId.equals("")) {
            try {
                showMessageList();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            }
        }


    }

    protected void pauseMainApp() {
    }

    /**
     * The checks are separate ifs, not an else chain, so one command can pass through several
     * blocks. Back is handled twice: first for polling and the exit flow, then for navigation.
     */
    public void commandAction(Command command, Displayable screen) {

        if (command == loginCommand) {
            // The id is cleaned by sanitize, so spaces and punctuation become dashes, and an id
            // left empty is ignored. Example: 'ann smith' is saved as 'ann-smith'.
            userId = idField.getString();
            userId = MessageChat.sanitize(userId);
            System.out.println(userId);
            if (userId.length() == 0) {
                return;
            }
            store.saveId(userId);
            try {
                showMessageList();
                messageStore.login(userId);
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            }

        }
        if (command == aboutCommand) {
            navigator.show(aboutScreen);
        }

        if (command == newFriendCommand) {
            friendIdField.setString("");
            navigator.show(friendIdScreen);
            // The conversations list stops refreshing while the friend form is open, and
            // showMessageList starts it again after Start.
            messageStore.stopRefresh();
        }
        // Saving an empty id makes the next launch stay on the login form.
        if (command == logoutCommand) {
            messageStore.clear();
            navigator.show(loginScreen);
            messageStore.stopRefresh();
            userId = "";
            store.saveId(userId);
        }
        if (command == startCommand) {
            String id = friendIdField.getString();
            id = MessageChat.sanitize(id);
            if (id.length() == 0) {
                return;
            }
            // The friend id is cleaned like the user id. showMessageList then builds a new list
            // object, so the navigator pushes it rather than treating it as the screen already
            // shown.
            messageStore.addConversation(id);
            try {
                showMessageList();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            }
        }
        if (command == newMessageCommand) {
            messageField.setString("");
            navigator.show(composeScreen);
        }
        if (command == sendCommand) {
            String message = messageField.getString();
            System.out.println(message);
            System.out.println(message.length());
            // Going back first returns to the conversation view. The message is then added locally
            // at index 0 and the list is redrawn before any server reply.
            navigator.back();
            messenger.sendMessage(message);
            try {
                refreshConversation();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (command == deleteCommand) {
            try {
                // Removes the stored conversation at the opened row, pops two screens and shows a
                // fresh list without it; stopPolling then ends this conversation's timer.
                messageStore.removeConversation(selectedFriendIndex);
                navigator.back();
                navigator.back();
                showMessageList();
                messenger.stopPolling();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            }
        }
        if (command == backCommand) {
            // Leaving a conversation stops its timer here, and the second Back block resumes the
            // conversations refresh.
            if (screen == conversationScreen) {
                messenger.stopPolling();
            }
            // Back on the login form or the conversations list starts the exit flow through
            // VservManager.showAtEnd and returns before any navigation; the flag lets this run
            // only once.
            if (screen == loginScreen || screen == messagesScreen) {

                vservMidlet = this;
                if (isEndInstanceRunning) {
                    return;
                }
                isEndInstanceRunning = true;
                configHashTable = new Hashtable();
                configHashTable.put("cache", "YOUR_ZONE_ID");
                configHashTable.put("staticAdOnlyOnFailure", "false");
                configHashTable.put("viewMandatory", "true");
                configHashTable.put("zoneId", "YOUR_ZONE_ID");
                configHashTable.put("showAt", "both");
                configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                configHashTable.put("staticAdPosition", "0");
                configHashTable.put("showAds", "true");
                new VservManager(vservMidlet, configHashTable).showAtEnd();
                return;
            }

        }
        // Implicit lists send List.SELECT_COMMAND. On the conversations list it opens the chosen
        // friend, and on a conversation it shows one message in full.
        if (command == List.SELECT_COMMAND) {
            if (screen == messagesScreen) {
                selectedFriendIndex = messageList.getSelectedIndex();
                friendId = messageStore.getFriendId(selectedFriendIndex);
                // The store's refresh stays stopped while a conversation is open, and Back from
                // that conversation resumes it.
                messageStore.stopRefresh();
                try {
                    // A new list holding only a Loading row is shown before the MessageChat
                    // exists. Its first fetch calls refreshConversation, which clears that row and
                    // adds the real messages.
                    conversationList = new List("To: " + friendId, List.IMPLICIT);
                    conversationList.append("Loading...", Image.createImage("/loading.png"));
                    conversationScreen = conversationList;
                    conversationScreen.setCommandListener(this);
                    conversationScreen.addCommand(backCommand);
                    conversationScreen.addCommand(newMessageCommand);
                    conversationScreen.addCommand(deleteCommand);
                    navigator.show(conversationScreen);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                synchronized (this) { // its first fetch may redraw before the assignment otherwise
                    messenger = new MessageChat(this, userId, friendId);
                }
            } else if (screen == conversationScreen) {
                System.out.println("________Screen chating");
                // Polling stops while the full message is shown, and Back from this form restarts
                // it. The row index is valid for getMessage because refreshConversation appends
                // rows in the same order as the message vectors.
                selectedMessageIndex = conversationList.getSelectedIndex();
                messenger.stopPolling();
                Form f = new Form(null);
                String fullMessage = messenger.getMessage(selectedMessageIndex);
                fullMessageField = new TextField("Full message:", fullMessage, 500, TextField.UNEDITABLE);
                f.append(fullMessageField);
                fullMessageScreen = f;
                fullMessageScreen.setCommandListener(this);
                fullMessageScreen.addCommand(backCommand);
                navigator.show(fullMessageScreen);
            }

        }
        if (command == nextCommand) {
            if (screen == loginScreen) {
                navigator.show(messagesScreen);
            }
        }
        // Back pops to the previous screen. Leaving the full message restarts this conversation's
        // polling, and leaving a conversation resumes the conversations refresh.
        if (command == backCommand) {
            navigator.back();

            if (screen == fullMessageScreen) {
                System.out.println("________Screen view full msg");
                messenger.startPolling();
            } else if (screen == conversationScreen) {
                messageStore.resumeRefresh();
            }
        }
    } // End of commandAction method

    /**
     * Builds a new conversations list on each call, with the current userId in its title, fills
     * it, pushes it and starts the store's refresh, so it is called again after login, Start and
     * Delete.
     */
    private void showMessageList() throws IOException, RecordStoreNotOpenException {
        messageList = new List("[" + userId + "] Messages", List.IMPLICIT);
        messagesScreen = messageList;
        messagesScreen.setCommandListener(this);
        messagesScreen.addCommand(backCommand);
        messagesScreen.addCommand(newFriendCommand);
        messagesScreen.addCommand(logoutCommand);
        refreshMessageList();
        navigator.show(messagesScreen);
        messageStore.startRefresh();
    }

    /**
     * Synchronized on this Main, the same lock held while the messenger field is assigned. It is
     * called from fetch threads and after sending. Rows follow the vector order with an icon
     * chosen by sender, and each icon is loaded again, so a missing image throws IOException.
     */
    public final synchronized void refreshConversation() throws IOException {
        conversationList.deleteAll();

        for (int i = 0; i < messenger.getMessageCount(); i++) {
            if (messenger.isOwnMessage(i)) {
                conversationList.append(messenger.getMessage(i), Image.createImage("/you.png"));
            } else {
                conversationList.append(messenger.getMessage(i), Image.createImage("/friend.png"));
            }
        }
    }

    /**
     * Adds one row per stored conversation in store order, so a row index is the conversation
     * index used by getFriendId and removeConversation.
     */
    public final void refreshMessageList() throws IOException, RecordStoreNotOpenException {
        messageList.deleteAll();
        for (int i = 0; i < messageStore.getConversationCount(); i++) {
            messageList.append(
                    "To: " + messageStore.getFriendId(i),
                    Image.createImage("/msg.png"));
        }
    }
}
