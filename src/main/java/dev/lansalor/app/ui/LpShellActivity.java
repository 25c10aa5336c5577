/*
 * Provides the shared navigation shell that concrete screens extend. onCreate builds a toolbar
 * with a menu, a drawer whose rows come from LABELS, and four shortcut buttons, and subclasses
 * then inflate their own views into content. Every navigation entry goes through a small set of
 * overridable hooks (onPanel, onSearch, onRefresh, openSettings, handleBack). By default most of
 * these start another activity with transitions turned off, and most of those launches copy the
 * qa_keep_awake extra forward from the current intent. Back presses go through one androidx
 * callback that closes the drawer first and otherwise calls handleBack, which finishes the
 * activity by default.
 */
package dev.lansalor.app.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import dev.lansalor.app.R;
import dev.lansalor.app.settings.AppSettings;

/**
 * Abstract base class that subclasses fill through content and the hooks below. The deprecation
 * suppression covers overridePendingTransition, which each launch here calls with 0,0 so screens
 * switch without animation.
 */
@SuppressWarnings("deprecation")
public abstract class LpShellActivity extends BaseActivity {
    /**
     * Drawer rows in display order. A 0 entry is a divider row: the adapter draws a separator for
     * it and reports it as disabled, and the click listener skips it. Positions 0 to 3 must stay
     * the four panel entries, because getView takes their icons from ICONS at the same index.
     */
    private static final int[] LABELS = {R.string.lp_toolbar_switchers, R.string.lp_toolbar_system_utils, R.string.lp_toolbar_backups, R.string.lp_toolbar_rebuild, 0, R.string.lp_settings, 0, R.string.lp_menu_download_custom_patches, R.string.lp_update_lp, 0, R.string.lp_context_menu_settings_show_last_added_custom_patches, R.string.lp_toolbar_refresh_apps, 0, R.string.lp_share_lucky_patcher, R.string.lp_import_settings, R.string.lp_export_settings, R.string.lp_help, R.string.lp_aboutmenu, 0, R.string.extras_title};
    /**
     * Icons for LABELS positions 0 to 3 only, indexed by position. Every other labelled row gets
     * the settings, help or info icon in getView.
     */
    private static final int[] ICONS={R.drawable.lp_outline_toggle_on_white_24,R.drawable.lp_outline_business_center_white_24,R.drawable.lp_outline_settings_backup_restore_white_24,R.drawable.lp_outline_extension_white_24};
    /**
     * drawer and content are set in onCreate for subclasses to use. settings is assigned before
     * the drawer adapter is attached, and that adapter reads it in getView. platformBack is kept
     * so that onDestroy can unregister the same callback instance that was registered on API 33
     * and above.
     */
    protected DrawerLayout drawer; protected FrameLayout content; protected AppSettings settings; private ActionBarDrawerToggle drawerToggle; private OnBackInvokedCallback platformBack;
    /**
     * The drawer click reads LABELS[position] directly, which holds only while the list has no
     * header rows. Labels not matched below open the "unavailable" dialog. applyTree runs before
     * subclasses inflate into content, so their views are not restyled by it. Drawer rows are
     * styled in getView instead. On API 33+ the platform back callback just forwards to the
     * androidx dispatcher, so both paths end in the same drawer-first handling.
     */
    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); settings=new AppSettings(this); setContentView(R.layout.lp_activity_main); drawer=findViewById(R.id.drawer_layout); content=findViewById(R.id.main_content); Toolbar toolbar=findViewById(R.id.toolbar_top); toolbar.setTitle("LP"); toolbar.setTitleTextColor(0xFFFFFFFF); toolbar.inflateMenu(R.menu.lp_toolbar_menu); toolbar.setOnMenuItemClickListener(item -> { if(item.getItemId()==R.id.action_search) onSearch(); else if(item.getItemId()==R.id.action_help) showHelp(); else if(item.getItemId()==R.id.action_info) showAbout(); return true; }); drawerToggle=new ActionBarDrawerToggle(this,drawer,toolbar,R.string.lp_navigation_drawer_open,R.string.lp_navigation_drawer_close); drawer.addDrawerListener(drawerToggle); drawerToggle.syncState(); ((ListView)findViewById(R.id.lst_menu_items)).setAdapter(new NavigationAdapter()); ((ListView)findViewById(R.id.lst_menu_items)).setDivider(null); ((ListView)findViewById(R.id.lst_menu_items)).setOnItemClickListener((parent,view,position,id) -> { int label=LABELS[position]; drawer.closeDrawers(); if(label==R.string.lp_settings) openSettings(); else if(label==R.string.lp_toolbar_refresh_apps) onRefresh(); else if(label==R.string.lp_help) showHelp(); else if(label==R.string.lp_aboutmenu) showAbout(); else if(label==R.string.extras_title) openExtras(null);
        else if(label==R.string.lp_import_settings||label==R.string.lp_export_settings) { Intent intent=new Intent(this,SettingsActivity.class).putExtra("action",label==R.string.lp_import_settings?"import":"export"); startActivity(intent); overridePendingTransition(0,0); }
        else if(label==R.string.lp_toolbar_switchers) onPanel("switchers");
        else if(label==R.string.lp_toolbar_system_utils) onPanel("tools");
        else if(label==R.string.lp_toolbar_backups) onPanel("backups");
        else if(label==R.string.lp_toolbar_rebuild) onPanel("rebuild");
        else if(label==R.string.lp_context_menu_settings_show_last_added_custom_patches) onPanel("latest");
        else if(label==R.string.lp_menu_download_custom_patches) onPanel("custom");
        else if(label==R.string.lp_update_lp) onPanel("updates");
        else if(label==R.string.lp_share_lucky_patcher) onPanel("share");
        else if(label!=0) unavailable(getString(label)); }); findViewById(R.id.button_switchers).setOnClickListener(this::toolbar_switchers_click); findViewById(R.id.button_toolbox).setOnClickListener(this::toolbar_system_utils_click); findViewById(R.id.button_backups).setOnClickListener(this::toolbar_backups_click); findViewById(R.id.button_rebuild).setOnClickListener(this::toolbar_rebuild_click); LpTypography.applyTree(findViewById(R.id.drawer_layout)); getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){ @Override public void handleOnBackPressed(){ if(drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawers(); else handleBack(); }}); if(Build.VERSION.SDK_INT>=33){ platformBack=()->getOnBackPressedDispatcher().onBackPressed(); getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,platformBack);} applyInsets(); }
    /**
     * Returns early when the current screen is already SettingsActivity, so the drawer cannot
     * stack a second copy. qa_keep_awake is forwarded and defaults to false when the current
     * intent lacks it.
     */
    protected void openSettings(){ if(this instanceof SettingsActivity) return; startActivity(new Intent(this,SettingsActivity.class).putExtra("qa_keep_awake",getIntent().getBooleanExtra("qa_keep_awake",false))); overridePendingTransition(0,0); }
    /**
     * Uses CLEAR_TOP, so activities above an existing MainActivity are removed, and asks
     * MainActivity to show search. MainActivity overrides this hook to toggle its own filter bar
     * instead.
     */
    protected void onSearch(){ Intent intent=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("search",true); startActivity(intent); overridePendingTransition(0,0); }
    /**
     * Empty hook reached from the drawer's refresh row; MainActivity overrides it to reload its
     * list.
     */
    protected void onRefresh(){}
    protected void onPreviewChanged(){}
    /**
     * Default panel route: launch MainActivity with the panel name. MainActivity overrides onPanel
     * to handle the panel in place, and it reads the same extra in onCreate and onNewIntent.
     */
    protected void onPanel(String panel){ startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("panel",panel).putExtra("qa_keep_awake",getIntent().getBooleanExtra("qa_keep_awake",false))); overridePendingTransition(0,0); }
    /**
     * Single launcher for MenuActivity screens. packageName and actionId may be null, as showHelp
     * and showAbout pass them, and are put in the intent as they are.
     */
    protected void openMenuScreen(String screen,String packageName,String actionId){ startActivity(new Intent(this,MenuActivity.class).putExtra("screen",screen).putExtra("package",packageName).putExtra("action",actionId).putExtra("qa_keep_awake",getIntent().getBooleanExtra("qa_keep_awake",false))); overridePendingTransition(0,0); }
    protected void showHelp(){ openMenuScreen("help",null,null); }
    /**
     * A null pkg, as the drawer passes, opens extras without a package.
     */
    protected void openExtras(String pkg){ startActivity(new Intent(this,ExtrasActivity.class).putExtra("package",pkg).putExtra("qa_keep_awake",getIntent().getBooleanExtra("qa_keep_awake",false))); overridePendingTransition(0,0); }
    protected void showAbout(){ openMenuScreen("about",null,null); }
    /**
     * Reached only for a nonzero drawer label that has no branch in the click listener. With the
     * current LABELS every labelled row has a branch. name is the row's label text, shown as the
     * dialog title.
     */
    protected void unavailable(String name){ LpDialog.message(this,name,"This feature is not available in this rebuild yet."); }
    /**
     * The four toolbar button handlers, bound in onCreate, route to the same panel names as the
     * first four drawer rows.
     */
    public void toolbar_switchers_click(View v){ onPanel("switchers"); }
    public void toolbar_system_utils_click(View v){ onPanel("tools"); }
    public void toolbar_backups_click(View v){ onPanel("backups"); }
    public void toolbar_rebuild_click(View v){ onPanel("rebuild"); }
    /**
     * Forwarded so the drawer toggle can refresh its state for the new configuration.
     */
    @Override public void onConfigurationChanged(Configuration c){ super.onConfigurationChanged(c); drawerToggle.onConfigurationChanged(c); }
    /**
     * Reached from the back callback only while the drawer is closed. Subclasses override it to
     * unwind their own state before finishing.
     */
    protected void handleBack(){ finish(); }
    /**
     * Unregisters before super so the platform dispatcher drops the lambda, which captures this
     * activity. The null check covers an onCreate that ended before registering.
     */
    @Override protected void onDestroy(){ if(Build.VERSION.SDK_INT>=33&&platformBack!=null) getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(platformBack); super.onDestroy(); }
    /**
     * One row per LABELS entry, with the position as its id. Divider entries inflate the separator
     * layout and are disabled, so they never reach the click listener. Labelled rows get the
     * settings text appearance, colour 0xFFA1C2F3 and bold Roboto through apply at weight 700,
     * plus an icon tinted with MULTIPLY. For example, position 2 takes ICONS[2], position 16
     * (help) takes the help icon, and position 10 (last added patches) falls through to the info
     * icon.
     */
    private final class NavigationAdapter extends BaseAdapter { @Override public int getCount(){return LABELS.length;} @Override public Integer getItem(int position){return LABELS[position];} @Override public long getItemId(int position){return position;} @Override public boolean isEnabled(int position){return LABELS[position]!=0;} @Override public View getView(int position,View convertView,ViewGroup parent){ int label=LABELS[position]; if(label==0) return getLayoutInflater().inflate(R.layout.lp_razdelitel,parent,false); View row=getLayoutInflater().inflate(R.layout.lp_icon_context_menu,parent,false); android.widget.TextView title=row.findViewById(R.id.conttext); title.setTextAppearance(BaseActivity.textAppearance(settings)); title.setText(getString(label)); title.setTextColor(0xFFA1C2F3); LpTypography.apply(title,700); ImageView icon=row.findViewById(R.id.imgIcon); int iconId; if(position<4) iconId=ICONS[position]; else if(label==R.string.lp_settings) iconId=R.drawable.lp_outline_settings_white_24; else if(label==R.string.lp_help) iconId=R.drawable.lp_outline_help_outline_white_24; else iconId=R.drawable.lp_outline_info_white_24; icon.setImageResource(iconId); icon.setColorFilter(0xFFA1C2F3,PorterDuff.Mode.MULTIPLY); return row; } } }
