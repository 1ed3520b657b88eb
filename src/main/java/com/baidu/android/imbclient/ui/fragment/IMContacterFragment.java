/*
 * Hosts the contacts list inside a frame it creates itself and forwards activity results to it.
 * The list fragment is built once per instance and added when the activity is ready.
 */
package com.baidu.android.imbclient.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Contacts tab of IMMainActivity: a frame that hosts ContactsFragment. The support library in use
 * has no child fragment manager, so ContactsFragment goes into this frame through the activity's
 * fragment manager, and leaves it when this fragment's view goes.
 */
public class IMContacterFragment extends Fragment {

    private ContactsFragment mContactsFragment;
    private FrameLayout mContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here, not in onCreateView, so the same list instance is re-added whenever
        // the view is rebuilt.
        mContactsFragment = new ContactsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = new FrameLayout(getActivity());
        // A generated id keeps this frame apart from other views, so the transaction lands in this
        // frame.
        mContainer.setId(View.generateViewId());
        return mContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // this frame is in the activity's view tree by now, so the activity's manager finds it
        getFragmentManager().beginTransaction().add(mContainer.getId(), mContactsFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        // when the activity goes, its manager takes ContactsFragment down itself
        if (isDetached() || isRemoving()) {
            // Removing it here lets the same instance be added again in onActivityCreated, where
            // adding an already-added fragment would throw; state loss is allowed so this still
            // runs after state is saved.
            getFragmentManager().beginTransaction().remove(mContactsFragment).commitAllowingStateLoss();
        }
        super.onDestroyView();
    }

    public Fragment getContactFragment() {
        return mContactsFragment;
    }

    /**
     * The contacts list has no sideways gesture of its own, so the menu may always follow a
     * full-screen swipe.
     */
    public boolean isMenuResideable() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mContactsFragment.onActivityResult(requestCode, resultCode, data);
    }
}
