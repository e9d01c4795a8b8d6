/*
 * Holds the visibility and lifecycle state of one owning fragment and turns platform callbacks
 * into fragmentOnResume and fragmentOnPause calls on it, keeping isFragmentOnResume and
 * isFragmentOnPause opposite after each transition. It inflates the root view once and caches it.
 * isOnCreateView, set at the end of the first onCreateView, gates every visibility-driven
 * callback. Show and hide changes go down the child fragment manager recursively, filtered by the
 * parent's selection and its child relation, while release, refresh, reset and scroll-in are
 * fanned out to the children through their own proxies.
 */
package com.jalvirex.framework.support.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.json.JSONObject;

/**
 * fragment 生命周期管理
 */
@SuppressWarnings("unchecked")
public class TkLifeCycleFragmentProxy {
    private final int TYPE_SET_USER_VISIBLE_HINT = 1;
    private final int TYPE_ON_HIDDEN_CHANGED = 2;
    /**
     * Set only when the owner implements ITkBaseFragment, and every delegating method below calls
     * through it.
     */
    private ITkBaseFragment mTkBaseFragment;
    private Fragment mParentFragment;
    private boolean                                 isOnCreateView = false;
    private LayoutInflater                          myLayoutInflater;
    private View root = null;
    /**
     * Starts true so that a fragment that never receives a visibility hint, such as one placed
     * directly in an Activity, still resumes in onResume.
     */
    private boolean isVisibleToUser = true; // 同时针对 嵌套在Activity 和 嵌套viewpager中的fragment
    private boolean isSelected;
    private boolean isFragmentOnReset; // isFragmentReset
    private boolean isFragmentOnResume; // isFragmentResume
    /**
     * Starts true so that onPause fires nothing before the first resume.
     */
    private boolean isFragmentOnPause = true; // isFragmentOnPause  (默认为true)

    public TkLifeCycleFragmentProxy(Fragment parentFragment) {
        mParentFragment = parentFragment;
        if (mParentFragment instanceof ITkBaseFragment) {
            mTkBaseFragment = ((ITkBaseFragment) mParentFragment);
        }
    }

    public boolean isOnCreateView() {
        return isOnCreateView;
    }

    public View getRoot() {
        return root;
    }

    public LayoutInflater getMyLayoutInflater() {
        return myLayoutInflater;
    }

    /** 创建addview的布局构建器 */
    public LayoutInflater buildLayoutInflater() {
        return mTkBaseFragment.buildLayoutInflater();
    }

    public int obtainLayoutId() {
        return mTkBaseFragment.obtainLayoutId();
    }

    /**
     * The inflater is chosen in this order: the one already kept, then the owner's
     * buildLayoutInflater, then the argument. The first one set is kept for later calls.
     */
    public final View createCacheView(LayoutInflater inflater) {
        // 优先使用子类构建的布局构建器,为空时使用传入的inflater
        if (myLayoutInflater == null) {
            myLayoutInflater = buildLayoutInflater();
        }
        if (myLayoutInflater == null) {
            myLayoutInflater = inflater;
        }
        // Inflated only once. A layout id of 0 leaves root null, and then findViewById returns
        // null.
        if (root == null && obtainLayoutId() != 0) {
            root = myLayoutInflater.inflate(obtainLayoutId(), null);
        }

        return root;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createCacheView(inflater);

        // Hooks run in the order findViews, initObject, initViews, initData, setListeners, so
        // views are found before they are set up or filled.
        if (!onMyCreateView(myLayoutInflater, root, savedInstanceState)) {
            findViews();
            initObject();
            initViews();
            initData();
            setListeners();
        }

        onAfterCreateView(myLayoutInflater, root, savedInstanceState);
        // Set last, so visibility changes that arrive during setup fire no resume or pause.
        isOnCreateView = true;
        return root;
    }

    public boolean onMyCreateView(LayoutInflater inflater, View root, Bundle savedInstanceState) {
        return mTkBaseFragment.onMyCreateView(inflater, root, savedInstanceState);
    }

    public boolean onAfterCreateView(LayoutInflater inflater, View root, Bundle savedInstanceState) {
        return mTkBaseFragment.onAfterCreateView(inflater, root, savedInstanceState);
    }

