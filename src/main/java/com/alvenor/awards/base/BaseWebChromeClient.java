/*
 * Handles the browser-side events of a WebView owned by a BaseWebFragment: pop-up windows,
 * JavaScript alert and confirm dialogs, and file uploads. A window the page opens is given a
 * throwaway WebView, and its every navigation is sent to WebBrowserActivity instead. For uploads,
 * the page's callback is stored in one of two fields and an image picker is started through the
 * fragment. The fragment's onActivityResult then passes the result back through ActivityResult,
 * which converts the picked content URIs to file URIs, answers the stored callback and clears it.
 */
package com.alvenor.awards.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvenor.awards.R;
import com.alvenor.awards.browser.WebBrowserActivity;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.utils.RealPathUtil;

/**
 * <pre>
 * 클래스 설명 		BaseWebChromeClient: HTML 파일 처리작업 수행
 * </pre>
 */
public class BaseWebChromeClient extends WebChromeClient
{
	private static final String TAG = "BaseWebChromeClient";
	/**
	 * The request code the fragment's onActivityResult must see for ActivityResult to treat a
	 * result as a file pick; results with other codes are left to the fragment.
	 */
	private final static int REQUEST_CODE_FILE_CHOOSER = 1001;

	private BaseWebFragment       fragWeb = null;

	/**
	 * Pending page callbacks: the single-Uri one comes from openFileChooser and the array one from
	 * onShowFileChooser. Each is set to null once it has been answered.
	 */
	private ValueCallback<Uri>   filePathCallbackNormal = null;
	private ValueCallback<Uri[]> filePathCallbackLollipop = null;

	public BaseWebChromeClient(BaseWebFragment fragWeb)
	{
		this.fragWeb = fragWeb;
	}

	// 새 창 요청 시 새 WebView 를 연결하고, 로드하려는 URL 은 WebBrowserActivity 로 연다.
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
	{
		// The new WebView is handed to the requesting page through the transport in resultMsg, and
		// sendToTarget completes that hand-off.
		final WebView newWebView = new WebView(this.fragWeb.getActivity());
		((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
		resultMsg.sendToTarget();

		// This client returns true for every URL, so the pop-up never loads anything itself. Its
		// first navigation, for example from a window.open call, becomes a WebBrowserActivity
		// screen.
		newWebView.setWebViewClient(new WebViewClient()
		{
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				return handleUri(view, request.getUrl());
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return handleUri(view, Uri.parse(url));
			}

			private boolean handleUri(WebView view, Uri uri)
			{
				String url = uri.toString();
				Log.d(TAG, "onCreateWindow(). url : " + url);
				{

					Intent intent = new Intent(fragWeb.getActivity(),WebBrowserActivity.class);
					intent.putExtra("url", url);
					fragWeb.startActivity(intent);
					return true;
				}
			}
		});

		// Returning true tells WebView that a window was created.
		return true;
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg)
	{
		this.openFileChooser(uploadMsg, null);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
	{
		this.openFileChooser(uploadMsg, acceptType, null);
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
	{
		// acceptType and capture are only logged; either way the same single-selection image
		// chooser opens.
		this.filePathCallbackNormal = uploadMsg;
		Log.d(TAG, "openFileChooser(). acceptType : " + acceptType + ", capture : " + capture);
		this.startActivityForAllAcceptType(false, REQUEST_CODE_FILE_CHOOSER);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
	{
		// A chooser still waiting from an earlier request is answered with null first, so that
		// page request is not left pending when the field is overwritten.
		if (this.filePathCallbackLollipop != null)
		{
			this.filePathCallbackLollipop.onReceiveValue(null);
			this.filePathCallbackLollipop = null;
		}

		this.filePathCallbackLollipop = filePathCallback;

		fileChooserParams.getAcceptTypes();
		boolean isCapture    = fileChooserParams.isCaptureEnabled();
		// MODE_OPEN_MULTIPLE turns on multi-select in the picker; the capture flag is only logged.
		boolean isMultiple   = (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) ? true : false;
		Log.d(TAG, "onShowFileChooser(). isCapture : " + isCapture + ", isMultiple : " + isMultiple);
		this.startActivityForAllAcceptType(isMultiple, REQUEST_CODE_FILE_CHOOSER);

		// Returning true tells WebView that this client will answer filePathCallback.
		return true;
	}

	private void startActivityForAllAcceptType(boolean isMultiple, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiple);
		// Only images are offered, whatever accept types the page asked for.
		intent.setType("image/*");

		Intent chooserIntent = Intent.createChooser(intent, "File Chooser");
		// Started through the fragment so the result comes back to
		// BaseWebFragment.onActivityResult, which forwards it here.
		fragWeb.startActivityForResult(chooserIntent, requestCode);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	{
		Log.d(TAG, "onJsAlert(). url : " + url + ", message : " + message);

		// The page's script stays paused until result.confirm is called from the dialog button.
		AlertDialogManager.showAlertDialog(fragWeb.getActivity(), message, fragWeb.getString(R.string.alert_confirm), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				result.confirm();
			}
		});

		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
	{
		Log.d(TAG, "onJsAlert(). url : " + url + ", message : " + message);

		// Confirm maps to result.confirm and cancel to result.cancel, so the page's confirm()
		// returns true or false to match.
		AlertDialogManager.showAlertDialog(fragWeb.getActivity(), message,
				fragWeb.getString(R.string.alert_confirm), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						result.confirm();
					}
				},
				fragWeb.getString(R.string.alert_cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						result.cancel();
					}
				});

		return true;
	}

