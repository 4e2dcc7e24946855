/*
 * Timer task that starts a new fetch thread on each tick.
 */
package main;

import java.util.TimerTask;

final class PollTask extends TimerTask {

    private MessageChat owner;

    PollTask(MessageChat chat) {
        this.owner = chat;
    }

    public final void run() {
        owner.startChecking();
    }
}
