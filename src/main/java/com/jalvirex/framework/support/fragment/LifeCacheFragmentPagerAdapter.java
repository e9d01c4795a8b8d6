/*
 * Lets a ViewPager show any number of pages with a small fixed pool of fragments, by mapping each
 * page position onto a pool slot with position modulo the cache size. instantiateItem picks the
 * slot's fragment, releases it if it is already attached, and lets the subclass bind it to the new
 * position. onAfterInstantiateItem then either queues an add on a shared transaction, which
 * finishUpdate commits once per pass, or, for a fragment that is already attached, posts a reset.
 * mCurrentFragment is written by instantiateItem and read by onAfterInstantiateItem, so the two
 * run as a pair, and setPrimaryItem switches the user-visible hint between pages.
 */
package com.jalvirex.framework.support.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.thinkive.framework.ThinkiveInitializer;

import java.util.HashMap;
import java.util.List;

public abstract class LifeCacheFragmentPagerAdapter<T extends Fragment> extends PagerAdapter {
    /**
     * Size of the fragment pool. Changing it after pages exist remaps positions to different
     * slots.
     */
    private int mMaxFragmentCacheSize = 3;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;
    /**
     * Keyed by pool slot. Holds only the slots whose fragment implements ITkBaseFragment, so a
     * null lookup means a plain Fragment.
     */
    private HashMap<Integer, ITkBaseFragment> mBaseFragmentMaps;
    private Fragment mCurrentFragment; //当前要展示的Fragment
    private Fragment mCurrentPrimaryItem = null;

    public LifeCacheFragmentPagerAdapter(FragmentManager fm) {
        mBaseFragmentMaps = new HashMap<>();
        mFragmentManager = fm;
    }

    /**
     * 设置缓存的Fragment的最大个数
     * 默认为3
     */
    public void setMaxFragmentCachaSize(int maxFragmentCacheSize) {
        // 最少为3个实体
        mMaxFragmentCacheSize = maxFragmentCacheSize < 3 ? 3 : maxFragmentCacheSize;
    }

    /**
     * Must return at least mMaxFragmentCacheSize fragments, because instantiateItem indexes it
     * with every slot from 0 to size - 1.
     */
    public abstract List<T> getFragments();

    /**
     * Runs after any release and before the add or reset, so the subclass can rebind the reused
     * fragment to the new position.
     */
    public abstract void onCurrentInstantiateItem(ViewGroup container, Fragment fragment,
            int position, final int cacheIndex);

    /**
     * Reads mCurrentFragment, which instantiateItem sets just before calling this method, so the
     * fragment is only ever attached or reset through that call.
     */
    public Fragment onAfterInstantiateItem(ViewGroup container, Fragment fragment,
            int position, final int cacheIndex) {
        if (!mCurrentFragment.isAdded()) {
            // One transaction is shared by every item created in a pass and is committed in
            // finishUpdate.
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }

            // The tag carries the pool slot. For example slot 2 gives "FRAGMENT_TAG_2", so each
            // slot has one tag however many positions it serves.
            mCurTransaction.add(container.getId(), mCurrentFragment, "FRAGMENT_TAG_" + cacheIndex);

            // 非当前显示且尚未走过 onCreateView() 的Fragment 设为不可见
            if (mCurrentFragment != mCurrentPrimaryItem && mBaseFragmentMaps.get(cacheIndex) != null &&
                    !mBaseFragmentMaps.get(cacheIndex).isOnCreateView()) {
                // The proxy has not built a view yet, so this only clears its visible and selected
                // flags and fires no pause.
                mCurrentFragment.setUserVisibleHint(false);
            }
        } else if (fragment != null){
            // A reused view is not added again, so ask the pager to lay it out at its new page.
            container.requestLayout();

            // 已添加的Fragment 在主线程中重置
            ThinkiveInitializer.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Looked up again when the runnable runs, so the reset reaches whatever
                    // fragment holds the slot at that time.
                    if (mBaseFragmentMaps.get(cacheIndex) != null) {
                    	ITkBaseFragment baseFragment =  mBaseFragmentMaps.get(cacheIndex);
                    	baseFragment.fragmentOnReset();
                    }
                }
            });
        }

        if (fragment instanceof ITkBaseFragment) {
            ITkBaseFragment tkBaseFragment = ((ITkBaseFragment) fragment);
            // Marks the page paused so the next setUserVisibleHint(true) runs a full resume. A
            // plain Fragment has no such flags and is skipped.
            tkBaseFragment.getProxy().setFragmentOnResume(false);
            tkBaseFragment.getProxy().setFragmentOnPause(true);
        }

        return mCurrentFragment;
    }

    /**
     * Example with the default size 3: position 4 gives 4 % 3 = 1, so page 4 reuses the same
     * fragment as page 1.
     */
    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
    	//默认mMaxFragmentCacheSize是3
        final int cacheIndex = position % mMaxFragmentCacheSize;
        
        // getFragments is called again below, so it has to return the same list each time.
        if (getFragments() == null) {
            throw new RuntimeException("getFragments方法return的数据集不可为空!");
        }
        
        mCurrentFragment = getFragments().get(cacheIndex);
        
        if (mCurrentFragment instanceof ITkBaseFragment) {
            mBaseFragmentMaps.put(cacheIndex, (ITkBaseFragment) mCurrentFragment);
        }
        
        //要切换的Fragment
        if (mBaseFragmentMaps.get(cacheIndex) != null && mCurrentFragment.isAdded()) {
            mBaseFragmentMaps.get(cacheIndex).fragmentOnRelease();
        }
        onCurrentInstantiateItem(container, mCurrentFragment, position, cacheIndex);
        return onAfterInstantiateItem(container, mCurrentFragment, position, cacheIndex);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Commits the adds queued during this pass once, then clears the transaction so the next
        // pass starts a new one.
        super.finishUpdate(container);
        if (mCurTransaction != null) {
            // 跟平常调用commit有点区别，这里是 commitAllowingStateLoss
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object is the Fragment returned by instantiateItem. A reused fragment keeps its
        // cached root, so its view still matches.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Acts only when the page changes. The old page is hidden before the new one is shown, so
        // its pause callback runs before the new page resumes.
        if (object != mCurrentPrimaryItem) {
            Fragment fragment = (Fragment) object;
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }

            fragment.setUserVisibleHint(true);

            mCurrentPrimaryItem = fragment;
        }
    }
}
