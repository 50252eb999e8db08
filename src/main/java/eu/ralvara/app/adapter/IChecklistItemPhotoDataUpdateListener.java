/*
 * Callback that receives a checklist item's photos as a list of Base64 strings.
 */
package eu.ralvara.app.adapter;

import java.util.List;

public interface IChecklistItemPhotoDataUpdateListener {
    public void updatePhotoList(List<String> PhotoBase64List);
}
