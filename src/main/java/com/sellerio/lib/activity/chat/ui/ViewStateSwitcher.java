package com.sellerio.lib.activity.chat.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import com.sellerio.lib.androidex.ReversibleAnimation;
import com.sellerio.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches between the PRE_INPUT and POST_INPUT sets of views. The current set shrinks and fades
 * out, then the other set grows in.
 */
class ViewStateSwitcher {

	private static class StateTransitionAnimation extends ReversibleAnimation {

		public static interface AnimationCallback {
			void onComplete();
		}

		public static interface ViewFilter {
			boolean matches(StateView stateView);
		}

	    private final List<StateView> views;
	    private final ViewFilter filter;
	    private AnimationCallback callback;
		
		private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// When a run starts, only the set it animates is visible and every other view is
				// GONE.
				for (StateView e : views) {
					View v = e.getView();
					if (filter.matches(e)) {
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After a hide run, the hidden views become GONE with alpha and scale reset to 1,
				// so a later show does not start from a shrunken state.
				if (isReversed()) {
					for (StateView e : views) {
						if (filter.matches(e)) {
							View v = e.getView();
							
							v.setVisibility(View.GONE);
							v.setAlpha(1.0f);
							v.setScaleX(1.0f);
							v.setScaleY(1.0f);
						}
					}
				}
				
				// The callback runs only when a start time was set, so the show step chains only
				// after a hide run that actually started.
				if (getStartTime() > 0 && callback != null) {
					callback.onComplete();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		};
		
		public StateTransitionAnimation(List<StateView> views, ViewFilter filter) {
			this.views = Preconditions.checkNotNull(views);
			this.filter = Preconditions.checkNotNull(filter);
			
			super.setAnimationListener(animationListener);
		}
		
		/**
		 * The listener is fixed in the constructor. Replacing it would drop the visibility
		 * handling, so this throws.
		 */
		@SuppressWarnings("deprecation")
		@Deprecated
		@Override
		public void setAnimationListener(AnimationListener listener) {
			throw new UnsupportedOperationException();
		}
		
		public void setCallback(AnimationCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void applyInterpolated(float interpolatedTime, Transformation t) {
			for (StateView e : views) {
				if (filter.matches(e)) {
					View v = e.getView();
					
					v.setAlpha(interpolatedTime);
					v.setScaleX(0.5f + interpolatedTime * 0.5f);
					v.setScaleY(0.5f + interpolatedTime * 0.5f);
				}
			}
		}
	}

	public static enum InputState {
		PRE_INPUT,
		POST_INPUT,
	}

	private class StateView {
		private final View view;
		private final InputState state;
		
		public View getView() {
			return view;
		}
		
		public InputState getState() {
			return state;
		}
		
		public StateView(View view, InputState state) {
			this.view = Preconditions.checkNotNull(view);
			this.state = Preconditions.checkNotNull(state);
		}
	}

	private final View view;
	private final List<StateView> stateViews = new ArrayList<>();
	/**
	 * The switcher starts in POST_INPUT. Adding any PRE_INPUT view switches to PRE_INPUT.
	 */
	private InputState currentState = InputState.POST_INPUT;
	
	public int countWithState(InputState state) {
		int count = 0;
		for (StateView e : stateViews) {
			if (e.getState() == state) {
				++count;
			}
		}
		return count;
	}
	
	public void addView(View view, InputState state) {
		if (state == InputState.PRE_INPUT) {
			currentState = InputState.PRE_INPUT;
		}
		
		StateView stateView = new StateView(view, state);
		stateViews.add(stateView);
		
		// Every add reapplies visibility to all views at once, without animation.
		for (StateView e : stateViews) {
			View v = e.getView();
			
			if (e.getState() == currentState) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}
	
	public void setState(final InputState state) {
		// Setting the current state again does nothing.
		if (currentState != state) {
			currentState = state;
			
			// Cancels a running switch on the container before starting the new pair.
			android.view.animation.Animation cancelable = view.getAnimation();
			if (cancelable != null) {
				cancelable.cancel();
			}
			
			final ReversibleAnimation showAnimation = new StateTransitionAnimation(stateViews, new StateTransitionAnimation.ViewFilter() {
				@Override
				public boolean matches(StateView stateView) {
					return stateView.getState() == state;
				}
			});
			showAnimation.setDuration(100);
			showAnimation.setInterpolator(new OvershootInterpolator(1.0f));
			
			StateTransitionAnimation hideAnimation = new StateTransitionAnimation(stateViews, new StateTransitionAnimation.ViewFilter() {
				@Override
				public boolean matches(StateView stateView) {
					return stateView.getState() != state;
				}
			});
			hideAnimation.setReversed(true);
			hideAnimation.setDuration(100);
			hideAnimation.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
			// The show run starts only when the hide run completes, so a full switch takes 100 +
			// 100 = 200 ms.
			hideAnimation.setCallback(new StateTransitionAnimation.AnimationCallback() {
				@Override
				public void onComplete() {
					view.startAnimation(showAnimation);
				}
			});
			
			view.startAnimation(hideAnimation);
		}
	}
	
	public ViewStateSwitcher(View view) {
		this.view = Preconditions.checkNotNull(view);
	}
}
