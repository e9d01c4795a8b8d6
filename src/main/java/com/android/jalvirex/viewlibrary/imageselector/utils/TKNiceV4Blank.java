/*
 * Support-library counterpart of the platform helper: it attaches a UI-less TKBlankV4Fragment to a
 * support FragmentManager and forwards start-for-result requests to it. The fragment is found by
 * the class's simple-name tag or added once, then cached by a Lazy wrapper on first use. Each
 * helper instance resolves the fragment at most once, and later instances reuse the fragment
 * already attached.
 */
package com.android.jalvirex.viewlibrary.imageselector.utils;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.android.jalvirex.viewlibrary.imageselector.IRequestCallback;
import com.android.jalvirex.viewlibrary.imageselector.TKBlankV4Fragment;

public class TKNiceV4Blank {

    private static final String TAG = TKNiceV4Blank.class.getSimpleName();
    Lazy<TKBlankV4Fragment> mTKNiceFragment;

    public TKNiceV4Blank(FragmentActivity fragmentActivity) {
        mTKNiceFragment = getLazySingleton(fragmentActivity.getSupportFragmentManager());
    }

    public TKNiceV4Blank(Fragment fragment) {
        // The support library always provides child fragment managers, so no API-level check is
        // needed here.
        mTKNiceFragment = getLazySingleton(fragment.getChildFragmentManager());
    }

    private Lazy<TKBlankV4Fragment> getLazySingleton(final FragmentManager fragmentManager) {
        return new Lazy<TKBlankV4Fragment>() {
            private TKBlankV4Fragment tKNiceFragment;

            @Override
            public synchronized TKBlankV4Fragment get() {
                if (tKNiceFragment == null) {
                    tKNiceFragment = getTKBlankV4Fragment(fragmentManager);
                }

                return tKNiceFragment;
            }
        };
    }

    private TKBlankV4Fragment getTKBlankV4Fragment(final FragmentManager fragmentManager) {
        TKBlankV4Fragment tKNiceFragment = findTKNiceFragment(fragmentManager);
        boolean isNewInstance = tKNiceFragment == null;
        if (isNewInstance) {
            tKNiceFragment = new TKBlankV4Fragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(tKNiceFragment, TAG);
            // Allowing state loss lets the add succeed even after onSaveInstanceState.
            fragmentTransaction.commitAllowingStateLoss();
            // The add takes effect immediately, so the returned fragment is attached when
            // startForResult runs.
            fragmentManager.executePendingTransactions();
        }

        return tKNiceFragment;
    }

    private TKBlankV4Fragment findTKNiceFragment(final FragmentManager fragmentManager) {
        return (TKBlankV4Fragment) fragmentManager.findFragmentByTag(TAG);
    }

    public void startActivityForResult(Intent intent, int requestCode, IRequestCallback callback) {
        mTKNiceFragment.get().startForResult(intent, requestCode, callback);
    }

    @FunctionalInterface
    public interface Lazy<V> {
        V get();
    }
}
