/*
 * Shows the company certificate for the signed-in user in a card, or a tip when there is no
 * certificate or the request is refused. onCreateView binds the views, opens the "gl" preferences
 * and calls getCertInfo. getCertInfo reads access_token, userid and companyCode from those
 * preferences and passes them to MCTKUtils.getCompanyCerts. The callback parses the reply into
 * CompanyCertBean only when its code is numeric, then switches to the UI thread to fill the views
 * from the first row. onDestroy releases the ButterKnife bindings made in onCreateView.
 */
package com.mellavan.omp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.mellavan.omp.R;
import com.mellavan.omp.bean.CompanyCertBean;
import com.mellavan.omp.utils.SharedPreferencesHelper;
import com.weijia.mctktool.CallbackListener;
import com.weijia.mctktool.MCTKUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class ZhengshuFragment extends BaseFragment {

    @BindView(R.id.tv_companyName)
    TextView tv_companyName;
    @BindView(R.id.tv_subject)
    TextView tv_subject;
    @BindView(R.id.tv_bfjg)
    TextView tv_bfjg;
    @BindView(R.id.tv_miyao_type)
    TextView tv_miyao_type;
    @BindView(R.id.tv_left_date)
    TextView tv_left_date;
    @BindView(R.id.tv_cert_date)
    TextView tv_cert_date;
    @BindView(R.id.tv_certid)
    TextView tv_certid;
    @BindView(R.id.cv_list)
    CardView cv_list;
    @BindView(R.id.tv_tip)
    TextView tv_tip;
    SharedPreferencesHelper preferencesHelper;

    private Unbinder unbinder;
    private String innerIp = "https://203.0.113.10:8098/v2/sdk/client/v1/queryCompanyCertListByUserId";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zhengshu, null);
        // Fills every @BindView field from view; the returned Unbinder is kept so onDestroy can
        // clear those fields later.
        unbinder = ButterKnife.bind(this, view);
        // Must be created before getCertInfo runs, because getCertInfo reads the login values from
        // it.
        preferencesHelper = new SharedPreferencesHelper(getContext(), "gl");
        getCertInfo();
        return view;
    }
    private void getCertInfo() {
        // A missing key yields an empty string, and the request is still sent with that value.
        String access_token = preferencesHelper.getSharedPreference("access_token","").toString();
        String userId = preferencesHelper.getSharedPreference("userid","").toString();
        String companyCode = preferencesHelper.getSharedPreference("companyCode","").toString();
        try {
            // The last argument is always "show". Results come back through the listener, not as a
            // return value.
            MCTKUtils.getUtil().getCompanyCerts("https://cert-portal.example/v3/api/ca/sdk/client/v1/queryCompanyCertListByUserId", access_token, userId, companyCode, "show", new CallbackListener() {
                @Override
                public void onFinish(JSONObject jsonObject) {
                    // The whole reply is turned back into a string so Gson can map it onto
                    // CompanyCertBean.
                    String oP=jsonObject.toJSONString();
                    Gson gson=new Gson();
                    // 门户自己的拒绝（如令牌过期 E000104）code 不是数字，说明在 data 里
                    boolean numeric = String.valueOf(jsonObject.get("code")).matches("-?\\d+");
                    // Example: a code of 200 or -1 matches and is parsed. A code of "E000104" does
                    // not match, and neither does a missing code, since get returns null and
                    // String.valueOf turns it into "null"; in both cases the bean stays null.
                    CompanyCertBean companyCertBean = numeric ? gson.fromJson(oP, CompanyCertBean.class) : null;
                    // Views may only be changed on the UI thread, so the update is posted there
                    // instead of running inside this callback.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only code 200 counts as success; any other code hides the card and
                            // shows the server's msg (the portal's data for its own codes) as the tip.
                            if (numeric && companyCertBean.getCode() == 200) {
                                // Only the first row is ever shown; an empty rows list hides the
                                // card and shows a fixed tip instead.
                                if (companyCertBean.getData().getRows().size() == 0) {
                                    cv_list.setVisibility(View.GONE);
                                    tv_tip.setVisibility(View.VISIBLE);
                                    tv_tip.setText("暂无证书！");
                                } else {
                                    cv_list.setVisibility(View.VISIBLE);
                                    tv_tip.setVisibility(View.GONE);
                                    tv_companyName.setText(companyCertBean.getData().getRows().get(0).getCompanyName());
                                    tv_subject.setText(companyCertBean.getData().getRows().get(0).getSubject());
                                    tv_bfjg.setText(companyCertBean.getData().getRows().get(0).getIssuer());
                                    tv_miyao_type.setText("根证密钥：" + companyCertBean.getData().getRows().get(0).getCertType());
                                    tv_left_date.setText(companyCertBean.getData().getRows().get(0).getNotAfter());
                                    tv_certid.setText("证书 id：" + companyCertBean.getData().getRows().get(0).getId());
                                }
                            } else {
                                cv_list.setVisibility(View.GONE);
                                tv_tip.setVisibility(View.VISIBLE);
                                // numeric is tested first here and in the if above, so a null bean
                                // is never dereferenced. Example: code 500 shows getMsg(), while
                                // code E000104 shows the reply's data field.
                                tv_tip.setText(numeric ? companyCertBean.getMsg() : jsonObject.getString("data"));
                            }
                        }
                    });
                }

                @Override
                public void onError(Exception e) {

                }
            });
        } catch (JSONException e) {
            // Either checked exception thrown by getCompanyCerts ends the call without a result,
            // so the views are left as inflated.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the bound view fields; a second call would throw IllegalStateException from the
        // binder's unbind.
        unbinder.unbind();
    }
}
