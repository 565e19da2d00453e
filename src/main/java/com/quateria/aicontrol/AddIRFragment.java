/*
 * Lets the user pick a TV IR type and a brand, then steps through that brand's comma-separated
 * list of device codes, sending a TV power command for each code through NetworkCommunicate until
 * the user finds the code that works. Codes are stepped either by hand with the Next and Previous
 * buttons or by a background thread that posts progress messages to a main-thread Handler every
 * 1800 ms. ProgressIndex is the shared cursor between the buttons, the Handler and that thread.
 * Add then asks for a name and group, stores the device in the application's list, saves it and
 * finishes the activity with RESULT_OK.
 */
package com.quateria.aicontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quateria.aicontrol.HB1682.Brand;
import com.quateria.aicontrol.HB1682.BrandList;
import com.quateria.aicontrol.HB1682.IrOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AddIRFragment extends Fragment {
    private Handler mHandler;
    /**
     * Message codes posted by searchDeviceThread and handled on the main thread by processMessage.
     */
    public final int MESSAGE_SEARCH_PROGRESS=1;
    public final int MESSAGE_SEARCH_STOP=2;
    private ListView AddIRListview;
    private NetworkCommunicate networkcomm;
	private AppClass selfApp=null;
	private ProgressDialog progress=null;
    private ProgressBar searchDeviceprogress=null;
	private TextView txtViewProgressIndex;
	private TextView txtViewProgressMax;
	private Button NextDevice=null;
	private Button PreDevice=null;
	private Button SearchDevice=null;
	private Button AddDevice=null;
    private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    private SimpleAdapter listadpter;
    /**
     * Row titles and contents for the two list rows: index 0 is the type and index 1 is the brand.
     * getView reads listcontent on every redraw, so assigning an entry and calling
     * notifyDataSetChanged updates the row's text.
     */
    private String[] listtitle=new String[2];
    private String[] listcontent=new String[2];
	/**
	 * Parallel arrays indexed by the type dialog's choice: irtypelist holds the label shown to the
	 * user and irtypeIndex holds the key used to look up brands.AllBrand.
	 */
	final String[] irtypeIndex=new String[2];
	final CharSequence[] irtypelist=new CharSequence[2];
	public BrandList brands=new BrandList();
    private IrOperation iroperation;
    /**
     * Index of the chosen type, also passed to IrOperation.setIrType; getBrandtype turns true once
     * a type has been picked.
     */
    byte brandlistIntypeNo=0;
    boolean getBrandtype=false;
    Brand deviceInbrand= new Brand();
    String selectBrand=null;
    /**
     * Comma-separated device codes of the chosen brand, split into strDevicelist by setIRDevice.
     */
    String selectDevicelist=null;
    List<String> strDevicelist=new ArrayList<String>();
    /**
     * 1-based position in strDevicelist of the code last sent; 0 means no code has been tried yet.
     * With codes "12,34,56", index 2 sends 34.
     */
    public int ProgressIndex=0;
    /**
     * Written on the main thread and read by searchDeviceThread after each sleep to decide whether
     * to stop.
     */
    public boolean runSearchThreadFlag=false;
    private searchDeviceThread searchThread=null;

    

	public AddIRFragment() {
        // Required empty public constructor
    }
	

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	View v = inflater.inflate(R.layout.fragment_add_ir, container, false);
        AddIRListview= (ListView) v.findViewById(R.id.IRAddListView);
        searchDeviceprogress= (ProgressBar) v.findViewById(R.id.DeviceSearchprogressBar);
        searchDeviceprogress.setEnabled(false);
        NextDevice=(Button)v.findViewById(R.id.btnNextDevice);
        PreDevice=(Button)v.findViewById(R.id.btnPreDevice);
        SearchDevice=(Button)v.findViewById(R.id.btnSearchDevice);
        AddDevice=(Button)v.findViewById(R.id.btnAddDevice);
        // At start only Add is enabled; Add routes the user to whichever setup step is still
        // missing.
        NextDevice.setEnabled(false);
        NextDevice.setOnClickListener(SearchListener);
        PreDevice.setEnabled(false);
        PreDevice.setOnClickListener(SearchListener);
        SearchDevice.setEnabled(false);
        SearchDevice.setOnClickListener(SearchListener);
        AddDevice.setEnabled(true);
        AddDevice.setOnClickListener(SearchListener);
        txtViewProgressIndex=(TextView)v.findViewById(R.id.progressBarIndex);
        txtViewProgressMax=(TextView)v.findViewById(R.id.progressBarMax);
        
    	selfApp=(AppClass)getActivity().getApplication();
        // The Handler is created on the main thread, so messages from the search thread are
        // processed where view updates are allowed.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	processMessage(msg);
                super.handleMessage(msg);
            }
        };
        networkcomm=new NetworkCommunicate(getActivity(),mHandler);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        listtitle[0]=getString(R.string.addsensor_ir_title_type);
        listtitle[1]=getString(R.string.addsensor_ir_title_brand);
        listcontent[0]="--";
        listcontent[1]="--";
        irtypeIndex[0]="atv";
        irtypeIndex[1]="ctv";
        irtypelist[0]=getString(R.string.addsensor_ir_type_TVChina);
        irtypelist[1]=getString(R.string.addsensor_ir_type_TVOthers);
        
        // One map per title, in the same order the item-click switch below expects: position 0 is
        // type, position 1 is brand.
        for (int i = 0; i < listtitle.length; i++) { 
            HashMap<String, String> tmpIteam = new HashMap<String, String>(); 
            tmpIteam.put("title", listtitle[i]); 
            tmpIteam.put("content", listcontent[i]);
            list.add(tmpIteam); 
        } 
        listadpter = new SimpleAdapter( 
                        getActivity(), 
                        list, 
                        android.R.layout.simple_list_item_2,
                        new String[] { "title", "content", }, //map
                        new int[] { android.R.id.text1, android.R.id.text2 } //ids
                        ){
            // text2 is overwritten from listcontent[position] because the map's "content" value is
            // only set once, when the rows are built.
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
					View view = super.getView(position, convertView, parent);
					TextView text1 = (TextView) view.findViewById(android.R.id.text1);
					text1.setTextColor(getResources().getColor(R.color.sb_gray));
					TextView text2 = (TextView) view.findViewById(android.R.id.text2);
					text2.setTextColor(getResources().getColor(R.color.sb_gray_highlight));
					text2.setText(listcontent[position]);
                return view;
            }
        };
        AddIRListview.setAdapter(listadpter);   
        
        AddIRListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
                	setIRTypeDialog();
					break;
                case 1:
                	setIRBrandNameDialog();
					break;
				default:
					break;
				}
			}
		});
        
    }
    
    private void processMessage(Message msg){
        switch(msg.what){
        // Shows the new index, then sends only when it is a real position, 1 to size; index 0 has
        // no code.
        case MESSAGE_SEARCH_PROGRESS:
        	updateprogress();
        	if(ProgressIndex>0&&ProgressIndex<=strDevicelist.size())
        		sendIr();
            break;
        // Sent only by the search that is still current; restores the button label and re-enables
        // Next and Previous according to the final index.
        case MESSAGE_SEARCH_STOP:
            SearchDevice.setText(getString(R.string.addsensor_ir_btn_autosearch));
            updateButton();
            break;
        default:
            break;

        }

    }
    
    private View.OnClickListener SearchListener=new View.OnClickListener() {
    	
    	@Override
		public void onClick(View view) {
    		switch (view.getId()) {
			case R.id.btnSearchDevice:
		    	// A finished run starts over at the first code: with 3 codes and the index at 3,
		    	// the next search begins at 1.
		    	if(ProgressIndex>=strDevicelist.size()){
		    		ProgressIndex=1;
		    		searchThread=null;		    		
		    	}
	    		if(!runSearchThreadFlag){ 
	    			SearchDevice.setText(getString(R.string.addsensor_ir_btn_stop));
	    			PreDevice.setEnabled(false);
	    			NextDevice.setEnabled(false);
	    			searchThread=new searchDeviceThread();
			    	searchThread.start();
			    	runSearchThreadFlag=true;		    	
		    	}else{
		    		// Stopping clears searchThread, so the old thread will not post
		    		// MESSAGE_SEARCH_STOP; the label and buttons are therefore restored here
		    		// directly.
		    		SearchDevice.setText(getString(R.string.addsensor_ir_btn_autosearch));
		    		updateButton();
		    		runSearchThreadFlag=false;		    	
		    		searchThread=null;
		    	}
				break;
			case R.id.btnAddDevice:
	        	// Add checks the prerequisites in order: a type, then a brand, then at least one
	        	// code tried.
	        	if(!getBrandtype){
	        		setIRTypeDialog();
	        		break;
	        	}
	        	if(selectBrand==null){
	        		setIRBrandNameDialog();
	        		break;
	        	}
	        	if(ProgressIndex==0){
		    		AlertDialog.Builder errAlertDialog=new AlertDialog.Builder(getActivity());
		            errAlertDialog.setMessage(getString(R.string.addsensor_ir_msg_searchfirst));
		            errAlertDialog.setCancelable(false);
		            DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                }
		            };
		            errAlertDialog.setNeutralButton(getString(R.string.str_btn_ok), OkClick);
		            errAlertDialog.show();
	        		break;
	        	}
	        	setIRDeviceNameGroupDialog();
				break;
			case R.id.btnNextDevice:
		    	// updateButton clamps the index to the code count before any code is sent; the
		    	// size check keeps sendIr inside the list.
		    	ProgressIndex++;
		    	updateButton();
		    	updateprogress();
		    	if(ProgressIndex<=strDevicelist.size())
		    		sendIr();
				break;
			case R.id.btnPreDevice:
		    	// Stepping back to 0 sends nothing, because index 0 has no code.
		    	ProgressIndex--;
		    	updateButton();
		    	updateprogress();
		    	if(ProgressIndex>0)
		    		sendIr();
				break;
			default:
				break;
			}
		
      }
    };
    
    /**
     * Clamps ProgressIndex into 0 to the progress bar's max, which setIRDevice sets to the code
     * count, and enables only the buttons that can still move. With max 5 and index 6, the index
     * becomes 5 and Next is disabled.
     */
    public void updateButton(){
    	if(ProgressIndex>=searchDeviceprogress.getMax()){
    		ProgressIndex=searchDeviceprogress.getMax();
    		NextDevice.setEnabled(false);
    		PreDevice.setEnabled(true);
    	}else if(ProgressIndex<=0){
    		ProgressIndex=0;
    		PreDevice.setEnabled(false);
    		NextDevice.setEnabled(true);
    	}else{
    		NextDevice.setEnabled(true);
    		PreDevice.setEnabled(true);
    	}
    }
    public void updateprogress(){
    	searchDeviceprogress.setProgress(ProgressIndex);
    	txtViewProgressIndex.setText(Integer.toString(ProgressIndex));
    }
    
    
    public void setIRTypeDialog(){
        AlertDialog.Builder typedialog=new AlertDialog.Builder(getActivity());
        typedialog.setTitle(getString(R.string.addsensor_ir_title_type));
        typedialog.setCancelable(false);
        // A new type invalidates the brand, code list and index, so these are reset before the
        // brand dialog opens immediately.
        typedialog.setItems(irtypelist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	getBrandtype = true;
            	brandlistIntypeNo=(byte)which;
            	listcontent[0] = irtypelist[which].toString();
            	listcontent[1] = "--";
            	selectBrand=null;
            	selectDevicelist=null;
            	ProgressIndex=0;
            	listadpter.notifyDataSetChanged();
            	setIRBrandNameDialog();
            } });
        AlertDialog alert=typedialog.create();
        alert.show();
    }
    
    public void setIRBrandNameDialog(){
    	if(!getBrandtype)
    		return;
    	// Brands for the chosen type, looked up by its key string; their names are shown in the
    	// same order as this list.
    	List<Brand> tmpList=brands.AllBrand.get(irtypeIndex[brandlistIntypeNo]);
    	List<String> tmpListView=new ArrayList<String>();
    	for(int i=0,size=tmpList.size();i<size;i++){
    		tmpListView.add(tmpList.get(i).getName());
    	}
     	
    	AlertDialog.Builder typedialog=new AlertDialog.Builder(getActivity());
        typedialog.setTitle(getString(R.string.addsensor_ir_title_brand));
        typedialog.setCancelable(false);
        typedialog.setItems(tmpListView.toArray(new CharSequence[tmpListView.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Looks up the same list again so the clicked position maps back to the Brand
            	// whose name was shown there.
            	List<Brand> tmpList=brands.AllBrand.get(irtypeIndex[brandlistIntypeNo]);
            	selectBrand=tmpList.get(which).getName();
            	listcontent[1] = selectBrand;
            	listadpter.notifyDataSetChanged();
            	selectDevicelist=tmpList.get(which).getGroup_list();
            	// A new brand means a new code list, so the cursor returns to "none tried".
            	ProgressIndex=0;
            	setIRDevice();         	
            }});
        AlertDialog alert=typedialog.create();
        alert.show();
    }

	
	/**
	 * Prepares stepping for the chosen brand: splits the codes, sizes the progress bar, enables
	 * Search and creates a fresh IrOperation for the type. It does nothing until both type and
	 * brand are set.
	 */
	public void setIRDevice(){
		if(!getBrandtype)
			return;
		if(selectBrand==null)
			return;		
    	NextDevice.setEnabled(true);
    	PreDevice.setEnabled(false);
		// "101,102,103" yields 3 codes, so the progress bar max and the shown total become 3.
		strDevicelist=Arrays.asList(selectDevicelist.split(","));
		searchDeviceprogress.setMax(strDevicelist.size());
		txtViewProgressMax.setText(Integer.toString(strDevicelist.size()));
    	searchDeviceprogress.setProgress(ProgressIndex);
    	txtViewProgressIndex.setText(Integer.toString(ProgressIndex));
    	searchDeviceprogress.setEnabled(true);
    	SearchDevice.setEnabled(true);
    	// sendIr later sets the device code on this object, and the device saved by the name
    	// dialog is taken from it.
    	iroperation=new IrOperation();
    	iroperation.setIrType(brandlistIntypeNo);
	}
	
	public void setIRDeviceNameGroupDialog(){
		LayoutInflater factory = LayoutInflater.from(getActivity());     
		View contentDialogView = factory.inflate(R.layout.dialog_sensor_name_group, null);      
		AlertDialog.Builder namedialog=new AlertDialog.Builder(getActivity());
		final EditText nameEdittext=(EditText)contentDialogView.findViewById(R.id.edtxt_sensorName);
		final EditText groupEdittext=(EditText)contentDialogView.findViewById(R.id.edtxt_groupName);
	    namedialog.setCancelable(false);
		ImageView grouListdropdown=(ImageView)contentDialogView.findViewById(R.id.img_groupList);
		final ListPopupWindow lpw=new ListPopupWindow(getActivity());
		lpw.setAnchorView(groupEdittext);
		lpw.setModal(true);
		// Set the group name
		final ArrayList <String>groupNameList=new ArrayList<String>(); 
		// The group dropdown offers the keys of the application's group map in sorted order.
		groupNameList.addAll(selfApp.groupMap.keySet());
		Collections.sort(groupNameList);
		ArrayAdapter<String > adp=new ArrayAdapter<String> (getActivity(),android.R.layout.simple_list_item_1,groupNameList);
		adp.setDropDownViewResource(android.R.layout.simple_list_item_1);	
		lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				groupEdittext.setText(groupNameList.get(position));
				groupEdittext.setSelection(groupNameList.get(position).length());
				lpw.dismiss();
			}
		});
		grouListdropdown.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				lpw.show();
			}
		});
		lpw.setAdapter(adp);
			
    	// The default name is the type label followed by the number of IR devices already stored,
    	// for example the label plus "3" when three exist.
    	nameEdittext.setText(listcontent[0]+Integer.toString(selfApp.mirDeviceList.size()));
		// The first group in sorted order pre-fills the group field.
		groupEdittext.setText(groupNameList.get(0));
		groupEdittext.setSelection(groupNameList.get(0).length());
		namedialog.setTitle(getString(R.string.addsensor_input_IRnameANDgroup));
		namedialog.setView(contentDialogView);
		namedialog.setPositiveButton(getString(R.string.str_btn_new), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With an empty name or group nothing is stored; the dialog still closes when the
				// button is pressed.
				if(nameEdittext.getText().toString().isEmpty()||groupEdittext.getText().toString().isEmpty())
					return;
				// The stored device carries the code last set by sendIr, that is, the one at the
				// current ProgressIndex.
				iroperation.getDevice().irName=nameEdittext.getText().toString();
				iroperation.getDevice().groupName=groupEdittext.getText().toString();
				selfApp.mirDeviceList.add(iroperation.getDevice());
				selfApp.saveIRperference();
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		});
		namedialog.setNegativeButton(getString(R.string.str_btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
        AlertDialog alert=namedialog.create();
        alert.show();
	}
	
    @Override  
    public void setUserVisibleHint(boolean isVisibleToUser) {  
            super.setUserVisibleHint(isVisibleToUser);  
            if(isVisibleToUser){  
           	 if(!getBrandtype){
           		setIRTypeDialog();
           	 }
           	 if(selectBrand==null){
           		setIRBrandNameDialog();
           	 }
           	 if(ProgressIndex==0){
	           	 setIRDevice();
           	 }
            }
        }  
	
	   @Override  
	    public void onResume() {  
	        super.onResume();  
	        Log.i("test","IR Resume");
	   }


	 @Override  
	    public void onPause() {  
	        super.onPause();  
	   }

	   @Override
	   public void onDestroy() {
		   // Ends a running search, so it no longer posts to this fragment once it is gone.
		   runSearchThreadFlag=false;
		   searchThread=null;
		   // Drops queued progress and stop messages so processMessage does not touch views after
		   // the fragment is destroyed.
		   mHandler.removeCallbacksAndMessages(null);
		   super.onDestroy();
	   }
	   
	   /**
	    * Requires ProgressIndex to be between 1 and size. It converts the index to a 0-based
	    * position, parses that code as a short and builds the TV power command. Each byte becomes
	    * two uppercase hex digits, so the bytes 0x0A and 0xFF become "0AFF", and the resulting
	    * string is sent through networkcomm.
	    */
	   public void sendIr(){
		   iroperation.setIrDevice(Short.parseShort(strDevicelist.get(ProgressIndex-1)));
		   Byte[] rawData=iroperation.BuildIrCom(IrOperation.KEY_TV.KEY_TV_POWER);
			String strrawCMD=new String();
			for(int i=0;i<rawData.length;i++){
				strrawCMD+=String.format("%02X",rawData[i]);
			}
		   networkcomm.sendIrRaw(strrawCMD);
	   }
	   

	   private void progressStop(){
	    	if(progress!=null){
	    		progress.dismiss();
	    	}
	    }
	   
	   /**
	    * Walks from the current index to the end of strDevicelist. ProgressIndex is advanced here
	    * and read by the Handler on the main thread.
	    */
	   private class searchDeviceThread extends Thread{
		   @Override
		    public void run() {
			   if(ProgressIndex>=strDevicelist.size()){
	    		ProgressIndex=1;
		       }
	           while (ProgressIndex<=strDevicelist.size()) {
	               // Posting before the sleep sends the current code immediately, then leaves 1800
	               // ms before the next one.
	               mHandler.sendEmptyMessage(MESSAGE_SEARCH_PROGRESS);
	               try {
	                   Thread.sleep(1800);
	               } catch (InterruptedException e) {
	               }
	               // The flag is checked after the sleep, so a stop request can take up to 1800 ms
	               // to take effect. A thread that was stopped and replaced by a new search ends
	               // here even though the flag reads true again.
	               if(!runSearchThreadFlag||searchThread!=this)
	            	   break;
	               // With 3 codes, messages are posted for 1, 2 and 3; the index then reaches 4
	               // and the loop ends. On the stop message, updateButton clamps the index back to
	               // 3.
	               ProgressIndex++;
	           }
	           // Only the current search reports its end; a stopped or replaced one leaves the
	           // button and the flag to the search that follows it.
	           if(searchThread==this){
	        	   mHandler.sendEmptyMessage(MESSAGE_SEARCH_STOP);
	        	   runSearchThreadFlag=false;
	           }
		   }
	   }


}
