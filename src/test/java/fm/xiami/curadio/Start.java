package fm.xiami.curadio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import fm.xiami.curadio.activity.InitActivity;
import fm.xiami.curadio.activity.WizardsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Starts the app as the launcher would, with Robolectric as the host and the stand-in server,
 * and follows it from screen to screen, printing what each one shows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class Start {
	@Test
	public void start() throws Exception {
		Phone.boot();
		Activity screen = Robolectric.buildActivity(InitActivity.class).setup().get();
		show(screen);
		// The start screen routes by itself; the wizard waits for its start button.
		while (screen instanceof InitActivity || screen instanceof WizardsActivity) {
			if (screen instanceof WizardsActivity) {
				ViewPager pager = (ViewPager) screen.findViewById(R.id.wizard);
				for (int page = 0; page < pager.getAdapter().getCount(); page++) {
					pager.setCurrentItem(page);
					System.out.println("wizard page " + (page + 1) + " of " + pager.getAdapter().getCount());
				}
				screen.findViewById(R.id.btn_start).performClick();
			}
			final Activity current = screen;
			Phone.until(() -> shadowOf(current).peekNextStartedActivity() != null || current.isFinishing());
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next == null) {
				return;
			}
			screen = Phone.open(next);
			show(screen);
		}
	}

	static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + "\n"
				+ Phone.texts(screen.getWindow().getDecorView()));
	}
}
