/*
 * Builds and shows the app's modal alert dialogs and short toasts. Int overloads take string
 * resource ids, where 0 or a negative id means no value. They resolve ids to strings and delegate
 * to the String createAlertDialog, which fills in defaults for a null title, message or OK label.
 * Every showAlertDialog overload narrows to one of two seven-argument forms, which create the
 * dialog, show it only while the Activity is not finishing, and then resize the message text. The
 * Context is cast to Activity for that check, so it must be an Activity.
 */
package com.alvenor.awards.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenor.awards.R;
import com.alvenor.awards.utils.StringUtil;

public class AlertDialogManager {

  /**
   * A resource id above 0 is resolved with getString, and anything else becomes null, so a title
   * of 0 gives the default title. A null Context returns null.
   */
  public static AlertDialog createAlertDialog(Context c, int title, int message, int okText, DialogInterface.OnClickListener okClickListener,
      int cancelText, DialogInterface.OnClickListener cancelClickListener) {
    if (c == null)
      return null;

    return createAlertDialog(
        c,
        title > 0 ? c.getString(title) : null,
        message > 0 ? c.getString(message) : null,
        okText > 0 ? c.getString(okText) : null,
        okClickListener,
        cancelText > 0 ? c.getString(cancelText) : null,
        cancelClickListener);
  }

