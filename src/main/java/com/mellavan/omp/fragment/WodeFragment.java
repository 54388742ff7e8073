/*
 * Settings screen with two actions, both wired in onCreateView and handled in onClick by view id.
 * Logout wipes the "gl" preferences except the remembered account and password, then opens
 * LoginallActivity in a fresh task. Cache clearing empties the app cache directory.
 */
package com.mellavan.omp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mellavan.omp.LoginallActivity;
import com.mellavan.omp.R;
import com.mellavan.omp.utils.FileUtil;

/**
 * 我的：退出登录（清除 gl 中的登录信息，记住的账号除外，回到登录选择页），清除缓存。
 */
public class WodeFragment extends BaseFragment implements View.OnClickListener {

    @BindView(R.id.bt_tcdl)
    TextView btn_tcdl;
    @BindView(R.id.ll_qchc)
    LinearLayout ll_qchc;

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wode, container, false);
        // Binding must come before the listeners are set, because the bound fields are null until
        // then.
        unbinder = ButterKnife.bind(this, view);
        btn_tcdl.setOnClickListener(this);
        ll_qchc.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_tcdl://退出登录
                SharedPreferences gl = getContext().getSharedPreferences("gl", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = gl.edit();
                // Removals are staged on one editor and written together by apply, so the loop
                // never edits the preferences it is reading.
                for (String key : gl.getAll().keySet()) {
                    if (!key.equals("account") && !key.equals("pwd")) {//记住的账号留下
                        editor.remove(key);
                    }
                }
                editor.apply();
                Intent intent = new Intent(getActivity(), LoginallActivity.class);
                // CLEAR_TASK together with NEW_TASK discards the existing back stack, so Back
                // cannot return to the logged-in screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().finish();
                break;
            case R.id.ll_qchc://清除缓存
                // The cache directory itself is removed along with its contents; the result of
                // DeleteFolder is ignored and the toast shows either way.
                FileUtil.DeleteFolder(getContext().getCacheDir().getPath());
                showToast(getContext(), "缓存已清除");
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }
}
