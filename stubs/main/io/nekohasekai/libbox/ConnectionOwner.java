// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves): the owner of a connection, as the platform finds it.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    private int userId;
    private String userName;
    private StringIterator androidPackageNames;

    public void setUserId(int value) { userId = value; }
    public void setUserName(String value) { userName = value; }
    public void setAndroidPackageNames(StringIterator value) { androidPackageNames = value; }

    public int getUserId() { return userId; }
    public String getUserName() { return userName; }
    public StringIterator getAndroidPackageNames() { return androidPackageNames; }
}
