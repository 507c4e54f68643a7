/*
 * Builds and shows the activity whose class name is the screen property, looked up in this
 * package, then waits on Device until its list has rows. It lays the window out and draws it into
 * a bitmap, so the PNG shows the populated list.
 */
package com.zallerel.republik;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would, in Robolectric: opens a screen, lets its services answer,
 * draws it to target/NAME.png and prints its title and list rows. Not a test (the name keeps it
 * out of `mvn test`); run it with
 * <pre>mvn -B -q test -Dtest=Start [-Dscreen=Audio420002]</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Audio419936");
		Device device = new Device();
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Activity screen = Robolectric.buildActivity(Class.forName(Start.class.getPackage().getName() + "." + name)
				.asSubclass(Activity.class)).setup().visible().get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		device.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		View root = screen.getWindow().getDecorView();
		// 720 by 1280 pixels is the configured 360dp by 640dp at xhdpi's scale of two.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(screen.getTitle());
		// Only the rows the recycler has attached and laid out are printed, not every adapter
		// item.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Every row must hold TextViews with ids title and description, or this throws.
			System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.description)).getText());
		}
		System.out.println("wrote target/" + name + ".png");
		device.close();
	}
}
