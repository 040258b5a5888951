// Stand-in for the libbox core (the sing-box gomobile library, which no registry serves): the options of Libbox.setup.
package io.nekohasekai.libbox;

/**
 * Only workingPath is ever read here; the other settings have no effect, unlike in the library.
 */
public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    boolean fixAndroidStack;
    long logMaxLines;
    boolean debug;
    String crashReportSource;
    boolean oomKillerEnabled;
    boolean oomKillerDisabled;

    public void setBasePath(String value) { basePath = value; }
    public void setWorkingPath(String value) { workingPath = value; }
    public void setTempPath(String value) { tempPath = value; }
    public void setFixAndroidStack(boolean value) { fixAndroidStack = value; }
    public void setLogMaxLines(long value) { logMaxLines = value; }
    public void setDebug(boolean value) { debug = value; }
    public void setCrashReportSource(String value) { crashReportSource = value; }
    public void setOomKillerEnabled(boolean value) { oomKillerEnabled = value; }
    public void setOomKillerDisabled(boolean value) { oomKillerDisabled = value; }
}
