/*
 * An ArrayAdapter that draws each SensorEvent as a row with its date, its time and a state label.
 * Rows are inflated only when no view is offered for reuse, and the holder's child views are
 * cached in the row's tag. The label text comes from a map that setDisplay fills, so setDisplay
 * must run before the list is drawn.
 */
package com.quateria.aicontrol.Door;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quateria.aicontrol.R;
import com.quateria.aicontrol.SensorEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoorInfoAdapter extends ArrayAdapter<SensorEvent> {
	
	/**
	 * Stored as the row's tag, so a recycled row reuses its child views without calling
	 * findViewById again.
	 */
	static class ViewHolder {
		protected TextView txtDate;
		protected TextView txtTime;
    	protected TextView txtMode;
	}
	private final Activity context;
    private final List<SensorEvent> list;
    /**
     * Maps an event's integer value to its label: key 0 holds the off string and key 1 holds the
     * on string.
     */
    private Map<Integer, String> displayStr = new HashMap<Integer, String>();
	
    public DoorInfoAdapter(Activity context, List<SensorEvent> list) {
		super(context,R.layout.door_listitem , list);
		this.context = context;
		this.list = list;
	}
	
	public void setDisplay(String strON, String strOFF) {
		displayStr.put(0, strOFF);
		displayStr.put(1, strON);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
    	// A null convertView means there is no row to reuse, so a new row and its holder are made.
    	if (convertView == null) {
    		LayoutInflater inflator = context.getLayoutInflater();
    		view = inflator.inflate(R.layout.door_listitem, null);
    		final ViewHolder viewHolder = new ViewHolder();
    		viewHolder.txtDate = (TextView) view.findViewById(R.id.txtDate);
    		viewHolder.txtTime = (TextView) view.findViewById(R.id.txtTime);
    		viewHolder.txtMode = (TextView) view.findViewById(R.id.txtMode);
    		view.setTag(viewHolder);
    	} else {
    		view = convertView;
    	}
    	
    	// Recycled rows are expected to carry the ViewHolder tag set when this adapter inflated
    	// them.
    	ViewHolder holder = (ViewHolder) view.getTag();
    	String txtDate = list.get(position).getDate();
    	String txtTime = list.get(position).getTime();
    	holder.txtDate.setText(txtDate);
    	holder.txtDate.setTextColor(view.getResources().getColor(R.color.sb_gray));
    	holder.txtTime.setText(txtTime);
    	holder.txtTime.setTextColor(view.getResources().getColor(R.color.sb_gray));
    	// A value other than 0 or 1, for example 2, finds no entry in displayStr, so the row shows
    	// no label and gray text.
    	int tmpMode = list.get(position).getValasInt();
    	holder.txtMode.setText( displayStr.get(tmpMode) );
    	// Only the value 1 gets the highlight color, and every other value stays gray.
    	if ( tmpMode == 1 ) {
    		holder.txtMode.setTextColor(view.getResources().getColor(R.color.sb_gray_highlight));
    	} else {
    		holder.txtMode.setTextColor(view.getResources().getColor(R.color.sb_gray));
    	}
	    return view;
	}
	
}
