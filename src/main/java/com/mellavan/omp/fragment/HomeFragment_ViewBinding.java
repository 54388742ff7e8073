/*
 * Binds HomeFragment's seven view fields to their layout ids when constructed and clears them on
 * unbind. findRequiredViewAsType looks up each id in the given root view and casts it to the
 * stated type. The quoted field name labels the error raised if that view is missing or of another
 * type. HomeFragment creates this binding through ButterKnife.bind in onCreateView and releases it
 * in onDestroy.
 */
package com.mellavan.omp.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellavan.omp.R;

public class HomeFragment_ViewBinding implements Unbinder {
    /**
     * Set to null on the first unbind; that null is what makes any later unbind throw.
     */
    private HomeFragment target;

    public HomeFragment_ViewBinding(HomeFragment target, View source) {
        this.target = target;

        target.ll_xqjh = Utils.findRequiredViewAsType(source, R.id.ll_xqjh, "field 'll_xqjh'", LinearLayout.class);
        target.ll_gxjh = Utils.findRequiredViewAsType(source, R.id.ll_gxjh, "field 'll_gxjh'", LinearLayout.class);
        target.ll_bqjh = Utils.findRequiredViewAsType(source, R.id.ll_bqjh, "field 'll_bqjh'", LinearLayout.class);
        target.ll_zhpm = Utils.findRequiredViewAsType(source, R.id.ll_zhpm, "field 'll_zhpm'", LinearLayout.class);
        target.ll_xgpm = Utils.findRequiredViewAsType(source, R.id.ll_xgpm, "field 'll_xgpm'", LinearLayout.class);
        target.tv_name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tv_name'", TextView.class);
        target.tv_phone = Utils.findRequiredViewAsType(source, R.id.tv_phone, "field 'tv_phone'", TextView.class);
    }

    @Override
    public void unbind() {
        HomeFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target reference is cleared before the fields, so afterwards the binding holds no
        // reference to the fragment.
        this.target = null;

        target.ll_xqjh = null;
        target.ll_gxjh = null;
        target.ll_bqjh = null;
        target.ll_zhpm = null;
        target.ll_xgpm = null;
        target.tv_name = null;
        target.tv_phone = null;
    }
}
