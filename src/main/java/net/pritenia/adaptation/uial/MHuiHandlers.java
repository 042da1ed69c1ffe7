package net.pritenia.adaptation.uial;

import android.graphics.RectF;
import android.view.ActionMode;
import android.view.Menu;

public class MHuiHandlers {
	/**
	 * Selection menus of a web view: the quick action popup and the action bar.
	 */
	public interface MHQuickActionMenuIntf {
		void createQuickActionMenu(RectF aRectOfInterrest);

		void onSelectActionMenu(int aId);

		boolean dismissQuickActionMenu();

		/**
		 * When this is false, the web view keeps the platform's own action mode menu and adds no
		 * bar.
		 */
		boolean canCreateActionMenuBar();

		void createQuickActionMenuBar(ActionMode aMode, Menu aMenu);

		void dismissQuickActionMenuBar(ActionMode aMode);
	}
}
