/*
 * Event that calls toggleZoomControls on the BringUpZoomControlsListener it is dispatched to.
 */
package com.lanvero.ereader.pdf.event;

import com.lanvero.ereader.pdf.lister.BringUpZoomControlsListener;

public class BringUpZoomControlsEvent extends SafeEvent<BringUpZoomControlsListener> {

    @Override
    public void dispatchSafely(BringUpZoomControlsListener listener) {
        listener.toggleZoomControls();
    }
}