    /**
     * 定制一个方法给子fragment调用,主要调用root的方法
     *
     * @param id
     * @param <T>
     * @return
     */
    public final <T extends View> T findViewById(int id) {
        return (root != null) ? (T) root.findViewById(id) : null;
    }

    public void initData() {
        mTkBaseFragment.initData();
    }

    public void initObject() {
        mTkBaseFragment.initObject();
    }

    public void initViews() {
        mTkBaseFragment.initViews();
    }

    public void findViews() {
        mTkBaseFragment.findViews();
    }

    public void setListeners() {
        mTkBaseFragment.setListeners();
    }

    public boolean isFragmentOnReset() {
        return isFragmentOnReset;
    }

    public void setFragmentOnReset(boolean fragmentOnReset) {
        isFragmentOnReset = fragmentOnReset;
    }

    public boolean isFragmentOnResume() {
        return isFragmentOnResume;
    }

    public void setFragmentOnResume(boolean fragmentOnResume) {
        isFragmentOnResume = fragmentOnResume;
    }

    public boolean isFragmentOnPause() {
        return isFragmentOnPause;
    }

    public void setFragmentOnPause(boolean fragmentOnPause) {
        isFragmentOnPause = fragmentOnPause;
    }

    public void setVisibleToUser(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
    }

    public boolean isVisibleToUser() {
        return isVisibleToUser;
    }

    public void setSelected( boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * 注意:此方法是监听child fragment是否出现的标志位(哪一个child fragment 需要选中将选中的那一个)
     */
    private void notifyChildFragmentResumePause(final int type, final Fragment parentFragment, final boolean isShow) {
        // A fragment without a context is not attached, and its child manager is not used.
        if (parentFragment.getContext() == null) {
            return;
        }

        final List<Fragment> chridFragmentList = parentFragment.getChildFragmentManager().getFragments();
        final ITkBaseFragment baseFragment = parentFragment instanceof ITkBaseFragment ? (ITkBaseFragment) parentFragment : null;
        // Nothing is sent to children unless the parent itself implements ITkBaseFragment.
        for (Fragment childFragment : chridFragmentList) {
            if (childFragment instanceof ITkBaseFragment && baseFragment != null) {
                ITkBaseFragment childBaseFragment = (ITkBaseFragment) childFragment;
                String relation = baseFragment.getChildFragmentRelation();

                boolean canResumePause = false;
                // With one child, or with independent children, each child copies the parent's
                // selection and always follows. With several mutex children only the selected
                // child follows, and only while the parent is in the state passed down (paused on
                // hide, resumed on show).
                if (chridFragmentList.size() > 1) {
                    if(!TextUtils.isEmpty(relation) && ITkBaseFragment.CHILD_FRAGMENT_RELATION_MUTEX.equals(relation)) {
                        // Example: a mutex parent with selected child A and child B is shown.
                        // setFragmentResumePause has already cleared the parent's pause flag, so
                        // false != true resumes A, and B is skipped.
                        if (childBaseFragment.isSelected() && baseFragment.isFragmentOnPause() != isShow) {
                            canResumePause = true;
                        }
                    } else {
                        childBaseFragment.getProxy().setSelected(baseFragment.isSelected());
                        canResumePause = true;
                    }
                } else {
                    childBaseFragment.getProxy().setSelected(baseFragment.isSelected());
                    canResumePause = true;
                }

                if (canResumePause) {
                    if (!isShow) {
                        childBaseFragment.getProxy().setVisibleToUser(false);
                        childBaseFragment.getProxy().setFragmentOnResume(false);
                        childBaseFragment.getProxy().setFragmentOnPause(true);
                        childBaseFragment.getProxy().fragmentOnPause(); // 暂停
                    } else {
                        childBaseFragment.getProxy().setVisibleToUser(true);
                        childBaseFragment.getProxy().setFragmentOnResume(true);
                        childBaseFragment.getProxy().setFragmentOnPause(false);
                        childBaseFragment.getProxy().fragmentOnResume();
                    }
                    // Recurses only into a child that followed, so the children of an unselected
                    // mutex child stay as hidden as it is.
                    notifyChildFragmentResumePause(type, childFragment, isShow);
                }
            }
        }
    }

    /**
     * The owner's own flags change before the children are told, so the mutex check in the
     * children reads the parent's new pause state.
     */
    private void setFragmentResumePause(final int type, final Fragment fragment, final boolean isVisible) {
        if (!isVisible) {
            isFragmentOnPause = true;
            isFragmentOnResume = false;
            fragmentOnPause(); // 暂停
        } else {
            isFragmentOnResume = true;
            isFragmentOnPause = false;
            fragmentOnResume();
        }

        notifyChildFragmentResumePause(type, fragment, isVisible);
    }

    /**
     * 注意:此方法是监听fragment是否出现的标志位
     *
     * @param isVisibleToUser
     */
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
        // Selection follows visibility, so a page that becomes visible is also the selected one.
        isSelected = isVisibleToUser;
        if (isOnCreateView) {
            // 此方法是在onResume()之前调用的,而且可能在onDestroyView()方法调用之后执行,所以必须要加上判断条件
            setFragmentResumePause(TYPE_SET_USER_VISIBLE_HINT, mParentFragment, isVisibleToUser);
        }
    }

