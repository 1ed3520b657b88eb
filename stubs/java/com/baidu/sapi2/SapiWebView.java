// Stand-in for the passport sign-in SDK's login web page (not rebuilt): a plain form with an
// account-name field and a login button. A non-empty name signs in, an empty one fails; back
// calls the finish callback.
package com.baidu.sapi2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.sapi2.shell.listener.AuthorizationListener;

/**
 * The SDK's SapiWebView is a WebView that shows the passport login page; this stub is a
 * LinearLayout form that signs in locally through SapiAccountManager.login and asks for no
 * password.
 */
public class SapiWebView extends LinearLayout {

    public interface OnFinishCallback {
        void onFinish();
    }

    private final EditText mNameField;
    private final Button mLoginButton;
    private OnFinishCallback mFinishCallback;
    private AuthorizationListener mAuthorizationListener;

    public SapiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mNameField = new EditText(context);
        mNameField.setHint("account name");
        mNameField.setSingleLine(true);
        mLoginButton = new Button(context);
        mLoginButton.setText("login");
        mLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mNameField.getText().toString().trim();
                if (name.length() == 0) {
                    if (mAuthorizationListener != null) {
                        mAuthorizationListener.onFailed(-1, "account name is empty");
                    }
                } else {
                    SapiAccountManager.getInstance().login(getContext(), name);
                    if (mAuthorizationListener != null) {
                        mAuthorizationListener.onSuccess();
                    }
                }
            }
        });
    }

    public void setOnFinishCallback(OnFinishCallback callback) {
        mFinishCallback = callback;
    }

    public void setAuthorizationListener(AuthorizationListener listener) {
        mAuthorizationListener = listener;
    }

    /** Shows the empty login form. */
    public void loadLogin() {
        removeAllViews();
        mNameField.setText("");
        addView(mNameField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mLoginButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mNameField.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mFinishCallback != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mFinishCallback.onFinish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
