/*
 * A single-activity media player whose whole interface is built in code, with playback run by a
 * Media3 PlaybackService that is reached through an asynchronously connected MediaController.
 * onCreate reads preferences, builds the view tree and starts a library scan on a two-thread
 * worker pool. render() rebuilds the body from the shared state fields tab, group, detail,
 * selectedList, filter and sort, and is called again whenever any of them changes. A
 * Player.Listener and a 500 ms ticker both feed updatePlayback, which refreshes the mini bar and,
 * while the full-player dialog is open, its seek bar and buttons. Worker results come back through
 * the main-thread handler and are dropped once destroyed is set.
 */
package ir.quarofen.ava;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;
import androidx.media3.ui.PlayerView;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
 /**
  * ARGB theme colours. They have no private modifier, so other classes in the package can reach
  * them. GREEN marks selection and active controls; CORAL marks video placeholder art and a
  * favourited heart.
  */
 static final int BG = 0xFF101315, PANEL = 0xFF1B2023, INK = 0xFFF1F5F3, MUTED = 0xFF96A5A3, GREEN = 0xFF6EE7C3, CORAL = 0xFFFF9478;
 /**
  * controller stays null until the async connection in onCreate completes, so every path that uses
  * it must allow for null. connection is kept so onDestroy can release it.
  */
 private Library library; private MediaController controller; private ListenableFuture<MediaController> connection;
 /**
  * tracks holds the last completed scan, is replaced wholesale by scan() and is appended to by
  * handleIntent. visible is reassigned on each render to the filtered, sorted list.
  */
 private List<Library.Track> tracks = new ArrayList<>(), visible = new ArrayList<>();
 /**
  * main posts worker results back to the UI thread. The single worker pool is shared by scanning,
  * artwork decoding and imports. Because sizeOf returns getByteCount, the images cache is limited
  * to 16 MiB of pixel data rather than 16 entries; it is keyed by track URI.
  */
 private final Handler main = new Handler(Looper.getMainLooper()); private final ExecutorService worker=Executors.newFixedThreadPool(2); private final LruCache<String,Bitmap> images=new LruCache<String,Bitmap>(16 * 1024 * 1024){protected int sizeOf(String k,Bitmap v){return v.getByteCount();}}; private boolean destroyed;
 /**
  * defaults caches generated placeholder covers keyed by their label. Each is 360×360 ARGB_8888,
  * which is 518,400 bytes, so the 4 MiB budget (4,194,304 bytes) holds about 8 before eviction.
  */
 private final LruCache<String,Bitmap> defaults=new LruCache<String,Bitmap>(4 * 1024 * 1024){protected int sizeOf(String k,Bitmap v){return v.getByteCount();}}; private Typeface font;
 /**
  * In the view state an empty string means "none": detail is an opened album or artist name, and
  * selectedList is an opened playlist. sort values are 0 = title, 1 = duration longest first, 2 =
  * artist. dragging blocks the ticker from moving the seek bar while the user holds it.
  */
 private String tab="music",group="tracks",filter="",detail="",selectedList=""; private int sort=0; private boolean farsi, dragging, fullscreen; private LinearLayout root,body,nav,mini;
 /**
  * The full-player widgets here are assigned by fillPlayer and nulled by the dialog's dismiss
  * listener. updatePlayback null-checks each one, so it works whether or not the dialog is open.
  */
 private TextView subtitle,clock,duration,miniTitle,miniArtist; private SeekBar seek; private ImageButton miniPlay,fullPlay,shuffle,repeat; private PlayerView videoView; private Dialog playerDialog;
 /**
  * Incremented by every scan and by onDestroy. A scan result is applied only if the counter still
  * equals the value captured when that scan started.
  */
 private int scanGeneration=0;

 /**
  * The order matters. library must exist before its prefs are read, the font must be loaded before
  * build() because text() uses it, and build() must run before scan() because scan writes to
  * subtitle. The connection listener runs on the UI thread and handles the launch intent only
  * after connecting, because handleIntent returns early while controller is null.
  */
 @Override public void onCreate(Bundle b){super.onCreate(b); library=new Library(this); farsi=library.prefs.getBoolean("fa",true); font=Typeface.createFromAsset(getAssets(),"vazirmatn.ttf"); sort=library.prefs.getInt("sort",0); build(); connection=new MediaController.Builder(this,new SessionToken(this,new ComponentName(this,PlaybackService.class))).buildAsync(); connection.addListener(()->{try{if(destroyed)return; controller=connection.get(); controller.addListener(listener); updatePlayback(); handleIntent(getIntent());}catch(Exception e){message(pick("اتصال به پلیر انجام نشد","Player connection failed"));}}, this::runOnUiThread); scan(); main.post(ticker);}
 /**
  * pick selects the Farsi or English string from the current language flag. dp rounds
  * density-scaled pixels; at density 2.75, dp(16) = round(44.0) = 44 px.
  */
 String pick(String fa,String en){return farsi?fa:en;} int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
 /**
  * Turning off font padding keeps the bundled font's extra ascent and descent from adding height
  * to rows.
  */
 private TextView text(String s,int sp,int c){TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(c); t.setTypeface(font); t.setGravity(Gravity.CENTER_VERTICAL); t.setIncludeFontPadding(false); return t;}
 /**
  * Rounded rectangle fill, with the radius converted from dp.
  */
 private GradientDrawable background(int color,int radius){GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;}
 private LinearLayout column(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l;}
 private LinearLayout row(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l;}
 private void pad(View v,int p){v.setPadding(dp(p),dp(p),dp(p),dp(p));}
 /**
  * The drawable is looked up by the name "ic_" + name at runtime. When it is missing the id is 0
  * and the button stays clickable with no glyph. A 48 dp square with 12 dp padding on each side
  * leaves a 24 dp glyph.
  */
 private ImageButton icon(String name, String description, Runnable callback){ImageButton b=new ImageButton(this); int id=getResources().getIdentifier("ic_"+name,"drawable",getPackageName()); if(id!=0)b.setImageResource(id); b.setImageTintList(ColorStateList.valueOf(INK)); b.setBackground(background(Color.TRANSPARENT,8)); b.setContentDescription(description); b.setTooltipText(description); b.setPadding(dp(12),dp(12),dp(12),dp(12)); b.setLayoutParams(new LinearLayout.LayoutParams(dp(48),dp(48))); b.setOnClickListener(v->callback.run()); return b;}
 /**
  * Appends a 1 dp divider line to the given layout.
  */
 private void rule(LinearLayout l){View v=new View(this); v.setBackgroundColor(0xFF2A3033); l.addView(v,new LinearLayout.LayoutParams(MATCH_PARENT,dp(1)));}

 /**
  * Rebuilds the entire view tree and replaces the content view. It runs at startup and again after
  * a language switch, which is why layout direction is set here. The insets listener pads root by
  * the system bars so content stays clear of them. A focusable root gives hideKeyboard somewhere
  * to move focus away from the search field.
  */
 private void build(){root=column(); root.setFocusableInTouchMode(true); root.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS); root.setBackgroundColor(BG); root.setLayoutDirection(farsi?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR); setContentView(root); root.setOnApplyWindowInsetsListener((v,w)->{v.setPadding(w.getSystemWindowInsetLeft(),w.getSystemWindowInsetTop(),w.getSystemWindowInsetRight(),w.getSystemWindowInsetBottom()); return w;}); root.requestApplyInsets();
  // subtitle is kept as a field so scan() can show progress text in it.
  LinearLayout top=row(); top.setPadding(dp(16),dp(12),dp(12),dp(8)); LinearLayout titles=column(); TextView title=text(pick("آوا","AVA"),30,INK); title.setTypeface(font,Typeface.BOLD); titles.addView(title); titles.addView(subtitle=text(pick("موسیقی و ویدئوی شما","YOUR SOUND. YOUR SCREEN."),11,MUTED)); top.addView(titles,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); top.addView(icon("folder_open",pick("باز کردن فایل","Open file"),this::pickFile)); top.addView(icon("settings",pick("تنظیمات","Settings"),this::settings)); root.addView(top);
  // The search icon focuses the field and opens the keyboard. Each keystroke stores the filter and
  // re-renders. setText runs before the watcher is attached, so restoring the query after a
  // rebuild does not trigger an extra render.
  LinearLayout searchRow=row(); searchRow.setPadding(dp(12),0,dp(12),dp(8)); searchRow.setBackgroundColor(BG); searchRow.addView(icon("search",pick("جستجو","Search"),()->{})); EditText search=new EditText(this); search.setSingleLine(true); search.setTextSize(14); search.setTypeface(font); search.setTextColor(INK); search.setHintTextColor(MUTED); search.setBackgroundColor(Color.TRANSPARENT); search.setHint(pick("جستجوی آهنگ، آلبوم یا هنرمند","Search tracks, albums, artists")); searchRow.addView(search,new LinearLayout.LayoutParams(0,dp(48),1)); searchRow.addView(icon("arrow_down",pick("مرتب‌سازی","Sort"),this::sortDialog)); root.addView(searchRow); searchRow.getChildAt(0).setOnClickListener(v->{search.requestFocus(); ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(search,InputMethodManager.SHOW_IMPLICIT);}); search.setText(filter); search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){filter=s.toString(); render();} public void afterTextChanged(Editable e){}});
  // body gets all remaining height through weight 1. updatePlayback returns at once while
  // controller is null, so the mini bar stays empty until the connection completes.
  body=column(); root.addView(body,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); mini=row(); mini.setBackgroundColor(PANEL); pad(mini,8); root.addView(mini); rule(root); nav=row(); root.addView(nav); renderNav(); render(); updatePlayback(); root.requestFocus();}

 /**
  * Rebuilds all four tab items. Choosing a tab clears both detail and selectedList, so the new tab
  * opens at its top level. The icon and its surrounding column share the same click action, and
  * only the active tab is tinted GREEN.
  */
 private void renderNav(){nav.removeAllViews(); String[] tabs={"music","video","favorites","playlists"}; String[] icons={"music","video","heart","list_music"}; String[] labels={pick("موسیقی","Music"),pick("ویدئو","Video"),pick("علاقه‌ها","Favorites"),pick("پلی‌لیست","Playlists")}; for(int i=0;i<4;i++){String key=tabs[i]; LinearLayout item=column(); item.setGravity(Gravity.CENTER); ImageButton b=icon(icons[i],labels[i],()->{tab=key; detail=""; selectedList=""; renderNav(); render();}); b.setImageTintList(ColorStateList.valueOf(tab.equals(key)?GREEN:MUTED)); item.addView(b); item.addView(text(labels[i],10,tab.equals(key)?GREEN:MUTED)); item.setPadding(0,0,0,dp(10)); item.setOnClickListener(v->{tab=key; detail=""; selectedList=""; renderNav(); render();}); nav.addView(item,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));}}
 // results of a scan that was superseded by a newer one are dropped
 private void scan(){int generation=++scanGeneration; subtitle.setText(pick("در حال خواندن کتابخانه…","Reading library…")); worker.execute(()->{List<Library.Track> scanned=library.scan(); main.post(()->{if(destroyed||generation!=scanGeneration)return; tracks=scanned; subtitle.setText(pick("کتابخانه شخصی شما","YOUR PERSONAL LIBRARY")); render();});});}
 /**
  * Group chips appear only at the top level of the music tab. Tapping one sets group and
  * re-renders; detail stays empty.
  */
 private void render(){if(body==null)return; body.removeAllViews(); if(tab.equals("music")&&detail.isEmpty()){HorizontalScrollView sv=new HorizontalScrollView(this); sv.setHorizontalScrollBarEnabled(false); LinearLayout chips=row(); chips.setPadding(dp(12),0,dp(12),dp(12)); String[] groups={"tracks","albums","artists"}; String[] labels={pick("آهنگ‌ها","Tracks"),pick("آلبوم‌ها","Albums"),pick("هنرمندان","Artists")}; for(int i=0;i<3;i++){String g=groups[i]; TextView c=text(labels[i],13,group.equals(g)?BG:MUTED); pad(c,10); c.setBackground(background(group.equals(g)?GREEN:PANEL,8)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(42)); p.setMarginEnd(dp(8)); chips.addView(c,p); c.setOnClickListener(v->{group=g;render();});} sv.addView(chips); body.addView(sv); }
  // The title is chosen in priority order: the tab name, then detail, then selectedList. A back
  // arrow appears whenever either is set. The playlists tab offers "new playlist" instead of
  // "refresh", plus a manage button when a playlist is open.
  LinearLayout head=row(); head.setPadding(dp(16),dp(6),dp(12),dp(10)); String title=tab.equals("video")?pick("ویدئوها","Videos"):tab.equals("favorites")?pick("علاقه‌مندی‌ها","Favorites"):tab.equals("playlists")?pick("پلی‌لیست‌ها","Playlists"):pick("کتابخانه","Library"); if(!detail.isEmpty())title=detail; if(!selectedList.isEmpty())title=selectedList; if(!detail.isEmpty()||!selectedList.isEmpty())head.addView(icon("arrow_left",pick("بازگشت","Back"),()->{detail="";selectedList="";render();})); TextView hl=text(title,20,INK); hl.setTypeface(font,Typeface.BOLD); head.addView(hl,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); if(tab.equals("playlists"))head.addView(icon("plus",pick("پلی‌لیست جدید","New playlist"),()->playlistName(null))); else head.addView(icon("refresh_cw",pick("بازخوانی کتابخانه","Refresh library"),this::scan)); if(tab.equals("playlists")&&!selectedList.isEmpty())head.addView(icon("more_vertical",pick("مدیریت پلی‌لیست","Manage playlist"),()->managePlaylist(selectedList))); body.addView(head);
  // This ScrollView holds the playlist index, the group lists and empty states. The track list
  // replaces it with a ListView further down.
  ScrollView list=new ScrollView(this); list.setFillViewport(true); LinearLayout col=column(); col.setPadding(dp(12),0,dp(12),dp(16)); list.addView(col); body.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
  // Playlist names are matched case-insensitively against the filter using Locale.ROOT. n counts
  // matches, so a filter that hides every playlist shows the create prompt. This branch returns
  // before any track filtering.
  if(tab.equals("playlists")&&selectedList.isEmpty()){int n=0;Iterator<String>it=library.playlists().keys();while(it.hasNext()){String name=it.next();if(!name.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT)))continue;n++;LinearLayout r=row();ImageButton ic=icon("list_music",name,()->{});ic.setImageTintList(ColorStateList.valueOf(GREEN));r.addView(ic);LinearLayout tt=column();tt.addView(text(name,16,INK));tt.addView(text(library.playlistIds(name).size()+pick(" آهنگ"," tracks"),11,MUTED));r.addView(tt,new LinearLayout.LayoutParams(0,dp(70),1));r.addView(icon("more_vertical",pick("مدیریت","Manage"),()->managePlaylist(name)));r.setOnClickListener(v->{selectedList=name;render();});col.addView(r);rule(col);}if(n==0)empty(col,pick("پلی‌لیست تازه بسازید","Create a playlist"),pick("پلی‌لیست جدید","New playlist"),()->playlistName(null));return;}
  // The base test keeps video or audio according to the tab. Favorites and playlists override it,
  // so both kinds appear there. An open detail also requires the album or artist field, chosen by
  // group, to equal detail. The text filter searches "title artist album" together. sort 1
  // compares b to a, so durations 240000 and 180000 list the 240000 track first.
  List<Library.Track> view=new ArrayList<>(); Set<String> favs=library.favorites(); List<String> selected=selectedList.isEmpty()?Collections.emptyList():library.playlistIds(selectedList); for(Library.Track t:tracks){boolean ok=tab.equals("video")?t.video:!t.video; if(tab.equals("favorites"))ok=favs.contains(t.uri); if(tab.equals("playlists"))ok=selected.contains(t.uri); if(!detail.isEmpty())ok=ok&&((group.equals("albums")?t.album:t.artist).equals(detail)); String all=(t.title+" "+t.artist+" "+t.album).toLowerCase(Locale.ROOT); if(ok&&all.contains(filter.toLowerCase(Locale.ROOT)))view.add(t);} view.sort(sort==1?(a,b)->Long.compare(b.duration,a.duration):sort==2?(a,b)->a.artist.compareToIgnoreCase(b.artist):(a,b)->a.title.compareToIgnoreCase(b.title)); visible=view;
  // LinkedHashMap keeps groups in first-appearance order of the already sorted view, so group
  // order follows the sort. Each group's cover comes from its first track. An empty key cannot
  // become detail, because "" means top level, so tapping "Unknown" plays that group's tracks from
  // index 0 instead.
  if(tab.equals("music")&&!group.equals("tracks")&&detail.isEmpty()){LinkedHashMap<String,List<Library.Track>> groups=new LinkedHashMap<>(); for(Library.Track t:view)groups.computeIfAbsent(group.equals("albums")?t.album:t.artist,x->new ArrayList<>()).add(t); for(Map.Entry<String,List<Library.Track>> e:groups.entrySet()){LinearLayout r=row(); ImageView art=cover(e.getValue().get(0),64); LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(dp(64),dp(64)); ap.setMarginEnd(dp(14)); r.addView(art,ap); LinearLayout t=column(); t.addView(text(e.getKey().isEmpty()?pick("ناشناخته","Unknown"):e.getKey(),15,INK)); t.addView(text(e.getValue().size()+pick(" آهنگ"," tracks"),12,MUTED)); r.addView(t,new LinearLayout.LayoutParams(0,dp(86),1)); r.setOnClickListener(v->{detail=e.getKey().isEmpty()?"":e.getKey(); if(e.getKey().isEmpty())play(e.getValue(),0); else render();}); col.addView(r); rule(col);} if(groups.isEmpty())libraryEmpty(col); return;}
  // No matching tracks: shows the empty state suited to whether a filter is active.
  if(view.isEmpty()){libraryEmpty(col); return;}
  // The ScrollView is swapped for a ListView with a non-selectable header holding play-all and
  // shuffle. Shuffle first replaces the queue and then enables shuffle mode. getView ignores the
  // recycled view and builds a new row each time. Tapping row p plays the whole list starting at
  // p.
  body.removeView(list); ListView lv=new ListView(this); lv.setBackgroundColor(BG); lv.setDivider(new ColorDrawable(0xFF2A3033)); lv.setDividerHeight(dp(1)); lv.setPadding(dp(12),0,dp(12),0); lv.setClipToPadding(false); LinearLayout header=row(); header.addView(icon("play",pick("پخش همه","Play all"),()->play(view,0))); header.addView(text(view.size()+pick(" فایل"," files"),12,MUTED),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); header.addView(icon("shuffle",pick("پخش تصادفی","Shuffle play"),()->{play(view,0); if(controller!=null)controller.setShuffleModeEnabled(true);})); lv.addHeaderView(header,null,false); lv.setAdapter(new BaseAdapter(){public int getCount(){return view.size();} public Object getItem(int p){return view.get(p);} public long getItemId(int p){return p;} public View getView(int p,View c,ViewGroup g){return trackRow(view.get(p),()->play(view,p));}}); body.addView(lv,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));}

 /**
  * Video art is 82×54 dp and audio art is 54×54 dp. An empty artist shows "Video" or "Unknown
  * artist" before the duration. The row's own click listener plays the track, and the menu button
  * opens track options.
  */
 private View trackRow(Library.Track t,Runnable click){LinearLayout r=row(); r.setPadding(0,dp(9),0,dp(9)); int size=t.video?82:54; ImageView art=cover(t,size); LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(dp(size),dp(54)); ap.setMarginEnd(dp(12)); r.addView(art,ap); LinearLayout meta=column(); TextView a=text(t.title,14,INK); a.setMaxLines(2); a.setEllipsize(TextUtils.TruncateAt.END); meta.addView(a); TextView b=text((t.artist.isEmpty()?pick(t.video?"ویدئو":"هنرمند ناشناخته",t.video?"Video":"Unknown artist"):t.artist)+"  ·  "+Library.time(t.duration),11,MUTED); b.setMaxLines(1); b.setEllipsize(TextUtils.TruncateAt.END); meta.addView(b); r.addView(meta,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); ImageButton more=icon("more_vertical",pick("گزینه‌های فایل","File options"),()->trackMenu(t)); more.setFocusable(false); r.addView(more); r.setOnClickListener(v->click.run()); return r;}
 /**
  * With filter text the prompt offers a rescan. Otherwise it offers opening a file plus a link
  * that requests media permissions.
  */
 private void libraryEmpty(LinearLayout col){if(!filter.isEmpty()){empty(col,pick("نتیجه‌ای پیدا نشد","No results"),pick("بازخوانی","Refresh"),this::scan);return;}empty(col,pick("هنوز فایلی اینجا نیست","No media here yet"),pick("انتخاب فایل","Open a file"),this::pickFile);TextView perm=text(pick("دسترسی به فایل‌های رسانه","Media library access"),13,GREEN);pad(perm,16);perm.setGravity(Gravity.CENTER);perm.setOnClickListener(v->permissions());col.addView(perm);}
 /**
  * Centred empty-state block. Both the glyph and the button run the same action.
  */
 private void empty(LinearLayout col,String title,String button,Runnable action){LinearLayout box=column();box.setGravity(Gravity.CENTER);box.setPadding(dp(16),dp(64),dp(16),dp(32));ImageButton glyph=icon("music",title,action);glyph.setImageTintList(ColorStateList.valueOf(GREEN));box.addView(glyph);TextView heading=text(title,17,INK);heading.setGravity(Gravity.CENTER);pad(heading,12);box.addView(heading);TextView action_button=text(button,14,BG);pad(action_button,14);action_button.setBackground(background(GREEN,8));action_button.setOnClickListener(v->action.run());box.addView(action_button);col.addView(box);}
 /**
  * API 33 and above request the separate audio and video read permissions; older versions request
  * external storage. Any result, granted or not, triggers a rescan.
  */
 private void permissions(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)requestPermissions(new String[]{android.Manifest.permission.READ_MEDIA_AUDIO,android.Manifest.permission.READ_MEDIA_VIDEO},10);else requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},10);}@Override public void onRequestPermissionsResult(int code,String[]p,int[]r){super.onRequestPermissionsResult(code,p,r); scan();}
 /**
  * The label is the album, or the title when the album is empty, so tracks on one album share one
  * cached bitmap. floorMod keeps the colour index in 0..3 even for negative hashes; a hash of -7
  * gives 1. Labels longer than 20 characters are cut to 18 plus "…", so a 25-character album name
  * draws as 19 characters.
  */
 private Bitmap fallback(Library.Track t){String label=t.album.isEmpty()?t.title:t.album;Bitmap cached=defaults.get(label);if(cached!=null)return cached;Bitmap b=Bitmap.createBitmap(360,360,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(b);Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);int[] colors={0xFF46665C,0xFF824A42,0xFF426479,0xFF697044};c.drawColor(colors[Math.floorMod(label.hashCode(),colors.length)]);p.setColor(0xFF14191A);c.drawCircle(215,140,150,p);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.5f);p.setColor(0xFF323B3B);for(int r=70;r<145;r+=9)c.drawCircle(215,140,r,p);p.setStyle(Paint.Style.FILL);p.setColor(t.video?CORAL:GREEN);c.drawCircle(215,140,48,p);p.setColor(0xFF14191A);c.drawCircle(215,140,6,p);p.setColor(INK);p.setTypeface(font);p.setTextSize(30);c.drawText(label.length()>20?label.substring(0,18)+"…":label,22,313,p);p.setTextSize(12);p.setColor(0xFFD1DDD7);c.drawText("AVA / LOCAL MEDIA",24,338,p);defaults.put(label,b);return b;}
 // shows a generated placeholder at once and swaps in embedded artwork (or a video frame) when loaded
 private ImageView cover(Library.Track t,int size){ImageView v=new ImageView(this);v.setScaleType(ImageView.ScaleType.CENTER_CROP);v.setBackground(background(PANEL,8));v.setClipToOutline(true);v.setImageResource(R.drawable.app_icon);if(t==null)return v;v.setImageBitmap(fallback(t));v.setTag(t.uri);Bitmap hit=images.get(t.uri);if(hit!=null){v.setImageBitmap(hit);return v;}worker.execute(()->{MediaMetadataRetriever r=new MediaMetadataRetriever();Bitmap out=null;try{r.setDataSource(this,Uri.parse(t.uri));byte[]raw=r.getEmbeddedPicture();if(raw!=null){BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(raw,0,raw.length,o);o.inSampleSize=Math.max(1,Math.max(o.outWidth,o.outHeight)/600);o.inJustDecodeBounds=false;out=BitmapFactory.decodeByteArray(raw,0,raw.length,o);}else if(t.video)out=r.getFrameAtTime(500000,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);}catch(Exception ignored){}finally{try{r.release();}catch(Exception ignored){}}if(out!=null){if(out.getWidth()>700||out.getHeight()>700){float s=600f/Math.max(out.getWidth(),out.getHeight());out=Bitmap.createScaledBitmap(out,Math.max(1,(int)(out.getWidth()*s)),Math.max(1,(int)(out.getHeight()*s)),true);}images.put(t.uri,out);Bitmap ready=out;main.post(()->{if(!destroyed&&t.uri.equals(v.getTag()))v.setImageBitmap(ready);});}});return v;}

 /**
  * Replaces the controller's whole queue with the list, starting at index at position 0. It then
  * prepares, plays, hides the keyboard and opens the full player. Without a controller it only
  * shows a toast.
  */
 private void play(List<Library.Track> list,int index){if(controller==null){message(pick("پلیر در حال اتصال است","Player is connecting"));return;}List<MediaItem> items=new ArrayList<>();for(Library.Track t:list)items.add(t.item());controller.setMediaItems(items,index,0);controller.prepare();controller.play();hideKeyboard();showPlayer();}
 /**
  * Finds the scanned track whose uri equals the current mediaId. Otherwise it builds a temporary
  * Track from the item's metadata, clamping duration at 0 because getDuration is negative when the
  * duration is unknown.
  */
 private Library.Track current(){if(controller==null||controller.getCurrentMediaItem()==null)return null;String id=controller.getCurrentMediaItem().mediaId;for(Library.Track t:tracks)if(t.uri.equals(id))return t;MediaItem item=controller.getCurrentMediaItem();return new Library.Track(id,String.valueOf(item.mediaMetadata.title),String.valueOf(item.mediaMetadata.artist),"",Math.max(0,controller.getDuration()),0,false);}
 /**
  * The mini bar is tagged with the track URI, so updatePlayback rebuilds it only when the item
  * changes. Tapping the art or the text opens the full player.
  */
 private void rebuildMini(){mini.removeAllViews();Library.Track t=current();if(t==null){mini.setVisibility(View.GONE);return;}mini.setVisibility(View.VISIBLE);ImageView image=cover(t,44);mini.addView(image,new LinearLayout.LayoutParams(dp(44),dp(44)));LinearLayout meta=column();meta.setPadding(dp(12),0,dp(8),0);miniTitle=text(t.title,13,INK);miniTitle.setMaxLines(1);miniTitle.setEllipsize(TextUtils.TruncateAt.END);miniArtist=text(t.artist.isEmpty()?pick("در حال پخش","Now playing"):t.artist,10,MUTED);meta.addView(miniTitle);meta.addView(miniArtist);mini.addView(meta,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));miniPlay=icon(controller.isPlaying()?"pause":"play",pick("پخش / مکث","Play / pause"),this::toggle);mini.addView(miniPlay);mini.addView(icon("skip_forward",pick("بعدی","Next"),()->controller.seekToNextMediaItem()));mini.setTag(t.uri);meta.setOnClickListener(v->showPlayer());image.setOnClickListener(v->showPlayer());}
 /**
  * In STATE_ENDED, seeking to 0 first lets play restart the current item instead of doing nothing.
  */
 private void toggle(){if(controller==null)return;if(controller.isPlaying())controller.pause();else{if(controller.getPlaybackState()==Player.STATE_ENDED)controller.seekTo(0);controller.play();}}
 /**
  * Refreshes the seek bar and clock twice a second, only while playing. It stops rescheduling once
  * destroyed is set; onDestroy also clears the handler.
  */
 private final Runnable ticker=new Runnable(){public void run(){if(destroyed)return;if(controller!=null&&controller.isPlaying())updatePlayback();main.postDelayed(this,500);}};
 /**
  * onEvents covers every player change. An item transition also rebuilds an open full player so
  * its art and title match the new track. Playback errors become a toast.
  */
 private final Player.Listener listener=new Player.Listener(){public void onEvents(Player player,Player.Events events){updatePlayback();} public void onMediaItemTransition(MediaItem item,int reason){updatePlayback(); if(playerDialog!=null&&playerDialog.isShowing())fillPlayer();} public void onPlayerError(PlaybackException e){message(pick("فایل در دسترس نیست یا فرمت آن پشتیبانی نمی‌شود.","File unavailable or format not supported."));}};
 /**
  * With no current item, the mini bar is hidden, its tag cleared and the dialog closed. Times are
  * in milliseconds. The seek maximum is clamped to at least 1, so an unknown, negative duration
  * gives max 1. A 3-minute track gives max 180000. Repeat mode OFF shows a muted icon, ONE shows
  * repeat_1 in green and ALL shows repeat in green.
  */
 private void updatePlayback(){if(controller==null||mini==null)return;Library.Track t=current();if(t==null){mini.setVisibility(View.GONE);mini.setTag(null);if(playerDialog!=null&&playerDialog.isShowing())playerDialog.dismiss();return;}if(!t.uri.equals(mini.getTag()))rebuildMini();if(miniPlay!=null)miniPlay.setImageResource(controller.isPlaying()?R.drawable.ic_pause:R.drawable.ic_play);if(fullPlay!=null)fullPlay.setImageResource(controller.isPlaying()?R.drawable.ic_pause:R.drawable.ic_play);if(seek!=null&&!dragging){long total=controller.getDuration();long now=controller.getCurrentPosition();seek.setMax((int)Math.min(Integer.MAX_VALUE,Math.max(1,total)));seek.setProgress((int)Math.min(Integer.MAX_VALUE,now));if(clock!=null)clock.setText(Library.time(now));if(duration!=null)duration.setText(Library.time(total));}if(shuffle!=null)shuffle.setImageTintList(ColorStateList.valueOf(controller.getShuffleModeEnabled()?GREEN:MUTED));if(repeat!=null){repeat.setImageResource(controller.getRepeatMode()==Player.REPEAT_MODE_ONE?R.drawable.ic_repeat_1:R.drawable.ic_repeat);repeat.setImageTintList(ColorStateList.valueOf(controller.getRepeatMode()==Player.REPEAT_MODE_OFF?MUTED:GREEN));}}
 /**
  * The dismiss listener of the dialog still showing clears every full-player view field, so
  * updatePlayback() stops touching detached views, and unbinds the PlayerView; a replaced dialog's
  * listener runs later and leaves the new dialog's fields alone. Either restores orientation, the
  * screen-on flag and fullscreen state.
  */
 private void showPlayer(){if(controller==null||current()==null)return;if(playerDialog!=null)playerDialog.dismiss();playerDialog=new Dialog(this,android.R.style.Theme_Material_NoActionBar);playerDialog.setOnDismissListener(d->{if(d==playerDialog){if(videoView!=null){videoView.setPlayer(null);videoView=null;}seek=null;fullPlay=null;shuffle=null;repeat=null;clock=null;duration=null;}getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);fullscreen=false;});fillPlayer();playerDialog.show();Window dw=playerDialog.getWindow();if(dw!=null){dw.setLayout(MATCH_PARENT,MATCH_PARENT);dw.setStatusBarColor(BG);dw.setNavigationBarColor(BG);}updatePlayback();}
 /**
  * Rebuilds the dialog content for the current track. The old PlayerView is unbound first so only
  * one view is attached to the controller. The insets listener adds system bar insets on top of
  * the base 20/14 dp padding.
  */
 private void fillPlayer(){if(playerDialog==null||current()==null)return;Library.Track t=current();if(videoView!=null){videoView.setPlayer(null);videoView=null;}LinearLayout panel=column();panel.setBackgroundColor(BG);panel.setLayoutDirection(farsi?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);panel.setPadding(dp(20),dp(14),dp(20),dp(20));panel.setOnApplyWindowInsetsListener((v,w)->{v.setPadding(dp(20)+w.getSystemWindowInsetLeft(),dp(14)+w.getSystemWindowInsetTop(),dp(20)+w.getSystemWindowInsetRight(),dp(20)+w.getSystemWindowInsetBottom());return w;});LinearLayout bar=row();bar.addView(icon("chevron_down",pick("بستن پلیر","Close player"),()->playerDialog.dismiss()));TextView label=text(pick("در حال پخش","NOW PLAYING"),12,MUTED);label.setGravity(Gravity.CENTER);bar.addView(label,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));bar.addView(icon("more_vertical",pick("گزینه‌ها","Options"),()->trackMenu(t)));panel.addView(bar);
 // The video layout binds a PlayerView that keeps the screen on, adds fullscreen, speed and
 // subtitle actions, and returns before the audio controls are built.
 if(t.video){videoView=new PlayerView(this);videoView.setPlayer(controller);videoView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);videoView.setKeepScreenOn(true);panel.addView(videoView,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));LinearLayout actions=row();actions.addView(icon("maximize",pick("تمام‌صفحه","Fullscreen"),this::toggleFullscreen));actions.addView(icon("sliders_horizontal",pick("سرعت پخش","Playback speed"),this::speed));actions.addView(icon("folder_open",pick("زیرنویس","Subtitles"),this::pickSubtitle));actions.addView(text(t.title,14,INK),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));panel.addView(actions);playerDialog.setContentView(panel);return;}
 // The artwork side is the smallest of 330 dp, screen width minus 64 dp and 34% of screen height.
 // On a 1080×2400 screen at density 2.75 that is min(908, 904, 816) = 816 px. Tapping the heart
 // toggles the favourite and redraws both the dialog and the list.
 ScrollView center=new ScrollView(this);center.setFillViewport(true);LinearLayout content=column();content.setGravity(Gravity.CENTER_HORIZONTAL);center.addView(content);panel.addView(center,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));int available=getResources().getDisplayMetrics().widthPixels;int side=Math.min(Math.min(dp(330),available-dp(64)),(int)(getResources().getDisplayMetrics().heightPixels*.34f));ImageView art=cover(t,330);LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(side,side);ap.topMargin=dp(20);ap.bottomMargin=dp(26);content.addView(art,ap);LinearLayout info=row();LinearLayout name=column();TextView name_title=text(t.title,23,INK);name_title.setTypeface(font,Typeface.BOLD);name_title.setMaxLines(2);name.addView(name_title);TextView name_artist=text(t.artist.isEmpty()?pick("هنرمند ناشناخته","Unknown artist"):t.artist,14,MUTED);name_artist.setPadding(0,dp(8),0,dp(8));name.addView(name_artist);info.addView(name,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));ImageButton fav=icon("heart",pick("علاقه‌مندی","Favorite"),()->{library.favorite(t.uri);fillPlayer();render();});fav.setImageTintList(ColorStateList.valueOf(library.favorites().contains(t.uri)?CORAL:MUTED));info.addView(fav);content.addView(info,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
 // The seek bar and time row are forced LTR so progress runs left to right in Farsi too. While
 // dragging, the clock follows the thumb, and the actual seek happens only on release; the
 // dragging flag stops updatePlayback from moving the thumb meanwhile.
 LinearLayout lower=column();panel.addView(lower,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));seek=new SeekBar(this);seek.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);seek.setProgressTintList(ColorStateList.valueOf(GREEN));seek.setThumbTintList(ColorStateList.valueOf(GREEN));lower.addView(seek,new LinearLayout.LayoutParams(MATCH_PARENT,dp(40)));seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){if(u&&clock!=null)clock.setText(Library.time(p));}public void onStartTrackingTouch(SeekBar s){dragging=true;}public void onStopTrackingTouch(SeekBar s){controller.seekTo(s.getProgress());dragging=false;}});LinearLayout times=row();times.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);clock=text("0:00",11,MUTED);duration=text(Library.time(t.duration),11,MUTED);duration.setGravity(Gravity.END);times.addView(clock,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));times.addView(duration);lower.addView(times,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
 // Transport buttons are forced LTR so previous and next keep their sides. Repeat cycles OFF → ONE
 // → ALL → OFF.
 LinearLayout buttons=row();buttons.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);buttons.setGravity(Gravity.CENTER);pad(buttons,6);buttons.addView(shuffle=icon("shuffle",pick("تصادفی","Shuffle"),()->controller.setShuffleModeEnabled(!controller.getShuffleModeEnabled())));buttons.addView(icon("skip_back",pick("قبلی","Previous"),()->controller.seekToPreviousMediaItem()));fullPlay=icon("play",pick("پخش / مکث","Play / pause"),this::toggle);fullPlay.setBackground(background(GREEN,40));fullPlay.setImageTintList(ColorStateList.valueOf(BG));fullPlay.setLayoutParams(new LinearLayout.LayoutParams(dp(64),dp(64)));buttons.addView(fullPlay);buttons.addView(icon("skip_forward",pick("بعدی","Next"),()->controller.seekToNextMediaItem()));buttons.addView(repeat=icon("repeat",pick("تکرار","Repeat"),()->controller.setRepeatMode(controller.getRepeatMode()==Player.REPEAT_MODE_OFF?Player.REPEAT_MODE_ONE:controller.getRepeatMode()==Player.REPEAT_MODE_ONE?Player.REPEAT_MODE_ALL:Player.REPEAT_MODE_OFF)));lower.addView(buttons,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
 // updatePlayback runs right after setContentView so the new seek bar, times and icons show the
 // current state without waiting for the ticker.
 LinearLayout extras=row();extras.setGravity(Gravity.CENTER);extras.addView(icon("list_music",pick("صف پخش","Queue"),this::queue));extras.addView(icon("clock",pick("تایمر خواب","Sleep timer"),this::sleepTimer));extras.addView(icon("sliders_horizontal",pick("سرعت پخش","Playback speed"),this::speed));extras.addView(icon("volume_2",pick("اکولایزر","Equalizer"),this::equalizer));lower.addView(extras);playerDialog.setContentView(panel);updatePlayback();}
 /**
  * Fullscreen hides the system bars in sticky immersive mode and requests sensor landscape.
  * Turning it off restores the bars and unlocks orientation, which the dialog's dismiss listener
  * also does.
  */
 private void toggleFullscreen(){if(videoView==null)return;fullscreen=!fullscreen;Window w=playerDialog.getWindow();if(fullscreen){w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);}else{w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);}}
 /**
  * Menu positions 0–4 are fixed. Position 5, "Remove from playlist", exists only while a playlist
  * is open. "Add to queue" appends to the controller's current queue without interrupting
  * playback. A removal failure shows the exception's message.
  */
 private void trackMenu(Library.Track t){List<String> items=new ArrayList<>(Arrays.asList(pick("پخش","Play"),pick("افزودن به صف","Add to queue"),library.favorites().contains(t.uri)?pick("حذف از علاقه‌ها","Remove favorite"):pick("افزودن به علاقه‌ها","Favorite"),pick("افزودن به پلی‌لیست","Add to playlist"),pick("اطلاعات فایل","File information")));if(!selectedList.isEmpty())items.add(pick("حذف از پلی‌لیست","Remove from playlist"));new AlertDialog.Builder(this).setTitle(t.title).setItems(items.toArray(new String[0]),(d,w)->{if(w==0)play(Collections.singletonList(t),0);else if(w==1){if(controller!=null){controller.addMediaItem(t.item());message(pick("به صف اضافه شد","Added to queue"));}}else if(w==2){library.favorite(t.uri);render();}else if(w==3)addToPlaylist(t);else if(w==4)new AlertDialog.Builder(this).setTitle(t.title).setMessage(t.artist+"\n"+t.album+"\n"+Library.time(t.duration)+"\n"+t.uri).setPositiveButton(pick("بستن","Close"),null).show();else if(w==5){try{library.playlistTrack(selectedList,t.uri,false);render();}catch(Exception e){message(e.getMessage());}}}).show();}
 /**
  * A null old means create; otherwise rename. The Save listener is installed after the dialog
  * shows, which replaces the auto-dismiss, so an invalid name keeps the dialog open with an error.
  * Names are trimmed and must be 1–80 characters. Any exception from the library is reported as a
  * duplicate name. Renaming the open playlist updates selectedList.
  */
 private void playlistName(String old){EditText input=new EditText(this);input.setTypeface(font);input.setSingleLine(true);input.setText(old==null?"":old);pad(input,16);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(pick(old==null?"پلی‌لیست جدید":"تغییر نام",old==null?"New playlist":"Rename playlist")).setView(input).setNegativeButton(pick("انصراف","Cancel"),null).setPositiveButton(pick("ذخیره","Save"),null).create();dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String name=input.getText().toString().trim();if(name.isEmpty()||name.length()>80){input.setError(pick("نام بین ۱ تا ۸۰ کاراکتر","Use 1–80 characters"));return;}try{if(old==null)library.createPlaylist(name);else{library.renamePlaylist(old,name);if(selectedList.equals(old))selectedList=name;}dialog.dismiss();render();}catch(Exception e){input.setError(pick("این نام وجود دارد","Name already exists"));}}));dialog.show();}
 /**
  * Deletion asks for confirmation and then returns to the playlist index by clearing selectedList.
  */
 private void managePlaylist(String name){new AlertDialog.Builder(this).setTitle(name).setItems(new String[]{pick("تغییر نام","Rename"),pick("حذف پلی‌لیست","Delete playlist")},(d,w)->{if(w==0)playlistName(name);else new AlertDialog.Builder(this).setMessage(pick("این پلی‌لیست حذف شود؟ فایل‌ها حذف نمی‌شوند.","Delete playlist? Media files will not be deleted.")).setNegativeButton(pick("انصراف","Cancel"),null).setPositiveButton(pick("حذف","Delete"),(x,y)->{library.deletePlaylist(name);selectedList="";render();}).show();}).show();}
 /**
  * Names come from the library's playlist key iterator, in its order. With no playlists this opens
  * the create dialog, and the track is not added by that path.
  */
 private void addToPlaylist(Library.Track t){List<String> names=new ArrayList<>();Iterator<String> it=library.playlists().keys();it.forEachRemaining(names::add);if(names.isEmpty()){playlistName(null);return;}new AlertDialog.Builder(this).setTitle(pick("افزودن به پلی‌لیست","Add to playlist")).setItems(names.toArray(new String[0]),(d,p)->{try{library.playlistTrack(names.get(p),t.uri,true);message(pick("ذخیره شد","Saved"));render();}catch(Exception e){message(pick("ذخیره نشد","Unable to save"));}}).show();}
 /**
  * The render lambda sits in a one-element array so the button callbacks can call it again after a
  * move or removal. Each row captures its own index, and the playing item is shown in GREEN.
  * Tapping a name jumps there and closes the dialog. The height is the smaller of 550 dp and
  * screen height minus 100 dp.
  */
 private void queue(){if(controller==null)return;ScrollView sv=new ScrollView(this);LinearLayout col=column();sv.addView(col);Dialog d=new Dialog(this);d.setContentView(sv);d.setTitle(pick("صف پخش","Queue"));Runnable[] render=new Runnable[1];render[0]=()->{col.removeAllViews();pad(col,12);for(int i=0;i<controller.getMediaItemCount();i++){MediaItem item=controller.getMediaItemAt(i);LinearLayout r=row();final int index=i;TextView name=text((i+1)+" · "+item.mediaMetadata.title,13,index==controller.getCurrentMediaItemIndex()?GREEN:INK);name.setMaxLines(2);r.addView(name,new LinearLayout.LayoutParams(0,dp(64),1));name.setOnClickListener(v->{controller.seekToDefaultPosition(index);controller.play();d.dismiss();});r.addView(icon("arrow_up",pick("بالا","Move up"),()->{if(index>0){controller.moveMediaItem(index,index-1);render[0].run();}}));r.addView(icon("arrow_down",pick("پایین","Move down"),()->{if(index<controller.getMediaItemCount()-1){controller.moveMediaItem(index,index+1);render[0].run();}}));r.addView(icon("x",pick("حذف از صف","Remove from queue"),()->{controller.removeMediaItem(index);render[0].run();}));col.addView(r);rule(col);}if(controller.getMediaItemCount()==0)col.addView(text(pick("صف خالی است","Queue is empty"),16,INK));};render[0].run();d.show();d.getWindow().setLayout(MATCH_PARENT,Math.min(dp(550),getResources().getDisplayMetrics().heightPixels-dp(100)));d.getWindow().setBackgroundDrawable(background(PANEL,8));}
 /**
  * values and labels are parallel arrays; 0 means Off. The chosen minutes travel as the "minutes"
  * extra of the TIMER custom command.
  */
 private void sleepTimer(){if(controller==null)return;long[]values={0,15,30,45,60,90};String[]labels={pick("خاموش","Off"),pick("۱۵ دقیقه","15 minutes"),pick("۳۰ دقیقه","30 minutes"),pick("۴۵ دقیقه","45 minutes"),pick("۶۰ دقیقه","60 minutes"),pick("۹۰ دقیقه","90 minutes")};new AlertDialog.Builder(this).setTitle(pick("تایمر خواب","Sleep timer")).setItems(labels,(d,w)->{Bundle b=new Bundle();b.putLong("minutes",values[w]);controller.sendCustomCommand(new SessionCommand(PlaybackService.TIMER,Bundle.EMPTY),b);message(labels[w]);}).show();}
 /**
  * The current speed is matched by exact float equality, and indexOf gives -1 when it is not in
  * the list, which leaves no item checked. The labels and the speed list must stay in the same
  * order.
  */
 private void speed(){if(controller==null)return;String[]labels={"0.5×","0.75×","1×","1.25×","1.5×","2×"};AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle(pick("سرعت پخش","Playback speed"));List<Float> speeds=Arrays.asList(.5f,.75f,1f,1.25f,1.5f,2f);int current=speeds.indexOf(controller.getPlaybackParameters().speed);b.setSingleChoiceItems(labels,current,(d,w)->{controller.setPlaybackSpeed(speeds.get(w));d.dismiss();}).show();}
 /**
  * Asks the service for equalizer state with the AUDIO command and builds the dialog on the UI
  * thread. It expects min, max, frequencies, levels and enabled in the extras. Any failure shows
  * "unavailable", including a non-success code or missing arrays. Bars run from 0 to max-min
  * offset by min; with min -1500 and max 1500, progress 1500 sends level 0. Each user step sends a
  * SOUND command.
  */
 private void equalizer(){if(controller==null)return;ListenableFuture<SessionResult>info=controller.sendCustomCommand(new SessionCommand(PlaybackService.AUDIO,Bundle.EMPTY),Bundle.EMPTY);info.addListener(()->{try{SessionResult result=info.get();if(result.resultCode!=SessionResult.RESULT_SUCCESS)throw new IllegalStateException();Bundle data=result.extras;int min=data.getInt("min");int max=data.getInt("max");int[]frequencies=data.getIntArray("frequencies");int[]levels=data.getIntArray("levels");LinearLayout panel=column();pad(panel,16);Switch enabled=new Switch(this);enabled.setText(pick("اکولایزر","Equalizer"));enabled.setChecked(data.getBoolean("enabled"));enabled.setOnCheckedChangeListener((v,checked)->{Bundle b=new Bundle();b.putBoolean("enabled",checked);soundCommand(b);});panel.addView(enabled);for(int i=0;i<frequencies.length;i++){panel.addView(text(frequencies[i]+" Hz",12,MUTED));SeekBar bar=new SeekBar(this);bar.setMax(max-min);bar.setProgress(levels[i]-min);int band=i;bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){if(u){Bundle b=new Bundle();b.putInt("band",band);b.putInt("level",p+min);soundCommand(b);}}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});panel.addView(bar);}new AlertDialog.Builder(this).setTitle(pick("تنظیم صدا","Sound settings")).setView(panel).setPositiveButton(pick("بستن","Close"),null).show();}catch(Exception e){message(pick("اکولایزر روی این دستگاه در دسترس نیست","Equalizer unavailable on this device"));}},this::runOnUiThread);}
 /**
  * Sends one SOUND update, either an "enabled" flag or a band/level pair, and skips it while
  * disconnected.
  */
 private void soundCommand(Bundle data){if(controller!=null)controller.sendCustomCommand(new SessionCommand(PlaybackService.SOUND,Bundle.EMPTY),data);}
 /**
  * Persists the chosen sort index under "sort" so onCreate restores it.
  */
 private void sortDialog(){new AlertDialog.Builder(this).setTitle(pick("مرتب‌سازی","Sort by")).setSingleChoiceItems(new String[]{pick("نام","Title"),pick("مدت پخش","Duration"),pick("هنرمند","Artist")},sort,(d,w)->{sort=w;library.prefs.edit().putInt("sort",w).apply();render();d.dismiss();}).show();}
 /**
  * A language switch flips farsi, saves it under "fa" and calls build() so every string and the
  * layout direction are recreated.
  */
 private void settings(){new AlertDialog.Builder(this).setTitle(pick("تنظیمات آوا","Ava settings")).setItems(new String[]{pick("زبان: فارسی / English","Language: English / فارسی"),pick("دسترسی کتابخانه","Library permissions"),pick("بازخوانی فایل‌ها","Rescan media"),pick("درباره آوا","About Ava")},(d,w)->{if(w==0){farsi=!farsi;library.prefs.edit().putBoolean("fa",farsi).apply();build();}if(w==1)permissions();if(w==2)scan();if(w==3)new AlertDialog.Builder(this).setTitle("Ava 1.0.0").setMessage(pick("استودیو نمونه\nmedia-player.example\nپخش محلی؛ بدون ارسال فایل‌های شخصی به سرور.\nموتور پخش: AndroidX Media3\nفونت: Vazirmatn (OFL)\nآیکون‌ها: Lucide (ISC)","Sample Studio\nmedia-player.example\nLocal playback. Personal media is not uploaded.\nPlayback: AndroidX Media3\nFont: Vazirmatn (OFL)\nIcons: Lucide (ISC)")).setPositiveButton(pick("بستن","Close"),null).show();}).show();}
 /**
  * Request 20 opens the document picker for multiple audio or video files.
  */
 private void pickFile(){startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"audio/*","video/*"}).putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true).addCategory(Intent.CATEGORY_OPENABLE),20);}
 /**
  * Request 21 accepts any file as a subtitle.
  */
 private void pickSubtitle(){startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),21);}
 /**
  * For request 20, URIs come from clip data when several are picked, otherwise from getData.
  * Persisting read permission is best-effort. Imports run on the worker and count failures, then
  * rescan. For request 21, the MIME type is guessed from the URI text: ".vtt" → VTT, ".ass" or
  * ".ssa" → SSA, anything else SubRip. The current item is replaced with the subtitle attached,
  * then its index, position and play-when-ready are restored.
  */
 @Override protected void onActivityResult(int req,int res,Intent data){super.onActivityResult(req,res,data);if(res!=RESULT_OK||data==null)return;if(req==20){List<Uri> uris=new ArrayList<>();if(data.getClipData()!=null)for(int i=0;i<data.getClipData().getItemCount();i++)uris.add(data.getClipData().getItemAt(i).getUri());else if(data.getData()!=null)uris.add(data.getData());for(Uri uri:uris){try{getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){}}worker.execute(()->{int fail=0;for(Uri uri:uris){try{library.importUri(uri);}catch(Exception x){fail++;}}int failed=fail;main.post(()->{if(destroyed)return;if(failed>0)message(pick("برخی فایل‌ها خوانده نشدند","Some files could not be read"));scan();});});}else if(req==21&&data.getData()!=null&&controller!=null){Uri uri=data.getData();try{getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){}String name=uri.toString().toLowerCase(Locale.ROOT);String mime=name.contains(".vtt")?MimeTypes.TEXT_VTT:name.contains(".ass")||name.contains(".ssa")?MimeTypes.TEXT_SSA:MimeTypes.APPLICATION_SUBRIP;MediaItem current=controller.getCurrentMediaItem();if(current!=null){MediaItem.SubtitleConfiguration subtitle=new MediaItem.SubtitleConfiguration.Builder(uri).setMimeType(mime).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build();long position=controller.getCurrentPosition();boolean playing=controller.getPlayWhenReady();int index=controller.getCurrentMediaItemIndex();controller.replaceMediaItem(index,current.buildUpon().setSubtitleConfigurations(Collections.singletonList(subtitle)).build());controller.seekTo(index,position);controller.prepare();controller.setPlayWhenReady(playing);}}}
 /**
  * Stores the new intent so getIntent stays current, then handles it.
  */
 @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);handleIntent(intent);}
 /**
  * Clearing the data stops the same intent from being imported again on a later call. The import
  * runs on the worker; on success the track is appended, played alone and followed by a rescan.
  */
 private void handleIntent(Intent intent){if(intent==null||intent.getData()==null||controller==null)return;Uri uri=intent.getData();intent.setData(null);worker.execute(()->{try{Library.Track track=library.importUri(uri);main.post(()->{if(destroyed)return;tracks.add(track);play(Collections.singletonList(track),0);scan();});}catch(Exception e){main.post(()->message(pick("فایل قابل خواندن نیست","Cannot read this file")));}});}
 /**
  * Moving focus to root takes it from the search field before the keyboard is hidden. message
  * drops toasts after destroy.
  */
 private void hideKeyboard(){root.requestFocus();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(),0);} private void message(String s){if(!destroyed)Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
 /**
  * Back first leaves an open album, artist or playlist, and only then leaves the activity.
  */
 @Override public void onBackPressed(){if(!detail.isEmpty()||!selectedList.isEmpty()){detail="";selectedList="";render();}else super.onBackPressed();}
 /**
  * Setting destroyed and bumping scanGeneration first makes pending posts drop their results.
  * Clearing the handler stops the ticker. Releasing the future releases the controller or cancels
  * a pending connection. shutdownNow interrupts worker tasks.
  */
 @Override protected void onDestroy(){destroyed=true;scanGeneration++;main.removeCallbacksAndMessages(null);if(playerDialog!=null)playerDialog.dismiss();if(controller!=null)controller.removeListener(listener);if(connection!=null)MediaController.releaseFuture(connection);worker.shutdownNow();super.onDestroy();}
}
