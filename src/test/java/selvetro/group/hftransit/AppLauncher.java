package selvetro.group.hftransit;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import device.Device;

/**
 * The app's start here (README: mvn test -Dtest=AppLauncher): sets up the device, starts the
 * launcher screen against the stand-in server, waits for the download and the lists, prints the
 * screen's texts and writes its picture to target/screens/MyRoutesActivity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Device.setUp(true);
		ActivityController<MyRoutesActivity> controller = Robolectric.buildActivity(MyRoutesActivity.class).setup();
		MyRoutesActivity activity = controller.get();
		View list = activity.findViewById(R.id.exp_list_routes);
		long end = System.currentTimeMillis() + 60000;
		long listedAt = 0;
		while (System.currentTimeMillis() < end && !activity.isFinishing() && (listedAt == 0 || System.currentTimeMillis() < listedAt + 4000)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (listedAt == 0 && list.getVisibility() == View.VISIBLE)
				listedAt = System.currentTimeMillis();
			Thread.sleep(100);
		}
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/MyRoutesActivity.png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen picture: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
