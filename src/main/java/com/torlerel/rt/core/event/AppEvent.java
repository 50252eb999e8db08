/*
 * Holds one application event: a service, element and event name plus optional data, all fixed at
 * construction. Equality and hash code cover all four fields and treat null as a value of its own,
 * clone copies the data through the data's own clone, and toString joins the names with slashes.
 */
package com.torlerel.rt.core.event;

import com.torlerel.rt.core.fvdata.IFvData;

public final class AppEvent implements Cloneable {

    public final String mService;
    public final String mElement;
    public final String mEvent;
    public final IFvData mData;


    /**
     * References are stored as given; any of them may be null, and equals, hashCode, clone and
     * toString each check their field for null before use.
     */
    public AppEvent(String service, String element, String event, IFvData content) {
        mService = service;
        mElement = element;
        mEvent = event;
        mData = content;
    }
    
    @Override
    public Object clone() {
		// Deep copy of the data via its own clone. An event without data is copied with null
		// data.
		return new AppEvent(mService, mElement, mEvent, mData != null ? (IFvData) mData.clone() : null);
	}


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppEvent appEvent = (AppEvent) o;

        if (mService != null ? !mService.equals(appEvent.mService) : appEvent.mService != null) return false;
        if (mElement != null ? !mElement.equals(appEvent.mElement) : appEvent.mElement != null) return false;
        if (mEvent != null ? !mEvent.equals(appEvent.mEvent) : appEvent.mEvent != null) return false;
        return !(mData != null ? !mData.equals(appEvent.mData) : appEvent.mData != null);

    }

    @Override
    public int hashCode() {

        // Each field is folded in with the factor 31, a null field adding 0, so an event whose
        // fields are all null hashes to 0.
        int result = mService != null ? mService.hashCode() : 0;
        result = 31 * result + (mElement != null ? mElement.hashCode() : 0);
        result = 31 * result + (mEvent != null ? mEvent.hashCode() : 0);
        result = 31 * result + (mData != null ? mData.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);
        sb.append(mService);
        sb.append("/");
        sb.append(mElement);
        sb.append("/");
        sb.append(mEvent);

        if(mData != null) {
            sb.append(" [");
            sb.append(mData.toString());
            sb.append("]");
        }

        return sb.toString();
    }
}
