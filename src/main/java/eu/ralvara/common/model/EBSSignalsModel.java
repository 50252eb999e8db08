/*
 * Model class with no state; calling init() has no effect.
 */
package eu.ralvara.common.model;

public class EBSSignalsModel {

    public void init(){
    }
}
