package com.lordeza.utils;

import java.util.ArrayList;

/**
 * The bottom tabs visited, most recent last. HomeActivity walks back through it on the back key.
 */
public class FragmentHistory {

    private ArrayList<Integer> stackArr = new ArrayList<>();

    public void push(int entry) {
        stackArr.add(entry);
    }

    /**
     * Drops the current (last) entry and returns the one before it, which stays on the stack.
     */
    public int popPrevious() {
        stackArr.remove(stackArr.size() - 1);
        return stackArr.get(stackArr.size() - 1);
    }

    public boolean isEmpty() {
        return stackArr.isEmpty();
    }

    public int getStackSize() {
        return stackArr.size();
    }

    public void emptyStack() {
        stackArr.clear();
    }
}
