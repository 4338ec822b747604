/*
 * Provides a shared top bar for the app's activities. onCreate replaces the support action bar's
 * content with an inflated custom view that holds a title and two icon slots. Subclasses then fill
 * it through setTopBar or the single setters. Each icon is set up by setIcon from an ICON_TYPE,
 * which picks the image and, when the caller gives no listener, a default click action such as
 * finishing or opening a WebViewActivity page. The view fields stay null if the theme gives no
 * action bar, and every setter then does nothing.
 */
package com.alvenor.awards.base;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.browser.WebViewActivity;
import com.alvenor.awards.tools.LoadingDialog;
import com.alvenor.awards.utils.StringUtil;

/**
 * <pre>
 * 클래스 설명 		 ActionBar 를 커스터마이징하기 위한 Base Activity
 * 				       AppCompatActivity-> BaseActivity-> 각 Activity(자식) 상속
 * </pre>
 */
public class BaseActivity extends AppCompatActivity 
{
	/**
	 * NONE hides the slot. BACK, GUIDE, CHARGE_GUIDE and CUSTOMER_CENTER carry a default click
	 * action. RESULT_TOTAL only sets its image and responds to taps only through a caller-supplied
	 * listener.
	 */
	public static enum ICON_TYPE {NONE, BACK, GUIDE, CHARGE_GUIDE, RESULT_TOTAL, CUSTOMER_CENTER};

