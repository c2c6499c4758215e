/*
 * Single-activity client for a chat and task server that builds both its screens in code: a login
 * screen for admins and guests, and a message feed with a composer. Login, guest application and
 * sending each run req on the cached thread pool, and their results come back to the main thread
 * through the ui handler. req saves the server's session cookie in shared preferences. Its
 * presence marks the user as logged in, and it is sent on every later request and on same-origin
 * image loads. Once the chat shows, pollLoop pulls messages by cursor and addMessage renders each
 * one, with the seen set dropping repeats.
 */
package com.garlanex.commandcenter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * Every API path is appended to this origin, and isServerUrl compares image URLs against it
     * before attaching the session cookie.
     * The system property commandcenter.base sets another.
     */
    static final String BASE = System.getProperty("commandcenter.base", "https://command-center.example");
    static final int BG = 0xff070b16, CARD = 0xff111a33, INK = 0xffe8ecf8, MUT = 0xff8b97b8, BLUE = 0xff38bdf8, TEAL = 0xff37e6d4;
    /**
     * polling is volatile because the UI thread writes it while the poll worker reads it. cursor
     * is the highest sequence the server has reported. At 0 the poll asks for the last 24 hours;
     * above 0 it asks only for newer messages and waits up to 25 s. seen holds message ids already
     * drawn, so poll and send results never duplicate a row.
     * Logout bumps pollGen, so a poll loop started before it drops its in-flight reply and exits even
     * when a new login is already polling.
     */
    SharedPreferences prefs; ExecutorService io = Executors.newCachedThreadPool(); volatile boolean polling = false; long cursor = 0; String role = "", username = ""; final Set<String> seen = Collections.synchronizedSet(new HashSet<String>());
    volatile int pollGen = 0;
    LinearLayout root, msgList; ScrollView scroll; EditText draft; CheckBox asTask; TextView status, identity; final Handler ui = new Handler(Looper.getMainLooper());
    LinearLayout loginBox, chatBox;

    @Override protected void onCreate(Bundle b) {
        // The "cc" preferences hold cookie, role and username. Logout and session expiry clear all
        // three at once.
        super.onCreate(b); prefs = getSharedPreferences("cc", MODE_PRIVATE);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); root.setPadding(dp(12),dp(12),dp(12),dp(12)); setContentView(root);
        buildLogin(); buildChat();
        // A stored cookie alone restores the chat without contacting the server. If the session is
        // stale, the first poll's "未登录" error sends the user back to login.
        if (prefs.getString("cookie", "").length() > 0) { role = prefs.getString("role", ""); username = prefs.getString("username", ""); showChat(); }
    }
    /**
     * Converts dp to pixels and truncates, so at density 2.75 dp(12) gives 33.
     */
    int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density); }
    /**
     * A radius of 999 dp exceeds half of any normal button height, so the shape becomes a pill.
     */
    GradientDrawable bg(int c, int r){ GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); d.setStroke(dp(1), 0xff24335f); return d; }
    TextView tv(String s,int sp,int c){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(c); return t; }
    /**
     * Input type 129 is the text class plus the password variation (1 | 128), which masks the
     * typed characters.
     */
    EditText input(String h,boolean pass){ EditText e=new EditText(this); e.setHint(h); e.setHintTextColor(MUT); e.setTextColor(INK); e.setBackground(bg(0xff0a1126,10)); e.setPadding(dp(12),dp(10),dp(12),dp(10)); if(pass)e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.topMargin=dp(8); e.setLayoutParams(p); return e; }
    Button btn(String s,int c){ Button b=new Button(this); b.setText(s); b.setTextColor(0xff04222a); b.setBackground(bg(c,999)); b.setTypeface(null,android.graphics.Typeface.BOLD); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.topMargin=dp(10); b.setLayoutParams(p); return b; }
    LinearLayout section(String title){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setBackground(bg(CARD,12)); l.setPadding(dp(14),dp(12),dp(14),dp(14)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.topMargin=dp(12); l.setLayoutParams(p); l.addView(tv(title,16,INK)); return l; }

    void buildLogin(){
        // The login column is tagged with its ScrollView, so logout and expiry can hide or show
        // the whole scrollable screen through getTag.
        loginBox=new LinearLayout(this); loginBox.setOrientation(LinearLayout.VERTICAL); ScrollView sv=new ScrollView(this); sv.addView(loginBox); loginBox.setTag(sv);
        loginBox.addView(tv("阿青全智能ai",24,INK)); loginBox.addView(tv("管理员用密码登录；访客用独立账号登录，只看自己的记录",13,MUT));
        status=tv("",14,0xffff8b96); loginBox.addView(status);
        LinearLayout l1=section("管理员登录"); EditText pw=input("访问密码",true); Button lg=btn("管理员登录",TEAL); lg.setOnClickListener(v -> login("/api/login", json("password", pw.getText().toString()))); l1.addView(pw); l1.addView(lg); loginBox.addView(l1);
        LinearLayout l2=section("访客登录"); EditText u=input("访客账号",false); EditText up=input("访客密码",true); Button ug=btn("访客登录",BLUE); ug.setOnClickListener(v -> login("/api/guest-login", json2("username", u.getText().toString().trim(), "password", up.getText().toString()))); l2.addView(u); l2.addView(up); l2.addView(ug); loginBox.addView(l2);
        // The guest application only reports the server's answer in the status line. It never logs
        // in or changes any stored state.
        LinearLayout l3=section("申请访客账号"); EditText au=input("想要的账号（2-24 位）",false); EditText ap=input("密码（至少 4 位）",true); EditText note=input("备注（可选）",false); Button apb=btn("提交申请",0xff9fb4e8); apb.setOnClickListener(v -> { JSONObject b=json2("username", au.getText().toString().trim(), "password", ap.getText().toString()); try{b.put("note", note.getText().toString().trim());}catch(Exception ignore){} io.execute(()->{ try{ JSONObject r=post("/api/guest-apply",b); ui.post(()->status.setText(r.optBoolean("ok")?r.optString("message","申请已提交，等待管理员同意"):r.optString("error","申请失败"))); }catch(Exception e){ui.post(()->status.setText("申请失败，请稍后再试"));}}); }); l3.addView(au); l3.addView(ap); l3.addView(note); l3.addView(apb); loginBox.addView(l3);
        root.addView(sv);
    }
    void buildChat(){
        chatBox=new LinearLayout(this); chatBox.setOrientation(LinearLayout.VERTICAL); chatBox.setVisibility(View.GONE);
        // Logout flips polling to false and bumps pollGen, so a long-poll in flight is dropped and its
        // loop exits. cursor and seen are reset so the next login reloads the last 24 hours from
        // scratch.
        LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); identity=tv("互通消息",17,INK); identity.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); top.addView(identity); Button out=new Button(this); out.setText("退出"); out.setTextColor(INK); out.setBackground(bg(0xff131d3d,999)); out.setOnClickListener(v -> { polling=false; pollGen++; prefs.edit().clear().apply(); cursor=0; seen.clear(); msgList.removeAllViews(); chatBox.setVisibility(View.GONE); ((View)loginBox.getTag()).setVisibility(View.VISIBLE); }); top.addView(out); chatBox.addView(top);
        // Weight 1 with height 0 lets the message list take all space the composer leaves.
        scroll=new ScrollView(this); msgList=new LinearLayout(this); msgList.setOrientation(LinearLayout.VERTICAL); msgList.setPadding(dp(2),dp(8),dp(2),dp(8)); scroll.addView(msgList); scroll.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); chatBox.addView(scroll);
        LinearLayout comp=new LinearLayout(this); comp.setOrientation(LinearLayout.VERTICAL); comp.setBackground(bg(CARD,12)); comp.setPadding(dp(10),dp(8),dp(10),dp(10)); asTask=new CheckBox(this); asTask.setText("作为任务派出"); asTask.setTextColor(INK); asTask.setChecked(true); comp.addView(asTask); LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); draft=input("输入消息或任务",false); draft.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); row.addView(draft); Button send=new Button(this); send.setText("发送"); send.setTextColor(0xff04222a); send.setBackground(bg(0xff2ee6c8,999)); send.setTypeface(null,android.graphics.Typeface.BOLD); send.setOnClickListener(v -> send()); row.addView(send); comp.addView(row); chatBox.addView(comp);
        chatBox.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); root.addView(chatBox);
    }
    /**
     * Exceptions from put are swallowed, so a failed put yields an object missing that key rather
     * than an error.
     */
    JSONObject json(String k,String v){ JSONObject o=new JSONObject(); try{o.put(k,v);}catch(Exception ignore){} return o; }
    JSONObject json2(String k1,String v1,String k2,String v2){ JSONObject o=json(k1,v1); try{o.put(k2,v2);}catch(Exception ignore){} return o; }
    /**
     * Only role and username are saved here. The session cookie has already been stored by req
     * while reading the response headers. showChat is posted because views may only be touched on
     * the main thread.
     */
    void login(String path,JSONObject body){ status.setText("登录中…"); io.execute(()->{ try{ JSONObject r=post(path,body); if(r.optBoolean("ok")){ role=r.optString("role"); username=r.optString("username"); prefs.edit().putString("role",role).putString("username",username).apply(); ui.post(this::showChat);} else ui.post(()->status.setText(r.optString("error","登录失败"))); }catch(Exception e){ui.post(()->status.setText("登录失败，请检查网络"));}}); }
    /**
     * The polling flag keeps a second login or a restored session from starting a second poll
     * loop. Any role other than "guest" is labelled as the administrator.
     */
    void showChat(){ ((View)loginBox.getTag()).setVisibility(View.GONE); chatBox.setVisibility(View.VISIBLE); identity.setText("互通消息 · "+("guest".equals(role)?"访客："+username:"管理员：阿青")); if(!polling){polling=true;int g=pollGen;io.execute(()->pollLoop(g));} }
    /**
     * An empty or blank draft is ignored. The draft is cleared before the request, so a failed
     * send loses the text and shows only a toast. clientMsgId joins the current millis with a
     * random number below 99999. The echoed message goes through addMessage, and its id in seen
     * stops the poll from drawing it again.
     */
    void send(){ String t=draft.getText().toString().trim(); if(t.isEmpty())return; draft.setText(""); JSONObject b=json("text",t); try{b.put("asTask",asTask.isChecked());b.put("target","广播");b.put("clientMsgId","app"+System.currentTimeMillis()+new Random().nextInt(99999));}catch(Exception ignore){} io.execute(()->{ try{ JSONObject r=post("/api/send",b); if(r.optBoolean("ok") && r.has("message")) ui.post(()->addMessage(r.optJSONObject("message"))); else ui.post(()->Toast.makeText(this,r.optString("error","发送失败"),Toast.LENGTH_LONG).show()); }catch(Exception e){ui.post(()->Toast.makeText(this,"发送失败，请稍后再试",Toast.LENGTH_LONG).show());}}); }
    // Long-polls for new messages after the cursor; failures back off exponentially up to 30 s.
    void pollLoop(int g){ int backoff=1000; while(polling&&g==pollGen){ try{ String url="/api/messages?since=24h"+(cursor>0?"&afterSeq="+cursor+"&wait=25000":""); JSONObject o=get(url); if(g!=pollGen)return; if(o.optBoolean("ok")){ backoff=1000; cursor=Math.max(cursor,o.optLong("cursor",cursor)); JSONArray arr=o.optJSONArray("messages"); if(arr!=null)for(int i=0;i<arr.length();i++){ JSONObject m=arr.optJSONObject(i); if(m!=null)ui.post(()->addMessage(m)); } if(cursor==0) Thread.sleep(1000); } else if(o.optString("error").contains("未登录")){ polling=false; ui.post(()->{prefs.edit().clear().apply(); chatBox.setVisibility(View.GONE); ((View)loginBox.getTag()).setVisibility(View.VISIBLE); status.setText("登录已过期，请重新登录");}); } else { Thread.sleep(backoff); backoff=Math.min(backoff*2,30000);} }catch(Exception e){ try{Thread.sleep(backoff);}catch(Exception x){} backoff=Math.min(backoff*2,30000);} } }

    boolean isOwn(String m){ return "guest".equals(role) ? m.startsWith("") : (m.startsWith("") || m.startsWith("任务#") || (m.contains("] ") && m.startsWith("任务#"))); }
    String senderName(String m){ Matcher mm=Pattern.compile("^【([^】]{1,12})】").matcher(m); if(mm.find()) return mm.group(1); return m.startsWith("任务#")?"阿青":"伙伴"; }
    /**
     * Messages with an empty id bypass the seen check and are always drawn. The time field is
     * multiplied by 1000, so it is read as seconds; 1700000000 becomes a Date in milliseconds.
     */
    void addMessage(JSONObject msg){ if(msg==null)return; String id=msg.optString("id"); if(!id.isEmpty()&&!seen.add(id))return; String text=msg.optString("message"); long tm=msg.optLong("time"); boolean own=isOwn(text); LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setGravity(own?Gravity.END:Gravity.START); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); rp.topMargin=dp(6); row.setLayoutParams(rp); SimpleDateFormat f=new SimpleDateFormat("MM-dd HH:mm",Locale.CHINA); row.addView(tv(senderName(text)+" · "+f.format(new Date(tm*1000)),11,MUT));
        // Bubbles are fixed at 82% of screen width, e.g. 885 px on a 1080 px screen.
        LinearLayout bubble=new LinearLayout(this); bubble.setOrientation(LinearLayout.VERTICAL); bubble.setBackground(bg(own?0xff0b4038:0xff10203f,14)); bubble.setPadding(dp(11),dp(8),dp(11),dp(8)); bubble.setLayoutParams(new LinearLayout.LayoutParams((int)(getResources().getDisplayMetrics().widthPixels*0.82),WRAP_CONTENT));
        // URLs end at whitespace, ')', '）' or '】'. They are removed from the visible text, so a
        // message holding only a link shows no text view, just the link or image below.
        Matcher um=Pattern.compile("https?://[^\\s)）】]+").matcher(text); ArrayList<String> urls=new ArrayList<String>(); while(um.find()) urls.add(um.group()); String plain=text.replaceAll("https?://[^\\s)）】]+","").trim(); if(!plain.isEmpty()){ TextView body=tv(plain,15,INK); body.setTextIsSelectable(true); bubble.addView(body);} 
        for(String url:urls){ String lu=url.toLowerCase(); if(lu.matches(".*\\.(png|jpe?g|webp|gif)(\\?.*)?$") || (lu.contains("/api/media/") && lu.matches(".*\\.(png|jpe?g|webp|gif).*"))){ ImageView iv=new ImageView(this); iv.setAdjustViewBounds(true); iv.setMaxHeight(dp(320)); iv.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); bubble.addView(iv); loadImage(url,iv); iv.setOnClickListener(v->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)))); } else { TextView l=tv((lu.matches(".*\\.(mp4|mov|webm)(\\?.*)?$")?"▶ 视频：":"📎 文件：")+url,14,TEAL); l.setOnClickListener(v->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)))); bubble.addView(l);} }
        // Scrolling is posted so it runs after the new row has been laid out. Otherwise it would
        // stop one row short.
        row.addView(bubble); msgList.addView(row); scroll.post(()->scroll.fullScroll(ScrollView.FOCUS_DOWN)); }
    /**
     * Any failure leaves the ImageView empty without notice. The cookie is added only when
     * isServerUrl matches, so image hosts outside the server never receive the session.
     */
    void loadImage(String url,ImageView iv){ io.execute(()->{ try{ URL target=new URL(url); HttpURLConnection c=(HttpURLConnection)target.openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(30000); String cookie=prefs.getString("cookie",""); if(!cookie.isEmpty() && isServerUrl(target)) c.setRequestProperty("Cookie", cookie); c.setRequestProperty("User-Agent","CommandCenter/1.0 Android"); try(InputStream in=c.getInputStream()){ Bitmap b=BitmapFactory.decodeStream(in); if(b!=null) ui.post(()->iv.setImageBitmap(b)); }finally{ c.disconnect(); } }catch(Exception ignore){} }); }
    private boolean isServerUrl(URL u){ try{ URL b=new URL(BASE); int bp=b.getPort()==-1?b.getDefaultPort():b.getPort(); int up=u.getPort()==-1?u.getDefaultPort():u.getPort(); return b.getProtocol().equalsIgnoreCase(u.getProtocol()) && b.getHost().equalsIgnoreCase(u.getHost()) && bp==up; }catch(Exception e){ return false; } }

    /**
     * Serializes the body as a JSON string for req, which sends it as UTF-8 with an
     * application/json content type.
     */
    JSONObject post(String path,JSONObject body) throws Exception { return req("POST",path,body.toString()); }
    JSONObject get(String path) throws Exception { return req("GET",path,null); }
    // Sends a request to the server, keeps any new cc_session cookie and parses the JSON reply.
    JSONObject req(String method,String path,String body) throws Exception { HttpURLConnection c=(HttpURLConnection)new URL(BASE+path).openConnection(); c.setRequestMethod(method); c.setConnectTimeout(15000); c.setReadTimeout(40000); c.setRequestProperty("User-Agent","CommandCenter/1.0 Android"); String cookie=prefs.getString("cookie",""); if(!cookie.isEmpty())c.setRequestProperty("Cookie",cookie); if(body!=null){ c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json"); try(OutputStream os=c.getOutputStream()){os.write(body.getBytes(StandardCharsets.UTF_8));} }
        // Only the name=value part before the first ';' is kept, so "cc_session=abc; Path=/;
        // HttpOnly" stores "cc_session=abc". The length check rejects an empty value, since
        // "cc_session=" is 11 characters. Other cookies are ignored.
        List<String> cookies=c.getHeaderFields().getOrDefault("Set-Cookie",Collections.<String>emptyList()); for(String sc:cookies){ String first=sc.split(";")[0]; if(first.startsWith("cc_session=")&&first.length()>11) prefs.edit().putString("cookie",first).apply(); }
        // Status codes of 400 and above read the error stream, so the server's JSON error message
        // still reaches callers. A null stream becomes "{}", where optBoolean("ok") is false. A
        // body that is not JSON is replaced by a local ok=false error.
        InputStream is=c.getResponseCode()>=400?c.getErrorStream():c.getInputStream(); String raw=is==null?"{}":new String(readAll(is),StandardCharsets.UTF_8); try{return new JSONObject(raw);}catch(Exception e){JSONObject j=new JSONObject(); j.put("ok",false); j.put("error","服务器响应异常"); return j;} }
    /**
     * read returns -1 at end of stream, which ends the loop. The stream is not closed here.
     */
    byte[] readAll(InputStream is) throws Exception { ByteArrayOutputStream bo=new ByteArrayOutputStream(); byte[] buf=new byte[8192]; int n; while((n=is.read(buf))>0) bo.write(buf,0,n); return bo.toByteArray(); }
    /**
     * Stopping the flag ends pollLoop once its current request returns. Pending executor tasks are
     * not cancelled.
     */
    @Override protected void onDestroy(){ polling=false; super.onDestroy(); }
}
