/*
 * Robolectric tests that drive TkLifeCycleFragment through real fragment transactions and record
 * every lifecycle hook in a shared static log, then compare the drained log with the expected
 * order. The F subclass prefixes each entry with its own name, so the hooks of nested fragments
 * can be told apart in one list. setUp clears the log and builds a freshly resumed host before
 * each test. The tests cover a lone fragment's create-once root and visibility-driven resume and
 * pause, the mutex and independent child relations of a parent, and LifeCacheFragmentPagerAdapter
 * reusing a ring of three fragments across six pages.
 */
package com.jalvirex.framework.support.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TkLifeCycleFragmentTest {

    /**
     * Every F instance writes here, so parent and child calls end up interleaved in true call
     * order. Because the list is static, setUp must clear it or entries leak from one test into
     * the next.
     */
    static final List<String> LOG = new ArrayList<>();

    public static class F extends TkLifeCycleFragment {
        /**
         * Prefix for each log entry. A lone fragment keeps it empty, so its entries read as bare
         * hook names such as "resume".
         */
        String n = "";
        private void log(String s) { LOG.add(n + s); }
        /**
         * This layout provides the android.R.id.text1 view that the first test looks up through
         * findViewById.
         */
        public int obtainLayoutId() { return android.R.layout.simple_list_item_1; }
        public void onRefresh() { }
        public void findViews() { log("findViews"); }
        public void initObject() { log("initObject"); }
        public void initViews() { log("initViews"); }
        public void initData() { log("initData"); }
        public void setListeners() { log("setListeners"); }
        public void fragmentOnResume() { log("resume"); }
        public void fragmentOnPause() { log("pause"); }
        /**
         * These four hooks log first and then call super, so the fragment's own entry comes before
         * anything the base behaviour triggers.
         */
        public void fragmentOnRefresh() { log("refresh"); super.fragmentOnRefresh(); }
        public void fragmentOnRelease() { log("release"); super.fragmentOnRelease(); }
        public void fragmentOnScrollIn() { log("scrollIn"); super.fragmentOnScrollIn(); }
        public void fragmentOnReset() { log("reset"); super.fragmentOnReset(); }
    }

    public static class Host extends FragmentActivity {
    }

    private ActivityController<Host> host;

    @Before
    public void setUp() {
        LOG.clear();
        // setup() takes the host to the resumed state, so a fragment added afterwards runs through
        // to its resume hook at once.
        host = Robolectric.buildActivity(Host.class).setup();
    }

    /**
     * commitNow runs the transaction synchronously, so the fragment's hooks are already in LOG
     * when this returns. The child tests pass container 0 and place no child into a view
     * container.
     */
    private F add(FragmentManager fm, int container, String name) {
        F f = new F();
        f.n = name;
        fm.beginTransaction().add(container, f, name).commitNow();
        return f;
    }

    /**
     * Returns a copy and clears the log, so each assertion sees only the entries logged since the
     * previous drain.
     */
    private List<String> drain() {
        List<String> got = new ArrayList<>(LOG);
        LOG.clear();
        return got;
    }

    @Test
    public void createOnceOnCachedRootThenFollowVisibility() throws Exception {
        F f = add(host.get().getSupportFragmentManager(), android.R.id.content, "");
        // The first attach runs the five setup hooks once, in this fixed order, then resume
        // because the host is already resumed.
        assertEquals(Arrays.asList("findViews", "initObject", "initViews", "initData", "setListeners", "resume"), drain());
        View root = f.getRoot();
        // A second onCreateView call hands back the cached root instead of inflating a new one,
        // and findViewById on the fragment resolves through that root.
        assertSame(root, f.onCreateView(f.getLayoutInflater(), null, null));
        assertSame(root.findViewById(android.R.id.text1), f.findViewById(android.R.id.text1));
        // Throws away anything the repeated onCreateView call logged, so the next assertion counts
        // only visibility changes.
        drain();
        f.setUserVisibleHint(false);
        f.setUserVisibleHint(true);
        f.onHiddenChanged(true);
        f.onHiddenChanged(false);
        host.pause();
        host.resume();
        // Each of the three signal pairs (user hint off and on, hidden on and off, host pause and
        // resume) yields exactly one pause followed by one resume.
        assertEquals(Arrays.asList("pause", "resume", "pause", "resume", "pause", "resume"), drain());
        f.onSettingConfigChanaged(new JSONObject("{\"isFragmentReset\":false}"));
        // A config whose isFragmentReset is false triggers nothing, while a null config reruns
        // only initViews and initData.
        assertTrue(drain().isEmpty());
        f.onSettingConfigChanaged(null);
        assertEquals(Arrays.asList("initViews", "initData"), drain());
    }

    @Test
    public void mutexParentLetsOnlyTheSelectedChildFollow() {
        F p = add(host.get().getSupportFragmentManager(), android.R.id.content, "p");
        FragmentManager cfm = p.getChildFragmentManager();
        add(cfm, 0, "a");
        F b = add(cfm, 0, "b");
        add(b.getChildFragmentManager(), 0, "g"); // b's only child stays paused while b is unselected
        cfm.beginTransaction().hide(b).commitNow();
        p.setChildFragmentRelation(ITkBaseFragment.CHILD_FRAGMENT_RELATION_MUTEX);
        // Drops the setup entries of p, a, b and g so that only the visibility effects remain.
        drain();
        p.setUserVisibleHint(false);
        p.setUserVisibleHint(true);
        // Under the mutex relation only the shown child a follows p, and p logs before its child
        // at each step. The hidden b and its child g stay silent.
        assertEquals(Arrays.asList("ppause", "apause", "presume", "aresume"), drain());
        p.fragmentOnRefresh();
        // Refresh follows the same selection rule and reaches only a.
        assertEquals(Arrays.asList("prefresh", "arefresh"), drain());
        p.fragmentOnScrollIn();
        p.fragmentOnRelease();
        // Scroll-in and release ignore the selection. They reach every descendant depth-first: p,
        // a, b, then b's child g.
        assertEquals(Arrays.asList("pscrollIn", "ascrollIn", "bscrollIn", "gscrollIn",
                "prelease", "arelease", "brelease", "grelease"), drain());
        p.fragmentOnReset();
        // Reset logs each fragment's reset top-down, but a fragment's own init hooks run only
        // after all its descendants have finished. For example, g reinitialises before b, and p
        // reinitialises last.
        assertEquals(Arrays.asList("preset", "areset", "ainitObject", "ainitViews", "ainitData",
                "breset", "greset", "ginitObject", "ginitViews", "ginitData", "binitObject", "binitViews", "binitData",
                "pinitObject", "pinitViews", "pinitData"), drain());
        // independent children copy the parent's selection and all follow
        p.setChildFragmentRelation(ITkBaseFragment.CHILD_FRAGMENT_RELATION_INDEPENDENT);
        // With the independent relation even the hidden b and its child g pause.
        p.setUserVisibleHint(false);
        assertEquals(Arrays.asList("ppause", "apause", "bpause", "gpause"), drain());
    }

    @Test
    public void pagerSharesARingOfThreeFragments() {
        // Three fragments are shared by six pages, so the adapter must reuse them rather than
        // create one fragment per page.
        final List<F> ring = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            F f = new F();
            f.n = String.valueOf(i);
            ring.add(f);
        }
        ViewPager pager = new ViewPager(host.get());
        pager.setId(View.generateViewId());
        host.get().setContentView(pager);
        pager.setAdapter(new LifeCacheFragmentPagerAdapter<F>(host.get().getSupportFragmentManager()) {
            public List<F> getFragments() { return ring; }
            public void onCurrentInstantiateItem(ViewGroup c, Fragment f, int position, int cacheIndex) { }
            // Six pages against a ring of three. The assertions below show that position 3 and
            // position 6 both map back to fragment 0.
            public int getCount() { return 6; }
        });
        // Runs the pager's queued layout and fragment transactions so the first pages actually get
        // created.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> log = drain();
        assertTrue(log.contains("0resume"));
        // The neighbour page 1 is built (its setup hooks ran) but not resumed, because it is not
        // the current page.
        assertTrue(log.contains("1setListeners") && !log.contains("1resume"));
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Switching pages pauses the old page before resuming the new one. Only the first two
        // entries are checked because more entries may follow.
        assertEquals(Arrays.asList("0pause", "1resume"), drain().subList(0, 2));
        pager.setCurrentItem(2, false);
        // The pager moves to 2 and then to 3 without idling in between, so both moves settle in
        // the single idle that follows.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        log = drain();
        // page 3 reuses fragment 0: released, shown and reset, not added again
        assertTrue(log.containsAll(Arrays.asList("0release", "0resume", "0reset", "0initData")));
        // The reused view is moved to the pager's current scroll offset, so its left edge equals
        // scrollX.
        assertEquals(pager.getScrollX(), ring.get(0).getView().getLeft());
        // Reuse adds nothing to the manager, which still holds exactly three fragments.
        assertEquals(3, host.get().getSupportFragmentManager().getFragments().size());
        assertSame(ring.get(0), pager.getAdapter().instantiateItem(pager, 6));
        // plain fragments, not ITkBaseFragment, page as well
        final List<Fragment> plain = Arrays.asList(new Fragment(), new Fragment(), new Fragment());
        pager.setAdapter(new LifeCacheFragmentPagerAdapter<Fragment>(host.get().getSupportFragmentManager()) {
            public List<Fragment> getFragments() { return plain; }
            public void onCurrentInstantiateItem(ViewGroup c, Fragment f, int position, int cacheIndex) { }
            public int getCount() { return 6; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter also accepts plain Fragment instances: the current page and its neighbour
        // both get added.
        assertTrue(plain.get(0).isAdded() && plain.get(1).isAdded());
    }
}
