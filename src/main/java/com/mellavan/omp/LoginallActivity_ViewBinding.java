/*
 * Finds LoginallActivity's two cards by id in a view tree, checking that each is a CardView, and
 * nulls both fields on unbind. The one-argument constructor searches the activity's decor view.
 */
package com.mellavan.omp;

import android.view.View;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LoginallActivity_ViewBinding implements Unbinder {
  private LoginallActivity target;

  public LoginallActivity_ViewBinding(LoginallActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginallActivity_ViewBinding(LoginallActivity target, View source) {
    this.target = target;

    target.goZH = Utils.findRequiredViewAsType(source, R.id.goZH, "field 'goZH'", CardView.class);
    target.goTY = Utils.findRequiredViewAsType(source, R.id.goTY, "field 'goTY'", CardView.class);
  }

  @Override
  public void unbind() {
    LoginallActivity target = this.target;
    // A second unbind call throws, because the stored target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.goZH = null;
    target.goTY = null;
  }
}
