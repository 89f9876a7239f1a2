/*
 * Answers in-app broadcasts whose gow_type extra names a request, and sends replies back as
 * broadcasts with the action com.landetor.action.Response. An init-status request is answered only
 * once the SDK reports itself initialized. An ad-show request forwards price, platform, type and
 * unit type to extAdAction. A user-status request replies with the adsEnabled property. Replies
 * are limited to the app's own package through setPackage.
 */
package com.landetor.sdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.landetor.sdk.LandeTor;
import com.landetor.sdk.L;

import org.json.JSONObject;

public class GOWBroadcast extends BroadcastReceiver {
    static final String TAG = "GOWBroadcast";
    static final String BROADCAST_MESSAGE_ACTION = "com.landetor.action.Response";
    static final String MSG_TYPE = "gow_type";

    static final String BR_GOW_INITSTATUS_REQUEST = "com.landetor.initstatus.request";
    static final String BR_GOW_INIT_FINISHED = "com.landetor.initfinish";
    static final String BR_GOW_USERSTATUS_REQUEST = "com.landetor.userstatus.request";
    static final String BR_GOW_USER_STATUS= "com.landetor.userstatus";
    static final String BR_GOW_ADSHOW_REQUEST= "com.landetor.ad.show.request";

    static final String DATA_AD_ENABLED="adsEnabled";
    static final String DATA_AD_TYPE="type";
    static final String DATA_AD_UNIT_TYPE="adUnitType";
    static final String DATA_AD_PRICE="price";
    static final String DATA_AD_PLATFORM="adPlatform";


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            L.d(TAG,"INTERNAL OnBroadcastReceive:" + intent.toString());
            // A missing extras bundle or type throws here and is caught below, so the broadcast is
            // ignored.
            String cmd_type = intent.getExtras().getString(MSG_TYPE);

            // The three checks are independent ifs, but a given type can match only one of them.
            if (cmd_type.equals(BR_GOW_INITSTATUS_REQUEST))
            {
                if (LandeTor.IsSdkInitalized()) {
                    BroadcastSDKInitFinish(context);
                }
            }

            if (cmd_type.equals(BR_GOW_ADSHOW_REQUEST))
            {
                // getDouble yields 0.0 when the price extra is absent.
                Double dPrice = intent.getExtras().getDouble(DATA_AD_PRICE);
                String sType = intent.getExtras().getString(DATA_AD_TYPE);
                String sUnitType = intent.getExtras().getString(DATA_AD_UNIT_TYPE);
                String sAdPlatform = intent.getExtras().getString(DATA_AD_PLATFORM);

                // A null or empty platform defaults to "fyber".
                if (sAdPlatform==null || sAdPlatform.isEmpty()) sAdPlatform="fyber";

                // Ad requests that arrive before initialization are dropped, not queued.
                if (LandeTor.IsSdkInitalized()) {
                    LandeTor.getInstance().extAdAction(dPrice, sAdPlatform, sType, sUnitType);
                }
            }

            if (cmd_type.equals(BR_GOW_USERSTATUS_REQUEST))
            {
                 BroadcastUserStatus(context);
            }

        } catch(Exception e){
            e.printStackTrace();
        }
    }


    static public void Broadcast(Context context,Intent intent)
    {
        context.sendBroadcast(intent);
    }


    static public void BroadcastUserStatus(Context context)
    {

        try {
            LandeTor gow = LandeTor.getInstance();

            if (gow==null)
            {
                Log.w(TAG,"BroadcastUserStatus: LandeTor instance is null");

            } else {

                JSONObject properties = LandeTor.GetProperties();
                // Nothing is sent when the properties lack adsEnabled, so the requester gets no
                // reply in that case.
                if (properties.has("adsEnabled")) {

                    boolean adsEnabled = properties.getBoolean("adsEnabled");
                    final Intent intent = new Intent();
                    // Every reply carries the shared response action plus its own type under
                    // gow_type, so one action serves both reply kinds.
                    intent.setPackage(context.getPackageName());
                    intent.setAction(BROADCAST_MESSAGE_ACTION);
                    intent.putExtra(MSG_TYPE, BR_GOW_USER_STATUS);
                    intent.putExtra(DATA_AD_ENABLED, adsEnabled);

                    Broadcast(context,intent);
                }
            }


        }catch(Exception e){
            e.printStackTrace();
        }
    }


    static public void BroadcastSDKInitFinish(Context context)
    {

        try{
            final Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction(BROADCAST_MESSAGE_ACTION);
            // This reply carries only its type extra.
            intent.putExtra(MSG_TYPE, BR_GOW_INIT_FINISHED);

            Broadcast(context,intent);

        }catch(Exception e)
        {
            e.printStackTrace();
        }



    }


}
