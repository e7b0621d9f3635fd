package kd.isc.iscx.platform.core.res.runtime.util;

public class Util {

    /**
     * The label, or the number when the label is blank.
     */
    public static String getResourceLabel(String label, String number) {
        return label == null || label.trim().isEmpty() ? number : label;
    }
}