	/**
	 * Set only by initTopBar. They are null before then, and stay null for good when the activity
	 * has no support action bar.
	 */
	private TextView      mtxtTitle = null;
	private ImageView     mimgLeftIcon = null;
	private ImageView     mimgRightIcon = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Runs right after super.onCreate, so the top bar exists by the time a subclass's onCreate
		// goes on to call setTopBar.
		this.initTopBar();
	}

	@Override
     public void onDestroy()
	{
		// Hides the shared loading dialog before the activity is torn down, so a dialog this
		// screen showed is not left behind.
		LoadingDialog.getInstance(this).forceHide();
		super.onDestroy();
	}

	/*********************************************************
	 * Top Bar
	 *********************************************************/
	private void initTopBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null)
		{
			return;
		}

		// 초기화 설정
		int actionbarWidth  = ActionBar.LayoutParams.MATCH_PARENT;
		int actionbarHeight = ActionBar.LayoutParams.MATCH_PARENT;
		int gravity         = Gravity.CENTER;
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(actionbarWidth, actionbarHeight, gravity);

		View actionbarView = getLayoutInflater().inflate(R.layout.view_top_bar, null);
		// setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM, so the custom
		// view is shown and the home icon is not.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setElevation(0);
		actionBar.setCustomView(actionbarView, params);

		// The parent Toolbar exists only after setCustomView has attached the view. Zeroing its
		// content insets removes the default start gap, so the custom layout spans the full bar
		// width.
		Toolbar parent = (Toolbar) actionbarView.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		mtxtTitle     = actionbarView.findViewById(R.id.txtTitle);
		mimgLeftIcon  = actionbarView.findViewById(R.id.imgLeftIcon);
		mimgRightIcon = actionbarView.findViewById(R.id.imgRightIcon);
	}

	public void setTopBar(String title, ICON_TYPE leftIcon, ICON_TYPE rightIcon)
	{
		this.setTitle(title);
		this.setLeftIcon(leftIcon);
		this.setRightIcon(rightIcon);
	}

	public void setTopBar(String title, ICON_TYPE leftIcon, View.OnClickListener leftListener, ICON_TYPE rightIcon, View.OnClickListener rightListener)
	{
		this.setTitle(title);
		this.setLeftIcon(leftIcon, leftListener);
		this.setRightIcon(rightIcon, rightListener);
	}
	
	public void setTitle(String title)
	{
		if (mtxtTitle == null)
		{
			return;
		}

		title = StringUtil.evl(title);
		mtxtTitle.setText(title);
	}

	public void setTitleSize(int size)
	{
		if (mtxtTitle == null)
		{
			return;
		}
		// The size is read in raw pixels, not scaled sp: a value of 48 draws 48 px text whatever
		// the user's font scale.
		mtxtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
	
	private void setIcon(ImageView icon, ICON_TYPE type, View.OnClickListener listener)
	{
		// A null type leaves the slot as it was, unlike NONE, which hides it.
		if (icon == null || type == null)
		{
			return;
		}

		// 이미지 설정
		if (type == ICON_TYPE.NONE)
		{
			icon.setVisibility(View.GONE);
			// Returns before the listener step, so a hidden icon keeps whatever click listener it
			// had.
			return;
		}

		icon.setVisibility(View.VISIBLE);
		if (type == ICON_TYPE.BACK)
		{
			icon.setImageResource(R.drawable.btn_top_back);
			// A caller's listener always wins; the default is built only when none is passed.
			if (listener == null)
			{	// 기본 종료(this.finish())
				listener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						BaseActivity.this.finish();
					}
				};
			}
		}
		else if (type == ICON_TYPE.GUIDE)
		{
			icon.setImageResource(R.drawable.btn_top_guide);
			if (listener == null)
			{	// 기본 동작: 가이드 화면 표시
				listener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(BaseActivity.this, WebViewActivity.class);
						intent.putExtra("url",   "http://vote.example/Guide/app");
						intent.putExtra("title", BaseActivity.this.getString(R.string.title_guide));
						BaseActivity.this.startActivity(intent);
					}
				};
			}
		}
		else if (type == ICON_TYPE.CHARGE_GUIDE)
		{
			icon.setImageResource(R.drawable.btn_top_charge_guide);
			if (listener == null)
			{	// 기본 동작: 충전 가이드 화면 표시
				listener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(BaseActivity.this, WebViewActivity.class);
						intent.putExtra("url",   "http://vote.example/Guide/charge");
						intent.putExtra("title", BaseActivity.this.getString(R.string.title_charge_guide));
						BaseActivity.this.startActivity(intent);
					}
				};
			}
		}
		else if (type == ICON_TYPE.RESULT_TOTAL)
		{
			// No default listener here, so with a null listener the setOnClickListener call at the
			// end clears any earlier one.
			icon.setImageResource(R.drawable.btn_top_result_total);
		}
		else if (type == ICON_TYPE.CUSTOMER_CENTER)
		{
			icon.setImageResource(R.drawable.btn_top_customer_center);
			if (listener == null)
			{	// 기본 동작: 고객센터 화면 표시
				listener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(BaseActivity.this, WebViewActivity.class);
						intent.putExtra("url",   "http://vote.example/Guide/customer_center");
						intent.putExtra("title", BaseActivity.this.getString(R.string.title_customer_center));
						BaseActivity.this.startActivity(intent);
					}
				};
			}
		}

		// 리스너 설정
		icon.setOnClickListener(listener);
	}
	
	public void setLeftIcon(ICON_TYPE type)
	{
		// Passes null so the type's default action, if it has one, is used.
		this.setIcon(mimgLeftIcon, type, null);
	}

	public void setLeftIcon(ICON_TYPE type, View.OnClickListener listener)
	{
		this.setIcon(mimgLeftIcon, type, listener);
	}

	public void setRightIcon(ICON_TYPE type)
	{
		this.setIcon(mimgRightIcon, type, null);
	}

	public void setRightIcon(ICON_TYPE type, View.OnClickListener listener)
	{
		this.setIcon(mimgRightIcon, type, listener);
	}
	
	public void setShowTopBar(boolean isDisplay)
	{
		// Hides or shows the bar's whole container view when it can be found, and falls back to
		// the support action bar's hide or show otherwise.
		Window  window  = getWindow();
		View    decor   = window.getDecorView();
		int     id = 0;

		// API 11 ~ API 20: 시스템 리소스에서 ActionBar 컨테이너 ID 조회
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			// On API 11 to 20 the container id is looked up among the platform's own resources.
			// Otherwise it is looked up in the app's own package.
			id = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
		}
		else
		{
			// 그 외: 앱 리소스에서 ActionBar 컨테이너 ID 조회
			id = getResources().getIdentifier("action_bar_container", "id", getPackageName());
		}

		// getIdentifier returns 0 when no such id exists, and findViewById may still find no view.
		// In either case the support action bar's own show or hide is used instead.
		if (id != 0)
		{
			View  view = decor.findViewById(id);
			if (view != null)
			{
				view.setVisibility(isDisplay ? View.VISIBLE : View.GONE);
			}
			else
			{
				if (isDisplay)
				{
					getSupportActionBar().show();
				}
				else
				{
					getSupportActionBar().hide();
				}
			}
		}
		else
		{
			if (isDisplay)
			{
				getSupportActionBar().show();
			}
			else
			{
				getSupportActionBar().hide();
			}
		}
	}
}
