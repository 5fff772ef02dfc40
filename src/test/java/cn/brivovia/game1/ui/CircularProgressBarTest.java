/*
 * Inflates the game-item layout under Robolectric with a plain Application and checks that the
 * CircularProgressBar in it took its colours, text size, bold typeface and arc stroke width from
 * the layout's attributes. The view's paints are private, so a reflective helper reads each one by
 * field name, and each assertion compares one paint setting with the app's resources.
 */
package cn.brivovia.game1.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.brivovia.game1.R;

/** The app's manifest, resource table and fixed attr ids reach a custom view inflated from a layout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CircularProgressBarTest {

    /**
     * Reads a private Paint field of CircularProgressBar by its name; if the field is renamed,
     * getDeclaredField throws NoSuchFieldException and the test fails instead of passing.
     */
    private static Paint paint(View view, String name) throws Exception {
        java.lang.reflect.Field field = CircularProgressBar.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Paint) field.get(view);
    }

    @Test
    public void gameItemLayoutAppliesItsAttributes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        View item = LayoutInflater.from(app).inflate(R.layout.main_my_games_all_games_item, null);
        CircularProgressBar bar = (CircularProgressBar) item.findViewById(R.id.pbDownloadProgress);

        assertEquals(app.getResources().getColor(R.color.light_gray6), paint(bar, "circlePaint").getColor());
        assertEquals(app.getResources().getColor(R.color.tab_orange), paint(bar, "arcPaint").getColor());
        assertEquals(app.getResources().getColor(R.color.black), paint(bar, "textPaint").getColor());
        // getDimensionPixelSize returns a rounded int while getTextSize is a float, so a 0.5 px
        // tolerance lets the two match.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.main_my_games_item_text_size),
                paint(bar, "textPaint").getTextSize(), 0.5f);
        assertEquals(android.graphics.Typeface.DEFAULT_BOLD, paint(bar, "textPaint").getTypeface());
        // The expected stroke is 3 dp in pixels, e.g. 6 px at density 2, allowed to differ by up
        // to 1 px.
        assertEquals(3 * app.getResources().getDisplayMetrics().density,
                paint(bar, "arcPaint").getStrokeWidth(), 1f);
    }
}
