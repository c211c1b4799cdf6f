/*
 * Checked exception naming a URL argument that was not found; the message is built when requested.
 */
package fm.xiami.curadio.exception;

public class URLArgNotFoundException extends Exception {

	public URLArgNotFoundException(String argName) {
		this.argName = argName;
	}
	private static final long serialVersionUID = 8713597989515570472L;
	String argName;
	@Override
	public String getMessage() {
		return "arg [" + argName + "] not found!";
	}
}
