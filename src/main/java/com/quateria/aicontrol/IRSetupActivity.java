/*
 * Shows the settings for one IR device, chosen by the "irIndex" extra from the app-wide
 * mirDeviceList, and lets the user rename it, move it to another group or delete it. The index is
 * read once in onCreate, and every later handler looks up the same list entry through it, saving
 * with saveIRperference after each change. Rename and regroup edit the entry in place and leave
 * the result cancelled. Delete removes the entry and returns RESULT_OK, so the caller learns that
 * the list shrank.
 */
package com.quateria.aicontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class IRSetupActivity extends Activity {
    private Button btnBack;

    /* setup sensor */

    private RelativeLayout lineAlert;
    private LinearLayout lineName,lineGroup,lineDelete;
    private TextView viewTxtName,viewTxtGroup;
    private ProgressDialog progress = null;

    private AppClass selfApp = null;
    
    /**
     * Position of the device in selfApp.mirDeviceList; every handler looks the entry up again by
     * this index, so it must stay valid for the list's current contents.
     */
    private int irIndex;
    /**
     * Local copies of the entry's name and group; they fill the two text rows, prefill the dialogs
     * and change together with the list entry on each confirmed edit.
     */
    private String irName;
	private String groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_setup);
        // Starts as cancelled, so leaving by the back button, or after only a rename or regroup,
        // reports that nothing was deleted; only the delete row changes it.
        setResult(RESULT_CANCELED);

        selfApp = ((AppClass)getApplicationContext());
        // getExtras() must be non-null and irIndex must lie inside the list bounds, or these
        // lookups throw before the screen is built.
        irIndex = getIntent().getExtras().getInt("irIndex");
        irName = selfApp.mirDeviceList.get(irIndex).irName;
        groupName = selfApp.mirDeviceList.get(irIndex).groupName;
        
        btnBack = (Button) findViewById(R.id.btnBack);
        lineName = (LinearLayout)findViewById(R.id.line_sensorName);
        lineGroup = (LinearLayout)findViewById(R.id.line_groupName);
        lineDelete = (LinearLayout)findViewById(R.id.line_sensorDelete);
        lineAlert = (RelativeLayout)findViewById(R.id.line_sensorAlert);
        viewTxtName = (TextView)findViewById(R.id.txt_sensorName);
        viewTxtGroup = (TextView)findViewById(R.id.txt_sensorGroup);

        viewTxtName.setText(irName);
        viewTxtGroup.setText(groupName);
        
        // INVISIBLE hides the alert row but keeps its space in the layout, unlike GONE.
        lineAlert.setVisibility(View.INVISIBLE);
        
        btnBack.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {	
                finish();
            }
        });
        
        lineName.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	setSensorNameDialog();
            }
        });
        
        lineGroup.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	setSensorGroupDialog();
            }
        });
        
        lineDelete.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Removing by index shifts every later device down by one, so the index is not
                // used again: the activity saves and finishes right away.
                selfApp.mirDeviceList.remove(irIndex);
                selfApp.saveIRperference();
                setResult(RESULT_OK);
                finish();
            }
        });
	}
    
    private void progressStop()
    {
        if(progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Opens a modal edit box prefilled with the current name, with the cursor at its end; Modify
     * writes a non-empty entry to both the label and the list entry and saves, while Cancel or
     * empty input changes nothing.
     */
    public void setSensorNameDialog() {
        View contentDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_sensor_name_group, null);
        AlertDialog.Builder namedialog = new AlertDialog.Builder(this);
        final EditText nameEdittext = (EditText) contentDialogView.findViewById(R.id.edtxt_sensorName);
    	RelativeLayout rl_group = (RelativeLayout)contentDialogView.findViewById(R.id.rl_groupName);
    	namedialog.setCancelable(false);
    	nameEdittext.setText(irName);
    	nameEdittext.setSelection(irName.length());
    	namedialog.setTitle(getString(R.string.sensorsetup_title_name));
    	((ViewGroup)contentDialogView).removeView(rl_group);
    	// The layout is shared with the group dialog, and the group row is asked to leave the root
    	// just above, so the name field is the part meant to show.
    	namedialog.setView(contentDialogView);
    	namedialog.setPositiveButton(getString(R.string.str_btn_modify), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// Only isEmpty is checked, so a name made of spaces is accepted as typed.
    			if(!nameEdittext.getText().toString().isEmpty()) {
                    irName = nameEdittext.getText().toString();
                    viewTxtName.setText(irName);

                    /* update his own name */
                    selfApp.mirDeviceList.get(irIndex).irName = irName;
                    selfApp.saveIRperference();
    			}
    		}
    	});
    	namedialog.setNegativeButton(getString(R.string.str_btn_cancel),  new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			
    		}
    	});
    	AlertDialog alert = namedialog.create();
    	alert.show();
    }
    
    /**
     * Inflates the same shared layout as the name dialog, but uses the group field plus a dropdown
     * icon that opens a ListPopupWindow of existing group names anchored under that field.
     */
    public void setSensorGroupDialog() {
        View contentDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_sensor_name_group, null);
        AlertDialog.Builder groupdialog = new AlertDialog.Builder(this);
        final EditText nameEdittext = (EditText) contentDialogView.findViewById(R.id.edtxt_sensorName);
        final EditText groupEdittext = (EditText) contentDialogView.findViewById(R.id.edtxt_groupName);
        groupdialog.setCancelable(false);
        ImageView grouListdropdown = (ImageView) contentDialogView.findViewById(R.id.img_groupList);
        final ListPopupWindow lpw = new ListPopupWindow(this);
        lpw.setAnchorView(groupEdittext);
        lpw.setModal(true);
        // Group names are the keys of selfApp.groupMap, copied and sorted in natural String order,
        // which is case-sensitive: for keys "kitchen", "Bedroom" and "attic" the list reads
        // Bedroom, attic, kitchen.
        final ArrayList<String> groupNameList = new ArrayList<String>(selfApp.groupMap.keySet());
        Collections.sort(groupNameList);
        ArrayAdapter<String> adp = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, groupNameList);
        adp.setDropDownViewResource(android.R.layout.simple_list_item_1);
        // A pick copies that name into the field, puts the cursor at its end and closes the popup;
        // the user may still type a new group name instead.
        lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                groupEdittext.setText(groupNameList.get(position));
                groupEdittext.setSelection(groupNameList.get(position).length());
                lpw.dismiss();
            }
        });

        grouListdropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lpw.show();
            }
        });

        lpw.setAdapter(adp);

        groupEdittext.setText(groupName);
        groupEdittext.setSelection(groupName.length());
        groupdialog.setTitle(getString(R.string.sensorsetup_title_group));
        ((ViewGroup)contentDialogView).removeView(nameEdittext);
        groupdialog.setView(contentDialogView);
        groupdialog.setPositiveButton(getString(R.string.str_btn_modify), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Empty input is ignored; otherwise the move runs even when the text equals the
                // current group, which deletes the device from that group and adds it back.
                if(!groupEdittext.getText().toString().isEmpty()) {
                    String strTmp = groupEdittext.getText().toString();

                    /* move the device from its old group to the new one */
                    selfApp.DeleteGroup(groupName, irIndex, NetworkCommunicate.GROUP_INDEX_IR);
                    groupName = strTmp;
                    viewTxtGroup.setText(groupName);
                    selfApp.AddGroup(groupName, irIndex, NetworkCommunicate.GROUP_INDEX_IR);

                    /* update its own group */
                    selfApp.mirDeviceList.get(irIndex).groupName = groupName;
                    // Saving comes after the list entry is updated, so the stored copy holds the
                    // new group name.
                    selfApp.saveIRperference();
                }
            }
        });
        groupdialog.setNegativeButton(getString(R.string.str_btn_cancel),  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = groupdialog.create();
        alert.show();
    }
}
