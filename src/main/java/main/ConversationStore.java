/*
 * Keeps the logged-in user's conversations as two parallel Vectors, friend IDs and their record
 * IDs, with index i in one matching index i in the other. Each conversation is also saved as a
 * UTF-8 "userId/friendId" record in a record store that all users share. login rebuilds both lists
 * from that store, and addConversation and removeConversation change the store and both lists
 * together. A timer from startRefresh calls the owner's refreshMessageList every Timing.period ms
 * until stopRefresh cancels it.
 */
package main;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The conversations (friend IDs, in the order added) of the logged-in user. Every
 * user's conversations are kept in one record store, a record "userId/friendId" each:
 * sanitize() leaves no "/" in an ID.
 */
public class ConversationStore {

    private static final String STORE_NAME = "Conversations";
    private static final String SEPARATOR = "/";

    private Main owner;
    private String userId;
    private RecordStore records;
    /**
     * Read by index through getFriendId; removeConversation uses the same index for recordIds.
     */
    private Vector friendIds = new Vector();
    private Vector recordIds = new Vector(); // the record of each conversation
    private Timer timer;

    public ConversationStore(Main owner, String userId) {
        this.owner = owner;
        try {
            records = RecordStore.openRecordStore(STORE_NAME, true);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        login(userId);
    }

    public void login(String userId) {
        this.userId = userId;
        // Emptying the lists first stops a second login from appending to the previous user's
        // conversations.
        clear();
        try {
            // Record IDs start at 1 and getNextRecordID is one past the last ID ever issued, so
            // the loop visits deleted IDs too. For example, after adding 1, 2 and 3 and deleting
            // 2, the next ID is 4, so the loop reads 1 and 3 and skips 2 through the catch.
            for (int id = 1; id < records.getNextRecordID(); id++) {
                try {
                    Vector fields = MessageChat.split(new String(records.getRecord(id), "UTF-8"), SEPARATOR);
                    // Other users' records stay in the store but are left out of the lists.
                    if (fields.elementAt(0).equals(userId)) {
                        friendIds.addElement(fields.elementAt(1));
                        recordIds.addElement(new Integer(id));
                    }
                } catch (InvalidRecordIDException removed) {
                    // a deleted conversation
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    public void addConversation(String friendId) {
        try {
            byte[] data = (userId + SEPARATOR + friendId).getBytes("UTF-8");
            // addRecord runs before either Vector changes, so if it throws, neither list grows and
            // they stay parallel.
            recordIds.addElement(new Integer(records.addRecord(data, 0, data.length)));
            friendIds.addElement(friendId);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    public void removeConversation(int index) {
        try {
            // The record is deleted before the lists change, so a failed delete leaves both lists
            // as they were.
            records.deleteRecord(((Integer) recordIds.elementAt(index)).intValue());
            recordIds.removeElementAt(index);
            friendIds.removeElementAt(index);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    public String getFriendId(int index) {
        return (String) friendIds.elementAt(index);
    }

    public int getConversationCount() {
        return friendIds.size();
    }

    /** Forgets the loaded conversations; the saved ones stay for the user's next login. */
    public void clear() {
        recordIds.removeAllElements();
        friendIds.removeAllElements();
    }

    public void startRefresh() {
        // A cancelled Timer can't be scheduled again, so each start cancels any old timer and
        // builds a new one.
        stopRefresh();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    owner.refreshMessageList();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                }
            }
        }, Timing.period, Timing.period);
    }

    public void stopRefresh() {
        if (timer != null) {
            // The field keeps the cancelled timer, and calling cancel again on it has no effect.
            timer.cancel();
        }
    }

    public void resumeRefresh() {
        // Resuming builds a fresh timer through startRefresh, because the cancelled one can't be
        // reused.
        startRefresh();
    }
}
