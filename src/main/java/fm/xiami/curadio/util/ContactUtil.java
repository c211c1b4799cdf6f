package fm.xiami.curadio.util;

import android.content.Context;
import android.database.Cursor;

public class ContactUtil {
	public static Cursor getContactPhoneCursor(Context context, Cursor contact) { return null; }
}
