/*
 * Binds GatherActivity's view fields. The constructor finds each view by id under a source view
 * and assigns it to the matching field; unbind later sets every field back to null. This binding
 * and unbind must list the same fields in order to stay consistent.
 */
package com.mellavan.omp;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class GatherActivity_ViewBinding implements Unbinder {
  private GatherActivity target;

  /**
   * Uses the window's decor view as the source, so the activity's content view must already be set
   * when this constructor runs, or the lookups fail.
   */
  public GatherActivity_ViewBinding(GatherActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public GatherActivity_ViewBinding(GatherActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view has a
    // different type; the quoted field description names the culprit in the message.
    target.ll_sys = Utils.findRequiredViewAsType(source, R.id.ll_sys, "field 'll_sys'", LinearLayout.class);
    target.ll_xgpm = Utils.findRequiredViewAsType(source, R.id.ll_xgpm, "field 'll_xgpm'", LinearLayout.class);
    target.ll_xqjh = Utils.findRequiredViewAsType(source, R.id.ll_xqjh, "field 'll_xqjh'", LinearLayout.class);
    target.ll_zhpm = Utils.findRequiredViewAsType(source, R.id.ll_zhpm, "field 'll_zhpm'", LinearLayout.class);
    target.iv_show = Utils.findRequiredViewAsType(source, R.id.iv_show, "field 'iv_show'", ImageView.class);
    target.iv_back = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'iv_back'", ImageView.class);
    target.ll_bqjh = Utils.findRequiredViewAsType(source, R.id.ll_bqjh, "field 'll_bqjh'", LinearLayout.class);
    target.ll_gxjh = Utils.findRequiredViewAsType(source, R.id.ll_gxjh, "field 'll_gxjh'", LinearLayout.class);
    // The only CardView here, so the layout must declare cv_certinfo as a CardView (or a subclass)
    // for this cast to succeed.
    target.cv_certinfo = Utils.findRequiredViewAsType(source, R.id.cv_certinfo, "field 'cv_certinfo'", CardView.class);
    target.tv_zsyxq = Utils.findRequiredViewAsType(source, R.id.tv_zsyxq, "field 'tv_zsyxq'", TextView.class);
    target.tv_certid = Utils.findRequiredViewAsType(source, R.id.tv_certid, "field 'tv_certid'", TextView.class);
    target.tv_miyao_type = Utils.findRequiredViewAsType(source, R.id.tv_miyao_type, "field 'tv_miyao_type'", TextView.class);
    target.tv_bfjg = Utils.findRequiredViewAsType(source, R.id.tv_bfjg, "field 'tv_bfjg'", TextView.class);
    target.tv_tip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'tv_tip'", TextView.class);
    // Any new view field needs a line here and a matching null assignment in unbind.
    target.iv_showSri = Utils.findRequiredViewAsType(source, R.id.iv_showSri, "field 'iv_showSri'", ImageView.class);
  }

  @Override
  public void unbind() {
    GatherActivity target = this.target;
    // target is cleared by the first unbind, so calling unbind a second time throws instead of
    // failing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the view references releases the view tree; after unbind the activity must not use
    // these fields.
    target.ll_sys = null;
    target.ll_xgpm = null;
    target.ll_xqjh = null;
    target.ll_zhpm = null;
    target.iv_show = null;
    target.iv_back = null;
    target.ll_bqjh = null;
    target.ll_gxjh = null;
    target.cv_certinfo = null;
    target.tv_zsyxq = null;
    target.tv_certid = null;
    target.tv_miyao_type = null;
    target.tv_bfjg = null;
    target.tv_tip = null;
    target.iv_showSri = null;
  }
}
