/*
 * On run, requests the given URL with MessageChat.httpGet and prints the URL and the reply.
 */
package main;

final class SendTask implements Runnable {

    private String url;

    SendTask(String url) {
        this.url = url;
    }

    public final void run() {
        System.out.println("api: " + url);
        System.out.println(MessageChat.httpGet(url));
    }
}
