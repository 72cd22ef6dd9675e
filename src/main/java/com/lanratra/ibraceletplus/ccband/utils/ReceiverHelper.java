/*
 * Turns system broadcasts for incoming SMS and phone-call state into broadcasts delivered only to
 * this app's own package. SMS PDUs are parsed into messages, and each one is re-sent as
 * PREMIER.NEWSMS_BROADCAST with its sender and body. A phone-state broadcast stores its context in
 * a static field and registers the shared listener. The listener later sends
 * PREMIER.NEWCALL_BROADCAST through that stored context, so a phone-state broadcast must arrive
 * before any call callback can be forwarded. Boot completion is only logged.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;

public  class ReceiverHelper extends BroadcastReceiver { 
	
	/**
	 * Written only by the phone-state branch of onReceive and read by the listener, which fails
	 * without it.
	 */
	private static Context callContext;
	
	private static final String TAG = "ReceiverHelper";
	
	// Broadcast received for sms
    private static final String strSmsReceived = "android.provider.Telephony.SMS_RECEIVED";
    // Broadcast received for phone state
    private static final String strPhoneState = "android.intent.action.PHONE_STATE";
    // Broadcast received for boot completed
    private static final String strBootCompleted = "android.intent.action.BOOT_COMPLETED";
    
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    
    /**
     * Shared by every receiver instance; it forwards the state int plus the number for idle,
     * off-hook and ringing-with-number.
     */
    static PhoneStateListener listener=new PhoneStateListener() 
	{ 
	    public void onCallStateChanged(int state,String incomingNumber) 
	    { 
	        super.onCallStateChanged(state,incomingNumber); 
	        switch(state)
	        { 
	        case TelephonyManager.CALL_STATE_IDLE: 
	        	System.out.println("\ufffd\u04b6\ufffd"); 
	            break; 
	
	        case TelephonyManager.CALL_STATE_OFFHOOK: 
	        	System.out.println("\ufffd\ufffd\ufffd\ufffd"); 
	            break; 
	        case TelephonyManager.CALL_STATE_RINGING: 
	        	System.out.println("\ufffd\ufffd\ufffd\ufffd:\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"+incomingNumber);
	        	// A ringing call without a number is not forwarded
	        	if(incomingNumber != null && incomingNumber.length() != 0) {	
	        		
	        	}
	        	else {
	        		return;
	        	}
	            break; 
	        } 
	        
	        // Reached for idle, off-hook, and ringing with a non-empty number; any other state
	        // value is forwarded too, since the switch has no default.
	        Intent newCallIntent = new Intent("PREMIER.NEWCALL_BROADCAST");
			// Limiting the intent to this package keeps call details from other apps.
			newCallIntent.setPackage(callContext.getPackageName());
			newCallIntent.putExtra("state", state);
			newCallIntent.putExtra("number", incomingNumber);
			callContext.sendBroadcast(newCallIntent);
	    } 
	}; 

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals(strSmsReceived)) {
			Log.e(TAG,"receive sms intent.");
			Bundle bundle = intent.getExtras();
            SmsMessage msg[] = null;
            if(bundle != null){
                // A multipart SMS arrives as several PDUs, and each becomes its own broadcast
                // below.
                Object[] pdus = (Object[]) bundle.get("pdus");
                msg = new SmsMessage[pdus.length];
                for(int i = 0; i < pdus.length; i++){
                msg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }

                for(SmsMessage currentMsg : msg){
	                String body = currentMsg.getDisplayMessageBody();
	                Intent newSMSIntent = new Intent("PREMIER.NEWSMS_BROADCAST");
	                newSMSIntent.setPackage(context.getPackageName());
	                newSMSIntent.putExtra("number", currentMsg.getDisplayOriginatingAddress());
	                newSMSIntent.putExtra("content", body);
	                context.sendBroadcast(newSMSIntent);
                }
            }   
		} else if(intent.getAction().equals(strPhoneState)) {
			Log.e(TAG,"receive phone call intent.");
			// Stored before listening so callbacks already have a context when they fire.
			callContext = context;
			TelephonyManager telephonyManager=(TelephonyManager)context 
		    .getSystemService(Context.TELEPHONY_SERVICE); 
		    // The listener is static, so listening again replaces its registration instead of adding one.
		    telephonyManager.listen(listener, 
		    PhoneStateListener.LISTEN_CALL_STATE); 
		} else if(intent.getAction().equals(strBootCompleted)) {
			Log.e(TAG,"receive boot completed intent.");
			
		}
	}
}
