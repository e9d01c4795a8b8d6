/*
 * Fragment base class that keeps no lifecycle state of its own: every callback and query is
 * forwarded to one lazily created TkLifeCycleFragmentProxy. The proxy inflates and caches the root
 * view, runs the subclass setup hooks (findViews, initObject, initViews, initData, setListeners)
 * from onCreateView, and turns platform visibility and resume/pause events into fragmentOnResume
 * and fragmentOnPause calls. Subclasses supply obtainLayoutId and the setup hooks and override the
 * empty resume/pause hooks.
 */
package com.jalvirex.framework.support.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * 带生命周期管理的fragment
 * 
 *         onCreateView()- findViews()- initObject()- initViews()- initData()-
 *         setListeners()
 */
@SuppressWarnings({ "unused" })
public abstract class TkLifeCycleFragment extends Fragment implements ITkBaseFragment {
	// Holds every lifecycle flag and the cached root for this fragment.
	private TkLifeCycleFragmentProxy                mFragmentProxy;
	// Only the mutex value changes how the proxy treats several children. Any other value, null
	// included, acts as independent.
	private String                                  childFragmentRelation = CHILD_FRAGMENT_RELATION_INDEPENDENT;
	
	@Override
	public TkLifeCycleFragmentProxy getProxy() {
		// Created on first use with this fragment as owner, so every later call shares the same
		// flags and root.
		if (mFragmentProxy == null) {
			mFragmentProxy = new TkLifeCycleFragmentProxy(this);
		}
		return mFragmentProxy;
	}
	
	@Override
	public boolean isOnCreateView() {
		return getProxy().isOnCreateView();
	}
	
	@Override
	public LayoutInflater getMyLayoutInflater() {
		return getProxy().getMyLayoutInflater();
	}
	
	@Override
	public View getRoot() {
		return getProxy().getRoot();
	}
	
	@Override
	public View createCacheView( LayoutInflater inflater, ViewGroup container) {
		// The container is not used. The proxy inflates with a null parent and keeps the view, so
		// repeated calls return the same root.
		return getProxy().createCacheView(inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each call reruns the setup hooks against the cached root unless onMyCreateView returns
		// true.
		return getProxy().onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * 定制一个方法给子fragment调用,主要调用root的方法
	 *
	 * @param id
	 * @param <T>
	 * @return
	 */
	@Override
    public final <T extends View> T findViewById(int id) {
		// Searches only the cached root and returns null before the root exists.
		return getProxy().findViewById(id);
	}

    @Override
    public void setChildFragmentRelation(String relation) {
        childFragmentRelation = relation;
    }

    @Override
    public String getChildFragmentRelation() {
        return childFragmentRelation;
    }

    @Override
    public boolean isFragmentOnReset() {
        return getProxy().isFragmentOnReset();
    }

    @Override
    public boolean isFragmentOnResume() {
        return getProxy().isFragmentOnResume();
    }

    @Override
    public boolean isFragmentOnPause() {
        return getProxy().isFragmentOnPause();
    }

    @Override
    public boolean isVisibleToUser() {
        return getProxy().isVisibleToUser();
    }

    @Override
    public boolean isSelected() {
        return getProxy().isSelected();
    }

    @Override
    public void setSelected(boolean isSelected) {
        getProxy().setSelected(isSelected);
    }


    /**
	 * 注意:此方法是监听fragment是否出现的标志位
	 *
	 * @param isVisibleToUser
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The proxy records the flags every time, but fires resume or pause only after
		// onCreateView has run.
		super.setUserVisibleHint(isVisibleToUser);
		getProxy().setUserVisibleHint(isVisibleToUser);
	}
	
	/**
	 * 此类似生命周期的回调用于Frgament嵌套的场景
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// hidden true pauses this fragment and the children that follow it. false resumes them.
		getProxy().onHiddenChanged(hidden);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The proxy resumes only when this fragment is visible and any ITkBaseFragment parent is
		// selected and resumed.
		getProxy().onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getProxy().onPause();
	}

	@Override
	public void fragmentOnRefresh() {
		getProxy().fragmentOnRefresh();
	}

    @Override
    public void fragmentOnScrollIn() {
        getProxy().fragmentOnScrollIn();
    }

    // Called by the proxy as the actual resume event. Subclasses override it to start work.
    @Override
	public void fragmentOnResume() {
	}
	
	// Called by the proxy as the actual pause event, including when a parent hides or a page is
	// swapped out.
	@Override
	public void fragmentOnPause() {
	}
	
	@Override
	public void fragmentOnRelease() {
		// Only passes the release down to child fragments. This fragment's own state is left as it
		// is.
		getProxy().fragmentOnRelease();
	}

    @Override
    public void onSettingConfigChanaged(JSONObject configJson) {
        getProxy().onSettingConfigChanaged(configJson);
    }

    @Override
	public void fragmentOnReset() {
		// Marks the reset, resets the children, then reruns initObject, initViews and initData on
		// the existing root.
		getProxy().fragmentOnReset();
	}

    @Override
    public LayoutInflater buildLayoutInflater() {
        // Returning null makes the proxy use the inflater passed to onCreateView.
        return null;
    }

    @Override
    public boolean onMyCreateView(LayoutInflater inflater, View view, Bundle savedInstanceState) {
        // Returning false lets the proxy run the default setup chain. Returning true skips it.
        return false;
    }

    @Override
    public boolean onAfterCreateView(LayoutInflater inflater, View view, Bundle savedInstanceState) {
        // The proxy ignores the value returned here.
        return false;
    }
}
