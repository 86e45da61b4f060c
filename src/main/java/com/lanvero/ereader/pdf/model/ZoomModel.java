package com.lanvero.ereader.pdf.model;

import com.lanvero.ereader.pdf.event.Event;
import com.lanvero.ereader.pdf.event.SafeEvent;
import com.lanvero.ereader.pdf.lister.ZoomListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Zoom of the page view, 1.0 = the page fits the view's width. Tells its listeners of every
 * change and of each commit.
 */
public class ZoomModel {
	private final List<Object> listeners = new ArrayList<Object>();
	private float zoom = 1.0f;

	public void addEventListener(Object listener) {
		listeners.add(listener);
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(final float zoom) {
		if (this.zoom == zoom)
			return;
		final float oldZoom = this.zoom;
		this.zoom = zoom;
		dispatch(new SafeEvent<ZoomListener>() {
			@Override
			public void dispatchSafely(ZoomListener listener) {
				listener.zoomChanged(zoom, oldZoom);
			}
		});
	}

	public void commit() {
		dispatch(new ZoomListener.CommitZoomEvent());
	}

	private void dispatch(Event<?> event) {
		for (Object listener : listeners) {
			event.dispatchOn(listener);
		}
	}
}
