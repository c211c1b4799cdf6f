/*
 * Checked exception signalling that no network connection is active.
 */
package fm.xiami.curadio.exception;

public class NoActiveNetworkException extends Exception {
	private static final long serialVersionUID = 1978714563473507007L;
}
