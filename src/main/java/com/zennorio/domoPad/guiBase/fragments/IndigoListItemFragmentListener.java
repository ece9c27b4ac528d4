/*
 * Callbacks the host of a list fragment implements to handle directory navigation, item details
 * and immediate item actions.
 */
package com.zennorio.domoPad.guiBase.fragments;

public interface IndigoListItemFragmentListener<T> {

	public void onParentDirectorySelected();
	public void onIndigoItemDirectorySelected(T selectedItem);
	public void onIndigoItemDetailsRequested(T selectedItem);
	public void onIndigoItemImmediateActivity(T selectedItem);
	
}
