// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves): a notification that the core asks the platform to show.
package io.nekohasekai.libbox;

public final class Notification {
    private final String identifier;
    private final String title;
    private final String body;

    public Notification(String identifier, String title, String body) {
        this.identifier = identifier;
        this.title = title;
        this.body = body;
    }

    public String getIdentifier() { return identifier; }
    public String getTitle() { return title; }
    public String getBody() { return body; }
}
