// Stand-in for the host platform (kd.bos), which cannot be had here: the text as written, formatted with the args when any are passed.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length > 0 ? String.format(text, args) : text;
    }
}
