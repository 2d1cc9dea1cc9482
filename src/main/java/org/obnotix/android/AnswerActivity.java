/*
 * Shows one question and its number, then mounts an answer form chosen from the launching intent's
 * extras. A non-empty "status" extra mounts a progress fragment. Otherwise the "type" extra picks
 * the fragment for textarea, text, checkbox or radio questions. Each form fragment gets the exam,
 * question and user ids as strings, and the two choice types also get the option labels. The
 * drawer header is filled from a profile request through the shared Volley queue, sent in onCreate
 * and whenever the drawer opens.
 */
package org.obnotix.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import org.obnotix.android.fragments.ChooseAnswerFragment;
import org.obnotix.android.fragments.InProgressFragment;
import org.obnotix.android.fragments.LongAnswerFragment;
import org.obnotix.android.fragments.SeveralAnswerFragment;
import org.obnotix.android.fragments.ShortAnswerFragment;
import org.obnotix.android.utils.Singleton;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerActivity extends AppCompatActivity {
    RequestQueue queue;
    TextView nameView;
    TextView pointsView;
    TextView cityView;
    SharedPreferences preferences;
    Intent mainIntent;
    Intent myCoursesIntent;
    Intent allCoursesIntent;
    Intent giftsIntent;
    Intent profileIntent;
    /**
     * Read from "LOGIN_PREF" in onCreate, before the first profile request builds its URL from it.
     */
    String user_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Subclassed so that each opening of the drawer refreshes the name, city and points shown
        // in the header.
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

        TextView questionView = findViewById(R.id.question);
        // The question text and its number ("p") both arrive as ready-made strings from the
        // launching screen.
        questionView.setText(getIntent().getStringExtra("question"));

        nameView = findViewById(R.id.user_name);
        pointsView = findViewById(R.id.user_points);
        cityView = findViewById(R.id.user_city);

        TextView questionNumberView = findViewById(R.id.q_number);
        questionNumberView.setText(getIntent().getStringExtra("p"));

        FragmentManager manager = getSupportFragmentManager();
        // One transaction is opened for whichever branch matches and is committed inside that
        // branch. If the type matches none of the four values, nothing is added and the answer
        // frame stays empty.
        FragmentTransaction transaction = manager.beginTransaction();

        preferences = getSharedPreferences("LOGIN_PREF", MODE_PRIVATE);
        user_id = preferences.getString("USER_ID", "");
        queue = Singleton.getInstance().getRequestQueue();

        // The exam id defaults to 1 when the extra is absent. Each question_id lookup below uses
        // the same default.
        int exam = getIntent().getIntExtra("exam_id", 1);

        // a non-empty status means the answer is already being processed
        if (!getIntent().getStringExtra("status").equals("")){
            transaction.add(R.id.answer_frame, new InProgressFragment());
            transaction.commit();
        }
        else if(getIntent().getStringExtra("type").equalsIgnoreCase("textarea")){
            LongAnswerFragment longAnswerFragment = new LongAnswerFragment();
            Bundle longBundle = new Bundle();
            // The ids are turned into strings by concatenation. For example, exam 7 becomes "7".
            // The user id is read again from preferences, which gives the same value as the
            // user_id field.
            longBundle.putString("exam_id", "" + exam);
            longBundle.putString("question_id", "" + getIntent().getIntExtra("question_id", 1));
            longBundle.putString("user_id", preferences.getString("USER_ID", ""));
            longAnswerFragment.setArguments(longBundle);
            transaction.add(R.id.answer_frame, longAnswerFragment);
            transaction.commit();
        }
        else if (getIntent().getStringExtra("type").equalsIgnoreCase("text")){
            ShortAnswerFragment shortAnswerFragment = new ShortAnswerFragment();
            Bundle shortBundle = new Bundle();
            shortBundle.putString("exam_id", "" + exam);
            shortBundle.putString("question_id", "" + getIntent().getIntExtra("question_id", 1));
            shortBundle.putString("user_id", preferences.getString("USER_ID", ""));
            shortAnswerFragment.setArguments(shortBundle);
            transaction.add(R.id.answer_frame, shortAnswerFragment);
            transaction.commit();
        }
        else if (getIntent().getStringExtra("type").equalsIgnoreCase("checkbox")){
            SeveralAnswerFragment severalAnswerFragment = new SeveralAnswerFragment();
            Bundle severalBundle = new Bundle();
            // The option labels are passed through unchanged. The same is done for radio questions
            // below.
            severalBundle.putStringArray("options", getIntent().getStringArrayExtra("options"));
            severalBundle.putString("exam_id", "" + exam);
            severalBundle.putString("question_id", "" + getIntent().getIntExtra("question_id", 1));
            severalBundle.putString("user_id", preferences.getString("USER_ID", ""));
            severalAnswerFragment.setArguments(severalBundle);
            transaction.add(R.id.answer_frame, severalAnswerFragment);
            transaction.commit();
        }
        else if (getIntent().getStringExtra("type").equalsIgnoreCase("radio")){
            ChooseAnswerFragment chooseAnswerFragment = new ChooseAnswerFragment();
            Bundle chooseBundle = new Bundle();
            // Unlike the other branches, this one puts question_id in the bundle before exam_id.
            // Bundle lookups are by key, so the order has no effect.
            chooseBundle.putStringArray("options", getIntent().getStringArrayExtra("options"));
            chooseBundle.putString("question_id", "" + getIntent().getIntExtra("question_id", 1));
            chooseBundle.putString("exam_id", "" + exam);
            chooseBundle.putString("user_id", preferences.getString("USER_ID", ""));
            chooseAnswerFragment.setArguments(chooseBundle);
            transaction.add(R.id.answer_frame, chooseAnswerFragment);
            transaction.commit();
        }

        myCoursesIntent = new Intent(AnswerActivity.this, MyCoursesActivity.class);
        mainIntent = new Intent(AnswerActivity.this, MainActivity.class);
        giftsIntent = new Intent(AnswerActivity.this, LogginedGiftsActivity.class);
        allCoursesIntent = new Intent(AnswerActivity.this, AllCoursesActivity.class);
        profileIntent = new Intent(AnswerActivity.this, ProfileActivity.class);

        findViewById(R.id.my_courses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(myCoursesIntent);
            }
        });
        findViewById(R.id.all_courses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(allCoursesIntent);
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
                // Logging out marks the user as not logged in and blanks the stored id, then opens
                // the main screen. apply() saves the change asynchronously.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("IS_LOGINED", false);
                editor.putString("USER_ID", "");
                editor.apply();
                startActivity(mainIntent);
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the screen below this one in the back stack instead of
                // starting a new activity.
                finish();
            }
        });
        findViewById(R.id.profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(profileIntent);
            }
        });

        // Each link opens in whatever app handles ACTION_VIEW for that URI.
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

        // Fills the header on first display. Unlike AllCoursesActivity, onResume here does not
        // re-send it, so later refreshes come only from opening the drawer.
        sendInfoJsonRequest();
    }

    public void sendInfoJsonRequest(){
        // The device's ANDROID_ID string is sent as DEVICE_ID together with the stored user id,
        // both appended directly to the query.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://app.courses.example/api/profile.php?mode=get_info&USER_ID=" + user_id + "&DEVICE_ID=" + android_id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Request failures reach the empty error listener, so the header keeps whatever it
                // showed before.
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
        // A null response or one with no keys leaves the header as it was.
        if (responce != null && responce.length() != 0){
            try {
                // Success is the string "200" in "status". Any other value shows the server's
                // "message" in a dialog. A missing key throws JSONException, which is only logged.
                if (responce.getString("status").equals("200")) {
                    JSONObject user = responce.getJSONObject("user");
                    nameView.setText(user.getString("first_name") + " " + user.getString("last_name"));
                    cityView.setText(user.getString("city"));
                    // Remaining scores come first, with the mark in parentheses. For example, 40
                    // and 3 give the text ending in "40 (3)".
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
        ObnotixApp application = (ObnotixApp) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        // Each resume reports this screen to the analytics tracker under an "Image~" prefixed
        // name.
        mTracker.setScreenName("Image~" + "AnswerActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
