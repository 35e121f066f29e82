/*
 * Each added ActionItem becomes a radio button in a vertical track inside a PopupWindow. The item
 * list and the radio-button list grow in step, so an index names the same choice in both. show
 * measures the content and places it below or above the anchor, picking the arrow and the
 * animation to match. A click reports the item's position and action id, then dismisses the
 * pop-up.
 */
package com.welletor.popupview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.welletor.pano_library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A pop-up list of action items, one radio button each, shown under its anchor or, where there is
 * no room below, over it. A click reports the item and dismisses the pop-up.
 */
public class QuickAction {

	/**
	 * Unknown values fall back to the centre animations in animationStyle.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context mContext;
	private PopupWindow mWindow;
	private View mRootView;
	private ViewGroup mTrack;
	/**
	 * Parallel to mListRadioButtons: index i in one list matches index i in the other, since items
	 * are only appended.
	 */
	private List<ActionItem> mListActionItems = new ArrayList<ActionItem>();
	private List<RadioButton> mListRadioButtons = new ArrayList<RadioButton>();
	private OnActionItemClickListener mListener;
	private int mAnimStyle = ANIM_GROW_FROM_CENTER;

	public QuickAction(Context context) {
		mContext = context;
		mRootView = LayoutInflater.from(context).inflate(R.layout.popup_vertical, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A fully transparent background lets the inflated layout draw all of the pop-up.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setTouchable(true);
		// Focusable and outside-touchable, so a touch outside the pop-up dismisses it.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void addActionItem(ActionItem action) {
		mListActionItems.add(action);
		// Inflated with the track as parent only for its layout params; the view is attached later
		// by addView.
		View container = LayoutInflater.from(mContext).inflate(R.layout.action_item_vertical, mTrack, false);
		RadioButton radio = (RadioButton) container.findViewById(R.id.iv_radio);
		radio.setText(action.getTitle());
		// The checked state is copied once; a later setSelected on the item does not update the
		// button.
		radio.setChecked(action.isSelected());
		if (action.getIcon() != null)
			radio.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		mListRadioButtons.add(radio);
		// The position is fixed when the item is added; for example, the third item always reports
		// 2.
		final int pos = mListActionItems.size() - 1;
		final int actionId = action.getActionId();
		radio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onItemClick(QuickAction.this, pos, actionId);
				// The pop-up is dismissed even when no listener is set.
				mWindow.dismiss();
			}
		});
		mTrack.addView(container);
	}

	public ActionItem getActionItem(int index) {
		return mListActionItems.get(index);
	}

	public List<ActionItem> getListActionItems() {
		// Returns the live list; adding to it directly creates no radio button.
		return mListActionItems;
	}

	public List<RadioButton> getListRadioButtons() {
		return mListRadioButtons;
	}

	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The measured height decides the placement and, when above, the offset.
		int rootHeight = mRootView.getMeasuredHeight();
		int screenHeight = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getHeight();
		// Example: anchor bottom 1700, pop-up height 300 and screen height 1920 give 2000 > 1920,
		// so the pop-up opens above at y = anchor top - 300.
		boolean onTop = anchorRect.bottom + rootHeight > screenHeight;
		// INVISIBLE rather than GONE, so the hidden arrow still takes its space.
		mRootView.findViewById(R.id.arrow_up).setVisibility(onTop ? View.INVISIBLE : View.VISIBLE);
		mRootView.findViewById(R.id.arrow_down).setVisibility(onTop ? View.VISIBLE : View.INVISIBLE);
		mWindow.setAnimationStyle(animationStyle(onTop));
		int y = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;
		// The x position is the anchor's left edge; only the vertical placement adapts to the
		// screen.
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, anchorRect.left, y);
	}

	/**
	 * Each style has one animation for opening upward and one for opening downward.
	 */
	private int animationStyle(boolean onTop) {
		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			return onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
		case ANIM_GROW_FROM_RIGHT:
			return onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
		case ANIM_REFLECT:
			return onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect;
		default:
			return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
		}
	}
}
