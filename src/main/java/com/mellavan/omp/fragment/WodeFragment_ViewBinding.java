/*
 * Binds WodeFragment's two views on construction and nulls them on unbind, throwing
 * IllegalStateException if unbind is called again.
 */
package com.mellavan.omp.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellavan.omp.R;

public class WodeFragment_ViewBinding implements Unbinder {
    private WodeFragment target;

    public WodeFragment_ViewBinding(WodeFragment target, View source) {
        this.target = target;

        // The layout id bt_tcdl is stored in the field btn_tcdl; the quoted field name is what a
        // lookup error would report.
        target.btn_tcdl = Utils.findRequiredViewAsType(source, R.id.bt_tcdl, "field 'btn_tcdl'", TextView.class);
        target.ll_qchc = Utils.findRequiredViewAsType(source, R.id.ll_qchc, "field 'll_qchc'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        WodeFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the target first is what makes a repeated unbind fail.
        this.target = null;

        target.btn_tcdl = null;
        target.ll_qchc = null;
    }
}
