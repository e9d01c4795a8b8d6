/*
 * Starts activities for a result through a UI-less TKBlankFragment attached to a platform
 * FragmentManager. The fragment is looked up by a fixed tag and added only if absent, so repeated
 * helpers on the same manager reuse it. A Lazy wrapper defers that lookup until the first
 * startActivityForResult call, then caches the fragment for the helper's lifetime. The intent,
 * request code and callback are handed to the fragment's startForResult.
 */
package com.android.jalvirex.viewlibrary.imageselector.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;

import com.android.jalvirex.viewlibrary.imageselector.IRequestCallback;
import com.android.jalvirex.viewlibrary.imageselector.TKBlankFragment;

public class TKNiceBlank {
    /**
     * Both the lookup and the add use this tag, which is how an existing fragment is found again.
     */
    private static final String TAG = TKNiceBlank.class.getSimpleName();
    Lazy<TKBlankFragment> mTKNiceFragment;

    public TKNiceBlank(Activity activity) {
        mTKNiceFragment = getLazySingleton(activity.getFragmentManager());
    }

    /**
     * Before API 17 there is no child fragment manager, so the fragment's own manager is used
     * instead.
     */
    public TKNiceBlank(Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mTKNiceFragment = getLazySingleton(fragment.getFragmentManager());
        } else {
            mTKNiceFragment = getLazySingleton(fragment.getChildFragmentManager());
        }
    }

    /**
     * get is synchronized so that concurrent first calls don't both find nothing and add two
     * fragments.
     */
    private Lazy<TKBlankFragment> getLazySingleton(final FragmentManager fragmentManager) {
        return new Lazy<TKBlankFragment>() {
            private TKBlankFragment tKNiceFragment;

            @Override
            public synchronized TKBlankFragment get() {
                if (tKNiceFragment == null) {
                    tKNiceFragment = getTKBlankFragment(fragmentManager);
                }

                return tKNiceFragment;
            }
        };
    }

    private TKBlankFragment getTKBlankFragment(final FragmentManager fragmentManager) {
        TKBlankFragment tKNiceFragment = findTKNiceFragment(fragmentManager);
        boolean isNewInstance = tKNiceFragment == null;
        if (isNewInstance) {
            tKNiceFragment = new TKBlankFragment();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction.add(tKNiceFragment, TAG);
            // commitAllowingStateLoss avoids an exception when the host's state has already been
            // saved.
            fragmentTransaction.commitAllowingStateLoss();
            // Running the pending add now attaches the fragment before startForResult is called on
            // it, and lets later tag lookups find it.
            fragmentManager.executePendingTransactions();
        }

        return tKNiceFragment;
    }

    private TKBlankFragment findTKNiceFragment(final FragmentManager fragmentManager) {
        return (TKBlankFragment) fragmentManager.findFragmentByTag(TAG);
    }

    public void startActivityForResult(Intent intent, int requestCode, IRequestCallback callback) {
        mTKNiceFragment.get().startForResult(intent, requestCode, callback);
    }

    /**
     * A single-method supplier, so the fragment is resolved on first use rather than in the
     * constructor.
     */
    @FunctionalInterface
    public interface Lazy<V> {
        V get();
    }
}
