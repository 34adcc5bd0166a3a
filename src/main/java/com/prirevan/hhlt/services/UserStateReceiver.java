/*
 * Receives login-state broadcasts and refreshes the welcome title. If "IsLogin" is true, it
 * refreshes with the avatar view; if "CheckOnline" is true, it refreshes without it; one intent
 * can trigger both. The context is cast to Activity, so the receiver must be registered from an
 * Activity. Any failure is printed and swallowed.
 */
package com.prirevan.hhlt.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.prirevan.hhlt.common.ViewUtils;

public class UserStateReceiver extends BroadcastReceiver
{
    /**
     * The action string is the class's canonical name.
     */
    public static final String BROADCAST_ACTION = UserStateReceiver.class.getCanonicalName();

    private ImageView _userAvatarView;

    ////////////////////////////////////////////////////////////////////////////////////
    // public

    public UserStateReceiver(ImageView userAvatarView)
    {
        _userAvatarView = userAvatarView;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            boolean isLogin = intent.getBooleanExtra("IsLogin", false);
            boolean checkOnline = intent.getBooleanExtra("CheckOnline", false);

            if(isLogin)
            {
                ViewUtils.setWelcomeTitle((Activity)context, _userAvatarView);
            }

            if(checkOnline)
            {
                ViewUtils.setWelcomeTitle((Activity)context);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
