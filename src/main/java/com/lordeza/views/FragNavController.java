/*
 * Built through Builder with the host's FragmentManager, a container id, the number of tabs and a
 * listener that supplies each tab's root fragment. switchTab must run first to pick a tab;
 * pushFragment, popFragment and clearStack then act on that tab's stack, keep the in-memory stacks
 * and the FragmentManager in step, and report each change to the optional TransactionListener. The
 * stacks survive recreation as lists of fragment tags that onSaveInstanceState writes and the
 * constructor reads back.
 */
package com.lordeza.views;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * One fragment stack per bottom tab, all in the same container. Only the top fragment of the
 * current tab is attached; the others are detached, so each keeps its place and rebuilds its view
 * (and runs onResume again) when it comes back. Transactions run at once, so the caller can rely
 * on the result right after a call.
 */
public class FragNavController {

    /**
     * Bundle keys; EXTRA_STACK gets the tab index appended, so tab 2's tags are stored under the
     * key ending in stack_2.
     */
    private static final String EXTRA_TAG_COUNT = "com.lordeza.views.FragNavController:tag_count";
    private static final String EXTRA_SELECTED_TAB = "com.lordeza.views.FragNavController:selected_tab";
    private static final String EXTRA_STACK = "com.lordeza.views.FragNavController:stack_";

    public enum TransactionType {
        PUSH,
        POP
    }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    public interface RootFragmentListener {
        /**
         * Called the first time a tab is shown, to make the bottom of its stack.
         */
        Fragment getRootFragment(int index);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    /**
     * One stack per tab, with the list index as the tab index and the root fragment at the bottom
     * of each stack.
     */
    private final List<Stack<Fragment>> fragmentStacks = new ArrayList<>();
    private TransactionListener transactionListener;
    private RootFragmentListener rootFragmentListener;
    /**
     * -1 means no tab is shown yet; every method other than switchTab indexes fragmentStacks with
     * this value, so they need a prior switchTab.
     */
    private int selectedTabIndex = -1;
    /**
     * Counter appended to tags; it only grows and is saved and restored, so tags stay unique
     * across recreations.
     */
    private int tagCount;

    private FragNavController(Builder builder) {
        fragmentManager = builder.fragmentManager;
        containerId = builder.containerId;
        transactionListener = builder.transactionListener;
        rootFragmentListener = builder.rootFragmentListener;
        // Stacks start empty; switchTab makes each root lazily.
        for (int i = 0; i < builder.numberOfTabs; i++) {
            fragmentStacks.add(new Stack<Fragment>());
        }

        // After a recreation the FragmentManager has already restored the fragments: find them
        // again by their tags.
        Bundle saved = builder.savedInstanceState;
        if (saved != null && saved.containsKey(EXTRA_SELECTED_TAB)) {
            // tagCount comes back too, so tags made after recreation don't collide with restored
            // ones.
            tagCount = saved.getInt(EXTRA_TAG_COUNT);
            selectedTabIndex = saved.getInt(EXTRA_SELECTED_TAB);
            for (int i = 0; i < fragmentStacks.size(); i++) {
                ArrayList<String> tags = saved.getStringArrayList(EXTRA_STACK + i);
                if (tags == null) continue;
                for (String tag : tags) {
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    // A tag whose fragment the manager no longer holds is skipped, and that stack
                    // just ends up shorter.
                    if (fragment != null) fragmentStacks.get(i).push(fragment);
                }
            }
        }
    }

    public static Builder newBuilder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    /**
     * Shows the top of the tab's stack, making the tab's root fragment the first time.
     */
    public void switchTab(int index) {
        // Reselecting the tab already shown does nothing and fires no listener call.
        if (index == selectedTabIndex) return;

        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment current = getCurrentFrag();
        // The outgoing fragment is detached, not removed, so it stays in its stack and in the
        // manager and is attached again when its tab returns.
        if (current != null) ft.detach(current);

        selectedTabIndex = index;
        Stack<Fragment> stack = fragmentStacks.get(index);
        Fragment fragment;
        // First visit to this tab: the root comes from rootFragmentListener, which must have been
        // set in the Builder.
        if (stack.isEmpty()) {
            fragment = rootFragmentListener.getRootFragment(index);
            ft.add(containerId, fragment, generateTag(fragment));
            stack.push(fragment);
        } else {
            fragment = stack.peek();
            ft.attach(fragment);
        }
        commit(ft);

        if (transactionListener != null) transactionListener.onTabTransaction(fragment, index);
    }

    /**
     * Detach and add go in one transaction, so the container never holds two attached fragments; a
     * tab must already be selected.
     */
    public void pushFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment current = getCurrentFrag();
        if (current != null) ft.detach(current);
        ft.add(containerId, fragment, generateTag(fragment));
        commit(ft);

        // Pushed only after the commit, so getCurrentFrag above still returned the old top.
        fragmentStacks.get(selectedTabIndex).push(fragment);
        if (transactionListener != null) transactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
    }

