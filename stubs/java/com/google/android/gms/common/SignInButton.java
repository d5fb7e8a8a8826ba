// Stand-in for Google Play services' com.google.android.gms.common.SignInButton: a plain button
// with a word on it; the app handles its clicks.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSize(SIZE_STANDARD);
    }

    /** The standard size shows the word "Google"; other sizes show only "G". */
    public void setSize(int buttonSize) {
        // The SDK shows "Sign in" at standard size, "Sign in with Google" when wide, and no text
        // when icon-only.
        setText(buttonSize == SIZE_STANDARD ? "Google" : "G");
    }
}
