package selvetro.group.hftransit.managers;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

/**
 * Shows, hides and slides the views of the screens.
 */
public class AnimeManager {
	private static final long SLIDE_DURATION = 300;
	private Context mContext;

	public AnimeManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Hides the old view and shows the new one, fading it in.
	 */
	public void replaceView(View oldView, View newView) {
		oldView.setVisibility(View.GONE);
		appearView(newView);
	}

	/**
	 * Shows the view, sliding it between the given offsets (in pixels).
	 */
	public void slideViewIn(View view, int fromX, int toX, int fromY, int toY) {
		Animation slide = new TranslateAnimation(fromX, toX, fromY, toY);
		slide.setDuration(SLIDE_DURATION);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(slide);
	}

	/**
	 * Slides the view between the given offsets (in pixels); it is GONE when the slide ends.
	 */
	public void slideViewOut(final View view, int fromX, int toX, int fromY, int toY) {
		Animation slide = new TranslateAnimation(fromX, toX, fromY, toY);
		slide.setDuration(SLIDE_DURATION);
		slide.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(slide);
	}

	/**
	 * Shows the view, fading it in.
	 */
	public void appearView(View view) {
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(mContext,
				android.R.anim.fade_in));
	}
}
