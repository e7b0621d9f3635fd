// Stand-in for the host platform (kd.bos), which cannot be had here: makes logs.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
