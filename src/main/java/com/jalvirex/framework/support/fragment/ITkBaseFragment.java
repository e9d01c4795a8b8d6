package com.jalvirex.framework.support.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * Contract driven by TkLifeCycleFragmentProxy: the fragmentOn* callbacks follow user visibility
 * and selection, not only the Android lifecycle.
 */
public interface ITkBaseFragment {

    /**
     * Only "mutex" changes behaviour; null, empty or any other value is handled as independent.
     */
    String CHILD_FRAGMENT_RELATION_MUTEX = "mutex" ;
    String CHILD_FRAGMENT_RELATION_INDEPENDENT = "independent";

    /**
     * 创建缓存
     *
     * @param inflater
     * @param container
     * @return
     */
    View createCacheView( LayoutInflater inflater, ViewGroup container);

    /**
     * 是否已经走过 onCreateView() 方法
     * @return
     */
    boolean isOnCreateView();

    /**
     * 创建addview的布局构建器
     * @return
     */
    LayoutInflater buildLayoutInflater();

    /**
     * Null until createCacheView has run; after that the first inflater is kept.
     */
    LayoutInflater getMyLayoutInflater();

    View getRoot ();

    /**
     * 0 means no layout is inflated and getRoot() stays null.
     */
    int obtainLayoutId();

    void setUserVisibleHint(boolean isVisibleToUser);

    void onHiddenChanged(boolean hidden);

    void onResume();

    void onPause();

    void onRefresh();

    /**
     * 刷新 fragment 里面的child
     */
    void fragmentOnRefresh();

    /**
     * fragment切换的时候调用
     */
    void fragmentOnResume();

    /**
     * fragment切换的时候调用
     */
    void fragmentOnPause();

    /**
     * fragment切换的时候调用(资源释放)
     */
    void fragmentOnRelease();

    /**
     * fragment 重置
     */
    void fragmentOnReset();

    /**
     * 滑入到当前页面的时候调用
     */
    void fragmentOnScrollIn();

    /**
     * 配置发生变化调用
     * @param configJson
     * e.g. {"isFragmentReset"=true}
     *
     */
    void onSettingConfigChanaged(JSONObject configJson);

    /**
     * <p>设置子Fragment之间的关系: 1. mutex互斥 2. independent独立(默认)</p>
     * 一般在当前Fragment中包含多个子Fragment时使用
     * @param relation
     */
    void setChildFragmentRelation(String relation);

    String getChildFragmentRelation();

    /**
     * fragment 是否重置(切换的时候)
     * @return
     */
    boolean isFragmentOnReset();

    /**
     * fragment 是否 OnResume
     * @return
     */
    boolean isFragmentOnResume();

    /**
     * fragment 是否 Pause
     * @return
     */
    boolean isFragmentOnPause();

    /**
     * Fragment 是否可见
     * @return
     */
    boolean isVisibleToUser();

    /**
     * 是否被选中
     * @return
     */
    boolean isSelected();

    void setSelected( boolean isSelected );

    /**
     * 是否走过 onMyCreateView()方法的标识
     *
     * @param inflater
     * @param root
     * @param savedInstanceState
     * @return
     */
    boolean onMyCreateView(LayoutInflater inflater, View root, Bundle savedInstanceState);

    /**
     * 走完 onCreateView()流程之后调用的方法
     *
     * @param inflater
     * @param root
     * @param savedInstanceState
     * @return
     */
    boolean onAfterCreateView(LayoutInflater inflater, View root, Bundle savedInstanceState);

    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    <T extends View> T findViewById(int id);

    /**
     * The proxy calls findViews, initObject, initViews, initData, setListeners in that order on
     * each onCreateView; initViews and initData run again on reset and on config change.
     */
    void initData();

    void initObject();

    void initViews();

    void findViews();

    void setListeners();

    TkLifeCycleFragmentProxy getProxy();
}
