/*
 * Holds one public constant named serialVersionUID, set to 9.
 */
package eu.ralvara.common;

public class Constants {
	public static final long serialVersionUID = 9L;

}
