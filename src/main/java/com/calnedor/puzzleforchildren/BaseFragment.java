package com.calnedor.puzzleforchildren;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.calnedor.puzzleforchildren.GameEvents.WindowFocusListener;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment implements WindowFocusListener {

    /**
     * Held weakly so the fragment does not keep its activity alive. It may return null.
     */
    private WeakReference<ParentActivity> activityRef;

    protected ParentActivity getParentActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public abstract View getRootView();

    public void attach(ParentActivity activity) {
        activityRef = new WeakReference<>(activity);
    }
}