	/**
	 * Returns true only when a file-chooser result was delivered to a stored callback. False lets
	 * the fragment pass the result on to its superclass.
	 */
	public boolean ActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Log.d(TAG, "ActivityResult(). requestCode : " + requestCode + ", resultCode : " + resultCode);
		try
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// A successful result for another request code leaves both callbacks untouched.
				if (requestCode != REQUEST_CODE_FILE_CHOOSER)
				{
					return false;
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					if (filePathCallbackLollipop == null)
					{
						return false;
					}

					Uri[] images = null;
					// Multi-select pickers return their items in ClipData. For example, three
					// picked images give a three-element array, where an entry is null if its path
					// could not be resolved.
					ClipData cd = intent.getClipData();
					if (cd != null)
					{
						images = new Uri[cd.getItemCount()];
						for (int i = 0; i < cd.getItemCount(); i++)
						{
							images[i] = getResultUri(cd.getItemAt(i).getUri());
							Log.d(TAG, "ActivityResult(). uri[" + i + "] : " + (images[i] != null ? images[i].toString() : "null"));
						}
					}
					else if (intent.getData() != null)
					{
						Uri uri = intent.getData();
						images = new Uri[]{getResultUri(uri)};
						Log.d(TAG, "ActivityResult(). uri[" + 0 + "] : " + (images[0] != null ? images[0].toString() : "null"));
					}
					// If the intent had neither ClipData nor data, images is still null, which the
					// page receives as no file.
					filePathCallbackLollipop.onReceiveValue(images);
					filePathCallbackLollipop = null;
				}
				else
				{
					if (filePathCallbackNormal == null)
					{
						return false;
					}

					Uri uri = null;
					ClipData cd = intent.getClipData();
					// The single-Uri callback can take only one file, so only the first ClipData
					// item is used.
					if (cd != null && cd.getItemCount() > 0)
					{
						uri = cd.getItemAt(0).getUri();
					}
					else
					{
						uri = intent.getData();
					}
					Log.d(TAG, "ActivityResult(). uri : " + (uri != null ? uri.toString() : "null"));
					filePathCallbackNormal.onReceiveValue(getResultUri(uri));
					filePathCallbackNormal = null;
				}

				return true;
			}
			else
			{
				// A cancelled or failed pick, for any request code, answers both pending callbacks
				// with null.
				answerNoFile();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			// The page still waits for its file: it gets none, as on a cancel.
			answerNoFile();
		}

		return false;
	}

	/** Answers a waiting file chooser with no file and forgets it. */
	private void answerNoFile()
	{
		if (filePathCallbackLollipop != null)
		{
			filePathCallbackLollipop.onReceiveValue(null);
			filePathCallbackLollipop = null;
		}

		if (filePathCallbackNormal != null)
		{
			filePathCallbackNormal.onReceiveValue(null);
			filePathCallbackNormal = null;
		}
	}

	private Uri getResultUri(Uri uri)
	{
		if (uri != null)
		{
			// RealPathUtil maps the content URI to a file-system path. For example, a path
			// /storage/emulated/0/a.jpg becomes file:/storage/emulated/0/a.jpg, and a path that
			// cannot be resolved yields null.
			String realPath = RealPathUtil.getRealPath(this.fragWeb.getActivity(), uri);
			if (realPath != null)
			{
				return Uri.parse("file:" + realPath);
			}
		}

		return null;
	}
}
