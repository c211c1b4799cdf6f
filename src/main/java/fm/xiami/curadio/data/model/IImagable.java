/*
 * Contract for models with a cover URL, image file name and name.
 */
package fm.xiami.curadio.data.model;

public abstract class IImagable {

	abstract public String getCoverUrl(int networkType);
	abstract public String getImageFileName();
	abstract public String getName();
}
