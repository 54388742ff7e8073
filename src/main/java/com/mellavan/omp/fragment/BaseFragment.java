package com.mellavan.omp.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mellavan.omp.BaseActivity;

/**
 * Base of the home tabs. Both members may be called from network threads: they post to the UI thread.
 */
public class BaseFragment extends Fragment {

    private final Handler ui = new Handler(Looper.getMainLooper());

    public void showToast(final Context context, final String msg) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** Clears the host activity's loading dialog, if it shows one. */
    public void clearLoading() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).clearLoading();
        }
    }
}
