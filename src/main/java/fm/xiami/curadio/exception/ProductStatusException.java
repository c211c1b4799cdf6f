/*
 * Checked exception that carries a status string, readable through getStatus.
 */
package fm.xiami.curadio.exception;

public class ProductStatusException extends Exception {
	private String status;
	
	public String getStatus() {
		return status;
	}

	public ProductStatusException(String status) {
		super();
		this.status = status;
	}

	private static final long serialVersionUID = 379656717003504651L;
}
