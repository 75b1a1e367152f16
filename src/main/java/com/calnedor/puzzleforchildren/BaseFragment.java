package com.calnedor.puzzleforchildren;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.puzzle.ui.WindowFocusListener;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment implements WindowFocusListener {

    /**
     * Held weakly so the fragment does not keep its activity alive. It may return null.
     */
    private WeakReference<ParentActivity> activityRef;

    protected ParentActivity getParentActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public abstract View getContentView();

    public void attachActivity(ParentActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * True once the screen is being replaced or is no longer part of its activity, so posted code
     * and ending animations leave it alone.
     */
    protected boolean isDestroyed() {
        return isRemoving() || !isAdded();
    }

    /**
     * Opens a link; a device without an app for it stays on the current screen.
     */
    protected void launchIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
