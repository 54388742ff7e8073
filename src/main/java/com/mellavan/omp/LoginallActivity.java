/*
 * Shows a chooser with two cards: one opens LogintyActivity and the other opens LoginActivity,
 * which this app uses for the account and SMS-code login. Either choice finishes this screen, so
 * Back does not return to it.
 */
package com.mellavan.omp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

public class LoginallActivity extends BaseActivity implements View.OnClickListener{

    @BindView(R.id.goTY)
    CardView goTY;
    @BindView(R.id.goZH)
    CardView goZH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginall);
        ButterKnife.bind(this);
        goZH.setOnClickListener(this);
        goTY.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.goTY:
                startActivity(new Intent(this,LogintyActivity.class));
                finish();
                break;
            case R.id.goZH:
                startActivity(new Intent(this,LoginActivity.class));
                finish();
                break;
        }
    }
}
