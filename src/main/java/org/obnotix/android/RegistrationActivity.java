/*
 * Registers a new user account and then signs that user in. The activity first wires its drawer,
 * navigation links and form fields, and then waits for a tap on the register button. onClick
 * checks the fields in a fixed order and stops at the first failure, showing one error dialog.
 * When every check passes, it sends a registration GET request through the shared Volley queue. A
 * "200" status on that reply triggers a second login request with the same credentials, and a
 * "200" reply to that one saves the login state and opens the course list. A single progress
 * dialog spans this whole asynchronous chain.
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
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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
 * The activity is its own click listener, but only the register button is routed to onClick(View);
 * every other button gets its own anonymous listener.
 */
public class RegistrationActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * The form inputs are read twice, once by validation in onClick and again when building the
     * request URLs, so the URLs use whatever text the fields hold at send time.
     */
    EditText login_text;
    EditText pass_text;
    EditText pass_rep_text;
    EditText email_text;
    EditText name_text;
    EditText surname_text;
    EditText city_text;

    /**
     * Navigation intents are built once in onCreate and reused on every tap, instead of being
     * created inside each listener.
     */
    Intent gifts_i;
    Intent intent;
    Intent au;
    /**
     * The progress dialog is created only in onClick after validation succeeds, and it is
     * dismissed from the network callbacks, so those callbacks rely on onClick having run first.
     */
    ProgressDialog pDialog;

    /**
     * This preference file is where a successful login records its state; parceSignUpJsonResponce
     * is the only writer here.
     */
    SharedPreferences sharedPreferences;


    /**
     * The request queue comes from the app-wide singleton, so requests from this screen share one
     * queue with other screens.
     */
    RequestQueue queue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those calls would
        // find nothing.
        setContentView(R.layout.activity_registration);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home button to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        // This is the screen opened after a successful automatic login at the end of the
        // registration chain.
        intent = new Intent(getApplicationContext(), AllCoursesActivity.class);
        // The name "LOGIN_PREF" with MODE_PRIVATE has to match what other screens read to find out
        // whether a user is logged in.
        sharedPreferences = getSharedPreferences("LOGIN_PREF", MODE_PRIVATE);

        login_text = findViewById(R.id.login_text);
        pass_text = findViewById(R.id.pass_text);
        pass_rep_text = findViewById(R.id.pass_rep_text);
        email_text = findViewById(R.id.email_text);
        name_text = findViewById(R.id.name_text);
        surname_text = findViewById(R.id.surname_text);
        city_text = findViewById(R.id.city_text);

        queue = Singleton.getInstance().getRequestQueue();

        // Only the register button uses this activity's onClick(View), which runs validation and
        // then the network chain.
        findViewById(R.id.register_button).setOnClickListener(this);


        gifts_i = new Intent(this, UnlogginedGiftsActivity.class);

        findViewById(R.id.gifts).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(gifts_i);
            }
        });



        au = new Intent(this, MainActivity.class);

        findViewById(R.id.au).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(au);
            }
        });
        // The external link intents are declared final so the anonymous listeners below can
        // capture them, and each tap opens them in whatever app handles ACTION_VIEW.
        final Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://site.example/"));
        final Intent vk = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/example_community"));
        final Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example_community"));

        findViewById(R.id.web).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(web);
            }
        });
        findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(vk);
            }
        });
        findViewById(R.id.fb).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(fb);
            }
        });

    }


    @Override
    public void onClick(View view) {

        // Checks run in order, login, login characters, password, password match, repeat, email,
        // name, surname and city, and only the first failing check shows its dialog.
        if (login_text.getText().length() == 0) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
            errorDialog.setMessage("Не введен логин").setTitle("Ошибка").setNeutralButton("Закрыть", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            errorDialog.show();
        } else if (!login_text.getText().toString().matches("[A-Za-z0-9]+")) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
            errorDialog.setMessage("Логин может содержать только цифры и английские буквы").setTitle("Ошибка").setNeutralButton("Закрыть", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            errorDialog.show();
        } else if (pass_text.getText().length() == 0) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
            errorDialog.setMessage("Не введен пароль").setTitle("Ошибка").setNeutralButton("Закрыть", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            errorDialog.show();
        } else if (!pass_text.getText().toString().equals(pass_rep_text.getText().toString())) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
            errorDialog.setMessage("Пароль и его повтор не совпадают").setTitle("Ошибка").setNeutralButton("Закрыть", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            errorDialog.show();
        } else if (pass_rep_text.getText().length() == 0) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
            errorDialog.setMessage("Не введен повтор пароля").setTitle("Ошибка").setNeutralButton("Закрыть", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            errorDialog.show();
        } else if (email_text.getText().length() == 0) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
            errorDialog.setMessage("Не введен email").setTitle("Ошибка").setNeutralButton("Закрыть", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            errorDialog.show();
        } else if (name_text.getText().length() == 0) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
            errorDialog.setMessage("Не введено имя").setTitle("Ошибка").setNeutralButton("Закрыть", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            errorDialog.show();
        } else if (surname_text.getText().length() == 0) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
            errorDialog.setMessage("Не введена фамилия").setTitle("Ошибка").setNeutralButton("Закрыть", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            errorDialog.show();
        } else if (city_text.getText().length() == 0) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
            errorDialog.setMessage("Не введен город").setTitle("Ошибка").setNeutralButton("Закрыть", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            errorDialog.show();
        } else if (pass_text.getText().equals(pass_rep_text.getText())) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
            errorDialog.setMessage("Пароль и его повтор не совпадают").setTitle("Ошибка").setNeutralButton("Закрыть", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            errorDialog.show();
        }
        else{
            // The dialog stays on screen across both requests, registration and then login, and
            // the callbacks dismiss it.
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Подождите, данные загружаются");
            pDialog.show();

            // The request is asynchronous, so onClick returns right away and the outcome arrives
            // later in the Volley listeners.
            sendRegJsonRequest();
        }
    }

    public void sendRegJsonRequest(){

        String android_id;
        try {

            // The device identifier is added to the query without URL encoding, unlike the
            // user-entered fields.
            android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Each user field goes through URLEncoder with UTF-8, so for example a city "New York"
            // is sent as "New+York" and an ampersand becomes "%26", which stops field values from
            // breaking the query string.
            String request = "https://app.site.example/api/app_login.php?act=register&login=" + URLEncoder.encode(login_text.getText().toString(), "UTF-8") + "&password=" + URLEncoder.encode(pass_text.getText().toString(), "UTF-8") + "&passwordRepeat=" + URLEncoder.encode(pass_rep_text.getText().toString(), "UTF-8") + "&email=" + URLEncoder.encode(email_text.getText().toString(), "UTF-8") + "&city=" + URLEncoder.encode(city_text.getText().toString(), "UTF-8") + "&first_name=" + URLEncoder.encode(name_text.getText().toString(), "UTF-8") + "&last_name=" + URLEncoder.encode(surname_text.getText().toString(), "UTF-8") + "&device_id=" + android_id;

            // Volley delivers both the success and error callbacks on the main thread, which is
            // why they can show dialogs and toasts directly.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            parceRegJsonResponce(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network failure or a non-JSON reply, the progress dialog is closed and
                    // a short toast is shown; the form keeps its contents, so the user can tap
                    // register again.
                    pDialog.dismiss();
                    Toast.makeText(RegistrationActivity.this, "Ошибка. Не удалось связаться с сервером", Toast.LENGTH_SHORT).show();
                }
            });

            // Adding the request to the queue is what starts it.
            queue.add(jsObjRequest);


        } catch (UnsupportedEncodingException e) {
            // The UTF-8 charset name is always supported, so this catch only satisfies the checked
            // exception that URLEncoder.encode declares.
            e.printStackTrace();
        }
    }

    public void parceRegJsonResponce(JSONObject responce){

        // A null or key-less reply ends the method without showing any dialog or sending any
        // request.
        if(responce == null || responce.length() == 0){
            // nothing to show for an empty response
        }
        else{
            try {
                String status = responce.getString("status");
                // The status is read as a string and compared to "200", and any other value is
                // treated as a failure that shows the server's "message".
                if (status.equals("200")) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
                    String errorMessage = responce.getString("message");
                    errorDialog.setMessage(errorMessage).setTitle("Успех");
                    errorDialog.show();
                    // A successful registration moves straight on to logging in with the same
                    // login and password, and the progress dialog stays up until that reply
                    // arrives.
                    sendSignUpJsonRequest();
                } else {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
                    String errorMessage = responce.getString("message");
                    errorDialog.setMessage(errorMessage).setTitle("Ошибка").setNeutralButton("Закрыть", new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    errorDialog.show();
                    // On a failed registration the chain stops here, the progress dialog is
                    // closed, and the user can fix the form and try again.
                    pDialog.dismiss();
                    return;

                }
            }catch (JSONException e) {
                // A reply that lacks "status" or "message" lands here, so neither branch above
                // finishes.
                e.printStackTrace();
            }

        }
    }

    public void sendSignUpJsonRequest() {

        JsonObjectRequest jsObjRequest = null;
        try {
            // The login request sends the device identifier, login and password as GET parameters,
            // and only the login and password are URL-encoded.
            jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                    "https://app.site.example/api/app_login.php?act=login&device_id=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + "&login=" + URLEncoder.encode(login_text.getText().toString(), "UTF-8") + "&password=" + URLEncoder.encode(pass_text.getText().toString(), "UTF-8"),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            parceSignUpJsonResponce(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            pDialog.dismiss();
                            Toast.makeText(RegistrationActivity.this, "Ошибка. Не удалось связаться с сервером", Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The request is queued after the try block, so it uses whatever was assigned inside that
        // block.
        queue.add(jsObjRequest);
    }


    public void parceSignUpJsonResponce(JSONObject responce) {

        if(responce == null || responce.length() == 0){
            // nothing to show for an empty response
        }
        else{
            try {
                String status = responce.getString("status");
                // The full login reply is written to the log at error level under the tag "Reg".
                Log.e("Reg", responce.toString());
                if (status.equals("200")) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
                    String errorMessage = responce.getString("message");
                    errorDialog.setMessage(errorMessage).setTitle("Успех");
                    // On success, the editor records that the user is logged in along with the
                    // server's "USER_ID", and apply() writes these to disk in the background.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    errorDialog.show();
                    editor.putBoolean("IS_LOGINED", true);

                    // If the reply has "status" 200 but no "USER_ID", getString throws, so nothing
                    // is saved, the next screen is not opened, and the dismiss below is skipped.
                    editor.putString("USER_ID", responce.getString("USER_ID"));
                    editor.apply();

                    // The course list is started with request code 0; this activity stays on the
                    // back stack underneath it.
                    startActivityForResult(intent, 0);
                } else {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistrationActivity.this);
                    String errorMessage = responce.getString("message");
                    errorDialog.setMessage(errorMessage).setTitle("Ошибка").setNeutralButton("Закрыть", new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    errorDialog.show();

                }
                // Both the success and failure paths of the login reply end by closing the
                // progress dialog that onClick opened.
                pDialog.dismiss();
            }catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The cast works only while the application class is ObnotixApp, and it provides the
        // shared analytics tracker.
        ObnotixApp application = (ObnotixApp) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        // The screen name is "Image~" followed by the simple class name, giving
        // "Image~RegistrationActivity", and a hit is sent each time the activity comes to the
        // foreground.
        mTracker.setScreenName("Image~" + RegistrationActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
