/*
 * Assigns LoginActivity's nine view fields by looking each id up in a view tree with a type check,
 * and sets them all to null again in unbind. The one-argument constructor uses the activity
 * window's decor view as that tree.
 */
package com.mellavan.omp;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The source view must already contain every id, so it has to run after setContentView.
   */
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is absent or the view has another class; the quoted
    // string names the field in that error.
    target.editTextAccount = Utils.findRequiredViewAsType(source, R.id.editTextAccount, "field 'editTextAccount'", EditText.class);
    target.editTextPwd = Utils.findRequiredViewAsType(source, R.id.editTextPwd, "field 'editTextPwd'", EditText.class);
    target.imageView_eye = Utils.findRequiredViewAsType(source, R.id.imageView_eye, "field 'imageView_eye'", ImageView.class);
    target.editTextVerifi = Utils.findRequiredViewAsType(source, R.id.editTextVerifi, "field 'editTextVerifi'", EditText.class);
    target.textViewVirifi = Utils.findRequiredViewAsType(source, R.id.textViewVirifi, "field 'textViewVirifi'", TextView.class);
    target.linearLayoutRemember = Utils.findRequiredViewAsType(source, R.id.linearLayoutRemember, "field 'linearLayoutRemember'", LinearLayout.class);
    target.imageView_cir = Utils.findRequiredViewAsType(source, R.id.imageView_cir, "field 'imageView_cir'", ImageView.class);
    target.changeZH = Utils.findRequiredViewAsType(source, R.id.changeZH, "field 'changeZH'", TextView.class);
    target.buttonLogin = Utils.findRequiredViewAsType(source, R.id.buttonLogin, "field 'buttonLogin'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // Unbinding is allowed only once; because target is set to null first, a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editTextAccount = null;
    target.editTextPwd = null;
    target.imageView_eye = null;
    target.editTextVerifi = null;
    target.textViewVirifi = null;
    target.linearLayoutRemember = null;
    target.imageView_cir = null;
    target.changeZH = null;
    target.buttonLogin = null;
  }
}
