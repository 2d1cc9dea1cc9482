/*
 * Shows the signed-in user's gifts screen, with a side drawer that holds the user's name, city and
 * points, plus navigation and logout. The user's data comes from a GET request to the profile API,
 * sent through the shared Volley queue. The request uses the stored USER_ID and the device's
 * ANDROID_ID. It runs once in onCreate and again each time the drawer opens. parceInfoJsonResponce
 * fills the three text views on a "200" status and shows the server's message in a dialog
 * otherwise. onResume reports a screen view to the analytics tracker.
 */
package org.obnotix.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.obnotix.android.utils.Singleton;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is assigned in onCreate, so the listeners and sendInfoJsonRequest depend on onCreate
 * having run first.
 */
public class LogginedGiftsActivity extends AppCompatActivity {

    Intent myCoursesIntent;
    Intent allCoursesIntent;
    Intent mainIntent, profileIntent;
    Intent giftsPageIntent;

    TextView pointsView, cityView, nameView;
    RequestQueue queue;
    SharedPreferences preferences;
    String user_id;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loggined_gifts);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Overriding onDrawerOpened refetches the profile each time the drawer opens, so the name,
        // city and points shown in it reflect the server's current values rather than those from
        // the first load.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            @Override
            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);
                sendInfoJsonRequest();
            }
        };
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state once the listener is attached.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        giftsPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.portal.example/gifts"));

        findViewById(R.id.go_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(giftsPageIntent);
            }
        });

        nameView = findViewById(R.id.user_name);
        pointsView = findViewById(R.id.user_points);
        cityView = findViewById(R.id.user_city);

        // The queue comes from the shared Singleton rather than a new one per activity. USER_ID
        // falls back to an empty string when nothing is stored, and the request then sends an
        // empty USER_ID parameter.
        queue = Singleton.getInstance().getRequestQueue();
        preferences = getSharedPreferences("LOGIN_PREF", MODE_PRIVATE);
        user_id = preferences.getString("USER_ID", "");

        myCoursesIntent = new Intent(this,MyCoursesActivity.class);
        mainIntent = new Intent(this, MainActivity.class);
        allCoursesIntent = new Intent(this,AllCoursesActivity.class);
        profileIntent = new Intent(this,ProfileActivity.class);

        findViewById(R.id.my_courses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(myCoursesIntent);

            }
        });

        findViewById(R.id.all_courses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(allCoursesIntent);

            }
        });

        // Logout writes the same LOGIN_PREF keys that MainActivity reads. With IS_LOGINED set to
        // false, MainActivity's onCreate no longer forwards to AllCoursesActivity, so the user
        // stays on the login form.
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("IS_LOGINED", false);
                editor.putString("USER_ID", "");
                editor.putString("CITY", "");
                editor.putString("BALANCE","");
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so MainActivity already sees the cleared flag when it starts.
                editor.apply();
                startActivity(mainIntent);
            }
        });

        findViewById(R.id.profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(profileIntent);
            }
        });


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

        // This first load fills the drawer's views before the user ever opens it.
        sendInfoJsonRequest();
    }

    /**
     * Builds the query by plain concatenation of user_id and ANDROID_ID, then enqueues it. The
     * listener hands the JSON to parceInfoJsonResponce on the main thread. The error listener does
     * nothing, so after a network failure the views keep whatever text they had.
     */
    public void sendInfoJsonRequest(){

        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        JsonObjectRequest request = new JsonObjectRequest
                (Request.Method.GET, "https://app.portal.example/api/profile.php?mode=get_info&USER_ID=" + user_id + "&DEVICE_ID=" + android_id,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                parceInfoJsonResponce(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
        queue.add(request);

    }

    /**
     * A null or empty object is ignored. Status is compared as a string, so "200" matches. For
     * example, user {first_name "Ann", last_name "Lee", city "X", scores_left 5, mark 7} yields
     * the name "Ann Lee", the city "X" and a points line ending in "5 (7)".
     */
    public void parceInfoJsonResponce(JSONObject responce){
        if(responce != null && responce.length() != 0){
            try {
                if(responce.getString("status").equals("200")){
                    JSONObject user = responce.getJSONObject("user");
                    nameView.setText(user.getString("first_name") + " " + user.getString("last_name"));
                    cityView.setText(user.getString("city"));
                    // getInt throws if scores_left or mark is missing or not numeric. The catch
                    // below then stops the update, leaving name and city already set.
                    pointsView.setText("Баллов: " + user.getInt("scores_left")+ " (" + user.getInt("mark") + ")");

                }else{
                    // Any status other than "200" shows the server's "message" field in a dialog
                    // whose only button closes it. The views are left unchanged.
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                    errorDialog.setMessage(responce.getString("message"))
                            .setTitle("Ошибка")
                            .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                }
                            });
                    errorDialog.show();


                }

            } catch (JSONException e) {
                // A missing key (status, user, message or a user field) lands here and is only
                // printed, with no message to the user.
                e.printStackTrace();
            }


        }
    }



    /**
     * Runs on every return to the foreground, not only the first start, so each visit counts as a
     * separate screen view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ObnotixApp application = (ObnotixApp) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Image~" + "GiftsActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
