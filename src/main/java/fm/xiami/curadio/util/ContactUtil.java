/*
 * Looks up the phone numbers of one picked contact through the contacts content provider.
 */
package fm.xiami.curadio.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactUtil {
	
	/**
	 * 获取所选联系人的电话号码游标(Phone.NUMBER)，没有号码时返回null
	 * 
	 * @param context
	 * @param contact 指向所选联系人的游标
	 * @return
	 */
	public static Cursor getContactPhoneCursor(Context context, Cursor contact) {
		// The contact cursor must already be positioned on a row and must include the _ID column.
		String id = contact.getString(contact.getColumnIndex(ContactsContract.Contacts._ID));
		Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.NUMBER }, Phone.CONTACT_ID + "=?", new String[] { id }, null);
		// An empty cursor is closed here and null is returned. A non-empty one is returned open,
		// and the caller must close it; a null query result is returned as null.
		if (phones != null && phones.getCount() == 0) {
			phones.close();
			return null;
		}
		return phones;
	}
}
