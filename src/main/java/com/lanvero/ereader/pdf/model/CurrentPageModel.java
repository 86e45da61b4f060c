/*
 * Keeps the current page index and tells the registered CurrentPageListeners when it changes.
 */
package com.lanvero.ereader.pdf.model;

import com.lanvero.ereader.pdf.event.SafeEvent;
import com.lanvero.ereader.pdf.lister.CurrentPageListener;

import java.util.ArrayList;
import java.util.List;

public class CurrentPageModel {
	private final List<Object> listeners = new ArrayList<Object>();
	private int currentPageIndex;

	public void addEventListener(Object listener) {
		listeners.add(listener);
	}

	public void setCurrentPageIndex(final int currentPageIndex) {
		// An equal index sends nothing; the index starts at 0, so a first set to page 0 notifies
		// no one.
		if (this.currentPageIndex == currentPageIndex)
			return;
		this.currentPageIndex = currentPageIndex;
		SafeEvent<CurrentPageListener> event = new SafeEvent<CurrentPageListener>() {
			@Override
			public void dispatchSafely(CurrentPageListener listener) {
				listener.currentPageChanged(currentPageIndex);
			}
		};
		for (Object listener : listeners) {
			// SafeEvent skips listeners that are not CurrentPageListeners.
			event.dispatchOn(listener);
		}
	}
}
