/*
 * Declares an empty public class with no fields or methods.
 */
package kd.isc.iscx.formplugin.res.dm;

public class TreeOpUtil {
}
