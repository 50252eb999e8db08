/*
 * Declares an empty final class with no fields or methods here.
 */
package eu.ralvara.common.model.gwprodiagnostics;

public final /* synthetic */ class CAN2Diagnostics$$ExternalSyntheticBackport0 {
}
