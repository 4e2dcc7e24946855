package main;

import java.util.TimerTask;

final class PollTask extends TimerTask {

    private MessageChat owner;

    PollTask(MessageChat mu) {
        this.owner = mu;
    }

    public final void run() {
        owner.startChecking();
    }
}
