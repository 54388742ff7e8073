/*
 * Shows an alert with a title, a message and a confirm button whose null listener only closes the
 * dialog.
 */
package com.mellavan.omp;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 带“确定”按钮的提示框
 */
public class MessageBox {

    public void ShowDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
    }
}
