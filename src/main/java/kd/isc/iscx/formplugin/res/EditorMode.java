package kd.isc.iscx.formplugin.res;

/**
 * How a resource editor is opened: to edit the resource, or to extend it.
 */
public enum EditorMode {
    EDIT, EXTENDS
}
