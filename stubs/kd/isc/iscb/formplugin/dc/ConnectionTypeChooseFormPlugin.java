// Replaces the base library (kd.isc.iscb), which cannot be had here: the form plugin base of the connection-type chooser, with no logic of
// its own.
package kd.isc.iscb.formplugin.dc;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConnectionTypeChooseFormPlugin extends AbstractFormPlugin {
}
