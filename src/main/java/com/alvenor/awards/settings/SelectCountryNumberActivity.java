/*
 * Lets the user pick a country calling code from a list fetched from the server, and hands the
 * choice back to the calling activity. onCreate wires the search box, pull-to-refresh and the
 * recycler, then starts the first fetch. The success listener fills the full list
 * malistCountryNumber, and search() rebuilds malistSearchInfos from the text still in the search
 * box. The adapter holds malistSearchInfos by reference, so every change to it is followed by
 * notifyDataSetChanged. A tapped row ends the screen with RESULT_OK and four extras, and either
 * response listener turns the refresh spinner off.
 */
package com.alvenor.awards.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.BaseSwipeRefreshRecyclerFragment;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 국가번호 화면
 */
public class SelectCountryNumberActivity extends BaseActivity {

	/**
	 * Extra keys under which the chosen row's fields are returned; the caller must read the result
	 * with these same names.
	 */
	public static final String INTENT_EXTRA_CODE = "Code";
	public static final String INTENT_EXTRA_CODE_STRING = "CodeString";
	public static final String INTENT_EXTRA_COUNTRY = "Country";
	public static final String INTENT_EXTRA_COUNTRY_CODE_ID = "CountryCodeID";

	// 국가번호 정보
	private ArrayList<CountryNumberColumn> malistCountryNumber;

	// 국가번호 검색용 정보
	private ArrayList<CountryNumberColumn> malistSearchInfos = null;

	private EditText medtSearch;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RecyclerView mRecyclerView;
	private CountryNumberListAdapter mAdapter;

	/**
	 * Pulling down reloads the whole list from the server, replacing what was shown.
	 */
	private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			connectCountryCode();
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// The box's whole current text is re-read on every edit, so each keystroke re-filters
			// from the full list and does not narrow the previous result.
			String strSearch = medtSearch.getText().toString();

			search(strSearch);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	private View.OnClickListener mItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Relies on each row view carrying its CountryNumberColumn as its tag; any other tag
			// type makes this cast throw ClassCastException.
			CountryNumberColumn countryNumberInfo = (CountryNumberColumn) v
					.getTag();

			Intent intent = new Intent();
			intent.putExtra(INTENT_EXTRA_COUNTRY_CODE_ID,
					countryNumberInfo.iCountryCodeID);
			intent.putExtra(INTENT_EXTRA_CODE_STRING,
					countryNumberInfo.sCodeString);
			intent.putExtra(INTENT_EXTRA_COUNTRY, countryNumberInfo.sCountry);
			intent.putExtra(INTENT_EXTRA_CODE, countryNumberInfo.sCode);
			// The caller receives these four extras in its activity-result callback; finish()
			// closes the picker right after.
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_country_number);

		setTopBar(getString(R.string.title_select_country_number),
				ICON_TYPE.BACK, ICON_TYPE.NONE);

		medtSearch = findViewById(R.id.edtSearch);
		medtSearch.addTextChangedListener(mTextWatcher);

		// The layout must hold a BaseSwipeRefreshRecyclerFragment under this id; otherwise f is
		// null or the cast throws, and the next line fails.
		BaseSwipeRefreshRecyclerFragment f = (BaseSwipeRefreshRecyclerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragSwipeRefreshRecycler);

		mSwipeRefreshLayout = f.getSwipeRefreshLayout();
		mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);

		mRecyclerView = f.getRecyclerView();

		// 국가번호 정보
		malistCountryNumber = new ArrayList<CountryNumberColumn>();
		// 국가번호 검색용 정보
		malistSearchInfos = new ArrayList<CountryNumberColumn>();

		// The adapter gets malistSearchInfos itself, so search() edits that list in place and only
		// notifies, never swapping in a new list.
		mAdapter = new CountryNumberListAdapter(
				SelectCountryNumberActivity.this, malistSearchInfos,
				mItemClickListener);

		mRecyclerView.setAdapter(mAdapter);

		connectCountryCode();
	}

	private void stopSwipeRefresh() {
		mSwipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * Rebuilds the visible list from the full one. An empty query shows every row. Otherwise a row
	 * matches if its country name contains the query ignoring case, or its code contains the query
	 * exactly as typed. For example, "fra" and "FRA" both match a row named "France".
	 */
	void search(String search) {
		malistSearchInfos.clear();

		if (search.length() == 0) {
			malistSearchInfos.addAll(malistCountryNumber);
		} else {
			for (int i = 0; i < malistCountryNumber.size(); i++) {
				if (malistCountryNumber.get(i).sCountry.toLowerCase().contains(
						search.toLowerCase())) {
					malistSearchInfos.add(malistCountryNumber.get(i));
				} else if (malistCountryNumber.get(i).sCode.contains(search)) {
					malistSearchInfos.add(malistCountryNumber.get(i));
				}
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The listener fields are non-null here even though they are declared below, because field
	 * initializers run when the activity is constructed, before onCreate.
	 */
	private void connectCountryCode() {
		// Shown until a response listener stops it.
		mSwipeRefreshLayout.setRefreshing(true);
		HttpApi.countryCode(this, mResponseCountryCodeOkConnectListener,
				mResponseCountryCodeErrorConnectListener);
	}

	private DefaultHttpApi.ResponseSuccessListener mResponseCountryCodeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {

		@Override
		public void onResponse(JSONObject response) {
			try {
				// getJSONArray throws if "data" is missing or is not an array; the catch then
				// shows the generic error dialog, and finally still stops the spinner.
				JSONArray data = response.getJSONArray("data");

				// Both lists are cleared first, so a refresh replaces the rows instead of
				// appending to them.
				malistCountryNumber.clear();
				malistSearchInfos.clear();

				if (data != null && data.length() > 0) {
					int nCount = data.length();

					for (int i = 0; i < nCount; i++) {

						int iCountryCodeID = data.getJSONObject(i).getInt(
								"CountryCodeID");
						String sCodeString = data.getJSONObject(i).getString(
								"CodeString");
						String sCountry = data.getJSONObject(i).getString(
								"Country");
						String sCode = data.getJSONObject(i).getString("Code");

						// search() below clears malistSearchInfos and refills it from
						// malistCountryNumber, so the rows shown end up being the full list's own
						// objects.
						malistCountryNumber.add(new CountryNumberColumn(
								iCountryCodeID, sCodeString, sCountry, sCode));
						malistSearchInfos.add(new CountryNumberColumn(
								iCountryCodeID, sCodeString, sCountry, sCode));
					}
				}

				// The visible list keeps the query that is still in the search box.
				search(medtSearch.getText().toString());
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				// A missing key in any row aborts the loop. The rows read before it stay in both
				// lists, and search() is skipped for that response.
				AlertDialogManager.unknownErrorAlertDialog(
						SelectCountryNumberActivity.this, e);
			} finally {
				// 로딩바 종료
				stopSwipeRefresh();
			}
		}
	};

	private DefaultHttpApi.ResponseErrorListener mResponseCountryCodeErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {

		@Override
		public void onErrorResponse(JSONObject response) {
			try {
				// optString yields an empty string instead of throwing when "message" is absent,
				// so a dialog is still shown.
				String message = response.optString("message");

				AlertDialogManager.showAlertDialog(
						SelectCountryNumberActivity.this, message);
			} catch (Exception e) {
				AlertDialogManager.unknownErrorAlertDialog(
						SelectCountryNumberActivity.this, e);
			} finally {
				// 로딩바 종료
				stopSwipeRefresh();
			}
		}
	};

}