	/**
	 * 此类似生命周期的回调用于Frgament嵌套的场景
	 */
    public final void onHiddenChanged(boolean hidden) {
        // Hidden maps to not visible and not selected. For example, hidden false counts as shown.
        isVisibleToUser = !hidden;
        isSelected = !hidden;
        if (isOnCreateView) {
            // 此方法是在onResume()之前调用的,而且可能在onDestroyView()方法调用之后执行,所以必须要加上判断条件
            setFragmentResumePause(TYPE_ON_HIDDEN_CHANGED, mParentFragment, !hidden);
        }
    }

    public void onResume() {
        // Both default to true, so a fragment without an ITkBaseFragment parent depends only on
        // its own visibility.
        boolean isParentSelected = true;
        boolean isParentFragmentShow = true;
        Fragment parentFragment = mParentFragment.getParentFragment();
        if (parentFragment != null && parentFragment instanceof ITkBaseFragment) {
            ITkBaseFragment iTkBaseFragment = (ITkBaseFragment) parentFragment;
            isParentSelected = iTkBaseFragment.isSelected();
            isParentFragmentShow = iTkBaseFragment.isFragmentOnResume();
        }

        // 每一个fragment的返回到resume的时候,还是需要做一次判断,判断这个fragment是否可见,且他的父节点是否(可见|isResume)
        if (isParentFragmentShow && isVisibleToUser() && isParentSelected) {
            isFragmentOnResume = true;
            isFragmentOnPause = false;
            isSelected = true;
            fragmentOnResume();
        }
    }

    public void onPause() {
        boolean isParentFragmentShow = true;
        Fragment parentFragment = mParentFragment.getParentFragment();
        if (parentFragment != null && parentFragment instanceof ITkBaseFragment) {
            ITkBaseFragment iTkBaseFragment = (ITkBaseFragment) parentFragment;
            // Only the parent's selection is checked here, not its resume flag.
            isParentFragmentShow = iTkBaseFragment.isSelected();
        }

        // 每一个fragment的返回到 Pause的时候,还是需要做一次判断,判断这个fragment是否可见,且他的父节点是否(可见|isPause)
        if (!isFragmentOnPause && isVisibleToUser() && isParentFragmentShow) {
            isFragmentOnPause = true;
            isFragmentOnResume = false;
            fragmentOnPause(); // 暂停
        }
    }

    public void fragmentOnResume() {
        isSelected =  true; // 在嵌套fragment中,父fragment肯定是选中的 且resume的时候意味当前fragment 是父fragment中显示的那个
        mTkBaseFragment.fragmentOnResume();
        // Cleared after the subclass callback, so during fragmentOnResume the subclass can still
        // see that a reset happened since the last resume.
        isFragmentOnReset = false;
    }

    public void fragmentOnPause() {
        mTkBaseFragment.fragmentOnPause();
    }

    public void fragmentOnRelease() {
        notifyChildFragmentOnRelease(mParentFragment);
    }

    public void fragmentOnScrollIn() {
        notifyChildFragmentOnScrollIn(mParentFragment);
    }

    public void fragmentOnRefresh() {
        notifyChildFragmentOnRefresh(mParentFragment);
    }

