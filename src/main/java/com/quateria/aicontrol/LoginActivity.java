/*
 * Collects an email and password and signs the user in through NetworkCommunicate, or creates a
 * new account and then signs in with it. Button handlers show a non-cancelable progress and fire a
 * request; NetworkCommunicate answers with Handler messages that processMessage handles on the
 * main thread. Account creation takes two round trips, CreateUser then Login, and newUserCreate
 * carries the fact of creation from the first reply to the second. The screen finishes itself on a
 * successful login, or on RESULT_OK from request code 1, and otherwise keeps a cancelled result.
 */
package com.quateria.aicontrol;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Login and account creation screen; RESULT_FIRST_USER means a new account was created and logged
 * in, RESULT_OK means an existing account logged in.
 */
public class LoginActivity extends Activity {
	
	private Button btnLogin, btnRegister;
	private EditText edAccount, edPWD;
	private NetworkCommunicate networkcomm;
    private Handler mHandler;
    private AppClass selfApp = null;
    private ProgressDialog progress = null;
    private Dialog dialog;
    private AlertDialog.Builder builder;
    /**
     * Set when the creation reply arrives and never cleared, so it stays true for the rest of this
     * activity's life, including any later login attempt.
     */
    private boolean newUserCreate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		selfApp = ((AppClass)getApplication());

        // Created in onCreate on the main thread, so its messages are delivered there and
        // processMessage can dismiss dialogs and finish the activity.
        mHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                processMessage(msg);
                super.handleMessage(msg);
            }
        };
        networkcomm = new NetworkCommunicate(this, mHandler);
        // Default result, so a back press or any exit other than a successful login reports
        // cancellation.
        setResult(RESULT_CANCELED);

		btnRegister = (Button)findViewById(R.id.btnRegister);
		btnLogin = (Button)findViewById(R.id.btnLogin);
		edAccount = (EditText)findViewById(R.id.edAccount);
		edPWD = (EditText)findViewById(R.id.edPWD);
		
		// Prefills the fields with the email and password held by the app object.
		edAccount.setText(selfApp.strEmail);
		edPWD.setText(selfApp.strPass);
		
		btnLogin.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Non-cancelable progress; only MSG_LOGINOK or MSG_LOGINFAIL dismisses it.
				progress = ProgressDialog.show(LoginActivity.this, "", getString(R.string.login_msg_login), false, false);
				// Credentials go out exactly as typed, with none of the local checks that
				// registration applies below.
				networkcomm.Login(edAccount.getText().toString(), edPWD.getText().toString());
			}
		});

        btnRegister.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final String userEmail = edAccount.getText().toString();
                final String userPass = edPWD.getText().toString();
                // Validation stops at the first failure: the email must be non-empty and contain
                // "@" (so "a@" passes), then the password must be non-empty; each failure shows a
                // toast and sends nothing.
                if(userEmail.isEmpty()) {
                    Toast.makeText(LoginActivity.this, getString(R.string.login_msg_inputemail), Toast.LENGTH_LONG).show();
                } else if(!userEmail.contains("@")) {
                    Toast.makeText(LoginActivity.this, getString(R.string.login_msg_inputemail), Toast.LENGTH_LONG).show();
                } else if(userPass.isEmpty()) {
                    Toast.makeText(LoginActivity.this, getString(R.string.login_msg_inputpasswd), Toast.LENGTH_LONG).show();
                } else {
                    android.app.AlertDialog.Builder rePasswddialog = new android.app.AlertDialog.Builder(LoginActivity.this);
                    rePasswddialog.setTitle(getString(R.string.login_msg_verifypasswd));
                    rePasswddialog.setCancelable(false);
                    // The confirmation field is built in code with a password input type, so the
                    // retyped text is masked.
                    final EditText passEdittext = new EditText(LoginActivity.this);
                    passEdittext.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    rePasswddialog.setView(passEdittext);
                    rePasswddialog.setPositiveButton(getString(R.string.str_btn_new), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String Repassword = passEdittext.getText().toString();
                            if(Repassword.isEmpty()) {
                                Toast.makeText(LoginActivity.this, getString(R.string.login_msg_verifypasswdfail), Toast.LENGTH_LONG).show();
                            } else if(!Repassword.equals(userPass)) {
                                Toast.makeText(LoginActivity.this, getString(R.string.login_msg_verifypasswdfail), Toast.LENGTH_LONG).show();
                            } else {
                                // This progress is dismissed by the later login reply, since
                                // creating the user (MSG_CREATEUSERDOWN) triggers a login without
                                // stopping it.
                                progress = ProgressDialog.show(LoginActivity.this, "", getString(R.string.login_msg_login), false, false);
                                networkcomm.CreateUser(userEmail, userPass);
                            }
                        }
                    });
                    rePasswddialog.setNegativeButton(getString(R.string.str_btn_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    android.app.AlertDialog alert = rePasswddialog.create();
                    alert.show();
                }
            }
        });
	}
	
    /**
     * Dispatches the replies from NetworkCommunicate by msg.what; unknown codes fall to default
     * and are ignored.
     */
    private void processMessage(android.os.Message msg)  {
        switch(msg.what) {
        // A successful login; the result code tells the caller whether it followed
        // account creation.
        case NetworkCommunicate.MSG_LOGINOK:
            progressStop();
            if(newUserCreate) {
                setResult(RESULT_FIRST_USER);
            } else {
                setResult(RESULT_OK);
            }
            finish();
            break;
        // A failed login: only the progress goes away and the screen stays open.
        case NetworkCommunicate.MSG_LOGINFAIL:
            progressStop();
        	break;
        // The new account's email and password come in a Bundle in msg.obj.
        case NetworkCommunicate.MSG_CREATEUSERDOWN:
            /* user created, now log in with it */
            newUserCreate = true;
            // A missing key yields an empty string, which is then passed to Login as is.
            Bundle B = (Bundle)msg.obj;
            String userEmail = B.getString("userEmail", "");
            String userPass = B.getString("userPass", "");
            networkcomm.Login(userEmail, userPass);
            break;
        default:
            break;
        }
    }
    
    /**
     * Dismisses the progress if one is showing and drops the reference, so a second call, such as
     * one from a late reply, does nothing.
     */
    private void progressStop()
    {
        if(progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled: RESULT_OK from it finishes this screen and passes
        // RESULT_OK on, while any other result code resets the result to cancelled and keeps the
        // screen open.
        switch(requestCode)
        {
            case 1:
                if(resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    setResult(RESULT_CANCELED);
                }
                break;
            default:
                break;
        }
    }
}
