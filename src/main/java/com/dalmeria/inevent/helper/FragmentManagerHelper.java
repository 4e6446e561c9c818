package com.dalmeria.inevent.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Moves between the steps of a flow that share one container (sign-in forms).
 * The step put on top replaces the current one on the back stack, so the covered step goes
 * through onPause (and stops listening) until it comes back with onResume.
 */
public class FragmentManagerHelper {

    /**
     * Shows {@code next} in the container over {@code current}, on the back stack under {@code tag}.
     */
    public static void pushStackAndPause(Fragment current, FragmentManager fragmentManager, int containerId,
                                         Fragment next, String tag) {
        FragmentManager fm = fragmentManager;
        if (fm == null && current != null) {
            fm = current.getFragmentManager();
        }
        if (fm == null || next == null || next.isAdded()) return;

        FragmentTransaction transaction = fm.beginTransaction().replace(containerId, next, tag);
        if (current != null && current.isAdded() && current.getFragmentManager() == fm
                && current.getId() != containerId) {
            // The current step lives in another container: the replace does not cover it, so it
            // is detached (paused) here and attached again when the back stack is popped.
            transaction.detach(current);
        }
        transaction.addToBackStack(tag).commitAllowingStateLoss();
    }

    /**
     * Leaves the step on top; the step under it is shown and resumed again.
     *
     * @param flags as {@link FragmentManager#popBackStack(String, int)}: 0 leaves only the top step,
     *              {@link FragmentManager#POP_BACK_STACK_INCLUSIVE} goes back to the first one.
     */
    public static void popBackStackAndResume(FragmentManager fragmentManager, int flags) {
        if (fragmentManager == null) return;

        try {
            fragmentManager.popBackStack(null, flags);
        } catch (IllegalStateException e) {
            // The screen already saved its state (it is going away): nothing to go back to.
        }
    }
}
