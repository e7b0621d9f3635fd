// Stand-in for the host platform (kd.bos), which cannot be had here: a log, written to standard error.
package kd.bos.logging;

public class Log {

    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void warn(String message, Throwable t) {
        System.err.println("WARN " + name + ": " + message);
        t.printStackTrace();
    }
}
