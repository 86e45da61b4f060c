/*
 * Callback that receives requests to toggle the zoom controls.
 */
package com.lanvero.ereader.pdf.lister;

public interface BringUpZoomControlsListener {
    void toggleZoomControls();
}