  public static AlertDialog createAlertDialog(Context c, String title, String message, String okText, DialogInterface.OnClickListener okClickListener,
      String cancelText, DialogInterface.OnClickListener cancelClickListener) {
    if (c == null)
      return null;

    AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.CustomAlertDialog);
    if (title != null) {
      builder.setTitle(title);
    } else {
      builder.setTitle(R.string.alert_default_title);
    }
    if (message != null) {
      // Line separators are turned into <br> before the HTML conversion, so the message's line
      // breaks carry over as HTML breaks.
      builder.setMessage(StringUtil.changeStringFromHtml(message.replaceAll(System.getProperty("line.separator"), "<br>")));
    } else {
      builder.setMessage("");
    }
    if (okText != null) {
      builder.setPositiveButton(okText, okClickListener);
    } else {
      builder.setPositiveButton(R.string.alert_confirm, okClickListener);
    }
    // With a cancel listener there is always a negative button, using the default cancel label
    // when no text is given. Without a listener, the button appears only if text is given, and
    // pressing it just dismisses the dialog.
    if (cancelClickListener != null) {
      if (cancelText != null) {
        builder.setNegativeButton(cancelText, cancelClickListener);
      } else {
        builder.setNegativeButton(R.string.alert_cancel, cancelClickListener);
      }
    } else {
      if (cancelText != null) {
        builder.setNegativeButton(cancelText, cancelClickListener);
      }
    }
    // Back presses and outside taps do not close the dialog, so the user must press a button.
    builder.setCancelable(false);
    return builder.create();
  }

  /**
   * For example, showAlertDialog(c, msg) passes through the shorter overloads to (c, 0, msg, 0,
   * null, 0, null): default title, default confirm label, no listener and no cancel button.
   */
  public static AlertDialog showAlertDialog(Context c, int message) {
    return showAlertDialog(c, message, null);
  }

  public static AlertDialog showAlertDialog(Context c, int message, DialogInterface.OnClickListener okClickListener) {
    return showAlertDialog(c, message, 0, okClickListener);
  }

  public static AlertDialog showAlertDialog(Context c, int message, int okText, DialogInterface.OnClickListener okClickListener) {
    return showAlertDialog(c, 0, message, okText, okClickListener, 0, null);
  }

  public static AlertDialog showAlertDialog(Context c, int title, int message, int okText, DialogInterface.OnClickListener okClickListener) {
    return showAlertDialog(c, title, message, okText, okClickListener, 0, null);
  }

  public static AlertDialog showAlertDialog(Context c, int message, int okText, DialogInterface.OnClickListener okClickListener, int cancelText, DialogInterface.OnClickListener cancelClickListener) {
    return showAlertDialog(c, 0, message, okText, okClickListener, cancelText, cancelClickListener);
  }

  public static AlertDialog showAlertDialog(Context c, int title, int message, int okText, DialogInterface.OnClickListener okClickListener, int cancelText, DialogInterface.OnClickListener cancelClickListener) {
    AlertDialog dialog = createAlertDialog(c, title, message, okText, okClickListener, cancelText, cancelClickListener);
    // On a null Context, a finishing Activity or a null dialog, show() is skipped, and the unshown
    // dialog (or null) is still returned.
    if (c != null && !((Activity)c).isFinishing() && dialog != null) {
      dialog.show();
      // The message view is looked up only after show() has built the dialog's layout. Its size
      // comes from getDimension, which returns pixels, hence COMPLEX_UNIT_PX.
      TextView textView = dialog.findViewById(android.R.id.message);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, c.getResources().getDimension(R.dimen.text_size_default));
    }
    return dialog;
  }

  public static AlertDialog showAlertDialog(Context c, String message) {
    return showAlertDialog(c, message, null);
  }

  public static AlertDialog showAlertDialog(Context c, String message, DialogInterface.OnClickListener okClickListener) {
    return showAlertDialog(c, message, null, okClickListener);
  }

  public static AlertDialog showAlertDialog(Context c, String message, String okText, DialogInterface.OnClickListener okClickListener) {
    return showAlertDialog(c, null, message, okText, okClickListener, null, null);
  }

  public static AlertDialog showAlertDialog(Context c, String title, String message, String okText, DialogInterface.OnClickListener okClickListener) {
    return showAlertDialog(c, title, message, okText, okClickListener, null, null);
  }

  public static AlertDialog showAlertDialog(Context c, String message, String okText, DialogInterface.OnClickListener okClickListener, String cancelText, DialogInterface.OnClickListener cancelClickListener) {
    return showAlertDialog(c, null, message, okText, okClickListener, cancelText, cancelClickListener);
  }

  public static AlertDialog showAlertDialog(Context c, String title, String message, String okText, DialogInterface.OnClickListener okClickListener, String cancelText, DialogInterface.OnClickListener cancelClickListener) {
    AlertDialog dialog = createAlertDialog(c, title, message, okText, okClickListener, cancelText, cancelClickListener);
    if (c != null && !((Activity)c).isFinishing() && dialog != null) {
      dialog.show();
      TextView textView = dialog.findViewById(android.R.id.message);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, c.getResources().getDimension(R.dimen.text_size_default));
    }
    return dialog;
  }

  /**
   * Prints the exception's stack trace if one is given, then shows the generic unknown-error
   * message with a confirm button only.
   */
  public static AlertDialog unknownErrorAlertDialog(Context c, Exception e) {
    if (e != null)
      e.printStackTrace();

    return AlertDialogManager.showAlertDialog(c, R.string.alert_error_unknown_error_occurred);
  }

  public static AlertDialog unknownErrorAlertDialog(Context c) {
    return unknownErrorAlertDialog(c, null);
  }

  public static void showToast(Context c, int message) {
    // A message id of 0 counts as no message, and nothing is shown.
    if (c == null || ((Activity)c).isFinishing() || message == 0)
      return;

    showToast(c, c.getString(message));
  }

  public static void showToast(Context c, String message) {
    if (c == null || ((Activity)c).isFinishing() || message == null)
      return;

    Toast toast = Toast.makeText(c, message, Toast.LENGTH_SHORT);
    // Reaches into the toast's default view, taking its first child as the TextView, so the text
    // can be resized in pixels like the dialog messages.
    TextView textView = (TextView)((LinearLayout)toast.getView()).getChildAt(0);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, c.getResources().getDimension(R.dimen.text_size_default));
    toast.show();
  }
}
