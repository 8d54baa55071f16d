/*
 * Hands a coordinate to a turn-by-turn navigation app. A single google.navigation intent is built,
 * the PackageManager lists the activities that can handle it, and each one becomes an explicit
 * intent with its label and icon. Navigate starts a sole handler directly or offers the handlers
 * in a chooser dialog. CanNavigate only checks that at least one handler exists.
 */
package com.gardalio.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gardalio.webtic2.R;

import java.util.List;

public class NavigationTool {

	static final int defaultFlag=PackageManager.MATCH_DEFAULT_ONLY;
	
	/**
	 * %s formats each double with Double.toString, so the decimal separator is a dot whatever the
	 * locale, e.g. google.navigation:q=45.07,7.68.
	 */
	private static Intent[] getExplicitIntents(Context ctx,double latitude ,double longitude) {
		Intent[] knownIntents = {
			new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(String.format("google.navigation:q=%s,%s", latitude, longitude))),
		};
		return (knownIntents);
	}
	/**
	 * Two passes over the same intents: the first counts entries to size the array, the second
	 * fills it. An http intent adds only its first handler; any other scheme adds one entry per
	 * handler. With no PackageManager the result is null.
	 */
	private static intentInfo[] getExistingExplicitIntents(final Context ctx,double latitude,double longitude) {	
		final Intent[] knownIntents=getExplicitIntents(ctx, latitude, longitude);
		intentInfo[] ret=null;
		final PackageManager pm = ctx.getPackageManager();
		int nofexistingintents = 0;
	    List<ResolveInfo> rinfo;
		if (pm==null) return(ret);
		for (Intent intent : knownIntents) {
			if (intent.getScheme().equals("http") && pm.queryIntentActivities(intent, defaultFlag).size()>0) {
				nofexistingintents++;
			} else {
				nofexistingintents+=pm.queryIntentActivities(intent, defaultFlag).size();
			}
		}
			ret=new intentInfo[nofexistingintents];
			int i=0;
			for (Intent intent : knownIntents) { 
				rinfo = pm.queryIntentActivities(intent, defaultFlag);
				if (rinfo.size() > 0) {
					if (intent.getScheme().equals("http")) {
						ResolveInfo inf = rinfo.get(0);
						ret[i] = new intentInfo();
						// cloneFilter copies the intent's filter fields, and setClassName pins the
						// copy to this one activity so startActivity goes straight to it.
						ret[i].intent = intent.cloneFilter();
						ret[i].intent.setClassName(inf.activityInfo.packageName, inf.activityInfo.name );
						ret[i].name = inf.loadLabel(pm);
						ret[i].icona = inf.loadIcon(pm);
						i++;
					} else {
						for (ResolveInfo inf : rinfo) {
							ret[i] = new intentInfo();
							ret[i].intent = intent.cloneFilter();
							ret[i].intent.setClassName(inf.activityInfo.packageName, inf.activityInfo.name );
							ret[i].name = inf.loadLabel(pm);
							ret[i].icona = inf.loadIcon(pm);
							i++;
						}
					}
				}
			
			}
			return(ret);
	}
	
	@SuppressWarnings("deprecation")
	public static boolean CanNavigate(final Context ctx) {
		// The coordinates do not matter here; only whether some activity resolves the intent
		// counts.
		final Intent[] knownIntents=getExplicitIntents(ctx, 0, 0);
		final PackageManager pm = ctx.getPackageManager();
		if (pm==null) return(false);
			for (Intent intent : knownIntents) {
				if (pm.queryIntentActivities(intent, defaultFlag).size()>0) {
					return(true);
				}
			}
		return(false);
	}

	@SuppressWarnings("deprecation")
	public static void Navigate(final Context ctx, double latitude,double longitude) {
		final intentInfo[] intents=getExistingExplicitIntents(ctx, latitude,longitude);
		// With no handler, or no PackageManager, nothing happens.
		if (intents==null || intents.length==0) return;
		// A single handler is started directly. If that throws, control falls through and the same
		// entry is offered in the dialog.
		if (intents.length==1) {
			try {
				ctx.startActivity(intents[0].intent);
				return;
			} catch(Exception e1) {}
		}
		ListAdapter adapter = new ArrayAdapter<intentInfo>(ctx,R.layout.alert_customlist,android.R.id.text1,
				intents) {
			public View getView(final int position, View convertView,ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(R.layout.alert_customlist, null);
				TextView tv = (TextView) v.findViewById(R.id.alert_customtext);
				tv.setText(intents[position].name);
				// setCompoundDrawables draws nothing without bounds, so they are set to the icon's
				// intrinsic size first.
				intents[position].icona
						.setBounds(
								0,
								0,
								intents[position].icona.getIntrinsicWidth(),
								intents[position].icona.getIntrinsicHeight());
				tv.setCompoundDrawables(intents[position].icona, null, null,null);
				return v;
			}
		};
	    new AlertDialog.Builder(ctx)
		.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
						try {
							// which is the clicked row, the same index into intents that getView
							// used.
							ctx.startActivity(intents[which].intent);
							dialog.dismiss();
						} catch (Exception e) { e.printStackTrace(); }
						
			}
		})
		.setIcon(R.drawable.menu_gps)
		.setTitle(R.string.ScegliNavigatore)
		.show();
	}

	public static class intentInfo {
		public CharSequence name;
		public Intent intent;
		public Drawable icona;
	}
}
