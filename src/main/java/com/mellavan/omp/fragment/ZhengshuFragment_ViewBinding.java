/*
 * Connects ZhengshuFragment's view fields to the views in its inflated layout, and disconnects
 * them again later. The constructor looks up each view by id in source and assigns it to the
 * matching fragment field. unbind sets all nine fields back to null and drops the stored target,
 * so unbind can succeed only once.
 */
package com.mellavan.omp.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellavan.omp.R;

public class ZhengshuFragment_ViewBinding implements Unbinder {
  private ZhengshuFragment target;

  public ZhengshuFragment_ViewBinding(ZhengshuFragment target, View source) {
    // Kept so that unbind can clear the fields of this same fragment later.
    this.target = target;

    // Throws, naming the field given in the description string, if the id is missing from source
    // or the view is not of the stated class.
    target.tv_left_date = Utils.findRequiredViewAsType(source, R.id.tv_left_date, "field 'tv_left_date'", TextView.class);
    target.tv_companyName = Utils.findRequiredViewAsType(source, R.id.tv_companyName, "field 'tv_companyName'", TextView.class);
    target.tv_subject = Utils.findRequiredViewAsType(source, R.id.tv_subject, "field 'tv_subject'", TextView.class);
    target.tv_bfjg = Utils.findRequiredViewAsType(source, R.id.tv_bfjg, "field 'tv_bfjg'", TextView.class);
    target.tv_miyao_type = Utils.findRequiredViewAsType(source, R.id.tv_miyao_type, "field 'tv_miyao_type'", TextView.class);
    target.tv_cert_date = Utils.findRequiredViewAsType(source, R.id.tv_cert_date, "field 'tv_cert_date'", TextView.class);
    target.tv_certid = Utils.findRequiredViewAsType(source, R.id.tv_certid, "field 'tv_certid'", TextView.class);
    target.cv_list = Utils.findRequiredViewAsType(source, R.id.cv_list, "field 'cv_list'", CardView.class);
    target.tv_tip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'tv_tip'", TextView.class);
  }

  @Override
  public void unbind() {
    ZhengshuFragment target = this.target;
    // target is cleared before the fields are, so a second unbind call hits this check instead of
    // running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_left_date = null;
    target.tv_companyName = null;
    target.tv_subject = null;
    target.tv_bfjg = null;
    target.tv_miyao_type = null;
    target.tv_cert_date = null;
    target.tv_certid = null;
    target.cv_list = null;
    target.tv_tip = null;
  }
}
