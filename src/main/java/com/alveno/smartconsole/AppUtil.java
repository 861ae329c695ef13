/*
 * Static helpers for activities and fragments. Both showDialog forms build a DialogFragment by
 * reflection through newDialog and show it tagged with its class name, and the second form also
 * links it to a target fragment. hideKeyboard and getColorResource pick the right platform call
 * for the given view or API level.
 */
package com.alveno.smartconsole;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Helper methods shared by the app's activity and fragments.
 */
public class AppUtil {

    /**
     * Creates a dialog fragment through its no-argument constructor and shows it, tagged with the
     * class name.
     *
     * @param fragmentManager The fragment manager that shows the dialog.
     * @param dialogClass     The dialog class, which needs a public no-argument constructor.
     * @return The dialog shown.
     */
    public static <T extends DialogFragment> T showDialog(FragmentManager fragmentManager, Class<T> dialogClass) {
        T dialog = newDialog(dialogClass);
        // Tagging with the class name lets callers find the dialog again with
        // findFragmentByTag(dialogClass.getName()).
        dialog.show(fragmentManager, dialogClass.getName());
        return dialog;
    }

    /**
     * Shows a dialog fragment with the calling fragment as its target fragment, so the dialog can
     * call back into it. The dialog goes to the fragment's own fragment manager, which a target
     * fragment must share.
     *
     * @param fragment    The calling fragment, set as the dialog's target.
     * @param dialogClass The dialog class, which needs a public no-argument constructor.
     * @return The dialog shown.
     */
    public static <T extends DialogFragment> T showDialog(Fragment fragment, Class<T> dialogClass) {
        T dialog = newDialog(dialogClass);
        dialog.setTargetFragment(fragment, 0);
        dialog.show(fragment.getParentFragmentManager(), dialogClass.getName());
        return dialog;
    }

    private static <T extends DialogFragment> T newDialog(Class<T> dialogClass) {
        try {
            // getDeclaredConstructor also finds a non-public no-argument constructor, but
            // newInstance then fails with an access error. A missing constructor, an abstract
            // class or a constructor that throws all end in the IllegalArgumentException below.
            return dialogClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create dialog " + dialogClass.getName(), e);
        }
    }

    /**
     * Hides the soft keyboard.
     *
     * @param activity The activity showing the keyboard.
     * @param view     The focused view, or null to use the activity's window.
     */
    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no input method service there is no keyboard to hide, so the method returns without
        // doing anything.
        if (imm == null)
            return;
        // With no view, the activity's decor view supplies the window token.
        IBinder token = view != null ? view.getWindowToken() : activity.getWindow().getDecorView().getWindowToken();
        imm.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Returns a color resource value.
     *
     * @param resources The resources to read from.
     * @param id        The color resource id.
     */
    @SuppressWarnings("deprecation")
    public static int getColorResource(Resources resources, int id) {
        // API 23 added the theme-aware overload, and a null theme resolves the color without theme
        // attributes. Older versions only have the deprecated form, hence the suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return resources.getColor(id, null);
        return resources.getColor(id);
    }
}
