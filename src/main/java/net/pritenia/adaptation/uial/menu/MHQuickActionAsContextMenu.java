/*
 * Lets code written for a ContextMenu fill the QuickAction popup instead. Items reach the popup
 * only through the four-argument add that takes a CharSequence title. The count, clear and close
 * calls work on that same popup state. Every other Menu or ContextMenu method does nothing and
 * returns null, zero or false, so a caller must not chain on any returned MenuItem, SubMenu or
 * header.
 */
package net.pritenia.adaptation.uial.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.londatiga.android.QuickAction;

/**
 * The quick action popup filled like a context menu: add(groupId, itemId, order, title) adds an
 * item whose icon is the drawable resource passed as order (0: none). Only add, hasVisibleItems,
 * size, clear and close act; the other menu calls are ignored.
 */
public class MHQuickActionAsContextMenu extends QuickAction implements ContextMenu {
	/**
	 * Used only by add to turn a drawable resource id into an icon; the superclass gets the same
	 * context.
	 */
	private Context iContext;

	public MHQuickActionAsContextMenu(Context aContext) {
		super(aContext);
		iContext = aContext;
	}

	/**
	 * aGroupId is dropped and aItemId becomes the action item's id. Example: add(0, 7,
	 * R.drawable.x, "Copy") adds item 7 titled Copy with that icon; an order of 0 adds it with no
	 * icon. The result is null, so a caller that sets properties on the returned item would throw.
	 */
	public MenuItem add(int aGroupId, int aItemId, int aOrder, CharSequence aTitle) {
		Drawable lIcon = (aOrder != 0) ? iContext.getDrawable(aOrder) : null;
		addActionItem(aItemId, aTitle, lIcon);
		return null;
	}

	public boolean hasVisibleItems() {
		return getItemCount() > 0;
	}

	public int size() {
		return getItemCount();
	}

	public void clear() {
		clearActionItems();
	}

	public void close() {
		dismiss();
	}

	/**
	 * The title-only and resource-title adds create nothing, so only the CharSequence
	 * four-argument add fills the popup.
	 */
	public MenuItem add(CharSequence aTitle) {
		return null;
	}

	public MenuItem add(int aTitleRes) {
		return null;
	}

	public MenuItem add(int aGroupId, int aItemId, int aOrder, int aTitleRes) {
		return null;
	}

	public SubMenu addSubMenu(CharSequence aTitle) {
		return null;
	}

	public SubMenu addSubMenu(int aTitleRes) {
		return null;
	}

	public SubMenu addSubMenu(int aGroupId, int aItemId, int aOrder, CharSequence aTitle) {
		return null;
	}

	public SubMenu addSubMenu(int aGroupId, int aItemId, int aOrder, int aTitleRes) {
		return null;
	}

	/**
	 * Reports that no intent items were added and leaves aOutItems unchanged.
	 */
	public int addIntentOptions(int aGroupId, int aItemId, int aOrder, ComponentName aCaller,
			Intent[] aSpecifics, Intent aIntent, int aFlags, MenuItem[] aOutItems) {
		return 0;
	}

	public void removeItem(int aId) {
	}

	public void removeGroup(int aGroupId) {
	}

	public void setGroupCheckable(int aGroup, boolean aCheckable, boolean aExclusive) {
	}

	public void setGroupVisible(int aGroup, boolean aVisible) {
	}

	public void setGroupEnabled(int aGroup, boolean aEnabled) {
	}

	/**
	 * No MenuItem objects are kept, so lookups return null even for ids that were added.
	 */
	public MenuItem findItem(int aId) {
		return null;
	}

	public MenuItem getItem(int aIndex) {
		return null;
	}

	public boolean performShortcut(int aKeyCode, KeyEvent aEvent, int aFlags) {
		return false;
	}

	public boolean isShortcutKey(int aKeyCode, KeyEvent aEvent) {
		return false;
	}

	public boolean performIdentifierAction(int aId, int aFlags) {
		return false;
	}

	public void setQwertyMode(boolean aIsQwerty) {
	}

	public ContextMenu setHeaderTitle(int aTitleRes) {
		return null;
	}

	public ContextMenu setHeaderTitle(CharSequence aTitle) {
		return null;
	}

	public ContextMenu setHeaderIcon(int aIconRes) {
		return null;
	}

	public ContextMenu setHeaderIcon(Drawable aIcon) {
		return null;
	}

	public ContextMenu setHeaderView(View aView) {
		return null;
	}

	public void clearHeader() {
	}
}
