// Stands in for the third-party QuickAction popup: a small PopupWindow written from its callers.
package com.londatiga.android;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A row of buttons (icon over title) shown above, or else below, a rectangle of an anchor view.
 */
public class QuickAction {
	public interface OnActionItemClickListener {
		void onActionItemSelected(QuickAction source, int pos, int actionId);
	}

	private final Context iContext;
	private final LinearLayout iTrack;
	private final PopupWindow iWindow;
	private OnActionItemClickListener iListener;

	public QuickAction(Context aContext) {
		iContext = aContext;
		iTrack = new LinearLayout(aContext);
		iTrack.setOrientation(LinearLayout.HORIZONTAL);
		iWindow = new PopupWindow(iTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// a background lets a touch outside dismiss the popup
		iWindow.setBackgroundDrawable(new ColorDrawable(0xfff0f0f0));
		iWindow.setOutsideTouchable(true);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener aListener) {
		iListener = aListener;
	}

	public void addActionItem(final int aActionId, CharSequence aTitle, Drawable aIcon) {
		final int lPos = iTrack.getChildCount();
		Button lButton = new Button(iContext);
		lButton.setText(aTitle);
		lButton.setCompoundDrawablesWithIntrinsicBounds(null, aIcon, null, null);
		lButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View aView) {
				if (iListener != null) {
					iListener.onActionItemSelected(QuickAction.this, lPos, aActionId);
				}
				dismiss();
			}
		});
		iTrack.addView(lButton);
	}

	public int getItemCount() {
		return iTrack.getChildCount();
	}

	public void clearActionItems() {
		iTrack.removeAllViews();
	}

	/**
	 * aAnchorRect is in aAnchor's coordinates. aStyle is accepted for the callers; there is one look.
	 */
	public void show(Rect aAnchorRect, View aAnchor, int aStyle) {
		int[] lLoc = new int[2];
		aAnchor.getLocationOnScreen(lLoc);
		iTrack.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int lY = lLoc[1] + aAnchorRect.top - iTrack.getMeasuredHeight();
		if (lY < lLoc[1]) {
			lY = lLoc[1] + aAnchorRect.bottom;
		}
		iWindow.showAtLocation(aAnchor, Gravity.NO_GRAVITY, lLoc[0] + aAnchorRect.left, lY);
	}

	public void dismiss() {
		iWindow.dismiss();
	}

	public boolean isVisible() {
		return iWindow.isShowing();
	}
}
