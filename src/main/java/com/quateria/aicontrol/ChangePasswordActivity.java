/*
 * Lets a logged-in user set a new password: both fields must be filled in and equal before
 * NetworkCommunicate.changeUserPassword is called. The result comes back as a Handler message, and
 * either outcome only closes the blocking progress dialog.
 */
package com.quateria.aicontrol;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ChangePasswordActivity extends ActionBarActivity {

    private AppClass selfApp=null;
    private ProgressDialog progress=null;
    private NetworkCommunicate networkcomm;
    //UI Object
    private Button btnBack;
    private LinearLayout layGateway;

    private EditText edPWD1,edPWD2;
    private Button btnOK;


    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        selfApp= (AppClass)getApplicationContext();
        // Every message NetworkCommunicate sends to this screen is routed through processMessage.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
                super.handleMessage(msg);
            }
        };
        networkcomm=new NetworkCommunicate(this,mHandler);
        edPWD1=(EditText)findViewById(R.id.edPWD1);
        edPWD2=(EditText)findViewById(R.id.edPWD2);
        btnOK=(Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows a prompt, and a mismatch clears both fields so the user
                // must type the password twice again.
                if(!edPWD1.getText().toString().isEmpty() && !edPWD2.getText().toString().isEmpty()){
                    if(!edPWD1.getText().toString().equals(edPWD2.getText().toString())){
                        Toast.makeText(ChangePasswordActivity.this,getString(R.string.login_msg_verifypasswdfail) ,Toast.LENGTH_LONG).show();
                        edPWD1.setText("");
                        edPWD2.setText("");
                    }else{
                        // Neither cancelable nor dismissable by the user, so it stays up until a
                        // done or fail message arrives.
                        progress = ProgressDialog.show(ChangePasswordActivity.this, "", getString(R.string.str_msg_loading), false, false);
                        networkcomm.changeUserPassword(edPWD1.getText().toString());
                    }
                }else{
                    Toast.makeText(ChangePasswordActivity.this,getString(R.string.login_msg_inputpasswd) ,Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Success and failure are handled alike: the dialog is closed and the screen stays open.
     */
    private void processMessage(Message msg){
        switch (msg.what){
            case NetworkCommunicate.MSG_CHANGPASSWDFAIL:
                progressStop();
                break;
            case NetworkCommunicate.MSG_CHANGPASSWDDONE:
                progressStop();
                break;
        }
    }

    /**
     * Null-checked so a second result message, or one arriving when no dialog is showing, is
     * ignored.
     */
    private void progressStop(){
        if(progress!=null) {
            progress.dismiss();
            progress=null;
        }
    }
}
