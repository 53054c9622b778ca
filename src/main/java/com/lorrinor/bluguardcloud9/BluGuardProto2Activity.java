/*
 * Hosts the main screen as a three-tab container whose system, lighting and status tabs each run
 * their own activity under an inflated indicator view. Once the tabs exist, init binds the
 * ToolBar, which then receives tab-change callbacks. A ScreenOffReceiver for screen on and off
 * broadcasts is registered in onCreate and unregistered in onDestroy, where the shared
 * BluguardProtocol connection is also closed if it is open.
 */
package com.lorrinor.bluguardcloud9;

import android.app.TabActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import com.lorrinor.bluguardcloud9.controls.ToolBar;
import com.lorrinor.bluguardcloud9.core.BluguardProtocol;

public class BluGuardProto2Activity extends TabActivity {
	
	private BluguardProtocol bluguard;
	private ToolBar toolbar;
	/**
	 * Created with this activity as its argument; its registration spans onCreate to onDestroy.
	 */
	ScreenOffReceiver mReceiver = new ScreenOffReceiver(this);
	
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
                
        setContentView(R.layout.activity_main);

        final TabHost tabHost = getTabHost();
        
        //System Tab
        Intent systemIntent = new Intent()
        .setClass(this, SystemActivity.class);
 
        View systemView = LayoutInflater.from(this).inflate(R.layout.tab_view_system, null);
 
        tabHost.addTab(tabHost
        .newTabSpec("system")
        .setIndicator(systemView)
        .setContent(systemIntent));
        
    	//Lighting Control Tab
        Intent lightingIntent = new Intent()
        .setClass(this, LightingControlActivity.class);
 
        View lightingView = LayoutInflater.from(this).inflate(R.layout.tab_view_lighting, null);
 
        tabHost.addTab(tabHost
        .newTabSpec("light")
        .setIndicator(lightingView)
        .setContent(lightingIntent));         
        
        //Status Tab
        Intent statusIntent = new Intent()
        .setClass(this, StatusActivity.class);
 
        View statusView = LayoutInflater.from(this).inflate(R.layout.tab_view_status, null);
 
        tabHost.addTab(tabHost
        .newTabSpec("status")
        .setIndicator(statusView)
        .setContent(statusIntent));
        
        // Starts on the system tab, the first one added.
        tabHost.setCurrentTab(0);

        // Must run before the listener is set below, otherwise toolbar would still be null.
        init();

        // The ToolBar itself acts as the tab-change listener, so it is notified whenever the user
        // switches tabs.
        tabHost.setOnTabChangedListener(toolbar);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
    } 

    private void init(){
        toolbar = (ToolBar)findViewById(R.id.toolbar);
        toolbar.parentActivity = this;
    }
    
    @Override
    protected void onDestroy() {       
        bluguard = BluguardProtocol.getInstance();
		// Disconnects only an open connection on the shared protocol instance.
		if(bluguard.isConnected()){
			bluguard.disconnect();
		}
		// Matches the registerReceiver call in onCreate; leaving it registered would leak the
		// receiver past this activity.
		unregisterReceiver(mReceiver);
        super.onDestroy();        
    }
    
    public void showTabs () {
        this.getTabWidget().setVisibility(View.VISIBLE);
    }
    
    /**
     * GONE, unlike INVISIBLE, also frees the space the tab bar occupied.
     */
    public void hideTabs () {
        this.getTabWidget().setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // Runs whenever the activity leaves the foreground, before the superclass pause.
        toolbar.disconnect();
        super.onPause();
    }
}
