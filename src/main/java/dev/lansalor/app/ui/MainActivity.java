/*
 * Shows installed apps as expandable groups, each with six action children, and hosts the search
 * filter and the simulation UI inside the shared shell. Apps load on a single background thread
 * and return through a main-thread Handler. There they become inventory, are filtered by category
 * and query in render, and are handed to SimulationUi. A requested panel and any saved simulation
 * state wait until a load finishes, because simulation.global and restore run only after inventory
 * is set. A generation counter discards results from superseded loads and from loads that finish
 * after onDestroy.
 */
package dev.lansalor.app.ui;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.lansalor.app.R;
import dev.lansalor.app.data.AppListQuery;
import dev.lansalor.app.data.AppRepository;
import dev.lansalor.app.data.InstalledApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Overrides the shell hooks onSearch, onRefresh, onPanel and handleBack so they act within this
 * screen instead of launching another MainActivity.
 */
@SuppressWarnings("deprecation")
public final class MainActivity extends LpShellActivity {
    /**
     * A single thread, so loads run one at a time in submit order. onDestroy shuts it down with
     * shutdownNow.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * Carries worker results back to the main thread; onDestroy clears its queue.
     */
    private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * search is non-null only while the filter bar is inflated. pendingSimulationState holds the
     * saved instance bundle until the first successful load restores it, and pendingPanel waits
     * for that same point.
     */
    private AppListAdapter adapter; private ExpandableListView list; private TextView empty; private EditText search; private FrameLayout searchContainer; private SimulationUi simulation; private Bundle pendingSimulationState; private String pendingPanel;
    /**
     * pending is the latest submitted load and is cancelled by the next one. generation is changed
     * and checked only on the main thread, so the posted check needs no locking.
     */
    private Future<?> pending; private List<InstalledApp> inventory=Collections.emptyList(); private String query=""; private boolean loading; private int generation;
    /**
     * The panel extra moves into pendingPanel and is removed from the intent. Expanding a group
     * collapses all the others, so at most one stays open. Child positions map to actions: 0
     * details, 1 launch, 2 patches menu, 3 tools menu, 4 simulated uninstall, 5 system app
     * settings. Because && binds tighter than ||, the intent's search flag alone is enough to show
     * search unfocused. loadApps runs last because it calls render, which needs the views above.
     */
    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); simulation=new SimulationUi(this); pendingSimulationState=savedInstanceState; pendingPanel=getIntent().getStringExtra("panel"); getIntent().removeExtra("panel"); getLayoutInflater().inflate(R.layout.lp_pkglistviewlayout_no_root,content,true); list=findViewById(R.id.explistapps); list.setGroupIndicator(null); list.setDividerHeight(2); adapter=new AppListAdapter(this); list.setAdapter(adapter); list.setOnGroupExpandListener(groupPosition -> { for(int i=0;i<adapter.getGroupCount();i++) if(i!=groupPosition) list.collapseGroup(i); }); list.setOnChildClickListener((parent,view,groupPosition,childPosition,id)->{InstalledApp app=adapter.getGroup(groupPosition); if(childPosition==0) showAppDetails(app); else if(childPosition==1){android.content.Intent launch=getPackageManager().getLaunchIntentForPackage(app.packageName); if(launch!=null) openIntent(launch); else Toast.makeText(this,R.string.app_unavailable,Toast.LENGTH_SHORT).show();} else if(childPosition==5) openIntent(new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,android.net.Uri.parse("package:"+app.packageName))); else if(childPosition==2) simulation.appMenu(app,"patches"); else if(childPosition==3) simulation.appMenu(app,"tools"); else if(childPosition==4) simulation.action(app, dev.lansalor.app.simulation.SimulationAction.UNINSTALL); return true;}); searchContainer=findViewById(R.id.fragment_filter); empty=new TextView(this); empty.setTextColor(0xFF888888); empty.setGravity(Gravity.CENTER); empty.setTextAppearance(android.R.style.TextAppearance_Small); empty.setVisibility(View.GONE); content.addView(empty,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); if(savedInstanceState!=null) query=savedInstanceState.getString("query",""); boolean showSearch=savedInstanceState!=null&&savedInstanceState.getBoolean("search_visible")||getIntent().getBooleanExtra("search",false); if(showSearch) showSearch(false); loadApps(); }
    /**
     * Re-renders on every resume so that changed category, sort or day settings take effect. This
     * is skipped while recreatingForLanguage is set.
     */
    @Override protected void onResume(){ super.onResume(); if(!recreatingForLanguage&&adapter!=null) render(); if(simulation!=null) simulation.resume(); }
    /**
     * setIntent keeps getIntent current, so later qa_keep_awake reads see the new extras. The
     * panel extra is removed after reading so it is handled once, and it goes through onPanel,
     * which defers it while a load runs.
     */
    @Override protected void onNewIntent(android.content.Intent intent){ super.onNewIntent(intent); setIntent(intent); if(intent.getBooleanExtra("search",false)) showSearch(true); if(intent.hasExtra("panel")){String panel=intent.getStringExtra("panel"); intent.removeExtra("panel"); onPanel(panel);} }
    /**
     * Toggles the filter bar. When the bar is open, this hides the keyboard, removes the views,
     * nulls search and clears query, so render shows the unfiltered list.
     */
    @Override protected void onSearch(){ if(searchContainer.getChildCount()==0) showSearch(true); else { InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(search.getWindowToken(),0); searchContainer.removeAllViews(); search=null; query=""; render(); } }
    /**
     * Inflates only while the container is empty. The field is seeded with query before the
     * watcher is added, so a restored query reappears without an extra render. After that, each
     * text change sets query and re-renders.
     */
    public void showSearch(boolean focus){ if(searchContainer.getChildCount()==0){ getLayoutInflater().inflate(R.layout.lp_fragment_filter,searchContainer,true); search=findViewById(R.id.editTextFilter); search.setText(query); search.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int a,int b,int c){} @Override public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString(); render();} @Override public void afterTextChanged(Editable s){}}); findViewById(R.id.button_clear).setOnClickListener(v->search.setText("")); findViewById(R.id.button_adv).setOnClickListener(v->openSettings()); } if(focus){search.requestFocus(); ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(search,InputMethodManager.SHOW_IMPLICIT);} }
    @Override protected void onRefresh(){ loadApps(); }
    // Each load bumps generation so results of superseded or destroyed loads are dropped.
    private void loadApps(){ if(pending!=null) pending.cancel(true); int request=++generation; loading=true; render(); pending=worker.submit(()->{ try{ List<InstalledApp> result=new AppRepository(getPackageManager()).loadInstalledApps(); if(Thread.currentThread().isInterrupted()) return; handler.post(()->{if(request!=generation||isDestroyed()) return; inventory=result; loading=false; render(); simulation.inventory(result); if(pendingSimulationState!=null){simulation.restore(pendingSimulationState); pendingSimulationState=null;} if(pendingPanel!=null){String panel=pendingPanel; pendingPanel=null; simulation.global(panel);}}); } catch(RuntimeException ignored){ handler.post(()->{if(request==generation&&!isDestroyed()){loading=false;empty.setText(R.string.load_error);empty.setVisibility(View.VISIBLE);}}); } }); }
    /**
     * Defers while a load runs, keeping only the most recent panel. The load's result callback
     * opens that panel once inventory is set.
     */
    @Override protected void onPanel(String panel){ if(loading||simulation==null) pendingPanel=panel; else simulation.global(panel); }
    /**
     * Pauses the simulation before super; onResume resumes it.
     */
    @Override protected void onStop(){ if(simulation!=null) simulation.pause(); super.onStop(); }
    /**
     * Keeps apps that pass settings.showCategory, then applies the query, sort order, days_on_up
     * (default 1) and the current time. The empty text shows only when no group remains. It reads
     * loading or no apps depending on the loading flag. For example, if every app is hidden by
     * category, there are 0 groups and the text is visible.
     */
    private void render(){ if(adapter==null) return; List<InstalledApp> categorized=new ArrayList<>(); for(InstalledApp app:inventory) if(settings.showCategory(app)) categorized.add(app); adapter.submit(AppListQuery.apply(categorized,query,true,settings.sortOrder(),settings.number("days_on_up",1),System.currentTimeMillis())); empty.setText(loading?R.string.loading_inventory:R.string.no_apps); empty.setVisibility(adapter.getGroupCount()==0?View.VISIBLE:View.GONE); }
    private void showAppDetails(InstalledApp app){ openMenuScreen("info",app.packageName,null); }
    /**
     * A missing handler or a refused launch becomes a short toast instead of a crash.
     */
    private void openIntent(android.content.Intent intent){ try{startActivity(intent);} catch(ActivityNotFoundException|SecurityException error){Toast.makeText(this,R.string.app_unavailable,Toast.LENGTH_SHORT).show();} }
    /**
     * Unwinds in this order: the drawer, then the search bar, then expanded groups, all of which
     * collapse in one press. Only when nothing was open does it exit, asking first unless
     * confirm_exit is false (default true).
     */
    @Override protected void handleBack(){ if(drawer.isDrawerOpen(androidx.core.view.GravityCompat.START)) drawer.closeDrawers(); else if(searchContainer.getChildCount()>0) onSearch(); else { boolean collapsed=false; for(int i=0;i<adapter.getGroupCount();i++) if(list.isGroupExpanded(i)){list.collapseGroup(i); collapsed=true;} if(!collapsed){ if(settings.bool("confirm_exit",true)) LpDialog.confirm(this,"LP","Exit Lucky Patcher?",this::finish); else finish(); } } }
    /**
     * If the first load has not yet restored the saved simulation state, that bundle is copied
     * through so it is not lost. Otherwise the simulation writes its current state. query and
     * search visibility are read back in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState){ if(pendingSimulationState!=null) outState.putAll(pendingSimulationState); else simulation.save(outState); outState.putString("query",query); outState.putBoolean("search_visible",searchContainer.getChildCount()>0); super.onSaveInstanceState(outState); }
    /**
     * Bumping generation makes any posted result fail its request check. shutdownNow interrupts
     * the worker, which then skips posting, and clearing the handler drops callbacks that are
     * already queued.
     */
    @Override protected void onDestroy(){ generation++; worker.shutdownNow(); handler.removeCallbacksAndMessages(null); if(simulation!=null) simulation.close(); if(adapter!=null) adapter.close(); super.onDestroy(); }
}
