/*
 * Screen for visitors who are not logged in. It sets up a navigation drawer with a toolbar toggle,
 * a button that opens the gifts web page in a browser, buttons to the login and registration
 * screens, and three buttons that open the portal site and two social pages. Each intent is built
 * once in onCreate and reused by its click listener. Every time the screen resumes, it reports a
 * screen view through the application's shared analytics tracker.
 */
package org.obnotix.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UnlogginedGiftsActivity extends AppCompatActivity {

    /**
     * Built once in onCreate and started by the click listeners; giftsPageIntent views a web page,
     * while au and registration_i start the login and registration screens of this app.
     */
    Intent au, registration_i, giftsPageIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unloggined_gifts);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer, with the two strings as
        // accessibility descriptions for opening and closing.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Brings the toolbar icon in line with the drawer's current state once the listener is
        // attached.
        toggle.syncState();

        giftsPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.portal.example/gifts"));

        findViewById(R.id.go_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(giftsPageIntent);
            }
        });

        au = new Intent(this, MainActivity.class);
        registration_i = new Intent(this, RegistrationActivity.class);

        findViewById(R.id.au).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(au);
            }
        });

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(registration_i);
            }
        });

        // Held in final locals so the anonymous listeners below can capture them.
        final Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/"));
        final Intent vk = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/portalpage"));
        final Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/portalpage"));

        findViewById(R.id.web).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(web);
            }
        });

        findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(vk);
            }
        });

        findViewById(R.id.fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(fb);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getApplication is cast to ObnotixApp to reach its single, lazily made tracker. onResume
        // runs on every return to the screen, so each return counts as a view.
        ObnotixApp application = (ObnotixApp) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        // The name is the prefix "Image~" plus the class name, set before send so the hit carries
        // it.
        mTracker.setScreenName("Image~" + "UnlogginedGiftsActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
