/*
 * Shows the home screen as a set of tiles; each tile records a tab and sub-tab in the shared
 * MyStateManager and then starts MainActivity. The extras of the intent that launched this
 * activity are copied into each of those intents. Afterwards notification_user_id and tagcode are
 * removed from this activity's own intent, so only the first navigation carries them. When
 * Constants.HaveYorCode is set, onCreate also reads a barcode limit from Firebase Remote Config
 * into JitSDK. If the activity was launched with a notification_user_id extra, it then goes
 * straight to MainActivity on the content tab. onResume asks JitSDK for new notifications and
 * shows their count on the content tile's badge.
 */
package com.gardalio.webtic2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.justintag.jitsdk.CheckNotificationListener;
import com.justintag.jitsdk.JitSDK;

import java.util.ArrayList;

public class HomeActivity extends AppCompatActivity {

    public DataManager dataManager;

    private ActionBar actionBar;
    private MyStateManager stateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        invalidateOptionsMenu();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The light status bar flag gives dark status icons; it is set only from API 23 (M), where
        // the flag exists, and only when the primary colour is white or Constants.ActionBarLight
        // is on.
        if ((getResources().getColor(R.color.colorPrimary) == getResources().getColor(R.color.white_color) || Constants.ActionBarLight) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = this.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        if (Constants.DEBUG && getIntent().getExtras()!=null) {
            if (Constants.DEBUG) Log.d("HomeActivity", "ARGUMENTS: " + getIntent().getExtras());
        }

        // Both casts require the application object to be a DataManager; stateManager is the
        // shared instance that every tile writes its tab choice to before starting MainActivity.
        dataManager = ((DataManager) getApplication());
        stateManager=((DataManager) getApplicationContext()).getStateManager();

        // Setup action bar
        actionBar = getSupportActionBar();
        // The bar is fully configured and then hidden at the end of this block, so the home screen
        // shows no action bar.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_logocinema);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#11476d")));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setElevation(0);
        actionBar.hide();

        // Film di oggi
        TextView textView = (TextView) findViewById(R.id.cihome_filmoggi_txt);
        // The label is replaced, with line breaks turned into spaces, only when the layout text is
        // not the Film string; if it already reads Film it is kept.
        if (!textView.getText().toString().equals(getString(R.string.Film))) {
            textView.setText(getString(R.string.FilmDiOggi).replace("\n"," "));
        }
        LinearLayout tile = (LinearLayout) findViewById(R.id.cihome_filmoggi);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 0, sub-tab 0 here, while the next tile uses tab 0, sub-tab 1, so these two
                // tiles differ only in the sub-tab.
                stateManager.setHomeTab(0);
                stateManager.setHomeSubTab(0);

                Intent intent = new Intent(HomeActivity.this, MainActivity.class);

                // The launch extras go to MainActivity with the new intent; removing the two keys
                // afterwards means a second tap no longer forwards them, while any other extras
                // are still forwarded each time.
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());

