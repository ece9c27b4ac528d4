package com.zennorio.domoPad.indigoActionGroups.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.guiBase.fragments.IndigoListItemFragmentListener;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;
import com.zennorio.domoPad.indigoActionGroups.fragments.IndigoActionGroupsListFragment;

/**
 * Picker activity. Browsing works like the action group list, but picking a group returns it to
 * the caller instead of running it.
 */
public class IndigoActionGroupsSelectorDialog extends IndigoDroidActivity implements IndigoListItemFragmentListener<IndigoActionGroup> 
  {
  public static String ACTIONGROUP_SELECTED = "ActionGroupSelected";
  
  @Override
  public void onCreate(Bundle savedInstanceState)
    { 
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_indigo_actiongroups_picker);
    
    // Default return value is "cancel"
    setResult(RESULT_CANCELED);
    
    if (savedInstanceState == null)
      {
      // Create the main item list fragment
      IndigoActionGroupsListFragment mainAnchorFragment = IndigoActionGroupsListFragment.newInstance(this);
      getSupportFragmentManager()
              .beginTransaction()
              .add(R.id.indigoActionGroupsSelectorContent, mainAnchorFragment, ACTIONGROUP_SELECTOR_FRAGMENT_TAG)
              .commit();
      }
    
    }

  @Override
  public void onParentDirectorySelected()
    {
    // This is a top-level "parent" - Just pop the top level entry of stack        
    getSupportFragmentManager().popBackStack();
    }

  @Override
  public void onIndigoItemDirectorySelected(IndigoActionGroup newDirectoryItem)
    {
    // Parse out the data for the subdirectory represented by the data item
    long subdirectoryId = newDirectoryItem.getIndigoItemId();
    
    // Replace the list fragment with one for the new subdirectory
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);            
    ft.addToBackStack(null);
    // Added to the back stack above, so Back or a parent selection returns to the previous level.
    ft.replace(R.id.indigoActionGroupsSelectorContent, IndigoActionGroupsListFragment.newInstance(subdirectoryId, newDirectoryItem.getActionGroupName()));
    ft.commit();
    }

  @Override
  public void onIndigoItemDetailsRequested(IndigoActionGroup targetDataItem)
    {
    Intent resultIntent = new Intent();
    // The pick is returned as the group's JSON form under ACTIONGROUP_SELECTED, and callers read
    // it with that key.
    resultIntent.putExtra(ACTIONGROUP_SELECTED, targetDataItem.getJSONRepresentation());

    // The result must be set before finish() so it reaches the caller.
    setResult(RESULT_OK, resultIntent);
    finish();
    }

  @Override
  public void onIndigoItemImmediateActivity(IndigoActionGroup targetDataItem)
    {
    // Immediate activity returns the selected item the same way as a details request
    onIndigoItemDetailsRequested(targetDataItem);
    }

  /**
   * Same tag string as the list screen. Each activity has its own fragment manager, so the two do
   * not clash.
   */
  private final String ACTIONGROUP_SELECTOR_FRAGMENT_TAG = "ActionGroupListView";
  }
