/*
 * Shows and edits the logged-in user's profile by talking to a profile endpoint through a shared
 * Volley queue. onCreate reads the stored user id, wires the drawer and buttons, and fetches
 * profile info; parceInfoJsonResponce writes that info into the header TextViews and the editable
 * fields, and opening the drawer fetches it again. The save button runs onClick, which checks the
 * fields in a fixed order, shows a ProgressDialog kept in pDialog, then calls sendJsonRequest or
 * sendJsonRequestWithPass. Both send methods hand replies to parceJsonResponce, and it and their
 * error listeners dismiss pDialog, so pDialog must exist before either is called. onResume reports
 * a screen view to the Analytics tracker.
 */
package org.obnotix.android;

import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.obnotix.android.utils.Singleton;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener only for the save button, so the overridden onClick below
 * handles that one view; every other button gets its own anonymous listener in onCreate.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Navigation intents built once in onCreate and reused on every click of the matching drawer
     * item.
     */
    Intent myCoursesIntent;
    Intent mainIntent;
    Intent giftsIntent;
    Intent allCoursesIntent;

    /**
     * Editable profile fields, filled from the info response and read back when saving; the three
     * password fields are never filled by the info response.
     */
    EditText email;
    EditText name;
    EditText surname;
    EditText city;
    EditText curPass;
    EditText newPass;
    EditText newPassRep;

    /**
     * Taken from Singleton.getInstance() in onCreate, so all requests from this screen go through
     * that one shared queue.
     */
    RequestQueue queue;
    SharedPreferences preferences;

    TextView nameView;
    TextView cityView;
    TextView pointsView;
    TextView markView;
    TextView scoreView;
    TextView login;

    /**
     * Created only in onClick, right before a save request is sent; the save response and error
     * paths dismiss this reference.
     */
    ProgressDialog pDialog;

    private static final String TAG = ProfileActivity.class.getSimpleName();

    /**
     * Read from LOGIN_PREF; when no id is stored it is the empty string and is still sent as the
     * USER_ID parameter.
     */
    String user_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The exit handler below writes IS_LOGINED and USER_ID back into this same preferences
        // file.
        preferences = getSharedPreferences("LOGIN_PREF", MODE_PRIVATE);
        user_id = preferences.getString("USER_ID","");

        queue = Singleton.getInstance().getRequestQueue();

        // Safe to call before the views below are looked up, because Volley delivers the response
        // on the main thread after onCreate has returned.
        sendInfoJsonRequest();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Each time the drawer opens the profile is fetched again, so the header and
                // fields show the latest server data.
                sendInfoJsonRequest();
            }
        };
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        nameView = findViewById(R.id.user_name);
        pointsView = findViewById(R.id.user_points);
        cityView = findViewById(R.id.user_city);
        markView = findViewById(R.id.mark1);
        scoreView = findViewById(R.id.score1);
        login = findViewById(R.id.login);

        email = findViewById(R.id.email_text);
        name = findViewById(R.id.name_text);
        surname = findViewById(R.id.surname_text);
        city = findViewById(R.id.city_text);
        curPass = findViewById(R.id.pass_text);
        newPass = findViewById(R.id.pass_new_text);
        newPassRep = findViewById(R.id.pass_rep_text);

        // Explicit intents for the drawer items; none of the click handlers finish this activity,
        // so it stays on the back stack.
        myCoursesIntent = new Intent(this, MyCoursesActivity.class);
        mainIntent = new Intent(this, MainActivity.class);
        giftsIntent = new Intent(this, LogginedGiftsActivity.class);
        allCoursesIntent = new Intent(this, AllCoursesActivity.class);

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
                // Logging out clears the stored flag and id before starting MainActivity; apply
                // writes them to disk in the background, while later reads of preferences already
                // see the new values.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("IS_LOGINED", false);
                editor.putString("USER_ID", "");
                editor.apply();
                startActivity(mainIntent);
            }
        });

        // Fixed external pages opened with ACTION_VIEW, so the system picks the handling app.
        final Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://courses.example/"));
        final Intent vk = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/coursespage"));
        final Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/coursespage"));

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

        // The save button; its handling is in the onClick override of this class.
        findViewById(R.id.button).setOnClickListener(this);
    }

    /**
     * Fetches profile info for user_id and the device's ANDROID_ID; a successful reply goes to
     * parceInfoJsonResponce, and a network error does nothing visible.
     */
    public void sendInfoJsonRequest() {
        final String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // user_id and android_id are appended without URL encoding, unlike the edited fields in
        // the save requests.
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

    /**
     * Fills the header and the editable fields when status is "200", or shows the server's message
     * in a dialog otherwise. A null or empty reply changes nothing.
     */
    public void parceInfoJsonResponce(JSONObject responce) {
        if (responce == null || responce.length() == 0){

        }
        else {
            try {
                // Fields are set one by one, so if a key is missing, the JSONException stops the
                // updates at that point and the earlier fields keep their new values.
                if (responce.getString("status").equals("200")) {
                    JSONObject user = responce.getJSONObject("user");
                    nameView.setText(user.getString("first_name") + " " + user.getString("last_name"));
                    cityView.setText(user.getString("city"));
                    // For example scores_left 120 and mark 4 show as "Баллов: 120 (4)", while
                    // markView and scoreView below get "4" and "120".
                    pointsView.setText("Баллов: " + user.getInt("scores_left") + " (" + user.getInt("mark") + ")");
                    login.setText(user.getString("login"));
                    markView.setText("" + user.getInt("mark"));
                    scoreView.setText("" + user.getInt("scores_left"));
                    email.setText(user.getString("email"));
                    name.setText(user.getString("first_name"));
                    surname.setText(user.getString("last_name"));
                    city.setText(user.getString("city"));
                } else {
                    // A non-200 status shows the server's message in a dialog that only closes
                    // itself and leaves the screen open.
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                    errorDialog.setMessage(
                            responce.getString("message")
                    ).setTitle("Ошибка")
                            .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = errorDialog.create();
                    alert.show();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //METHODS FOR CHANGE DATA WITHOUT PASSWORD
    public void sendJsonRequest() {
        // Saves the profile fields without touching the password. The four text fields are
        // URL-encoded as UTF-8, and the reply goes to parceJsonResponce.
        final String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        try {
            // Only email, names and city are sent; the password fields are left out, even if the
            // repeat field has text.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://app.courses.example/api/profile.php?mode=edit&email=" + URLEncoder.encode(email.getText().toString(), "UTF-8") + "&first_name=" + URLEncoder.encode(name.getText().toString(), "UTF-8") + "&last_name=" + URLEncoder.encode(surname.getText().toString(), "UTF-8") + "&city=" + URLEncoder.encode(city.getText().toString(), "UTF-8") + "&USER_ID=" + user_id + "&DEVICE_ID=" + android_id, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    parceJsonResponce(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure closes the progress dialog first, then shows a short
                    // connection-error toast.
                    pDialog.dismiss();
                    Toast.makeText(ProfileActivity.this, "Ошибка. Не удалось связаться с сервером", Toast.LENGTH_SHORT).show();
                }
            });

            // The onClick branches that call this method show pDialog before it runs, so the
            // response callbacks always find it set.
            queue.add(request);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles replies from both save requests, and each path ends by dismissing pDialog.
     */
    public void parceJsonResponce(JSONObject responce) {
        // An empty or null reply only hides the progress dialog, with no message to the user.
        if (responce == null || responce.length() == 0){
            pDialog.dismiss();
        }
        else {
            try {
                // On status "200" the success dialog's OK button finishes the activity; on any
                // other status the dialog only closes, so the user can correct the fields.
                if (responce.getString("status").equals("200")) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                    errorDialog.setMessage(
                            responce.getString("message")
                    ).setTitle("Успех")
                            .setNeutralButton("ОК", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    AlertDialog alert = errorDialog.create();
                    alert.show();
                    // Dismissed after the alert is shown, so the result dialog follows straight on
                    // from the progress dialog.
                    pDialog.dismiss();
                } else {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                    errorDialog.setMessage(
                            responce.getString("message")
                    ).setTitle("Ошибка")
                            .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = errorDialog.create();
                    alert.show();
                    pDialog.dismiss();
                }
            }
            catch (JSONException e) {
                // A missing "status" or "message" key lands here, and the progress dialog still
                // gets dismissed.
                e.printStackTrace();
                pDialog.dismiss();
            }
        }
    }

    //METHODS FOR CHANGE DATA WITH PASSWORD
    public void sendJsonRequestWithPass() {

        // Like sendJsonRequest, but also sends the current password, the new one and its repeat,
        // each URL-encoded as UTF-8, to the same edit mode.
        try {
            final String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Field order in the query differs from sendJsonRequest, but the parameter names for
            // the profile fields are the same.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://app.courses.example/api/profile.php?mode=edit&email=" + URLEncoder.encode(email.getText().toString(), "UTF-8") + "&city=" + URLEncoder.encode(city.getText().toString(), "UTF-8") + "&first_name=" + URLEncoder.encode(name.getText().toString(), "UTF-8") + "&last_name=" + URLEncoder.encode(surname.getText().toString(), "UTF-8") + "&USER_ID=" + user_id + "&DEVICE_ID=" + android_id + "&currentPass=" + URLEncoder.encode(curPass.getText().toString(), "UTF-8") + "&newPass=" + URLEncoder.encode(newPass.getText().toString(), "UTF-8") + "&newPassRepeat=" + URLEncoder.encode(newPassRep.getText().toString(), "UTF-8"), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    parceJsonResponce(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Same failure handling as the profile-only save: hide progress, then show the
                    // connection-error toast.
                    pDialog.dismiss();
                    Toast.makeText(ProfileActivity.this, "Ошибка. Не удалось связаться с сервером", Toast.LENGTH_SHORT).show();
                }
            });

            queue.add(request);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks email, first name, last name and city in that order and stops at the first empty one
     * with an error dialog. The password check comes only after those four pass.
     */
    @Override
    public void onClick(View v) {
        // Only the exactly empty string counts as missing here; a value of spaces passes.
        if (email.getText().toString().equals("")) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setMessage(
                    "Не введен email"
            ).setTitle("Ошибка")
                    .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = errorDialog.create();
            alert.show();
        } else if (name.getText().toString().equals("")) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setMessage(
                    "Не введено имя"
            ).setTitle("Ошибка")
                    .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = errorDialog.create();
            alert.show();
        } else if (surname.getText().toString().equals("")) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setMessage(
                    "Не введена фамилия"
            ).setTitle("Ошибка")
                    .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = errorDialog.create();
            alert.show();
        } else if (city.getText().toString().equals("")) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setMessage(
                    "Не введен город"
            ).setTitle("Ошибка")
                    .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = errorDialog.create();
            alert.show();
        } else if (curPass.getText().toString().equals("") && newPass.getText().toString().equals("")) {
            // Both the current and the new password are empty, so only the profile is saved. For
            // example, if only the repeat field holds "abc", it is ignored and sendJsonRequest
            // runs.
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Подождите, данные загружаются");
            pDialog.show();
            sendJsonRequest();
        } else if (newPass.getText().toString().equals("")) {
            // Reached when the current password is filled but the new one is empty.
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setMessage(
                    "Не введен новый пароль"
            ).setTitle("Ошибка")
                    .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = errorDialog.create();
            alert.show();
        } else if (newPassRep.getText().toString().equals("")) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setMessage(
                    "Не введен повтор нового пароля"
            ).setTitle("Ошибка")
                    .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = errorDialog.create();
            alert.show();
        } else if (!newPass.getText().toString().equals(newPassRep.getText().toString())) {
            // The repeat must match the new password exactly, case included.
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setMessage(
                    "Новый пароль и его повтор не совпадают"
            ).setTitle("Ошибка")
                    .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = errorDialog.create();
            alert.show();
        } else {
            // The new password and its repeat are present and equal. The current password may
            // still be empty, for example "" with "abc" and "abc", and is sent as empty.
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Подождите, данные загружаются");
            pDialog.show();
            sendJsonRequestWithPass();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The cast requires the manifest's application class to be ObnotixApp.
        ObnotixApp application = (ObnotixApp) getApplication();
        Tracker mTracker = application.getDefaultTracker();

        // A screen view hit is sent on every resume, including returns from the activities opened
        // from the drawer.
        mTracker.setScreenName("Image~" + "ProfileActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
