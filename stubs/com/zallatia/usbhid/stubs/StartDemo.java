/*
 * The start: launches the demo app as a phone would, under Robolectric as the Android host,
 * with external storage mounted and a SecureMag reader stand-in (0x2010) plugged in with
 * permission, then prints what the screen shows and the last toast.
 * Plain `mvn test` skips it; `mvn test -Dtest=StartDemo` runs it.
 */
package com.zallatia.usbhid.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.zallatia.usbhid.securemag.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartDemo
{
	@Test
	public void start() throws Exception
	{
		CardReader.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CardReader.plug(RuntimeEnvironment.getApplication(), 0x2010, true);
		Activity activity = launch().get();
		System.out.println(screen(activity));
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** Starts the manifest's launcher activity. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException
	{
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
		// Robolectric's paused main looper runs posted work only when it is idled here, unlike a
		// device, whose looper runs on its own.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	public static String screen(Activity activity)
	{
		return "Status: " + text(activity, R.id.status_text)
				+ "\nInfo: " + text(activity, R.id.text_area_top)
				+ "\nDetail: " + text(activity, R.id.text_area_bottom)
				+ "\nSwipe Card button enabled: " + activity.findViewById(R.id.btn_swipeCard).isEnabled()
				+ "\nCommand button enabled: " + activity.findViewById(R.id.btn_command).isEnabled();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
