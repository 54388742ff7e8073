/*
 * Attaches LogintyActivity's five annotated view fields by looking each one up by ID in a source
 * view and casting it to the field's type. unbind detaches them again.
 */
package com.mellavan.omp;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LogintyActivity_ViewBinding implements Unbinder {
  private LogintyActivity target;

  public LogintyActivity_ViewBinding(LogintyActivity target) {
    // The window's decor view is the source, so the layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public LogintyActivity_ViewBinding(LogintyActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the ID is absent or the view has another type; the text
    // names the field in that error.
    target.editTextAccount = Utils.findRequiredViewAsType(source, R.id.editTextAccount, "field 'editTextAccount'", EditText.class);
    target.editTextPwd = Utils.findRequiredViewAsType(source, R.id.editTextPwd, "field 'editTextPwd'", EditText.class);
    target.imageView_eye = Utils.findRequiredViewAsType(source, R.id.imageView_eye, "field 'imageView_eye'", ImageView.class);
    target.changeTY = Utils.findRequiredViewAsType(source, R.id.changeTY, "field 'changeTY'", TextView.class);
    target.buttonLogin = Utils.findRequiredViewAsType(source, R.id.buttonLogin, "field 'buttonLogin'", TextView.class);
  }

  @Override
  public void unbind() {
    LogintyActivity target = this.target;
    // unbind may run only once; a second call throws because target was cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editTextAccount = null;
    target.editTextPwd = null;
    target.imageView_eye = null;
    target.changeTY = null;
    target.buttonLogin = null;
  }
}
