/*
 * A base fragment that stores its host when the host is a GeekActivity, and that inflates its
 * layout and fills its FindViewById fields in one call.
 */
package com.alranex.android.geek;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base fragment: mActivity is the hosting GeekActivity, and setContentView inflates the layout
 * and fills the {@link com.alranex.android.geek.view.FindViewById} fields.
 */
public class GeekFragment extends Fragment {
    protected GeekActivity mActivity;
    protected LayoutInflater mInflater;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host is some other activity, mActivity stays null.
        if (context instanceof GeekActivity) {
            mActivity = (GeekActivity) context;
        }
    }

    /**
     * Takes the inflater and container that onCreateView receives, and returns the inflated view
     * after its annotated fields are filled. Only fields declared below GeekFragment are scanned.
     */
    public View setContentView(LayoutInflater inflater, int layoutResID, ViewGroup container, boolean attachToRoot) {
        mInflater = inflater;
        View view = inflater.inflate(layoutResID, container, attachToRoot);
        GeekActivity.inject(this, GeekFragment.class, view);
        return view;
    }
}
