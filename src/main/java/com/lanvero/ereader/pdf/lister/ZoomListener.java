/*
 * Callbacks for a zoom change, given the new and old zoom, and for committing a zoom;
 * CommitZoomEvent calls commitZoom on the listener it is dispatched to.
 */
package com.lanvero.ereader.pdf.lister;

import com.lanvero.ereader.pdf.event.SafeEvent;

public interface ZoomListener {
    public void zoomChanged(float newZoom, float oldZoom);
    public void commitZoom();

    public static class CommitZoomEvent extends SafeEvent<ZoomListener> {
        @Override
        public void dispatchSafely(ZoomListener listener) {
            listener.commitZoom();
        }
    }
}