    /**
     * Removes the top fragment of the current tab and shows the one below. Does nothing at the
     * tab's root.
     */
    public void popFragment() {
        Stack<Fragment> stack = fragmentStacks.get(selectedTabIndex);
        // At the root, or with an empty stack, there is nothing to pop.
        if (stack.size() <= 1) return;

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The popped fragment is removed, unlike detached ones, so its state is dropped with it.
        ft.remove(stack.pop());
        Fragment fragment = stack.peek();
        ft.attach(fragment);
        commit(ft);

        if (transactionListener != null) transactionListener.onFragmentTransaction(fragment, TransactionType.POP);
    }

    /**
     * Drops every fragment of the current tab above its root and shows the root.
     */
    public void clearStack() {
        Stack<Fragment> stack = fragmentStacks.get(selectedTabIndex);
        if (stack.size() <= 1) return;

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // A stack of four, for instance, loses three fragments, all in this one transaction.
        while (stack.size() > 1) {
            ft.remove(stack.pop());
        }
        Fragment fragment = stack.peek();
        ft.attach(fragment);
        commit(ft);

        // Reported as POP, with the root as the fragment now shown.
        if (transactionListener != null) transactionListener.onFragmentTransaction(fragment, TransactionType.POP);
    }

    /**
     * Also true for a stack that is still empty; needs a selected tab.
     */
    public boolean isRootFragment() {
        return fragmentStacks.get(selectedTabIndex).size() <= 1;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_TAG_COUNT, tagCount);
        outState.putInt(EXTRA_SELECTED_TAB, selectedTabIndex);
        for (int i = 0; i < fragmentStacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            // A Stack iterates from bottom to top, so the constructor, pushing tags in list order,
            // rebuilds each stack in the same order.
            for (Fragment fragment : fragmentStacks.get(i)) {
                tags.add(fragment.getTag());
            }
            outState.putStringArrayList(EXTRA_STACK + i, tags);
        }
    }

    private Fragment getCurrentFrag() {
        if (selectedTabIndex == -1 || fragmentStacks.get(selectedTabIndex).isEmpty()) return null;
        return fragmentStacks.get(selectedTabIndex).peek();
    }

    private String generateTag(Fragment fragment) {
        // Pre-increment, so a fragment of class a.B gets tag a.B1 first and the next one gets a
        // number one higher.
        return fragment.getClass().getName() + ++tagCount;
    }

    private void commit(FragmentTransaction ft) {
        // commit throws IllegalStateException once the host's state has been saved, so these calls
        // must come before that point.
        ft.commit();
        // Runs the transaction now instead of leaving it queued on the main thread.
        fragmentManager.executePendingTransactions();
    }

    public static final class Builder {
        private final Bundle savedInstanceState;
        private final FragmentManager fragmentManager;
        private final int containerId;
        private TransactionListener transactionListener;
        private RootFragmentListener rootFragmentListener;
        /**
         * Stays 0 unless rootFragmentListener is called, which leaves no stacks at all.
         */
        private int numberOfTabs;

        private Builder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            this.savedInstanceState = savedInstanceState;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        public Builder transactionListener(TransactionListener transactionListener) {
            this.transactionListener = transactionListener;
            return this;
        }

        /**
         * Set together because the listener must answer for each index from 0 to numberOfTabs
         * minus 1.
         */
        public Builder rootFragmentListener(RootFragmentListener rootFragmentListener, int numberOfTabs) {
            this.rootFragmentListener = rootFragmentListener;
            this.numberOfTabs = numberOfTabs;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }
}
