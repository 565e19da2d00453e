/*
 * Sends the app's requests to its HTTP server and to the gateway on the local network, and turns
 * each reply into shared state plus a message to the UI. Nearly every method builds a Gson
 * JsonObject, posts it with Ion, and in the asynchronous callback treats an integer "status" of
 * 200 as success. Results go onto the AppClass application object (login preferences, gateway
 * list, sensor list, alarm fields, local gateway address), and a MSG_ code goes to the Handler
 * given at construction. Lamp, heater and IR commands go to the gateway directly when
 * selfApp.localGWavaiable is true, which getGWlocalAddress sets by UDP broadcast, and to the
 * server otherwise. Methods taking a sensorIndex read selfApp.mSensorInfo, so getSensorList must
 * have filled it first.
 */
package com.quateria.aicontrol;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class NetworkCommunicate{
	/**
	 * Starts every Ion request and supplies the toasts and string resources; the anonymous
	 * callbacks hold this object, and through it the context, until they complete.
	 */
	private Context context;
	/**
	 * All results that outlast a request are written here instead of being returned, so screens
	 * read them from the application object after the matching MSG_ code arrives.
	 */
	private AppClass selfApp;
	/**
	 * Receives the MSG_ codes; it stays null with the one-argument constructor, so methods that
	 * post codes need the two-argument form, while ones that only toast or log (setAllLight,
	 * sendIrRaw, setAlertName, the heater commands) work with either.
	 */
	private Handler  handler; 
	
	/**
	 * The cast requires the application object to be an AppClass; any other Application type
	 * throws ClassCastException here.
	 */
	public NetworkCommunicate(Context mContext){
		context = mContext;
		selfApp=((AppClass)mContext.getApplicationContext());  
	}	

	
	/**
	 * Use this constructor whenever the caller wants to react to results, since almost every
	 * callback posts a code to this handler.
	 */
	public NetworkCommunicate(Context mContext, Handler handler){
		context = mContext;
		selfApp=((AppClass)mContext.getApplicationContext());  
		this.handler = handler;
	}	
	
	  /**
	   * Codes become Message.what on the handler, so they must stay distinct; MSG_LOGINOK is also
	   * posted by getGatewayList whenever its request or parsing fails.
	   */
	  public final static int MSG_LOGINOK            = 1;
	  /**
	   * Posted by Login and also by CreateUser on any failure, so the code alone does not tell the
	   * two operations apart.
	   */
	  public final static int MSG_LOGINFAIL          = 2;
	  public final static int MSG_GATEWAYLISTDOWN    = 3;	  
	  public final static int MSG_SENSORLISTDOWN     = 4;
	  public final static int MSG_CREATEUSERDOWN     = 5;
	  public final static int MSG_SCANGATEWAY        = 6;
	  /**
	   * Posted by bindAgentToUser after the server accepts a binding; MSG_SCANGATEWAYFAIL covers
	   * its transport, status and parsing failures.
	   */
	  public final static int MSG_SCANGATEWAYDONE    = 7;
	  public final static int MSG_SCANGATEWAYFAIL    = 8;
	  public final static int MSG_SETWIFI            = 9;
	  public final static int MSG_SETWIFIDONE        = 10;
	  public final static int MSG_SETWI_CONN_QUATERIA = 11;
	  public final static int MSG_SETWIFIFAIL        = 12;
	  /**
	   * Paired with MSG_GETSENSORDATADONE from getSensorData; neither carries data, so receivers
	   * read the stored events from selfApp.eventTable.
	   */
	  public final static int MSG_GETSENSORDATAFAIL  = 13;
	  public final static int MSG_GETSENSORDATADONE  = 14;
	  public final static int MSG_GETSENSORALARMFAIL = 15;
	  public final static int MSG_GETSENSORALARMDONE = 16;	  
	  public final static int MSG_THINGUPDATEFAIL   = 17;
	  public final static int MSG_THINGUPDATEDONE    = 18;

	  public final static int MSG_SENSORDELETEFAIL    = 19;
	  public final static int MSG_SENSORDELETEDONE    = 20;

	  public final static int MSG_SETSENSORTHRESHOLDFAIL    = 21;
	  public final static int MSG_SETSENSORTHRESHOLDDONE   = 22;

	  public final static int MSG_SETALARMENABLEFAIL    = 23;
	  public final static int MSG_SETALARMENABLEDONE   = 24;
	  
	  public final static int MSG_LISTTHINGSTATUSFAIL    = 25;
	  public final static int MSG_LISTTHINGSTATUSDONE   = 26;
	  
	  public final static int MSG_BINDTHINGTOAGENTFAIL    = 27;
	  public final static int MSG_BINDTHINGTOAGENTDONE   = 28;	  

	  public final static int MSG_CHANGPASSWDFAIL   = 29;
	  public final static int MSG_CHANGPASSWDDONE   = 30;
	  
	  public final static int MSG_GETCURRENTWIFIDONE   = 31;
	  
	  public final static int MSG_UNBINDAGENTFAIL   = 32;
	  public final static int MSG_UNBINDAGENTDONE   = 33;	  

	  /**
	   * Posted by the SW, DIM and RGB lamp callbacks after every completion, success or not; the
	   * heater callbacks post nothing.
	   */
	  public final static int MSG_SETLAMPDONE   = 34;
	  
	  /**
	   * GetAgentInfo posts this after storing the gateway's last login time, including the case of
	   * an empty time stored as 0.
	   */
	  public final static int MSG_GetAgentInfoOK   = 35;
	  public final static int MSG_GetAgentInfoFAIL = 36;
	  
	  public final static int MSG_GETEVENTFROMDBDONE = 37;
	  
	  
	  
	/**
	 * Third argument of AddGroup and DeleteGroup: marks a group entry's index as a position in
	 * mSensorInfo rather than in mirDeviceList.
	 */
	public final static String GROUP_INDEX_Sensor="sensorGroup";
	public final static String GROUP_INDEX_IR="irGroup";	
	
	public String LOCAL_UserSendMessage  = "/action/UserSendMessage";
	public String LOCAL_LoginUser        = "/action/LoginUser";
	
	  /**
	   * A system property of this name replaces the server base when set; each API_ string below
	   * is concatenated once during construction, so changing API_BASE later leaves them
	   * unchanged.
	   */
	  public String API_BASE = System.getProperty("aicontrol.api", "http://203.0.113.41/IoTServer/action/");
	  public String API_REGISTER              =API_BASE+"RegisterUser";
	  public String API_LOGIM                 =API_BASE+"LoginUser";
	  public String API_BindThingToAgent      =API_BASE+"BindThingToAgent";
	  public String API_GET_SENSOR_LIST       =API_BASE+"UserListAgentThingBinding";
	  public String API_GET_GATEWAY_LIST      =API_BASE+"UserListUserAgentBinding";
	  public String API_QUERY_EVENT_LOG       =API_BASE+"UserQueryEventLog";
	  public String API_USERLIST_SUBSCRIVE_INFO=API_BASE+"UserListSubscribeInfo";
	  public String API_USER_SET_THRESHOLD    =API_BASE+"UserSetThreshold";
	  public String API_USER_SET_SUBSCRIBE    =API_BASE+"UserSetSubscribe";
	  public String API_CHANGE_PWD            =API_BASE+"UserChangePassword";
	  public String API_BIND_AGENT_TO_USER    =API_BASE+"BindAgentToUser";
	  public String API_UserUpdateUUID        =API_BASE+"UserUpdateUUID";
	  public String API_UserSendMessage       =API_BASE+"UserSendMessage";
	  public String API_UserUpdateThinginfo   =API_BASE+"UserUpdateThingInfo";
	  public String API_UserListThingStatus   =API_BASE+"UserListThingStatus";
	  public String API_UnbindThingToAgent    =API_BASE+"UnbindThingToAgent";
	  public String API_SetAlarmMessage       =API_BASE+"SetAlarmMessage";
	  public String API_UnbindAgent           =API_BASE+"UnbindAgent";
	  public String API_GetAgentInfo          =API_BASE+"GetAgentInfo";
	  
	/**
	 * Only clears the stored login preferences; no request goes to the server.
	 */
	public void Logout(){
		selfApp.clearLoginperference(); 
	}
		
	/**
	 * On status 200 stores the credentials as logged in, registers the push id through bindRegID,
	 * then posts MSG_LOGINOK; a null body, another status, a missing field or any exception marks
	 * the user logged out, shows a toast and posts MSG_LOGINFAIL.
	 */
	public void Login(final String userEmail, final String password){
		final JsonObject json = new JsonObject();
		json.addProperty("userEmail", userEmail);
		json.addProperty("password", password);
		Ion.with(context)
		.load(API_LOGIM)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject resultJson) {
		   	 try{
				// Only the body is examined and e is never read, so any outcome without a parsed
				// body takes the failure branch.
				if (resultJson != null){		    	 
					int returnflag = resultJson.get("status").getAsInt();					
					if (returnflag==200){	
						// Saved before the message is posted so the receiver of MSG_LOGINOK
						// already sees the stored login.
						selfApp.changeLoginperference(true, userEmail, password);						
						// Fire and forget: bindRegID reports nothing back, so login success does
						// not wait on or depend on it.
						bindRegID();						
			    	 	handler.sendEmptyMessage(MSG_LOGINOK);
					}
					else{
						selfApp.changeLoginperference(false); 
			    		Toast.makeText(context, context.getString(R.string.net_msg_loginfail), Toast.LENGTH_LONG).show();
			    	 	handler.sendEmptyMessage(MSG_LOGINFAIL);
					}
				}
				else{
					selfApp.changeLoginperference(false); 
			    	Toast.makeText(context, context.getString(R.string.net_msg_loginfail), Toast.LENGTH_LONG).show();     		
			    	handler.sendEmptyMessage(MSG_LOGINFAIL);
				}
		   	 }
		   	 catch(Exception ex){
		   		selfApp.changeLoginperference(false); 
		    	Toast.makeText(context, context.getString(R.string.net_msg_loginfail), Toast.LENGTH_LONG).show();    
		    	handler.sendEmptyMessage(MSG_LOGINFAIL);
		   	 }
		    }
		});		
	}

	/**
	 * Logs into the gateway's local server with the stored email and password; the outcome lives
	 * only in selfApp.localLogin and no message is posted. getLocalAccess calls it once discovery
	 * has set localGWaddr.
	 */
	public void LoginLocal(){
		
		final JsonObject json = new JsonObject();
		json.addProperty("userEmail", selfApp.strEmail);
		json.addProperty("password", selfApp.strPass);
		String tmpURL = "http://"+selfApp.localGWaddr+LOCAL_LoginUser;		
		Ion.with(context)
		.load(tmpURL)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject resultJson) {
		   	 try{
				if (resultJson != null){		    	 
					int returnflag = resultJson.get("status").getAsInt();					
					if (returnflag==200){	
						// Every other path, including a thrown exception, leaves localLogin false.
						selfApp.localLogin=true;			
					}
					else{										
						selfApp.localLogin=false;					
					}
				}
				else{
					selfApp.localLogin=false;
				}
		   	 }
		   	 catch(Exception ex){
		   		selfApp.localLogin=false;
		   	 }
		    }
		});		
	}
	
	/**
	 * Sends the stored push registration id to the server; an empty id means no request at all,
	 * and the reply is only logged.
	 */
	public void bindRegID(){
		if (!selfApp.regId.isEmpty()){			
			final JsonObject json = new JsonObject();
			json.addProperty("uuid", selfApp.regId);
			Log.d("", "json="+json);
			Ion.with(context)
			.load(API_UserUpdateUUID)
			.setJsonObjectBody(json)
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {
			    @Override
			    public void onCompleted(Exception e, JsonObject result) {
			    	try{			    	
			    		if (e!=null){
			    			Log.d("", "e="+e.getLocalizedMessage());
			    		}			    			
			    		else{
			    			Log.d("", "API_UserUpdateUUID="+result);
			    		}			    	
			    	}
			    	catch(Exception ex){
			    	}
			    }
			});	
		}
	}

	/**
	 * Reloads the set of gateway IDs bound to the user and keeps strGatewayID pointing at one of
	 * them. When the current ID is not in the new set, another one becomes current and the sensor
	 * list is emptied, since it belonged to the old gateway. An empty agentList still saves an
	 * empty set and posts MSG_GATEWAYLISTDOWN, leaving strGatewayID as it was.
	 */
	public void getGatewayList(){		
		Ion.with(context)
		.load(API_GET_GATEWAY_LIST)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject resultJson) {
		    	try{
			    	if (resultJson != null){
						int returnflag = resultJson.get("status").getAsInt();
						if (returnflag==200){					
					    	// Emptying the old set before replacing it means any code still
					    	// holding the old reference also sees it empty.
					    	if (selfApp.GatewayList != null && !selfApp.GatewayList.isEmpty()){
					    		selfApp.GatewayList.clear();
					    	}
					    	selfApp.GatewayList = new HashSet<String>();	
					    	// A reply without "data" throws here and ends in the catch, which
					    	// posts MSG_LOGINOK instead of a list message.
					    	JsonArray agentList = resultJson.getAsJsonObject("data").get("agentList").getAsJsonArray();
					    	if (agentList != null && agentList.size()!=0){
					    		boolean sameGWidFlag=false; 
						    	for(int i=0; i<agentList.size(); i++){
							    	JsonElement thingInfo = agentList.get(i);
						        	JsonObject info = thingInfo.getAsJsonObject();
						    		// agent_id may come as a JSON number; 12345 becomes "12345"
						    		// and the loop below pads it to "00012345", the same
						    		// 8-character form that getGWlocalAddress compares against the
						    		// 8 ID bytes in a gateway's reply.
						    		String tmpGWid = info.get("agent_id").getAsString();
						    		// gateway IDs are left-padded with zeros to 8 characters
						    		while (tmpGWid.length()<8){
						    			tmpGWid = "0"+tmpGWid;
						    		}
						    		selfApp.GatewayList.add(tmpGWid);
						    		// A padded ID equal to the current one keeps the current
						    		// gateway selected.
						    		if (tmpGWid.equals(selfApp.strGatewayID)){
						    			sameGWidFlag=true;
						    		}
						    	}
						    	if (!sameGWidFlag){
						    		// HashSet iteration order is not defined, so which gateway
						    		// becomes current here is not predictable when several are
						    		// bound.
						    		selfApp.strGatewayID = selfApp.GatewayList.iterator().next();
						    		if (selfApp.mSensorInfo != null && !selfApp.mSensorInfo.isEmpty()){
						    			selfApp.mSensorInfo.clear();
					    			}
						    	}
					    	}

					    	// Persisted and posted on every 200 reply, whether or not the selected
					    	// gateway changed.
					    	selfApp.saveGatewayList();	
					    	handler.sendEmptyMessage(MSG_GATEWAYLISTDOWN);
						}
						else {
							// Non-200 replies and a null body both post MSG_LOGINOK rather than a
							// failure code.
							handler.sendEmptyMessage(MSG_LOGINOK);
						}
			    	}
			    	else{
			    		handler.sendEmptyMessage(MSG_LOGINOK);
			    	}
				} catch(Exception ex){
					handler.sendEmptyMessage(MSG_LOGINOK);
				}
			}
		});
	}

	/**
	 * Rebuilds mSensorInfo and groupMap for the current gateway, with one SensorInfo per thing_id
	 * and thing_type pair. The server sends one row per event type, and extra rows for the same
	 * thing are merged into its eventValue map. When strGatewayID is empty nothing is sent and
	 * nothing is posted; otherwise MSG_SENSORLISTDOWN follows every reply, success or not.
	 */
	public void getSensorList() {
		if (!selfApp.strGatewayID.isEmpty()){
			Log.d("", "strGatewayID="+selfApp.strGatewayID);
			final JsonObject json = new JsonObject();
			json.addProperty("agentID", selfApp.strGatewayID);
			Ion.with(context).load(API_GET_SENSOR_LIST)
					.setJsonObjectBody(json)
					.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject resultJson) {
							try {
								if (resultJson != null) {
									int returnflag = resultJson.get("status").getAsInt();
									if (returnflag == 200) {
										// The old list is emptied as well as replaced, so holders
										// of the old reference also see it empty.
										if (selfApp.mSensorInfo != null && !selfApp.mSensorInfo.isEmpty()) {
											selfApp.mSensorInfo.clear();
										}
										selfApp.mSensorInfo = new ArrayList<SensorInfo>();
										// Group entries store list positions, so they are rebuilt
										// together with the list; IR devices are added back after
										// the loop.
										selfApp.groupMap.clear();
										// A missing "data" object throws and reaches the catch,
										// which still posts MSG_SENSORLISTDOWN but skips saving
										// preferences.
										JsonArray thingList = resultJson.getAsJsonObject("data").getAsJsonArray("thingList");
										if (thingList != null) {
											for (int i = 0; i < thingList.size(); i++) {
												System.out.println("i=" + i);
												JsonElement thingInfo = thingList.get(i);
												JsonObject info = thingInfo.getAsJsonObject();
												String thingType = info.get("thing_type").getAsString();
												String thingID = info.get("thing_id").getAsString();
												// A JSON null event_value is stored as an empty
												// string; a missing field makes get return null and
												// the row throws.
												String eventValue = "";
												if (!info.get("event_value").isJsonNull()) {
													eventValue = info.get("event_value").getAsString();
												}
												// enableAlarm is required on every row; if it is
												// absent the parse stops at that row, and the
												// sensors added so far stay in the list without
												// being saved.
												int enableAlarm = info.get("enableAlarm").getAsInt();
												String event_type = "";
												if (!info.get("event_type").isJsonNull()) {
													event_type = info.get("event_type").getAsString();
												}
												System.out.println("thingType=" + thingType);
												// "SW-01" splits into prefix "SW"; a type with no
												// hyphen keeps the whole string as mType[0], so it
												// passes the filter only if it equals one of the
												// listed prefixes.
												String[] mType = thingType.split("-");
												// Things of any other prefix are skipped and never
												// reach the sensor list.
												if (mType[0].equals("TMP") || mType[0].equals("HUM") || mType[0].equals("RSW")
														|| mType[0].equals("HEAT") || mType[0].equals("SW") || mType[0].equals("DIM")
														|| mType[0].equals("RGB") || mType[0].equals("PIR")) {
													boolean thingAlreadyhave = false;
													// Linear search for an entry already made for this
													// thing; a match only adds the row's event type and
													// then stops looking.
													for (int j = 0; j < selfApp.mSensorInfo.size(); j++) {
														if (selfApp.mSensorInfo.get(j).thingID.equals(thingID) && selfApp.mSensorInfo.get(j).thingType.equals(thingType)) {
															// The first row for an event type wins; for example,
															// rows (5, SW-01, SW, "01") and (5, SW-01, DIM,
															// "80") give one sensor whose eventValue is
															// {SW:"01", DIM:"80"}, and a later SW row for it is
															// ignored.
															if (!selfApp.mSensorInfo.get(j).eventValue.containsKey(event_type)) {
																selfApp.mSensorInfo.get(j).eventValue.put(event_type, eventValue);
															}
															thingAlreadyhave = true;
															break;
														}
													}

													// Name, group and alarm flag are taken from the
													// first row of each thing only.
													if (!thingAlreadyhave) {
														SensorInfo sensor = new SensorInfo();
														sensor.thingType = thingType;

														// Any nonzero enableAlarm value means the alarm is
														// on.
														if (enableAlarm == 0) sensor.alarmEnable = false;
														else sensor.alarmEnable = true;

														sensor.eventValue.put(event_type, eventValue);
														sensor.thingID = thingID;
														sensor.sensorName = info.get("display_name").getAsString();
														sensor.groupName = info.get("group").getAsString();
														// Sensors with an empty group are filed under
														// "default group" so that each sensor has a group.
														if (sensor.groupName.isEmpty()){
															sensor.groupName = "default group";
														}
														selfApp.mSensorInfo.add(sensor);
														// The index given to the group is the position of
														// the sensor just appended.
														selfApp.AddGroup(sensor.groupName, selfApp.mSensorInfo.size() - 1, GROUP_INDEX_Sensor);
													}
												}
											}
										}
										// Each IR device is registered under its group by its
										// index in mirDeviceList, tagged as an IR entry.
										for (int k = 0; k < selfApp.mirDeviceList.size(); k++) {
											selfApp.AddGroup(selfApp.mirDeviceList.get(k).groupName, k, GROUP_INDEX_IR);
										}
										// Only a 200 reply persists the rebuilt list.
										selfApp.saveSensorperference();
									}
								}
								// Reached for a null body and for a non-200 status too, so this
								// code alone does not mean the list was refreshed.
								handler.sendEmptyMessage(MSG_SENSORLISTDOWN);
							} catch (Exception ex) {
								handler.sendEmptyMessage(MSG_SENSORLISTDOWN);
							}
						}
					});
		}
	}

	/**
	 * Registers an account and, on status 200, posts MSG_CREATEUSERDOWN with the email and
	 * password so the receiver can log in; it does not log in itself. Failures show a toast and
	 * post MSG_LOGINFAIL.
	 */
	public void CreateUser(final String userEmail,final String userPass){
		final JsonObject json = new JsonObject();
		// The account type is sent as a fixed string whatever the caller passes.
		json.addProperty("userType", "FACEBOOK");
		json.addProperty("userEmail", userEmail);
		json.addProperty("password", userPass);
		Ion.with(context)
		.load(API_REGISTER)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e!=null){
		    			Toast.makeText(context, context.getString(R.string.net_msg_registfail), Toast.LENGTH_LONG).show();
		    	    	handler.sendEmptyMessage(MSG_LOGINFAIL);	
		    		}			    			
		    		else{
		    			Log.d("", "result="+result);
		    			int returnflag = result.get("status").getAsInt();						
						if (returnflag == 200){
							Bundle b = new Bundle();				
							b.putString("userEmail", userEmail);
							b.putString("userPass", userPass);
							// obtainMessage puts the Bundle in Message.obj rather than in its
							// data, so receivers must read msg.obj and cast it.
							Message msg = handler.obtainMessage(NetworkCommunicate.MSG_CREATEUSERDOWN, b);
							handler.sendMessage(msg);
						}
						else{
							Toast.makeText(context, context.getString(R.string.net_msg_registfail), Toast.LENGTH_LONG).show();
				    	 	handler.sendEmptyMessage(MSG_LOGINFAIL);
						}		    			
		    		}			    	
		    	}
		    	catch(Exception ex){
		    		Toast.makeText(context, context.getString(R.string.net_msg_registfail), Toast.LENGTH_LONG).show();
			    	handler.sendEmptyMessage(MSG_LOGINFAIL);
		    	}
		    }
		});

	}	
	
	/**
	 * Binds the given gateway ID to the user; on status 200 it becomes the current gateway and the
	 * sensor list is emptied. selfApp.GatewayList is not updated here, so a later getGatewayList
	 * brings that set up to date.
	 */
	public void bindAgentToUser(final String gatewayID){
		final JsonObject json = new JsonObject();
		json.addProperty("agentID", gatewayID);
		Ion.with(context)
		.load(API_BIND_AGENT_TO_USER)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e!=null){
		    			Toast.makeText(context, context.getString(R.string.net_msg_gatewaybindingfail), Toast.LENGTH_LONG).show();
		    	    	handler.sendEmptyMessage(MSG_SCANGATEWAYFAIL);	
		    		}			    			
		    		else{
		    			Log.d("", "result="+result);
		    			int returnflag = result.get("status").getAsInt();						
						if (returnflag == 200){
							// The selected gateway switches only after the server accepts the
							// binding, so a failure leaves the previous selection in place.
							selfApp.strGatewayID = gatewayID;
					    	if (selfApp.mSensorInfo != null && !selfApp.mSensorInfo.isEmpty()){
					    		selfApp.mSensorInfo.clear();
				    		}
							handler.sendEmptyMessage(MSG_SCANGATEWAYDONE);
						}
						else{
							Toast.makeText(context, context.getString(R.string.net_msg_gatewaybindingfail), Toast.LENGTH_LONG).show();
				    	 	handler.sendEmptyMessage(MSG_SCANGATEWAYFAIL);
						}		    			
		    		}			    	
		    	}
		    	catch(Exception ex){
		    		Toast.makeText(context, context.getString(R.string.net_msg_gatewaybindingfail), Toast.LENGTH_LONG).show(); 
			    	handler.sendEmptyMessage(MSG_SCANGATEWAYFAIL);
		    		Log.d("", "error:"+ex.getLocalizedMessage());
		    	}
		    }
		});
	}	
	
	/**
	 * Asks only for events newer than the latest timestamp already held in the local event table
	 * for this thing and event type.
	 */
	public void getSensorData(final String thingID, final String thingType, final String eventType){
		Long lastTimestamp = selfApp.eventTable.getLastEventtimeStamp(thingID, thingType, eventType);
		getSensorData(thingID, thingType, eventType, Long.toString(lastTimestamp));
	}
	
	/**
	 * Fetches the event log for one thing and event type since eventLastTime and appends it to
	 * selfApp.eventTable; the posted code carries no data.
	 */
	public void getSensorData(final String thingID, final String thingType, final String eventType, final String eventLastTime){
		final JsonObject json = new JsonObject();
		json.addProperty("agentID", selfApp.strGatewayID);
		json.addProperty("thingID", thingID);
		json.addProperty("thingType", thingType);
		// The timestamp is sent as a string, as produced by Long.toString in the overload above.
		json.addProperty("lastTime", eventLastTime);
		json.addProperty("type", eventType);
		Ion.with(context)
		.load(API_QUERY_EVENT_LOG)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{
		    		if (e!=null){
		    			handler.sendEmptyMessage(MSG_GETSENSORDATAFAIL);
		    		}			    			
		    		else{
		    			int returnflag = result.get("status").getAsInt();	
		    			if (returnflag == 200){
		    				// A reply without data or eventlogs throws here and is reported as
		    				// MSG_GETSENSORDATAFAIL.
		    				JsonArray eventlogs = result.get("data").getAsJsonObject().get("eventlogs").getAsJsonArray();
		    				selfApp.eventTable.insertEvent(thingID, thingType, eventType, eventlogs);
							handler.sendEmptyMessage(MSG_GETSENSORDATADONE);

						}
						else{
							handler.sendEmptyMessage(MSG_GETSENSORDATAFAIL);
						}		    			
		    		}			    	
		    	}catch(Exception ex){
		    		handler.sendEmptyMessage(MSG_GETSENSORDATAFAIL);
		    	}
		    }
		});
	}
	
	
	/**
	 * Reads the alarm subscription of the sensor at sensorIndex into its alarmValue and
	 * alarmEnable fields. The index is looked up again when the reply arrives, so the list must
	 * not be reloaded or reordered while the request is pending.
	 */
	public void getSensorAlert(final int sensorIndex){
		final String thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
		final String thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
		String[]  strtmp = thingType.split("-");
		// The type must contain exactly one hyphen, as in "TMP-01", giving event type "TMP"; any
		// other form sends nothing and posts nothing.
		if (strtmp.length==2){
			final String eventType = strtmp[0];
			final JsonObject json = new JsonObject();
			json.addProperty("agentID", selfApp.strGatewayID);
			json.addProperty("thingID", thingID);
			json.addProperty("thingType", thingType);
			json.addProperty("type", eventType);
			
			Ion.with(context)
			.load(API_USERLIST_SUBSCRIVE_INFO)
			.setJsonObjectBody(json)
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {
			    @Override
			    public void onCompleted(Exception e, JsonObject result) {
			    	try{			    	
			    		if (e!=null){
			    			handler.sendEmptyMessage(MSG_GETSENSORALARMFAIL);	    			
			    		}			    			
			    		else{
			    			System.out.println("API_USERLIST_SUBSCRIVE_INFO="+result);
			    			int returnflag = result.get("status").getAsInt();	
			    			if (returnflag == 200){
		    					// Only the first subscription entry is used.
		    					JsonArray subscribeList = result.getAsJsonObject("data").getAsJsonArray("subscribeList");
		    					if (subscribeList !=null && subscribeList.size() != 0 ){
		    			            JsonElement thingInfo = subscribeList.get(0);
		    		                JsonObject info = thingInfo.getAsJsonObject();		
		    		                String threshold="";
		    		                // A missing or JSON-null threshold throws inside this inner
		    		                // try, leaving threshold empty so the stored alarmValue is
		    		                // kept.
		    		                try{
		    		                	threshold = info.get("threshold").getAsString();
		    		                }catch(Exception exx){}
		    		                
		    		                // An empty threshold does not overwrite a value already
		    		                // stored.
		    		                if (threshold.length()>0)selfApp.mSensorInfo.get(sensorIndex).alarmValue = threshold;
		    		                int enableAlarm = info.get("enableAlarm").getAsInt();
		    		                if (enableAlarm == 0)selfApp.mSensorInfo.get(sensorIndex).alarmEnable = false;
		    		                else selfApp.mSensorInfo.get(sensorIndex).alarmEnable = true;
		    					}
		    					else{
		    						// No subscription means the alarm is shown as off with no
		    						// threshold.
		    						selfApp.mSensorInfo.get(sensorIndex).alarmEnable = false;
		    						selfApp.mSensorInfo.get(sensorIndex).alarmValue = "";		    						
		    					}
		    					handler.sendEmptyMessage(MSG_GETSENSORALARMDONE);
		    						
			    			}		    				
			    			else{
			    				handler.sendEmptyMessage(MSG_GETSENSORALARMFAIL);	
			    			}
			    		}			    	
			    	}catch(Exception ex){
			    		handler.sendEmptyMessage(MSG_GETSENSORALARMFAIL);
			    	}
			    }
			});		
		}		
	}

	/**
	 * Passes null for the group, so only the display name is sent and changed.
	 */
	public void setSensorName(final int sensorIndex, final String sensorName){
		setSensorNameGroup(sensorIndex, sensorName, null);
	}
	
	/**
	 * Passes null for the name, so only the group is sent and changed.
	 */
	public void setGroupName(final int sensorIndex, final String groupName){
		setSensorNameGroup(sensorIndex, null, groupName);
	}
	
	/**
	 * Renames a sensor and/or moves it to another group on the server, then mirrors the change
	 * locally on status 200 and saves preferences. A null or empty argument is left out of the
	 * request and leaves that local field as it is.
	 */
	public void setSensorNameGroup(final int sensorIndex, final String sensorName, final String groupName){
		final String thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
		final String thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
		final JsonObject json = new JsonObject();
		json.addProperty("agentID", selfApp.strGatewayID);
		json.addProperty("thingID", thingID);
		json.addProperty("thingType", thingType);
		// With both arguments empty the request carries only the identifying fields.
		if(groupName != null && !groupName.isEmpty()){
			json.addProperty("group", groupName);
		}
		if(sensorName != null && !sensorName.isEmpty()){
			json.addProperty("displayName", sensorName);
		}
		Log.d("API_UserUpdateThinginfo",json.toString());
		Ion.with(context)
		.load(API_UserUpdateThinginfo)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{
		    		if (e!=null){
		    			Toast.makeText(context, context.getString(R.string.net_msg_setNamefail), Toast.LENGTH_LONG).show();
		    		handler.sendEmptyMessage(MSG_THINGUPDATEFAIL);
		    		}
		    		else{
		    			System.out.println("API_UserUpdateThinginfo="+result);
		    			int returnflag = result.get("status").getAsInt();

						if (returnflag == 200){
							// Local fields change only after the server accepted the update.
							if(sensorName != null && !sensorName.isEmpty()){
								selfApp.mSensorInfo.get(sensorIndex).sensorName = sensorName;
							}
							if(groupName != null && !groupName.isEmpty()){
								String strTmp = selfApp.mSensorInfo.get(sensorIndex).groupName;
								// Moving to the group it is already in leaves the group map
								// untouched.
								if(!groupName.equals(strTmp)){
									// Removal runs before groupName is overwritten because
									// DeleteGroup needs the old name to find the entry.
									selfApp.DeleteGroup(strTmp, sensorIndex, NetworkCommunicate.GROUP_INDEX_Sensor);
									selfApp.AddGroup(groupName,sensorIndex, NetworkCommunicate.GROUP_INDEX_Sensor);
									selfApp.mSensorInfo.get(sensorIndex).groupName = groupName;
								}
							}
							// Saved on every 200 reply, even when nothing local changed.
							selfApp.saveSensorperference();							
							handler.sendEmptyMessage(MSG_THINGUPDATEDONE);
						}
						else{
							handler.sendEmptyMessage(MSG_THINGUPDATEFAIL);
						}		    			
		    		}			    	
		    	}
		    	catch(Exception ex){
		    		Toast.makeText(context, context.getString(R.string.net_msg_setNamefail), Toast.LENGTH_LONG).show();
			    	handler.sendEmptyMessage(MSG_THINGUPDATEFAIL);
		    	}
		    }
		});
	}
	
	/**
	 * Sends one ALLSW command through the server, addressed to a switchable sensor picked from the
	 * list; results are shown only as toasts. With no matching sensor nothing is sent.
	 */
	public void setAllLight(final Integer onOff){
		Boolean getSensor = false;
		String thingType = null;
		String thingID = null;
		// Sent as a decimal string, so 0 becomes "0" and 1 becomes "1", unlike the two-digit hex
		// used by SetLampSW.
		String SWValue = onOff.toString();
		for (int i=0; i<selfApp.mSensorInfo.size(); i++){
			String type = selfApp.mSensorInfo.get(i).thingType;
			// contains also matches "RSW" types; the loop does not stop, so the last matching
			// sensor in the list is the one addressed.
			if (type.contains("SW") || type.contains("DIM") || type.contains("RGB")){
				thingType = type;
				thingID = selfApp.mSensorInfo.get(i).thingID;
				getSensor = true;
			}				
		}
		if (getSensor){
			long t = System.currentTimeMillis();		
			JsonObject json = new JsonObject();
			json.addProperty("agentID", selfApp.strGatewayID);
			json.addProperty("thingID", thingID);
			json.addProperty("thingType", thingType);		
			// Current time in epoch milliseconds, sent as a string.
			json.addProperty("thingTime", String.valueOf(t));
			JsonObject msgJson = new JsonObject();
			msgJson.addProperty("cmdType", "A3");
			msgJson.addProperty("CMD", "ALLSW");
			msgJson.addProperty("SWValue", SWValue);
			json.add("msg", msgJson);
			Log.d("API_UserSendMessage", "json="+json);
			Ion.with(context)
			.load(API_UserSendMessage)
			.setJsonObjectBody(json)
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {
			    @Override
			    public void onCompleted(Exception e, JsonObject result) {
			    	try{			    	
			    		if (e!=null){
			    			Toast.makeText(context, context.getString(R.string.net_msg_setAllLightfail), Toast.LENGTH_LONG).show();
			    		}			    			
			    		else{
			    			System.out.println("API_UserSendMessage="+result);
			    			int returnflag = result.get("status").getAsInt();						
							if (returnflag == 200){
								// 0 shows the "off" toast and any other value the "on" toast.
								if (onOff==0)Toast.makeText(context, context.getString(R.string.net_msg_setAllLightOFF), Toast.LENGTH_LONG).show();
								else Toast.makeText(context, context.getString(R.string.net_msg_setAllLightON), Toast.LENGTH_LONG).show();
							}
							else{
								Toast.makeText(context, context.getString(R.string.net_msg_setAllLightfail), Toast.LENGTH_LONG).show();
							}		    			
			    		}			    	
			    	}
			    	catch(Exception ex){
			    		Toast.makeText(context, context.getString(R.string.net_msg_setAllLightfail), Toast.LENGTH_LONG).show();
			    	}
			    }
			});
		}

	}
	
	
	/**
	 * Asks the server to unbind the current gateway; strGatewayID and the local lists are left as
	 * they are, so the receiver of MSG_UNBINDAGENTDONE must refresh them.
	 */
	public void unbindAgent(){
		final JsonObject json = new JsonObject();
		json.addProperty("agentID", selfApp.strGatewayID);
		Ion.with(context)
		.load(API_UnbindAgent)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e!=null){
		    			Toast.makeText(context, context.getString(R.string.net_msg_deleteGWfail), Toast.LENGTH_LONG).show();
		    			handler.sendEmptyMessage(MSG_UNBINDAGENTFAIL);
		    		}			    			
		    		else{
		    			System.out.println("API_UserSendMessage="+result);
		    			int returnflag = result.get("status").getAsInt();						
						// The print label above is reused from another method; the status read
						// here is this unbind reply's.
						if (returnflag == 200){							
					    	handler.sendEmptyMessage(MSG_UNBINDAGENTDONE);
								
						}
						else{
							Toast.makeText(context, context.getString(R.string.net_msg_deleteGWfail), Toast.LENGTH_LONG).show();
							handler.sendEmptyMessage(MSG_UNBINDAGENTFAIL);
						}		    			
		    		}			    	
		    	}
		    	catch(Exception ex){
		    		Toast.makeText(context, context.getString(R.string.net_msg_deleteGWfail), Toast.LENGTH_LONG).show();
		    		handler.sendEmptyMessage(MSG_UNBINDAGENTFAIL);
		    	}
		    }
		});
	}
	
	/**
	 * Sends a THINGUPDATE command with CMD "00" for the sensor at sensorIndex through the server;
	 * no state changes and no message is posted.
	 */
	public void updateAgentThing(final int sensorIndex){
		final String thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
		final String thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;

		long t = System.currentTimeMillis();		
		JsonObject json = new JsonObject();
		json.addProperty("agentID", selfApp.strGatewayID);
		json.addProperty("thingID", thingID);
		json.addProperty("thingType", thingType);		
		json.addProperty("thingTime", String.valueOf(t));
		JsonObject msgJson = new JsonObject();
		msgJson.addProperty("cmdType", "THINGUPDATE");
		msgJson.addProperty("CMD", "00");
		json.add("msg", msgJson);
		Log.d("API_UserSendMessage", "json="+json);
		Ion.with(context)
		.load(API_UserSendMessage)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e==null){
		    			System.out.println("API_UserSendMessage="+result);
		    			// The status is read but not acted on; a reply without it throws into the
		    			// empty catch.
		    			result.get("status").getAsInt();
		    		}			    	
		    	}
		    	catch(Exception ex){
		    		
		    	}
		    }
		});
	}
	
	/**
	 * Unbinds the sensor at sensorIndex from the current gateway; on status 200 it is removed from
	 * its group and from mSensorInfo, and preferences are saved.
	 */
	public void deleteSensor(final int sensorIndex){
		final String thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
		final String thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
		// Captured before the request because the entry is removed in the callback.
		final String groupName = selfApp.mSensorInfo.get(sensorIndex).groupName;

		final JsonObject json = new JsonObject();	
		json.addProperty("agentID", selfApp.strGatewayID);
		json.addProperty("thingID", thingID);
		json.addProperty("thingType", thingType);	
		Log.d("UnbindThingToAgent",json.toString());
		Ion.with(context)
		.load(API_UnbindThingToAgent)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e!=null){
		    			Toast.makeText(context, context.getString(R.string.net_msg_deletefail), Toast.LENGTH_LONG).show();
		    			handler.sendEmptyMessage(MSG_SENSORDELETEFAIL);
		    		}			    			
		    		else{
		    			System.out.println("UnbindThingToAgent="+result);
		    			int returnflag = result.get("status").getAsInt();

						if (returnflag == 200){
							// Runs before remove, while sensorIndex still names this sensor; after
							// remove each later sensor moves down one position.
							selfApp.DeleteGroup(groupName, sensorIndex, GROUP_INDEX_Sensor);
							// Relies on the list not having changed since the request was sent, as
							// the index is not checked again.
							selfApp.mSensorInfo.remove(sensorIndex);
							selfApp.saveSensorperference();
					    	handler.sendEmptyMessage(MSG_SENSORDELETEDONE);
							
								
						}
						else{
							Toast.makeText(context, context.getString(R.string.net_msg_deletefail), Toast.LENGTH_LONG).show(); 
							handler.sendEmptyMessage(MSG_SENSORDELETEFAIL);
						}		    			
		    		}			    	
		    	}
		    	catch(Exception ex){
		    		Toast.makeText(context, context.getString(R.string.net_msg_deletefail), Toast.LENGTH_LONG).show(); 
		    		handler.sendEmptyMessage(MSG_SENSORDELETEFAIL);
		    	}
		    }
		});
	}

	/**
	 * Sets the alarm threshold for the sensor's event type; the same one-hyphen rule as
	 * getSensorAlert applies, otherwise nothing is sent and nothing posted. The threshold string
	 * is sent unchanged.
	 */
	public void setSensorThreshold(final int sensorIndex, final String threshold){
		final String thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
		final String thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
		String[]  strtmp = thingType.split("-");
		if (strtmp.length==2){
			final String eventType = strtmp[0];			
			final JsonObject json = new JsonObject();
			json.addProperty("thingID", thingID);
			json.addProperty("agentID", selfApp.strGatewayID);
			json.addProperty("thingType", thingType);		
			json.addProperty("type", eventType);	
			json.addProperty("threshold", threshold);	
			Ion.with(context)
			.load(API_USER_SET_THRESHOLD)
			.setJsonObjectBody(json)
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {
			    @Override
			    public void onCompleted(Exception e, JsonObject result) {
			    	try{			    	
			    		if (e!=null){
			    			Toast.makeText(context, context.getString(R.string.net_msg_alarmfail), Toast.LENGTH_LONG).show();
			    			handler.sendEmptyMessage(MSG_SETSENSORTHRESHOLDFAIL);
			    		}			    			
			    		else{
			    			int returnflag = result.get("status").getAsInt();

							if (returnflag == 200){
								// The local value is updated only after the server accepted it.
								selfApp.mSensorInfo.get(sensorIndex).alarmValue = threshold;	
						    	handler.sendEmptyMessage(MSG_SETSENSORTHRESHOLDDONE);	    						
							}
							else{
								Toast.makeText(context, context.getString(R.string.net_msg_alarmfail), Toast.LENGTH_LONG).show(); 
								handler.sendEmptyMessage(MSG_SETSENSORTHRESHOLDFAIL);
							}		    			
			    		}			    	
			    	}
			    	catch(Exception ex){
			    		Toast.makeText(context, context.getString(R.string.net_msg_alarmfail), Toast.LENGTH_LONG).show(); 
		    			handler.sendEmptyMessage(MSG_SETSENSORTHRESHOLDFAIL);
			    	}
			    }
			});	
		}			

	}
	
	/**
	 * Turns the alarm subscription for the sensor's event type on or off; types without exactly
	 * one hyphen send nothing and post nothing.
	 */
	public void setAlarmEnable(final int sensorIndex, final boolean alarmEnable){
		final String thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
		final String thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
		String[]  strtmp = thingType.split("-");
		if (strtmp.length==2){
			final String eventType = strtmp[0];
			
			final JsonObject json = new JsonObject();
			json.addProperty("agentID", selfApp.strGatewayID);
			json.addProperty("thingID", thingID);
			json.addProperty("thingType", thingType);		
			json.addProperty("type", eventType);	
			// The flag is sent as the string "1" or "0", not as a JSON boolean.
			if (alarmEnable){
				json.addProperty("enable", "1");
			}
			else{
				json.addProperty("enable", "0");
			}
			Log.d("API_USER_SET_SUBSCRIBE","API_USER_SET_SUBSCRIBE="+json);
			Ion.with(context)
			.load(API_USER_SET_SUBSCRIBE)
			.setJsonObjectBody(json)
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {
			    @Override
			    public void onCompleted(Exception e, JsonObject result) {
			    	try{			    	
			    		if (e!=null){
			    			Toast.makeText(context, context.getString(R.string.net_msg_alarmEnablefail), Toast.LENGTH_LONG).show();
			    			handler.sendEmptyMessage(MSG_SETALARMENABLEFAIL);
			    		}			    			
			    		else{
			    			int returnflag = result.get("status").getAsInt();

							if (returnflag == 200){
								
								selfApp.mSensorInfo.get(sensorIndex).alarmEnable = alarmEnable;
						    	handler.sendEmptyMessage(MSG_SETALARMENABLEDONE);		    						
							}
							else{
								Toast.makeText(context, context.getString(R.string.net_msg_alarmEnablefail), Toast.LENGTH_LONG).show(); 
								handler.sendEmptyMessage(MSG_SETALARMENABLEFAIL);
							}		    			
			    		}			    	
			    	}
			    	catch(Exception ex){
			    		Toast.makeText(context, context.getString(R.string.net_msg_alarmEnablefail), Toast.LENGTH_LONG).show();
			    		handler.sendEmptyMessage(MSG_SETALARMENABLEFAIL);
			    	}
			    }
			});	
		}			


	}

	/**
	 * Posts a form-encoded request to the gateway's configuration page, whose address a system
	 * property can replace, with a 60 000 ms (60 second) timeout. SSID and password pass through
	 * Uri.encode so characters such as "&" or "=" cannot split the form. A reply containing
	 * "successful" leads to rebootGateway, whose completion posts MSG_SETWIFIDONE; any other reply
	 * or error posts MSG_SETWIFIFAIL.
	 */
	public void setwifiToGateway(String wifiSsid, String wifiPwd){
		Ion.with(context)
        .load(System.getProperty("aicontrol.gatewayPage", "http://10.10.10.254/cgi-bin/wireless.cgi"))  
        .setTimeout(60*1000)  
        .setLogging("NPA_ION", Log.DEBUG) 
        .setStringBody("page=set_gateway&wlan_conf=2860&apSSID="+Uri.encode(wifiSsid)+"&dhcpEnabled=0&authMode=WPA2PSK&encrypType=TKIPAES&passwd="+Uri.encode(wifiPwd))
        .asString()
        .setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				Log.d("setwifi","onComplete"+result);
				if (e!=null){
					Log.d("setwifi","err"+e.toString());
					handler.sendEmptyMessage(MSG_SETWIFIFAIL);
				}
				else{
					// Success is judged by a substring of the returned page, not by an HTTP
					// status.
					if (result.contains("successful")){
						rebootGateway();						
					}
					else handler.sendEmptyMessage(MSG_SETWIFIFAIL);
				}
			}
        }
        ); 
		
	}

	/**
	 * Sends the reboot form to the same configuration page.
	 */
	public void rebootGateway(){
		Ion.with(context)
        .load(System.getProperty("aicontrol.gatewayPage", "http://10.10.10.254/cgi-bin/wireless.cgi"))  
        .setStringBody("page=reboot_gateway&wlan_conf=2860")
        .asString()
        .setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				Log.d("setwifi reboot","onComplete"+result);
				// Posted on every completion, whether the reboot request succeeded or failed.
				handler.sendEmptyMessage(MSG_SETWIFIDONE);
			}
        }
        ); 
		
	}

	/**
	 * Queries the thing whose ID equals the current gateway ID, the same ID sendIrRaw uses as the
	 * IR thing.
	 */
	public void checkIRthing(){
		checkThingbinding(selfApp.strGatewayID);
	}

	/**
	 * Asks the server for the status of one thing; on status 200 with a non-empty thingList it
	 * posts MSG_LISTTHINGSTATUSDONE with a Bundle holding the list as JSON text and the queried
	 * ID.
	 */
	public void checkThingbinding(final String thingID){
		final JsonObject json = new JsonObject();
		json.addProperty("thingID", thingID);	
		Ion.with(context)
		.load(API_UserListThingStatus)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e!=null){
		    			handler.sendEmptyMessage(MSG_LISTTHINGSTATUSFAIL);
		    		}			    			
		    		else{
		    			System.out.println("API_API_UserListThingStatus="+result);
		    			int returnflag = result.get("status").getAsInt();

						if (returnflag == 200){
	    					JsonArray thingList = result.getAsJsonObject("data").getAsJsonArray("thingList");
	    					// An empty list counts as a failure, the same as a transport error.
	    					if (thingList != null && thingList.size() != 0){
	    						Bundle b = new Bundle();				
								b.putString("thingList",  thingList.toString());
								b.putString("thingID",  thingID);								
		    					// The Bundle goes into Message.obj, so the receiver parses the
		    					// "thingList" string back into JSON.
		    					Message msg = handler.obtainMessage(NetworkCommunicate.MSG_LISTTHINGSTATUSDONE, b);
	    						handler.sendMessage(msg);									
	    					}
	    						
	    					else{
	    						handler.sendEmptyMessage(MSG_LISTTHINGSTATUSFAIL);		    						
	    					}

						}
						else{
							handler.sendEmptyMessage(MSG_LISTTHINGSTATUSFAIL);			
						}		    			
		    		}			    	
		    	}
		    	catch(Exception ex){
		    		handler.sendEmptyMessage(MSG_LISTTHINGSTATUSFAIL);		
		    	}
		    }
		});
	}
	
	/**
	 * Binds a thing to the current gateway on the server; the outcome is reported only through the
	 * two MSG_BINDTHINGTOAGENT codes.
	 */
	public void bindThingtoAgent(final String thingID, final String thingType){
		
		final JsonObject json = new JsonObject();
		System.out.println("selfApp.strGatewayID="+selfApp.strGatewayID);
		json.addProperty("agentID", selfApp.strGatewayID);
		json.addProperty("thingID", thingID);
		json.addProperty("thingType", thingType);
		Ion.with(context)
		.load(API_BindThingToAgent)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e!=null){
		    			handler.sendEmptyMessage(MSG_BINDTHINGTOAGENTFAIL);
		    		}			    			
		    		else{
		    			int returnflag = result.get("status").getAsInt();
						if (returnflag == 200){
		    				handler.sendEmptyMessage(MSG_BINDTHINGTOAGENTDONE);
							
						}
						else{
							handler.sendEmptyMessage(MSG_BINDTHINGTOAGENTFAIL);		
						}		    			
		    		}			    	
		    	}
		    	catch(Exception ex){
		    		handler.sendEmptyMessage(MSG_BINDTHINGTOAGENTFAIL);
		    	}
		    }
		});
	}	
	
	/**
	 * Sends the same THINGUPDATE command as the index-based overload, but takes ID and type
	 * directly, so it needs no entry in mSensorInfo; results are only logged.
	 */
	public void updateAgentThing(final String thingID, final String thingType){

		long t = System.currentTimeMillis();		
		JsonObject json = new JsonObject();
		json.addProperty("agentID", selfApp.strGatewayID);
		json.addProperty("thingID", thingID);
		json.addProperty("thingType", thingType);		
		json.addProperty("thingTime", String.valueOf(t));
		JsonObject msgJson = new JsonObject();
		msgJson.addProperty("cmdType", "THINGUPDATE");
		msgJson.addProperty("CMD", "00");
		json.add("msg", msgJson);

		Log.d("", "json="+json);
		Ion.with(context)
		.load(API_UserSendMessage)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e!=null){      		
		    			Log.d("", "e="+e.getLocalizedMessage().toString());
		    		}
		    		else{
		    			System.out.println("API_UserSendMessage="+result);
		    			int returnflag = result.get("status").getAsInt();						
						if (returnflag == 200){
							Log.d("", "THINGUPDATE Send OK:");
						}
		    		}			    	
		    	}
		    	catch(Exception ex){
		    		Log.d("", "error:"+ex.getLocalizedMessage());
		    	}
		    }
		});
	}
	
	/**
	 * Sends a prepared IR message to the gateway's local server, authenticating with the stored
	 * email and password as HTTP Basic credentials.
	 */
	public void sendIrRawlocal(JsonObject json){
		String tmpURL = "http://"+selfApp.localGWaddr+LOCAL_UserSendMessage;
		Ion.with(context).load(tmpURL)
		.basicAuthentication(selfApp.strEmail, selfApp.strPass)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e!=null){
		    			Log.d("", "e="+e.getLocalizedMessage().toString());
		    		}			    			
		    		else{
		    			System.out.println("API_UserSendMessage="+result);
		    			int returnflag = result.get("status").getAsInt();						
						if (returnflag == 200){
							Log.d("", "IR Send OK:");
						}
		    		}			    	
		    	}
		    	catch(Exception ex){
		    		Log.d("", "error:"+ex.getLocalizedMessage());
		    	}
		    }
		});
	}
	
	/**
	 * Sends the same IR message through the server; the outcome is only logged.
	 */
	public void sendIrRawremote(JsonObject json){

		Ion.with(context)
		.load(API_UserSendMessage)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e!=null){
		    			Log.d("", "e="+e.getLocalizedMessage().toString());
		    		}			    			
		    		else{
		    			System.out.println("API_UserSendMessage="+result);
		    			int returnflag = result.get("status").getAsInt();						
						if (returnflag == 200){
							Log.d("", "IR Send OK:");
						}
		    		}			    	
		    	}
		    	catch(Exception ex){
		    		Log.d("", "error:"+ex.getLocalizedMessage());
		    	}
		    }
		});
	}
	
	/**
	 * Wraps RawCom unchanged as the CMD of an IR message and routes it to the gateway locally when
	 * discovery found it, otherwise through the server.
	 */
	public void sendIrRaw(final String RawCom){
		long t = System.currentTimeMillis();		
		JsonObject json = new JsonObject();		
		json.addProperty("agentID", selfApp.strGatewayID);
		// The gateway is addressed as both agent and thing, with the type fixed to "IR-01".
		json.addProperty("thingID", selfApp.strGatewayID);
		json.addProperty("thingType", "IR-01");
		json.addProperty("thingTime", String.valueOf(t));
		JsonObject msgJson = new JsonObject();
		msgJson.addProperty("cmdType", "IR");
		msgJson.addProperty("CMD", RawCom);
		json.add("msg", msgJson);
		Log.d("", "json="+json);
		if (selfApp.localGWavaiable){
			sendIrRawlocal(json);
		}else{
			sendIrRawremote(json);
		}
	}
	
	/**
	 * Reports whether the Wi-Fi network is connected, using the ConnectivityManager system
	 * service.
	 */
	public boolean isWiFiConnect(){
		ConnectivityManager mConn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetinfo = mConn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return mNetinfo.isConnected();
	}
	
	/**
	 * Changes the password on the server; on status 200 only the in-memory strPass is replaced, so
	 * later local requests authenticate with the new password, but the stored login preferences
	 * are not rewritten here.
	 */
	public void changeUserPassword(final String password){
		final JsonObject json = new JsonObject();
		json.addProperty("userEmail", selfApp.strEmail);
		json.addProperty("password", password);
		Ion.with(context)
		.load(API_CHANGE_PWD)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	// Logged before the checks, so a failed request logs a null result.
		    	Log.d("", "ChangePWD:"+result);
		    	try{			    	
		    		if (e!=null){
		    			Toast.makeText(context, context.getString(R.string.net_msg_passwordfail), Toast.LENGTH_LONG).show();
		    	    	handler.sendEmptyMessage(MSG_CHANGPASSWDFAIL);	
		    		}			    			
		    		else{
		    			Log.d("", "result="+result);
		    			int returnflag = result.get("status").getAsInt();						
						if (returnflag == 200){
							Toast.makeText(context, context.getString(R.string.net_msg_passwordOK), Toast.LENGTH_LONG).show();
		    				selfApp.strPass = password;
		    				handler.sendEmptyMessage(MSG_CHANGPASSWDDONE);
						}
						else{
							Toast.makeText(context, context.getString(R.string.net_msg_passwordfail), Toast.LENGTH_LONG).show(); 
							handler.sendEmptyMessage(MSG_CHANGPASSWDFAIL);
						}		    			
		    		}			    	
		    	}
		    	catch(Exception ex){
		    		Toast.makeText(context, context.getString(R.string.net_msg_passwordfail), Toast.LENGTH_LONG).show(); 
		    		handler.sendEmptyMessage(MSG_CHANGPASSWDFAIL);
		    	}
		    }
		});

	}	
	/**
	 * Sends a prepared switch message to the gateway's local server and returns true as soon as it
	 * is queued; the outcome arrives later through MSG_SETLAMPDONE. On status 200 the sensor's
	 * "SW" value is stored as a decimal string, so 10 sent as "0A" is stored as "10".
	 */
	public boolean SetLampSWlocal(final int sensorIndex, final int NewSWValue, final JsonObject json){
		String tmpURL = "http://"+selfApp.localGWaddr+LOCAL_UserSendMessage;	
		Ion.with(context).load(tmpURL)
		.basicAuthentication(selfApp.strEmail, selfApp.strPass)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e==null){
		    			int returnflag = result.get("status").getAsInt();							
						if (returnflag == 200){							
							selfApp.mSensorInfo.get(sensorIndex).eventValue.put("SW",Integer.toString(NewSWValue));
						}
					}
		    	}
		    	catch(Exception ex){

		    	}
		    	// Outside the try, so the message is posted after every completion, including
		    	// failures.
		    	handler.sendEmptyMessage(MSG_SETLAMPDONE);
		    }
		});
		// True means only that the request was started.
		return true;
	}
	
	
	public boolean SetLampSWremote(final int sensorIndex, final int NewSWValue, JsonObject json){
		Ion.with(context)
		.load(API_UserSendMessage)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e==null){									
						int returnflag = result.get("status").getAsInt();															
						if (returnflag == 200){
							selfApp.mSensorInfo.get(sensorIndex).eventValue.put("SW",Integer.toString(NewSWValue));
						}
					}
		    	}
				catch(Exception ex){

				}
		    	handler.sendEmptyMessage(MSG_SETLAMPDONE);
		    }
		});

		return true;
	}

	/**
	 * Switches one lamp channel, taken from the type suffix ("SW-02" gives channel "02"); returns
	 * false without sending when the type lacks exactly one hyphen, and otherwise returns what the
	 * chosen sender returns.
	 */
	public boolean SetLampSW(int sensorIndex, int NewSWValue){	
		// Two-digit uppercase hex: 1 gives "01" and 255 gives "FF"; larger values get more digits
		// and -1 gives "FFFFFFFF".
		String strSWValue = String.format("%02X", NewSWValue);
		String thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
		String thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
		
		long t = System.currentTimeMillis();
		String[]  strtmp = thingType.split("-");
		if (strtmp.length!=2){
			return false;
		}

		String strChannel = strtmp[1];
		
		JsonObject json = new JsonObject();		
		json.addProperty("agentID", selfApp.strGatewayID);
		json.addProperty("thingID", thingID);
		json.addProperty("thingType", thingType);		
		json.addProperty("thingTime", String.valueOf(t));
		JsonObject msgJson = new JsonObject();
		msgJson.addProperty("cmdType", "A3");
		msgJson.addProperty("CMD", "SW");
		msgJson.addProperty("Channel", strChannel);
		msgJson.addProperty("SWValue", strSWValue);
		json.add("msg", msgJson);
		boolean SendFlag;
		// The discovery flag chooses the route at send time; a stale flag sends to a gateway
		// address that may no longer answer.
		if (selfApp.localGWavaiable){
			SendFlag = SetLampSWlocal(sensorIndex, NewSWValue, json);
		}else{
			SendFlag = SetLampSWremote(sensorIndex, NewSWValue, json);
		}
		return SendFlag;
	}
	
	/**
	 * Like SetLampSWlocal but sends a dimmer message; on status 200 both "SW" and "DIM" are stored
	 * as decimal strings.
	 */
	public boolean setLampDimlocal(final int sensorIndex, final int NewSWValue, final int NewDIMValue, JsonObject json){
		String tmpURL = "http://"+selfApp.localGWaddr+LOCAL_UserSendMessage;
		Ion.with(context).load(tmpURL)
		.basicAuthentication(selfApp.strEmail, selfApp.strPass)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e==null){									
						int returnflag = result.get("status").getAsInt();															
						if (returnflag == 200){
							Log.d("", "API_UserSendMessage event="+result);
							selfApp.mSensorInfo.get(sensorIndex).eventValue.put("SW",Integer.toString(NewSWValue));
							selfApp.mSensorInfo.get(sensorIndex).eventValue.put("DIM",Integer.toString(NewDIMValue));
						}
					}
		    	}
		    	catch(Exception ex){}
		    	handler.sendEmptyMessage(MSG_SETLAMPDONE);
		    }
		});

		return true;
	}

	public boolean setLampDimremote(final int sensorIndex, final int NewSWValue, final int NewDIMValue, JsonObject json){
		Ion.with(context)
		.load(API_UserSendMessage)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e==null){									
						int returnflag = result.get("status").getAsInt();															
						if (returnflag == 200){
							Log.d("", "API_UserSendMessage event="+result);
							selfApp.mSensorInfo.get(sensorIndex).eventValue.put("SW",Integer.toString(NewSWValue));
							selfApp.mSensorInfo.get(sensorIndex).eventValue.put("DIM",Integer.toString(NewDIMValue));
						}
					}
		    	}
		    	catch(Exception ex){}
		    	handler.sendEmptyMessage(MSG_SETLAMPDONE);
		    }
		});

		return true;
	}

	/**
	 * Sends a switch state and dim level for one lamp channel; with SW 1 and DIM 128 the message
	 * carries SWValue "01" and DIMValue "80", and the stored values after success are "1" and
	 * "128".
	 */
	public boolean SetLampDIM(int sensorIndex, int NewSWValue, int NewDIMValue){

		String strDIMValue = String.format("%02X", NewDIMValue);
		String strSWValue = String.format("%02X", NewSWValue);
		String thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
		String thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;
		
		long t = System.currentTimeMillis();
		String[]  strtmp = thingType.split("-");
		if (strtmp.length!=2){
			return false;
		}

		String strChannel = strtmp[1];
		
		JsonObject json = new JsonObject();		
		json.addProperty("agentID", selfApp.strGatewayID);
		json.addProperty("thingID", thingID);
		json.addProperty("thingType", thingType);		
		json.addProperty("thingTime", String.valueOf(t));
		JsonObject msgJson = new JsonObject();
		msgJson.addProperty("cmdType", "A3");
		msgJson.addProperty("CMD", "DIM");
		msgJson.addProperty("Channel", strChannel);
		msgJson.addProperty("SWValue", strSWValue);
		msgJson.addProperty("DIMValue", strDIMValue);
		json.add("msg", msgJson);
		boolean SendFlag;
		if (selfApp.localGWavaiable){
			SendFlag = setLampDimlocal(sensorIndex, NewSWValue, NewDIMValue, json);
		}else{
			SendFlag = setLampDimremote(sensorIndex, NewSWValue, NewDIMValue, json);
		}
		return SendFlag;
	}

	/**
	 * On status 200 stores the color as the three hex parts joined, for example "FF8000".
	 */
	public void SetLampRGBlocal(final int sensorIndex, final String RValue, final String GValue, final String BValue, JsonObject json){
		String tmpURL = "http://"+selfApp.localGWaddr+LOCAL_UserSendMessage;
		Ion.with(context).load(tmpURL)
		.basicAuthentication(selfApp.strEmail, selfApp.strPass)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e==null){									
						int returnflag = result.get("status").getAsInt();															
						if (returnflag == 200){
							Log.d("", "API_UserSendMessage event="+result);
							// Stored in hex, unlike the decimal SW and DIM values kept by the
							// other lamp callbacks.
							selfApp.mSensorInfo.get(sensorIndex).eventValue.put("RGB",RValue+GValue+BValue);
						}
					}
		    	}
		    	catch(Exception ex){}
		    	handler.sendEmptyMessage(MSG_SETLAMPDONE);
		    }
		});
	}
	
	public void SetLampRGBremote(final int sensorIndex, final String RValue, final String GValue, final String BValue, JsonObject json){
		Ion.with(context)
		.load(API_UserSendMessage)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e==null){									
						int returnflag = result.get("status").getAsInt();															
						if (returnflag == 200){
							Log.d("", "API_UserSendMessage event="+result);
							selfApp.mSensorInfo.get(sensorIndex).eventValue.put("RGB",RValue+GValue+BValue);
						}
					}
		    	}
		    	catch(Exception ex){}
		    	handler.sendEmptyMessage(MSG_SETLAMPDONE);
		    }
		});
	}

	/**
	 * Splits an ARGB color int into red, green and blue, dropping alpha: 0xFFFF8000 gives "FF",
	 * "80" and "00". Unlike the switch and dimmer commands it sends no Channel and accepts any
	 * thing type.
	 */
	public void SetLampRGB(int sensorIndex, int NewColor){	
		
		// Color.red, green and blue each return 0 to 255, so every part is exactly two hex digits.
		String RValue = String.format("%02X",Color.red(NewColor));
		String GValue = String.format("%02X",Color.green(NewColor));
		String BValue = String.format("%02X",Color.blue(NewColor));
		String thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
		String thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;		
		long t = System.currentTimeMillis();
		
		JsonObject json = new JsonObject();		
		json.addProperty("agentID", selfApp.strGatewayID);
		json.addProperty("thingID", thingID);
		json.addProperty("thingType", thingType);		
		json.addProperty("thingTime", String.valueOf(t));
		JsonObject msgJson = new JsonObject();
		msgJson.addProperty("cmdType", "A3");
		msgJson.addProperty("CMD", "RGB");
		msgJson.addProperty("RValue", RValue);
		msgJson.addProperty("GValue", GValue);
		msgJson.addProperty("BValue", BValue);		
		json.add("msg", msgJson);

		if (selfApp.localGWavaiable){
			SetLampRGBlocal(sensorIndex, RValue, GValue, BValue, json);
		}else{
			SetLampRGBremote(sensorIndex, RValue, GValue, BValue, json);
		}
	}
	
	/**
	 * Sends a prepared heater message to the gateway's local server; on status 200 stores "SW" and
	 * "TMP" as decimal strings. No message is posted, so callers must re-read the sensor to see
	 * the change.
	 */
	public boolean SetHeaterlocal(final int sensorIndex, final int NewSWValue, final int NewTEMPValue, JsonObject json){
		String tmpURL = "http://"+selfApp.localGWaddr+LOCAL_UserSendMessage;	
		Ion.with(context).load(tmpURL)
		.basicAuthentication(selfApp.strEmail, selfApp.strPass)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e!=null){
		    			Log.d("", "Get CH Status Error,Msg="+e.getLocalizedMessage());
		    		}			    			
		    		else{
		    			int returnflag = result.get("status").getAsInt();							
						if (returnflag == 200){
							selfApp.mSensorInfo.get(sensorIndex).eventValue.put("SW",Integer.toString(NewSWValue));
							selfApp.mSensorInfo.get(sensorIndex).eventValue.put("TMP",Integer.toString(NewTEMPValue));
							Log.d("", "API_UserSendMessage event="+result);
						}
					}
		    	}
		    	catch(Exception ex){}
		    }
		});
		return true;
	}
	
	/**
	 * Server route for the heater message; like the local variant, it only updates the stored
	 * values and posts nothing.
	 */
	public boolean SetHeaterremote(final int sensorIndex, final int NewSWValue, final int NewTEMPValue, JsonObject json){
		Ion.with(context)
		.load(API_UserSendMessage)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	try{			    	
		    		if (e!=null){
		    			Log.d("", "Get CH Status Error,Msg="+e.getLocalizedMessage());
		    		}			    			
		    		else{									
						int returnflag = result.get("status").getAsInt();															
						if (returnflag == 200){	
							selfApp.mSensorInfo.get(sensorIndex).eventValue.put("SW",Integer.toString(NewSWValue));
							selfApp.mSensorInfo.get(sensorIndex).eventValue.put("TMP",Integer.toString(NewTEMPValue));
							Log.d("", "API_UserSendMessage event="+result);
						}
					}
		    	}
		    	catch(Exception ex){}
		    }
		});
		return true;
	}
	


	
	/**
	 * Sets a heater channel's switch state and temperature with command type "A2"; returns false
	 * without sending when the type lacks exactly one hyphen.
	 */
	public boolean SetHeater(int sensorIndex, int NewSWValue, int NewTEMPValue){
		// Temperature 25 is sent as "19" and stored after success as "25".
		String strTEMPValue = String.format("%02X", NewTEMPValue);
		String strSWValue = String.format("%02X", NewSWValue);
		String thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
		String thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;		
		long t = System.currentTimeMillis();
		String[]  strtmp = thingType.split("-");
		if (strtmp.length!=2){
			return false;
		}

		String strChannel = strtmp[1];
		
		JsonObject json = new JsonObject();		
		json.addProperty("agentID", selfApp.strGatewayID);
		json.addProperty("thingID", thingID);
		json.addProperty("thingType", thingType);		
		json.addProperty("thingTime", String.valueOf(t));
		JsonObject msgJson = new JsonObject();
		msgJson.addProperty("cmdType", "A2");
		msgJson.addProperty("CMD", "TEMP");
		msgJson.addProperty("Channel", strChannel);
		msgJson.addProperty("SWValue", strSWValue);
		msgJson.addProperty("TEMPValue", strTEMPValue);		
		json.add("msg", msgJson);

		boolean SendFlag;
		if (selfApp.localGWavaiable){
			SendFlag = SetHeaterlocal(sensorIndex, NewSWValue, NewTEMPValue, json);
		}else{
			SendFlag = SetHeaterremote(sensorIndex, NewSWValue, NewTEMPValue, json);
		}
		return SendFlag;
	}

	/**
	 * Sets the alarm message text for the sensor's event type on the server; types without exactly
	 * one hyphen send nothing, and the reply is only logged.
	 */
	public void setAlertName(final int sensorIndex, final String AlertName){

		final String thingID = selfApp.mSensorInfo.get(sensorIndex).thingID;
		final String thingType = selfApp.mSensorInfo.get(sensorIndex).thingType;	
		
		String[]  strtmp = thingType.split("-");
		if (strtmp.length==2){
			final String eventType = strtmp[0];
			
			final JsonObject json = new JsonObject();
			json.addProperty("agentID", selfApp.strGatewayID);
			json.addProperty("thingID", thingID);
			json.addProperty("thingType", thingType);
			json.addProperty("type", eventType);
			// The name is sent as given; an empty string is not filtered out.
			json.addProperty("message", AlertName);
			Ion.with(context)
			.load(API_SetAlarmMessage)
			.setJsonObjectBody(json)
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {
			    @Override
			    public void onCompleted(Exception e, JsonObject result) {
			    	try{			    	
			    		if (e!=null){
			    			Log.d("", "Get CH Status Error,Msg="+e.getLocalizedMessage());
			    		}			    			
			    		else{									
							int returnflag = result.get("status").getAsInt();															
							if (returnflag == 200){	
								Log.d("", "API_SetAlarmMessage event="+result);
							}
						}
			    	}
			    	catch(Exception ex){}
			    }
			});				
		}
	}
	
    /**
     * Reads the current gateway's last login time into selfApp.GatewayLoginTime as epoch
     * milliseconds; every failure resets it to 0 and posts MSG_GetAgentInfoFAIL.
     */
    public void GetAgentInfo(){
		final JsonObject json = new JsonObject();
		json.addProperty("agentID", selfApp.strGatewayID);
		Ion.with(context)
		.load(API_GetAgentInfo)
		.setJsonObjectBody(json)
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject resultJson) {
		    	try{
			    	if (resultJson != null){
						int returnflag = resultJson.get("status").getAsInt();			
						if (returnflag == 200){				
					    	// A JSON-null last_login throws here and is treated as a failure,
					    	// while an empty string is treated as success with time 0.
					    	String last_login = resultJson.getAsJsonObject("data").get("last_login").getAsString();
					    	if (last_login==null||last_login.isEmpty()){
					    		selfApp.GatewayLoginTime=0L;
					    		handler.sendEmptyMessage(MSG_GetAgentInfoOK);
		    	            }
		    	            else{
						    	// Parsed in the device's default time zone; "2020-01-02
						    	// 03:04:05.678"-style text is required, and any other format
						    	// throws ParseException into the failure path.
						    	selfApp.GatewayLoginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(last_login).getTime();
						    	handler.sendEmptyMessage(MSG_GetAgentInfoOK);
						    }   	       
			    		}
						else{
							selfApp.GatewayLoginTime=0L;
							handler.sendEmptyMessage(MSG_GetAgentInfoFAIL);
						}
					}
			    	else{
						selfApp.GatewayLoginTime=0L;						
						handler.sendEmptyMessage(MSG_GetAgentInfoFAIL);
			    	}
				} catch(Exception ex){
					selfApp.GatewayLoginTime=0L;
					handler.sendEmptyMessage(MSG_GetAgentInfoFAIL);
				}
			}
		});
	}	
    
    /**
     * Runs discovery and then the local login on whatever thread runs it; discovery blocks on
     * socket receives, so it must not run on the main thread.
     */
    public Runnable getLocalAccess = new Runnable(){
		public void run()
		{		
			getGWlocalAddress();	
			
			// Local login is tried only once discovery has filled localGWaddr.
			if (selfApp.localGWavaiable){				
				LoginLocal();
			}
		}
	};

    

    /**
     * Finds the current gateway on the local network. It broadcasts a query by UDP from and to the
     * same port, then reads replies until one carries the 9-byte signature and an 8-byte ID equal
     * to strGatewayID, whose address field then becomes selfApp.localGWaddr. A 3-second silence or
     * an IO error clears the address and sets localGWavaiable false.
     */
    public void getGWlocalAddress(){

       	// The same port is bound locally and used as the destination, so replies are expected on
       	// the port the query went to.
       	final int port = 12039;
		final byte[] buf= new byte[256];
      	DatagramSocket socket = null;

        try {
            // If binding fails, for example because the port is already in use, the catch below
            // returns with localGWavaiable left at its previous value.
            socket = new DatagramSocket(port);
            socket.setBroadcast(true);
            String strMsg = "get_lan_env::";
           	byte[] sendbuf = strMsg.getBytes();
           	// UDP gives no delivery acknowledgement, so the query is sent five times; the gateway
           	// may answer more than once, and extra replies are simply read or dropped.
           	for (int i=0; i<5; i++){
                DatagramPacket Sendpack = new DatagramPacket(sendbuf, sendbuf.length, InetAddress.getByName(System.getProperty("aicontrol.lan", "255.255.255.255")),port);
                socket.send(Sendpack);
            }
        } catch (Exception socketException) {
            // Closing here releases the port so a later discovery can bind it again.
            if (socket != null) socket.close();
            return;
        }
		// Expected first 9 bytes of a gateway reply, compared byte for byte with each packet.
		byte[] SingalStr = {'S','B','_','S','A','0','0','1','#'};
		
    	boolean getcorrectip=false;
		try {
			do{
				DatagramPacket pack = new DatagramPacket(buf, buf.length);
				// The timeout applies to each receive, not to the whole search, so a steady flow
				// of non-matching replies keeps the loop going; it ends through the matching
				// return or through the exception a 3-second silence raises.
				socket.setSoTimeout(3000);
				socket.receive(pack);
	
				// Replies under 75 bytes are logged and skipped without ending the search.
				if (pack.getLength() >= 75) {
	   				Log.v("Multicast", "receive response and length >= 75 bytes");
	   				// reply: 9-byte signature, gateway ID at 9..17, address at 50..66, mask at 66..82
					byte[] tmpSignal = Arrays.copyOf( pack.getData(), 9);
				    if (Arrays.equals(SingalStr, tmpSignal)) {
				    	byte[] TargetEID = Arrays.copyOfRange( pack.getData(), 9,  17);
				    	byte[] TargetAddress =  Arrays.copyOfRange( pack.getData(), 50,  66);
				    	byte[] TargetMask =  Arrays.copyOfRange( pack.getData(), 66,  82);

				    	// The byte slices become strings in the platform default charset before
				    	// comparison.
				    	String TargetEIDstr = new String(TargetEID);
				    	String TargetMaskstr = new String(TargetMask);				   
				    	String TargetAddressstr = new String(TargetAddress);

						// Another gateway's reply is passed over; the search waits for this one's.
						if (TargetEIDstr.equals(selfApp.strGatewayID)){					
							// trim removes characters up to the space, including NUL, so padding
							// after an address shorter than 16 bytes is dropped.
							selfApp.localGWaddr = TargetAddressstr.trim();
							selfApp.localGWavaiable = true;
							Log.v("Multicast", "disableMulticast");
							// Closed before returning so the port is free for the next discovery.
							socket.close();
							return;
						}
					}
				} else {
					Log.v("Multicast", "receive response and length < 75 bytes: "+ pack.getLength());
				 
				}
			} while (!getcorrectip);
        } catch (SocketTimeoutException e2) {
			Log.v("Multicast", "receive response timeout");
        } catch (IOException e2) {
			Log.v("Multicast", "IO Error");
        }     
        
        // Reached after a timeout or IO error, so the socket is closed and the local route is
        // turned off.
        socket.close();      
        // Cleared together with the flag so no later local send uses an address from an earlier
        // discovery.
        selfApp.localGWaddr = "";
        selfApp.localGWavaiable = false; 
    }
}
