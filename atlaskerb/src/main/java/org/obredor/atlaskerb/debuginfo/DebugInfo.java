/*
 * A part of the plug-in that adds its state to the diagnostic JSON dump.
 */
package org.obredor.atlaskerb.debuginfo;

import org.json.JSONObject;

public interface DebugInfo {

    JSONObject asJson();
}
