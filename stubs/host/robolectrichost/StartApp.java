/*
 * The app's start on this machine (stubs/, see README): Android is played by Robolectric. Launches
 * MainActivity on a device with Play services, waits for its detection data download (the API
 * stand-in, or the offline fallback), then prints what the screen shows and saves it as
 * target/start-screen.png. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package robolectrichost;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivetec.fakenewsapp.MainActivity;
import com.mivetec.fakenewsapp.R;
import com.mivetec.fakenewsapp.api.Category;
import com.mivetec.fakenewsapp.misc.DetectionData;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View progressBar = activity.findViewById(R.id.progressBar);
        long deadline = System.currentTimeMillis() + 30_000;
        while (progressBar.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== MainActivity started ==");
        System.out.println("progress bar: " + (progressBar.getVisibility() == View.VISIBLE ? "shown" : "gone"));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("detection data ready: " + DetectionData.isDataDownloaded());
        if (DetectionData.getCategories() != null) {
            for (Category category : DetectionData.getCategories()) {
                System.out.println("  category " + category.getId() + " " + category.getName()
                        + (category.getRegex() == null ? " (expressions: " + DetectionData.getExpressionsForCategory(category.getId()).size() + ")" : " (regex)"));
            }
        }
        System.out.println("screen texts:");
        printTexts(activity.getWindow().getDecorView());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            System.out.println("no screenshot: " + e);
        }
        System.out.println("screenshot: target/start-screen.png");
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
