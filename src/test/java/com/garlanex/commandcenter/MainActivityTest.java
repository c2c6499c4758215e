package com.garlanex.commandcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity start(){ return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    View at(MainActivity a,int card,int child){ return ((ViewGroup)a.loginBox.getChildAt(3+card)).getChildAt(child); }
    boolean chat(MainActivity a){ return a.chatBox.getVisibility()==View.VISIBLE; }

    @Test public void opensLoginScreenUnderItsTheme(){
        MainActivity a=start();
        assertEquals("AppTheme", a.getResources().getResourceEntryName(a.getThemeResId()));
        assertEquals(View.VISIBLE, ((View)a.loginBox.getTag()).getVisibility()); assertFalse(chat(a));
        assertEquals("阿青全智能ai", ((TextView)a.loginBox.getChildAt(0)).getText().toString());
        String[] cards={"管理员登录","访客登录","申请访客账号"}; for(int i=0;i<3;i++) assertEquals(cards[i], ((TextView)at(a,i,0)).getText().toString());
    }
}
