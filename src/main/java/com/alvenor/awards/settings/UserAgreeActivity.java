/*
 * Shows the terms of use and the privacy policy as HTML text in a dialog-sized window and reports
 * whether the user agreed. onCreate sizes the window, fills both texts from intent extras and
 * wires the two buttons to one click listener. Agreeing returns RESULT_OK with the original
 * intent, so the caller gets its own extras back. Cancelling just finishes and leaves the default
 * cancelled result.
 */
package com.alvenor.awards.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.utils.StringUtil;

public class UserAgreeActivity extends BaseActivity {

    private static final String TAG = "UserAgreeActivity";
    public final static String INTENT_EXTRA_TERMS_USE = "termsUse";
    public final static String INTENT_EXTRA_PRIVACY_POLICY = "privacyPolicy";
    /**
     * Not read here; it reaches the caller only because agreeing returns getIntent() as the
     * result.
     */
    public final static String INTENT_EXTRA_IS_EMAIL_LOGIN = "isEmailLogin";

    private FrameLayout mlayoutAllAgree;
    private FrameLayout mlayoutCancel;

    private TextView mtxtTermsUse;
    private TextView mtxtPrivacyPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agree);

        setWindowSize();

        mlayoutAllAgree = findViewById(R.id.layoutAllAgree);
        mlayoutAllAgree.setOnClickListener(mClickListener);

        mlayoutCancel = findViewById(R.id.layoutCancel);
        mlayoutCancel.setOnClickListener(mClickListener);

        mtxtTermsUse = findViewById(R.id.txtTermsUse);
        mtxtPrivacyPolicy = findViewById(R.id.txtPrivacyPolicy);

        Intent intent = getIntent();
        if(intent != null) {
            mtxtTermsUse.setText(StringUtil.changeStringFromHtml(
                StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_TERMS_USE), "")));
            mtxtPrivacyPolicy.setText(StringUtil.changeStringFromHtml(
                StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_PRIVACY_POLICY), "")));
        }

    }

    /**
     * Sizes the window to 96% of the screen in each direction, e.g. 1080x1920 pixels gives
     * 1036x1843 because the casts truncate.
     */
    private void setWindowSize() {
        double ratio = 0.96;

        int width = (int)(getResources().getDisplayMetrics().widthPixels*ratio);
        int height = (int) (getResources().getDisplayMetrics().heightPixels*ratio);

        getWindow().setLayout(width, height);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layoutAllAgree:
                    // Returning the launching intent passes every extra it holds back with the
                    // result.
                    setResult(RESULT_OK, getIntent());
                    finish();
                    break;
                case R.id.layoutCancel:
                    finish();
                    break;
            }
        }
    };

}
