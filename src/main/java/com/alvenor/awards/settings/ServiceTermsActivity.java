/*
 * Shows the terms of use and privacy policy texts fetched from the server. onCreate binds the two
 * text views and sends the request, and the success listener fills both views with the converted
 * strings.
 */
package com.alvenor.awards.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;
import com.alvenor.awards.utils.StringUtil;

import org.json.JSONObject;

/**
 * 서비스 약관
 */
public class ServiceTermsActivity extends BaseActivity {

	private static final String TAG = ServiceTermsActivity.class
            .getSimpleName();

	private TextView mtxtTermsUse;
	private TextView mtxtPrivacyPolicy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_terms);

		setTopBar(getString(R.string.title_service_terms),
				ICON_TYPE.BACK, ICON_TYPE.NONE);

		mtxtTermsUse = findViewById(R.id.txtTermsUse);
		mtxtPrivacyPolicy = findViewById(R.id.txtPrivacyPolicy);

		connectTerms();
	}

	public void connectTerms() {
		// Only a success listener is passed. This class has no error handler of its own, so on a
		// failed request both views keep their layout contents.
		HttpApi.terms(this, false,
				mResponseTermsOkConnectListener);
	}

	private DefaultHttpApi.ResponseSuccessListener mResponseTermsOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {

		@Override
		public void onResponse(JSONObject response) {
			try {
				// A missing "data", "terms1" or "terms2" throws before either view is set, so no
				// half-filled screen results; the generic error dialog is shown instead.
				JSONObject data = response.getJSONObject("data");
				String terms1 = data.getString("terms1");
				String terms2 = data.getString("terms2");

				// terms1 goes to the terms-of-use view and terms2 to the privacy-policy view, each
				// passed through StringUtil.changeStringFromHtml first.
				mtxtTermsUse.setText(StringUtil.changeStringFromHtml(terms1));
				mtxtPrivacyPolicy.setText(StringUtil.changeStringFromHtml(terms2));

			} catch (Exception e) {
				AlertDialogManager.unknownErrorAlertDialog(
						ServiceTermsActivity.this, e);
			}
		}
	};

}
