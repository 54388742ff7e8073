/*
 * Home screen with three tabs whose text views double as buttons. Selecting a tab runs one
 * fragment transaction over all tabs: the chosen tab's fragment is added the first time, tagged
 * with its view id, and only shown later, while the others are hidden.
 */
package com.mellavan.omp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mellavan.omp.fragment.HomeFragment;
import com.mellavan.omp.fragment.WodeFragment;
import com.mellavan.omp.fragment.ZhengshuFragment;
import com.mellavan.omp.utils.Constant;

/**
 * 首页：三个标签页（首页 HomeFragment、证书 ZhengshuFragment、我的 WodeFragment），点标签切换；
 * 每页第一次选中时建立，之后只显示、隐藏。
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The view ids are also the fragment tags (via String.valueOf), so each tab maps to at most
     * one fragment.
     */
    private static final int[] TABS = {R.id.tv_tab_home, R.id.tv_tab_zhengshu, R.id.tv_tab_wode};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Stores this activity in Constant before the tabs are wired.
        Constant.setHomeActivity(this);
        for (int id : TABS) {
            findViewById(id).setOnClickListener(this);
        }
        // Opens the home tab at start; after a recreation the restored fragments are found by tag
        // and are not added again.
        select(R.id.tv_tab_home);
    }

    @Override
    public void onClick(View v) {
        select(v.getId());
    }

    private void select(int tab) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int id : TABS) {
            // A null result means this tab's fragment has not been created yet.
            Fragment f = fm.findFragmentByTag(String.valueOf(id));
            ((TextView) findViewById(id)).setTextColor(Color.parseColor(id == tab ? "#1565C0" : "#616161"));
            // The four cases: the chosen tab without a fragment is added, the chosen tab with one
            // is shown, the others are hidden, and unselected tabs with no fragment are skipped.
            if (id == tab && f == null) {
                ft.add(R.id.fl_content, create(id), String.valueOf(id));
            } else if (id == tab) {
                ft.show(f);
            } else if (f != null) {
                ft.hide(f);
            }
        }
        // commitNow applies the transaction at once, so a quick second tap finds the fragment the
        // first tap added instead of adding a duplicate.
        ft.commitNow();
    }

    private static Fragment create(int tab) {
        if (tab == R.id.tv_tab_zhengshu) {
            return new ZhengshuFragment();
        }
        // Any id other than the certificate and "mine" tabs falls back to HomeFragment.
        return tab == R.id.tv_tab_wode ? new WodeFragment() : new HomeFragment();
    }
}
