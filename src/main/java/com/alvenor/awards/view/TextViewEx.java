/*
 * A text view that can render its text as HTML. When it is inflated from XML, it reads a boolean
 * html attribute that defaults to true and, if set, re-applies the XML text through the HTML
 * parser. Text later passed to setHtmlText is either parsed or shown verbatim, depending on the
 * same flag.
 */
package com.alvenor.awards.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;

import com.alvenor.awards.R;

public class TextViewEx extends AppCompatTextView {
    /**
     * Defaults to true, so views built in code without attributes parse HTML once setHtmlText is
     * called.
     */
    private boolean isHtml = true;

    public TextViewEx(Context context) {
        super(context);

        init(context, null, 0);
    }

    public TextViewEx(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public TextViewEx(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Views created in code have no attributes, so the flag keeps its default and no text is
        // applied here.
        if (attrs == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewEx, defStyleAttr, 0);

        try {
            // index 1: html flag, index 0: text
            isHtml = a.getBoolean(R.styleable.TextViewEx_html, true);

            if (isHtml) {
                setHtmlText(a.getString(R.styleable.TextViewEx_android_text));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released in finally so the styled attributes are returned even when reading them
            // throws.
            a.recycle();
        }
    }

    public void setHtml(boolean html) {
        isHtml = html;

        setHtmlText(getText().toString());
    }

    public void setHtmlText(String html) {
        if (html == null) {
            return;
        }

        if (isHtml) {
            // API 24 and later require the mode argument; FROM_HTML_MODE_LEGACY is passed there,
            // while older versions use the one-argument form.
            setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html));
        } else {
            setText(html);
        }
    }
}
