package cn.brivovia.game1.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.brivovia.gamemanager.ui.RecyclingBitmapDrawable;

/**
 * Tells RecyclingBitmapDrawable instances whether they are shown, so their bitmaps can be released
 * when no longer displayed.
 */
public class RecyclingImageView extends ImageView {
    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        // This has been detached from Window, so clear the drawable
        setImageDrawable(null);
        // The drawable is cleared before detaching, so its displayed flag is dropped even if the
        // view is never reused.
        super.onDetachedFromWindow();
    }

    /**
     * @see android.widget.ImageView#setImageDrawable(android.graphics.drawable.Drawable)
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        // Keep hold of previous Drawable
        final Drawable previousDrawable = getDrawable();
        // Skipping the same drawable avoids marking it displayed and then not displayed, which
        // would leave it marked as hidden.
        if (previousDrawable == drawable) {
            return;
        }

        // Call super to set new Drawable
        super.setImageDrawable(drawable);
        // Notify new Drawable that it is being displayed
        setRecycling(drawable, true);

        // Notify old Drawable so it is no longer being displayed
        setRecycling(previousDrawable, false);
    }

    /**
     * @see android.view.View#setBackgroundDrawable(android.graphics.drawable.Drawable)
     */
    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        // Keep hold of previous Drawable
        final Drawable previousDrawable = getBackground();
        // Same identity guard as setImageDrawable, for the background.
        if (previousDrawable == drawable) {
            return;
        }

        // Call super to set new Drawable
        super.setBackgroundDrawable(drawable);
        // Notify new Drawable that it is being displayed
        setRecycling(drawable, true);

        // Notify old Drawable so it is no longer being displayed
        setRecycling(previousDrawable, false);
    }
    
    
	@Override
	public void setBackground(Drawable background) {
		// Below Jelly Bean this override does nothing, so the background is not set at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Keep hold of previous Drawable
			final Drawable previousDrawable = getBackground();

			// Call super to set new Drawable
			super.setBackground(background);
			// Notify new Drawable that it is being displayed
			setRecycling(background, true);

			// Notify old Drawable so it is no longer being displayed
			setRecycling(previousDrawable, false);
		}
	}

    /**
     * Notifies the drawable that it's displayed state has changed.
     *
     * @param drawable
     * @param isDisplayed
     */
    private static void setRecycling(Drawable drawable, boolean isDisplayed) {
        // Layer drawables are walked recursively so nested recycling drawables are flagged too.
        if (drawable instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) drawable).setDisplayed(isDisplayed);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            int count = layerDrawable.getNumberOfLayers();
            for (int i=0; i<count; i++) {
                setRecycling(layerDrawable.getDrawable(i), isDisplayed);
            }
        }
    }

}
