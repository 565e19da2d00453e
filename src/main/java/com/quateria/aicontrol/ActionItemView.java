/*
 * Builds one row of the action settings list from the entry at the given position in the
 * application's releateActionLists, showing its name and on/off state. Toggling the switch updates
 * that entry and asks the application to save the whole list. Only the entry at position 0 also
 * shows the stored home location.
 */
package com.quateria.aicontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class ActionItemView extends RelativeLayout {
	private TextView txtActionEnable;
	private Switch swActionEnable;
	private AppClass selfApp=null;
	private NetworkCommunicate networkcomm;
	private TextView textDesView;
	
	public ActionItemView(Context context, int index) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.action_item, this);
		selfApp = (AppClass) context.getApplicationContext();
		// Copied into a final local so the switch listener can capture it.
		final int actionIndex = index;
		txtActionEnable = (TextView) findViewById(R.id.txtActionEnable);
		swActionEnable = (Switch) findViewById(R.id.swActionEnable);
		textDesView = (TextView) findViewById(R.id.txtActionDes);
		txtActionEnable.setText(selfApp.releateActionLists.get(actionIndex).actionName);
		swActionEnable.setChecked(selfApp.releateActionLists.get(actionIndex).actionSW);
		
		if (actionIndex == 0) 
		{
			// A latitude and longitude of exactly zero both count as no saved home location.
			if ((selfApp.homeLocation.getLatitude() == 0) && (selfApp.homeLocation.getLongitude() == 0))
			{
				textDesView.setText(context.getString(R.string.action_location_none));
			}
			else
			{
				textDesView.setText(selfApp.homeLocation.getLatitude()+","+selfApp.homeLocation.getLongitude());
			}
		}
		
		swActionEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				selfApp.releateActionLists.get(actionIndex).actionSW = isChecked;
				selfApp.saveActionList();
			}
		});
	}
}
