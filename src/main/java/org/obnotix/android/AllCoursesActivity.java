/*
 * Lists the courses the server reports as active for the logged-in user, and lets the user open an
 * available course's questions or read its description. onCreate reads the stored user id, shows a
 * progress dialog and sends two Volley GET requests through the shared queue. sendJsonRequest
 * feeds parceJsonResponce, which builds the course list and its adapter and then closes the
 * dialog. sendInfoJsonRequest feeds parceInfoJsonResponce, which fills the drawer header with the
 * user's name, city and points. The profile request is sent again whenever the drawer opens or the
 * screen resumes, so the header follows point changes made on other screens.
 */
package org.obnotix.android;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.obnotix.android.adapters.CoursesAdapter;
import org.obnotix.android.utils.Singleton;
import org.obnotix.android.utils.info.CourseInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllCoursesActivity extends AppCompatActivity {
    private static final String TAG = AllCoursesActivity.class.getSimpleName();
    /**
     * Kept so the anonymous info-click listener can build a dialog. Inside that listener, `this`
     * refers to the listener and not to the activity.
     */
    Context context = this;
    RecyclerView list;
    /**
     * Replaced on every course response that gets past the null and empty check. The click
     * listeners index into it by adapter position, so it must be the same list that was handed to
     * the current adapter.
     */
    ArrayList<CourseInfo> data;
    RequestQueue queue;
    SharedPreferences preferences;
    /**
     * Read once in onCreate. It is an empty string when no user id is stored, and it is still
     * appended to both request URLs as is.
     */
    String user_id;
    TextView nameView;
    TextView pointsView;
    TextView cityView;
    Intent mainIntent;
    Intent myCoursesIntent;
    Intent giftsIntent;
    Intent profileIntent;
    /**
     * Shown in onCreate and closed only by the course-request paths: a request failure, a server
     * error reply, or a successfully bound list.
     */
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_courses);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Subclassed so that each opening of the drawer re-requests the profile, and the header
        // shows current values.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                sendInfoJsonRequest();
            }
        };
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        nameView = findViewById(R.id.user_name);
        pointsView = findViewById(R.id.user_points);
        cityView = findViewById(R.id.user_city);
        list = findViewById(R.id.all_courses_list);
        list.setLayoutManager(new LinearLayoutManager(this));

        // The login state lives under "LOGIN_PREF". The exit button below clears the same
        // "USER_ID" key and the "IS_LOGINED" flag.
        preferences = getSharedPreferences("LOGIN_PREF", MODE_PRIVATE);
        user_id = preferences.getString("USER_ID", "");

        data = new ArrayList<>();

        // All requests share one queue from Singleton instead of creating a queue per screen.
        queue = Singleton.getInstance().getRequestQueue();

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Подождите, данные загружаются");
        pDialog.show();

        // Must come after user_id and queue are set, because the URL is built from the former and
        // the request is added to the latter.
        sendJsonRequest();

        myCoursesIntent = new Intent(AllCoursesActivity.this, MyCoursesActivity.class);
        mainIntent = new Intent(AllCoursesActivity.this, MainActivity.class);
        giftsIntent = new Intent(AllCoursesActivity.this, LogginedGiftsActivity.class);
        profileIntent = new Intent(AllCoursesActivity.this, ProfileActivity.class);

        findViewById(R.id.my_courses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(myCoursesIntent);
            }
        });
        findViewById(R.id.gifts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(giftsIntent);
            }
        });
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out marks the user as not logged in and blanks the stored id before the
                // main screen opens. apply() writes the change asynchronously.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("IS_LOGINED", false);
                editor.putString("USER_ID", "");
                editor.apply();
                startActivity(mainIntent);
            }
        });
        findViewById(R.id.profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(profileIntent);
            }
        });

        // These intents use ACTION_VIEW, so each link opens in whatever app handles that URI.
        final Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://courses.example/"));
        final Intent vk = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/courses_example"));
        final Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/courses_example"));

        findViewById(R.id.web).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(web);
            }
        });
        findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(vk);
            }
        });
        findViewById(R.id.fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(fb);
            }
        });

        // Fills the drawer header on first display. onResume runs after onCreate and sends the
        // same request as well.
        sendInfoJsonRequest();
    }

    public void sendJsonRequest(){
        // The device's ANDROID_ID string is sent as DEVICE_ID next to the stored user id. Both
        // values are appended directly to the query string.
        final String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://app.courses.example/api/courses.php?mode=active_courses&USER_ID=" + user_id + "&DEVICE_ID=" + android_id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "https://app.courses.example/api/courses.php?mode=active_courses&USER_ID=" + user_id + "&DEVICE_ID=" + android_id);
                parceJsonResponce(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure closes the progress dialog and shows a short toast, so
                // the user is not left waiting.
                pDialog.dismiss();
                Toast.makeText(AllCoursesActivity.this, "Ошибка. Не удалось связаться с сервером", Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }

    public void parceJsonResponce(JSONObject responce){
        // A null response or an object with no keys is ignored.
        if (responce != null && responce.length() != 0){
            try {
                // A new list is built for each response, so a repeated response replaces the
                // courses instead of appending duplicates.
                data = new ArrayList<>();
                // a "status" field in this response means the server reported an error
                if (responce.has("status")){
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                    errorDialog.setMessage(responce.getString("message"))
                            .setTitle("Ошибка")
                            .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    pDialog.dismiss();
                    errorDialog.show();

                } else {
                    // Each element of "courses" becomes one CourseInfo. If any required key is
                    // missing, getString or getInt throws JSONException, the catch below logs it,
                    // and no adapter is set.
                    JSONArray array = responce.getJSONArray("courses");
                    CourseInfo current_info;
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject current_object = array.getJSONObject(i);
                        current_info = new CourseInfo();
                        current_info.name = current_object.getString("name");
                        current_info.description = current_object.getString("description");
                        current_info.id = current_object.getInt("id");
                        current_info.questions_count = current_object.getInt("questions_count");
                        // The flag is read from the server's "is_avaivable" key. Only the value 1
                        // lets a row open, as checked in the click listener.
                        current_info.is_available = current_object.getInt("is_avaivable");
                        // Every course in this list gets place 0.
                        current_info.place = 0;
                        data.add(current_info);
                    }
                    CoursesAdapter adapter = new CoursesAdapter(this, data, 0);
                    // One intent is shared by all row clicks. Its extras are overwritten on each
                    // click, so it always carries the id and name of the course tapped last.
                    final Intent intent = new Intent(AllCoursesActivity.this, QuestionsActivity.class);
                    CoursesAdapter.ClickListener listener = new CoursesAdapter.ClickListener() {
                        @Override
                        public void itemClicked(View view, int position) {
                            // Only courses whose flag is exactly 1 open QuestionsActivity. A tap
                            // on a row with 0 or any other value does nothing.
                            if (data.get(position).is_available == 1){
                                intent.putExtra("exam_id", data.get(position).id);
                                intent.putExtra("exam_name", data.get(position).name);
                                startActivity(intent);
                            }
                        }
                    };
                    CoursesAdapter.InfoClickListener infoClickListener = new CoursesAdapter.InfoClickListener() {
                        @Override
                        public void itemClicked(View view, int position) {
                            // A course with an empty description shows no dialog when its info
                            // control is tapped.
                            if (!data.get(position).description.equals("")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Описание")
                                        .setMessage(data.get(position).description)
                                        .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.show();
                            }
                        }
                    };
                    adapter.setInfoClickListener(infoClickListener);
                    adapter.setClickListener(listener);
                    list.setAdapter(adapter);
                    // The dialog closes only after the adapter is bound, so the wait message
                    // covers the whole parse.
                    pDialog.dismiss();
                }
            } catch (JSONException e) {
                // A parse error is only printed to the log. The user gets no message here.
                e.printStackTrace();
            }
        }
    }

    public void sendInfoJsonRequest(){
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://app.courses.example/api/profile.php?mode=get_info&USER_ID=" + user_id + "&DEVICE_ID=" + android_id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                parceInfoJsonResponce(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        queue.add(request);
    }

    public void parceInfoJsonResponce(JSONObject responce){
        // As in the course parser, a null or empty object leaves the header unchanged.
        if (responce != null && responce.length() != 0){
            try {
                // Success here is the string "200" in "status". Any other status value shows the
                // server's "message" in a dialog. A missing "status" key throws and is only
                // logged.
                if (responce.getString("status").equals("200")) {
                    JSONObject user = responce.getJSONObject("user");
                    nameView.setText(user.getString("first_name") + " " + user.getString("last_name"));
                    cityView.setText(user.getString("city"));
                    // Shows the remaining scores, then the mark in parentheses. For example,
                    // scores_left 120 and mark 5 give the text ending in "120 (5)".
                    pointsView.setText("Баллов: " + user.getInt("scores_left") + " (" + user.getInt("mark") + ")");
                } else {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                    errorDialog.setMessage(responce.getString("message"))
                            .setTitle("Ошибка")
                            .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    errorDialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-sent on every resume, so points spent on another screen appear when the user returns.
        sendInfoJsonRequest();
        ObnotixApp application = (ObnotixApp) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        // The screen name is reported to the analytics tracker with an "Image~" prefix, followed
        // by a screen-view hit.
        mTracker.setScreenName("Image~" + "AllCoursesActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
