/*
 * Outcome of a command, whose name JsonProcessor writes as the response status.
 */
package pl.galmelix.szafirhost;

public enum SzafirCmdStatus {
	OK, ERROR;
}