                    getIntent().removeExtra("notification_user_id");
                    getIntent().removeExtra("tagcode");
                }

                startActivity(intent);
            }
        });

        // Tutti i film
        textView = (TextView) findViewById(R.id.cihome_tuttifilm_txt);
        textView.setText(getString(R.string.FilmsAZ).replace("\n"," "));
        tile = (LinearLayout) findViewById(R.id.cihome_tuttifilm);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateManager.setHomeTab(0);
                stateManager.setHomeSubTab(1);

                Intent intent = new Intent(HomeActivity.this, MainActivity.class);

                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());

                    getIntent().removeExtra("notification_user_id");
                    getIntent().removeExtra("tagcode");
                }

                startActivity(intent);
            }
        });

        // Contenuti
        textView = (TextView) findViewById(R.id.cihome_contenuti_txt);
        textView.setText(getString(R.string.HomeTag).replace("\n"," "));
        tile = (LinearLayout) findViewById(R.id.cihome_contenuti);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 5 when Constants.HavePromo is set, tab 4 otherwise, both with sub-tab -1.
                // The same choice is repeated for the mycode tile and for a notification launch,
                // so changing this tab index means changing all three.
                if (Constants.HavePromo) {
                    stateManager.setHomeTab(5);
                    stateManager.setHomeSubTab(-1);
                } else {
                    stateManager.setHomeTab(4);
                    stateManager.setHomeSubTab(-1);
                }

                Intent intent = new Intent(HomeActivity.this, MainActivity.class);

                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());

                    getIntent().removeExtra("notification_user_id");
                    getIntent().removeExtra("tagcode");
                }

                // Only this tile sets fromYorcodeToContenuti, which is what sets it apart from the
                // mycode tile that opens the same tab.
                intent.putExtra("fromYorcodeToContenuti", true);

                startActivity(intent);
            }
        });

        // My Webtic / Preferiti
        textView = (TextView) findViewById(R.id.cihome_preferiti_txt);
        // The preferiti tile's target depends on its layout label. If the label reads MyWebtic,
        // the tile keeps it and opens tab 2, sub-tab 0. Otherwise it is relabelled with the
        // Preferiti string and opens tab 1, sub-tab 0.
        if (textView.getText().toString().equals(getString(R.string.MyWebtic))) {
            tile = (LinearLayout) findViewById(R.id.cihome_preferiti);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stateManager.setHomeTab(2);
                    stateManager.setHomeSubTab(0);

                    Intent intent = new Intent(HomeActivity.this, MainActivity.class);

                    if (getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());

                        getIntent().removeExtra("notification_user_id");
                        getIntent().removeExtra("tagcode");
                    }

                    startActivity(intent);
                }
            });
        } else {
            textView.setText(getString(R.string.Preferiti).replace("\n"," "));
            tile = (LinearLayout) findViewById(R.id.cihome_preferiti);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stateManager.setHomeTab(1);
                    stateManager.setHomeSubTab(0);

                    Intent intent = new Intent(HomeActivity.this, MainActivity.class);

                    if (getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());

                        getIntent().removeExtra("notification_user_id");
                        getIntent().removeExtra("tagcode");
                    }

                    startActivity(intent);
                }
            });
        }

        // Cinema
        textView = (TextView) findViewById(R.id.cihome_cinema_txt);
        textView.setText(getString(R.string.ScegliCinema2).replace("\n"," "));
        tile = (LinearLayout) findViewById(R.id.cihome_cinema);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 1, sub-tab 1; the Preferiti variant above uses tab 1, sub-tab 0.
                stateManager.setHomeTab(1);
                stateManager.setHomeSubTab(1);

                Intent intent = new Intent(HomeActivity.this, MainActivity.class);

                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());

                    getIntent().removeExtra("notification_user_id");
                    getIntent().removeExtra("tagcode");
                }

                startActivity(intent);
            }
        });

        // I Miei Tickets
        textView = (TextView) findViewById(R.id.cihome_tickets_txt);
        textView.setText(getString(R.string.MyTickets).replace("\n"," "));
        tile = (LinearLayout) findViewById(R.id.cihome_tickets);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tickets use tab 3 with sub-tab -1, the same "no sub-tab" value as the
                // content-tab tiles.
                stateManager.setHomeTab(3);
                stateManager.setHomeSubTab(-1);

                Intent intent = new Intent(HomeActivity.this, MainActivity.class);

                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());

                    getIntent().removeExtra("notification_user_id");
                    getIntent().removeExtra("tagcode");
                }

                startActivity(intent);
            }
        });

        // Il mio codice
        tile = (LinearLayout) findViewById(R.id.cihome_mycode);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constants.HavePromo) {
                    stateManager.setHomeTab(5);
                    stateManager.setHomeSubTab(-1);
                } else {
                    stateManager.setHomeTab(4);
                    stateManager.setHomeSubTab(-1);
                }

                Intent intent = new Intent(HomeActivity.this, MainActivity.class);

                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());

                    getIntent().removeExtra("notification_user_id");
                    getIntent().removeExtra("tagcode");
                }

                startActivity(intent);
            }
        });

        if (Constants.HaveYorCode) {
            final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            // A cache expiration of 0 seconds makes every launch fetch from the server instead of
            // reusing cached values.
            mFirebaseRemoteConfig.fetch(0L)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                // After config data is successfully fetched, it must be activated before newly fetched
                                // values are returned.
                                mFirebaseRemoteConfig.activateFetched();

                                try {
                                    // The value is parsed as a decimal int, so "50" sets the
                                    // JitSDK barcode limit to 50. An empty string leaves the limit
                                    // unchanged, and a non-numeric value throws inside the try and
                                    // is ignored.
                                    String str = mFirebaseRemoteConfig.getString("yorcode_limit_barcode");
                                    if (str != null && !str.isEmpty()) {
                                        JitSDK.getInstance(HomeActivity.this).setBarcodeLimit(Integer.parseInt(str));
                                    }
                                    if (Constants.DEBUG) Log.d("HomeActivity", "LIMIT BARCODE: "+str);

                                } catch (Exception e) {
                                }
                            }
                        }
                    });

            // This runs only when HaveYorCode is set. When the launch intent has a
            // notification_user_id extra, MainActivity is started at once on the content tab with
            // all extras, and the two keys are then removed so a later tile tap does not forward
            // them again.
            if (getIntent().getExtras() != null) {

                if (getIntent().getExtras().getString("notification_user_id") != null) {
                    if (Constants.HavePromo) {
                        stateManager.setHomeTab(5);
                        stateManager.setHomeSubTab(-1);
                    } else {
                        stateManager.setHomeTab(4);
                        stateManager.setHomeSubTab(-1);
                    }

                    Intent intent = new Intent(HomeActivity.this, MainActivity.class);

                    if (getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());

                        getIntent().removeExtra("notification_user_id");
                        getIntent().removeExtra("tagcode");
                    }

                    startActivity(intent);
                }

            }
        }

    }

    /**
     * Back asks for confirmation instead of leaving directly. The Si answer is on the negative
     * button and finishes the activity, while No is on the neutral button and only closes the
     * dialog. setCancelable(false) stops the dialog from being dismissed by back or by a tap
     * outside it.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.ConfermaUscita))
                .setCancelable(false)
                .setTitle(getString(R.string.Uscita))
                .setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                })
                .setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Constants.DEBUG && getIntent().getExtras()!=null) {
            if (Constants.DEBUG) Log.d("HomeActivity", "ARGUMENTS onResume: " + getIntent().getExtras());
        }

        // Runs on every resume, so the badge is refreshed each time the user returns to this
        // screen.
        if (Constants.HaveYorCode) {
            // check notification
            JitSDK.getInstance(this).CheckNewNotification(new CheckNotificationListener() {
                @Override
                public void OnSuccess(final ArrayList<Double> arrayList) {
                    if (Constants.DEBUG)
                        Log.d("HomeActivity", "checkNotification NEW SHOWN: " + arrayList.toString());

                    // The listener's calling thread is not controlled here, so the view changes
                    // are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // badge
                            RelativeLayout badge = (RelativeLayout) findViewById(R.id.cihome_contenuti_badgeview);
                            TextView text = (TextView) findViewById(R.id.cihome_contenuti_badgeview_txt);

                            // For example, three entries show the badge with "3", and an empty
                            // list hides it. The "" + prefix turns the int into a String, so
                            // setText does not treat it as a string resource id.
                            if (arrayList.size() > 0) {
                                badge.setVisibility(View.VISIBLE);
                                text.setText("" + arrayList.size());
                            } else {
                                badge.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        }

    }
}
