/*
 * Robolectric tests that drive MainActivity purely through its view tree: they type into the login
 * cards, click buttons, send chat drafts and read back the feed. The feed is served by a Python
 * server that is launched once for the class. Helpers find widgets by fixed child positions and
 * poll the main looper until a condition holds, so background network replies get delivered.
 * Activities started within one test share the stored session. Message texts get random suffixes
 * so repeated runs against one long-lived server can't match old messages.
 */
package com.garlanex.commandcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the jobs from the app's start against the stand-in server, which is started here on a free
 * port unless the system property commandcenter.base already names a running one. That one must
 * have the admin password letmein and the guests bob:bob-pass and amy:amy-pass.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set once per class: the child process, which stays null when an external server is used, and
     * its root URL.
     */
    static Process server; static String base;

    @BeforeClass public static void startServer() throws Exception {
        // When the property is already set, nothing is launched and stopServer has nothing to
        // destroy.
        base=System.getProperty("commandcenter.base"); if(base!=null) return;
        // Port 0 lets the OS pick a free port. Stderr is merged into stdout so the first line read
        // below comes from either stream.
        server=new ProcessBuilder("python3","stubs/server.py","--port","0","--password","letmein","--guest","bob:bob-pass","--guest","amy:amy-pass").redirectErrorStream(true).start();
        String first=new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); base=first.substring(first.indexOf("http")); System.setProperty("commandcenter.base",base);
        // Keeps draining the server's output so it never blocks on a full pipe once nobody reads
        // it.
        new Thread(()->{ try{ server.getInputStream().transferTo(java.io.OutputStream.nullOutputStream()); }catch(Exception ignore){} }).start();
    }
    @AfterClass public static void stopServer(){ if(server!=null) server.destroy(); }

    /**
     * setup() moves the activity through create, start and resume, so its views exist and any
     * stored session has been applied.
     */
    MainActivity start(){ return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    /**
     * Each round runs pending main-looper work first, so replies posted from worker threads reach
     * the views. It gives up after 20 s and sleeps 20 ms between checks.
     */
    void until(BooleanSupplier done) throws Exception { long end=System.currentTimeMillis()+20000; while(true){ shadowOf(Looper.getMainLooper()).idle(); if(done.getAsBoolean()) return; if(System.currentTimeMillis()>end) fail("timed out"); Thread.sleep(20); } }
    /**
     * The cards sit at loginBox children 3, 4 and 5 (admin, guest, application). Child 0 of each
     * card is its heading, followed by its fields and then its button.
     */
    View at(MainActivity a,int card,int child){ return ((ViewGroup)a.loginBox.getChildAt(3+card)).getChildAt(child); }
    void type(MainActivity a,int card,int child,String s){ ((EditText)at(a,card,child)).setText(s); }
    boolean chat(MainActivity a){ return a.chatBox.getVisibility()==View.VISIBLE; }
    MainActivity admin() throws Exception { MainActivity a=start(); type(a,0,1,"letmein"); at(a,0,2).performClick(); until(()->chat(a)); return a; }
    /**
     * The password is always name plus "-pass", matching the guests the server was started with.
     */
    MainActivity guest(String name) throws Exception { MainActivity a=start(); type(a,1,1,name); type(a,1,2,name+"-pass"); at(a,1,3).performClick(); until(()->chat(a)); return a; }
    void logout(MainActivity a){ ((ViewGroup)a.chatBox.getChildAt(0)).getChildAt(1).performClick(); }
    /**
     * The task flag is set before the text. The send button is found at chatBox child 2 → child 1
     * → child 1.
     */
    void send(MainActivity a,String text,boolean task){ a.asTask.setChecked(task); a.draft.setText(text); ((ViewGroup)((ViewGroup)a.chatBox.getChildAt(2)).getChildAt(1)).getChildAt(1).performClick(); }
    /**
     * Depth-first, so texts come out in drawing order, with a sender line just before its message.
     */
    void texts(View v,List<String> out){ if(v instanceof TextView) out.add(((TextView)v).getText().toString()); if(v instanceof ViewGroup) for(int i=0;i<((ViewGroup)v).getChildCount();i++) texts(((ViewGroup)v).getChildAt(i),out); }
    List<String> feed(MainActivity a){ List<String> out=new ArrayList<String>(); texts(a.msgList,out); return out; }
    /**
     * Uses endsWith because a drawn message can carry a prefix such as "【阿青】" or " [广播] " before
     * the sent text.
     */
    int count(MainActivity a,String text){ int n=0; for(String t:feed(a)) if(t.endsWith(text)) n++; return n; }
    /**
     * Returns the text directly above the first match. The loop starts at 1, so a match at index 0
     * has no sender and yields null.
     */
    String senderOf(MainActivity a,String text){ List<String> f=feed(a); for(int i=1;i<f.size();i++) if(f.get(i).endsWith(text)) return f.get(i-1); return null; }
    /**
     * Gives late or duplicate deliveries 1.5 s to arrive before counting.
     */
    void settle() throws Exception { Thread.sleep(1500); shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * For example, unique("bob-") might give "bob-482913".
     */
    String unique(String s){ return s+System.nanoTime()%1000000; }

    @Test public void opensLoginScreenUnderItsTheme(){
        MainActivity a=start();
        assertEquals("AppTheme", a.getResources().getResourceEntryName(a.getThemeResId()));
        assertEquals(View.VISIBLE, ((View)a.loginBox.getTag()).getVisibility()); assertFalse(chat(a));
        assertEquals("阿青全智能ai", ((TextView)a.loginBox.getChildAt(0)).getText().toString());
        String[] cards={"管理员登录","访客登录","申请访客账号"}; for(int i=0;i<3;i++) assertEquals(cards[i], ((TextView)at(a,i,0)).getText().toString());
    }

    @Test public void adminLogsInAndWrongPasswordShowsServerError() throws Exception {
        // A rejected password shows the server's own error text. A fresh admin login afterwards
        // still succeeds.
        MainActivity a=start(); type(a,0,1,"wrong"); at(a,0,2).performClick(); until(()->a.status.getText().toString().equals("密码错误")); assertFalse(chat(a));
        assertEquals("互通消息 · 管理员：阿青", admin().identity.getText().toString());
    }

    @Test public void guestSeesOnlyHisOwnRecords() throws Exception {
        String amys=unique("amy-"), bobs=unique("bob-");
        MainActivity amy=guest("amy"); send(amy,amys,false); until(()->count(amy,amys)==1); logout(amy);
        MainActivity bob=guest("bob"); assertEquals("互通消息 · 访客：bob", bob.identity.getText().toString()); send(bob,bobs,false); until(()->count(bob,bobs)==1); logout(bob);
        // cursor>0 shows the feed has been pulled at least once, so a missing message means it was
        // not served.
        MainActivity again=guest("bob"); until(()->again.cursor>0&&count(again,bobs)==1);
        assertEquals(0, count(again,amys)); assertTrue(senderOf(again,bobs).startsWith("bob · "));
    }

    @Test public void guestApplicationReportsTheServersAnswerAndNeverLogsIn() throws Exception {
        MainActivity a=start(); String name=unique("g");
        type(a,2,1,name); type(a,2,2,"secret"); type(a,2,3,"hi"); at(a,2,4).performClick(); until(()->a.status.getText().toString().equals("申请已提交，等待管理员同意"));
        // The status is cleared so that the wait matches only the second answer: a repeated name
        // is refused.
        a.status.setText(""); at(a,2,4).performClick(); until(()->a.status.getText().toString().equals("账号已存在或已申请"));
        assertFalse(chat(a)); assertEquals("", a.prefs.getString("cookie",""));
    }

    @Test public void storedSessionShowsChatWithoutLogin() throws Exception {
        // admin() leaves a stored session, so the next activity opens straight into chat.
        admin(); MainActivity a=start();
        assertTrue(chat(a)); assertEquals("", a.status.getText().toString()); assertEquals("互通消息 · 管理员：阿青", a.identity.getText().toString());
    }

    @Test public void feedPullsByCursorAndDrawsEachMessageOnce() throws Exception {
        String first=unique("first-"), later=unique("later-");
        MainActivity sender=admin(); send(sender,first,false); until(()->count(sender,first)==1);
        MainActivity a=start(); until(()->a.cursor>0&&count(a,first)==1);
        // The sender line is the name, " · ", and MM-dd HH:mm.
        assertTrue(senderOf(a,"【阿青】"+first).matches("阿青 · \\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // Counts of exactly 1 after settling show that cursor-based pulls draw no message twice.
        send(sender,later,false); until(()->count(a,later)==1); settle(); assertEquals(1, count(a,first)); assertEquals(1, count(a,later));
        // The first message has time 0 and a "【bob】" prefix. The second has no bracketed name, and
        // its time is in seconds, which the expected label multiplies by 1000 to get 1700000000000
        // ms.
        a.addMessage(new JSONObject("{\"id\":\"x1\",\"time\":0,\"message\":\"【bob】hi\"}")); a.addMessage(new JSONObject("{\"id\":\"x2\",\"time\":1700000000,\"message\":\"plain\"}"));
        assertTrue(senderOf(a,"【bob】hi").startsWith("bob · ")); assertEquals("伙伴 · "+new SimpleDateFormat("MM-dd HH:mm",Locale.CHINA).format(new Date(1700000000000L)), senderOf(a,"plain"));
    }

    @Test public void sendDrawsTheEchoOnceAndIgnoresBlankDrafts() throws Exception {
        MainActivity a=admin(); String task=unique("task-"); send(a,task,true); until(()->count(a," [广播] "+task)==1);
        assertTrue(senderOf(a,task).startsWith("阿青 · "));
        settle(); assertEquals(1, count(a,task));
        // A whitespace-only draft adds no row and stays in the field.
        int rows=a.msgList.getChildCount(); send(a,"   ",false); settle(); assertEquals(rows, a.msgList.getChildCount()); assertEquals("   ", a.draft.getText().toString());
    }

    @Test public void mediaLoadsWithCookieOnlyFromTheServerAndOpensOnTap() throws Exception {
        MainActivity a=admin(); String own=base+"/api/media/placeholder.png", other=own.replace("127.0.0.1","localhost");
        a.addMessage(new JSONObject().put("id","m1").put("message","看 "+own+" "+other+" https://cdn.example/v.mp4 https://cdn.example/a.pdf"));
        ViewGroup bubble=(ViewGroup)((ViewGroup)a.msgList.getChildAt(a.msgList.getChildCount()-1)).getChildAt(1);
        ImageView mine=(ImageView)bubble.getChildAt(1), theirs=(ImageView)bubble.getChildAt(2);
        // Only the image whose URL starts with base gets loaded. The other image view stays empty.
        until(()->mine.getDrawable()!=null); settle(); assertNull(theirs.getDrawable());
        assertEquals("▶ 视频：https://cdn.example/v.mp4", ((TextView)bubble.getChildAt(3)).getText().toString()); assertEquals("📎 文件：https://cdn.example/a.pdf", ((TextView)bubble.getChildAt(4)).getText().toString());
        // Views 1, 3 and 4 are the loaded image, the video line and the file line. Each click must
        // start an ACTION_VIEW for its URL.
        String[] opened={own,"https://cdn.example/v.mp4","https://cdn.example/a.pdf"}; int[] views={1,3,4};
        for(int i=0;i<3;i++){ bubble.getChildAt(views[i]).performClick(); Intent in=shadowOf(a).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW, in.getAction()); assertEquals(opened[i], in.getDataString()); }
    }

    @Test public void logoutClearsTheSessionAndFeed() throws Exception {
        MainActivity a=admin(); send(a,unique("bye-"),false); until(()->a.cursor>0); settle();
        logout(a);
        assertFalse(chat(a)); assertEquals(View.VISIBLE, ((View)a.loginBox.getTag()).getVisibility()); assertTrue(a.prefs.getAll().isEmpty());
        // Logout resets every piece of feed state, including the seen set and the polling flag.
        assertEquals(0, a.cursor); assertEquals(0, a.msgList.getChildCount()); assertTrue(a.seen.isEmpty()); assertFalse(a.polling);
        // The admin's long poll is still in flight when bob logs in; amy's message must not reach bob's feed through it.
        MainActivity amy=start(); amy.prefs=amy.getSharedPreferences("amy",0);
        type(a,1,1,"bob"); type(a,1,2,"bob-pass"); at(a,1,3).performClick(); until(()->chat(a));
        type(amy,1,1,"amy"); type(amy,1,2,"amy-pass"); at(amy,1,3).performClick(); until(()->chat(amy));
        String amys=unique("amy-"); send(amy,amys,false); until(()->count(amy,amys)==1); settle(); assertEquals(0, count(a,amys));
    }

    @Test public void expiredSessionFailsSendAndReturnsToLogin() throws Exception {
        // A made-up cookie written through one activity makes the next one start in chat with a
        // session the server rejects.
        start().prefs.edit().putString("cookie","cc_session=stale").putString("role","admin").commit(); MainActivity a=start();
        send(a,"hello",false); until(()->"未登录".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The rejected send returns to login with an expiry message and drops the cookie.
        until(()->!chat(a)); assertEquals("登录已过期，请重新登录", a.status.getText().toString()); assertEquals("", a.prefs.getString("cookie",""));
    }

    @Test public void replyThatIsNotJsonBecomesAnError() throws Exception {
        // get() on a path the server does not serve still returns a JSON object with ok false and
        // an error text.
        JSONObject r=start().get("/api/unknown");
        assertFalse(r.optBoolean("ok")); assertEquals("服务器响应异常", r.optString("error"));
    }
}
