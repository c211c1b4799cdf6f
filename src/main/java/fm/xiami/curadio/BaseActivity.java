/*
 * Common base activity; it adds nothing to the support FragmentActivity it extends.
 */
package fm.xiami.curadio;

public class BaseActivity extends android.support.v4.app.FragmentActivity {
}