    public void onSettingConfigChanaged( JSONObject configJson) {
        // A null config or a missing key counts as true. For example {"isFragmentReset":false}
        // does nothing, and {} reruns initViews and initData.
        boolean isFragmentReset;
        if (configJson != null && configJson.has("isFragmentReset")) {
            isFragmentReset = configJson.optBoolean("isFragmentReset");
        } else {
            isFragmentReset = true;
        }

        if (isFragmentReset) {
            initViews();
            initData();
        }
    }

    public void fragmentOnReset() {
        // Children are reset before this fragment reruns its own init hooks, and initObject runs
        // here but not on a config change.
        isFragmentOnReset = true;
        notifyChildFragmentOnReset(mParentFragment);
        initObject();
        initViews();
        initData();
    }

    /**
     * 注意:此方法是监听child fragment是否出现的标志位(遍历显示所有的child fragment)
     */
    private void notifyChildFragmentOnScrollIn(final Fragment parentFragment) {
        if (parentFragment.getContext() == null) {
            return;
        }

        final List<Fragment> list = parentFragment.getChildFragmentManager().getFragments();
        final ITkBaseFragment baseFragment = parentFragment instanceof ITkBaseFragment ? (ITkBaseFragment) parentFragment : null;
        // Every child that implements ITkBaseFragment is told, whatever its selection, and each
        // child passes it on to its own children.
        for (Fragment childFragment : list) {
            if (childFragment instanceof ITkBaseFragment) {
                ITkBaseFragment childBaseFragment = (ITkBaseFragment) childFragment;
                childBaseFragment.fragmentOnScrollIn();
            }
        }
    }

    /**
     * 注意:此方法是监听child fragment是否刷新的标志位(刷新是哪一个将选中的哪一个刷新)
     */
    private void notifyChildFragmentOnRefresh(final Fragment parentFragment) {
        if (parentFragment.getContext() == null) {
            return;
        }
        final List<Fragment> list = parentFragment.getChildFragmentManager().getFragments();
        final ITkBaseFragment baseFragment = parentFragment instanceof ITkBaseFragment ? (ITkBaseFragment) parentFragment : null;
        for (Fragment childFragment : list) {
            if (childFragment instanceof ITkBaseFragment) {
                ITkBaseFragment childBaseFragment = (ITkBaseFragment) childFragment;
                boolean canRresh = true;
                // With a mutex parent and several children, only the selected child refreshes.
                // With one child, or with independent children, all refresh.
                if (baseFragment != null && list.size() > 1) {
                    String relation = baseFragment.getChildFragmentRelation();
                    if(!TextUtils.isEmpty(relation) && ITkBaseFragment.CHILD_FRAGMENT_RELATION_MUTEX.equals(relation)) {
                        if (!childBaseFragment.isSelected()) {
                            canRresh = false;
                        }
                    }
                }

                if (canRresh) {
                    childBaseFragment.fragmentOnRefresh();
                }
            }
        }
    }

	/**
	 * 通知所有child fragment释放资源
	 */
    private void notifyChildFragmentOnRelease( final Fragment parentFragment) {
        if (parentFragment.getContext() == null) {
            return;
        }

        final List<Fragment> list = parentFragment.getChildFragmentManager().getFragments();
        // Every child that implements ITkBaseFragment releases, and each child's proxy passes the
        // release on to its own children.
        for (Fragment childFragment : list) {
            if (childFragment instanceof ITkBaseFragment) {
                ITkBaseFragment childBaseFragment = (ITkBaseFragment) childFragment;
                childBaseFragment.fragmentOnRelease();
            }
        }
    }


	/**
	 * fragmentOnReset 顺着传播给child fragment
	 */
    private void notifyChildFragmentOnReset( final Fragment parentFragment) {
        if (parentFragment.getContext() == null) {
            return;
        }

        final List<Fragment> list = parentFragment.getChildFragmentManager().getFragments();
        // Each child runs its own full reset, which resets its children first, so the whole
        // subtree is reset.
        for (Fragment childFragment : list) {
            if (childFragment instanceof ITkBaseFragment) {
                ITkBaseFragment childBaseFragment = (ITkBaseFragment) childFragment;
                childBaseFragment.fragmentOnReset();
            }
        }
    }
}
