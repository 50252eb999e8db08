/*
 * Holds a single title string, readable through the public field or the getter.
 */
package eu.ralvara.common.model;

public class Document {

    public String mTitle;

    public Document(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

}
