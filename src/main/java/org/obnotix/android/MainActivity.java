/*
 * Serves as the login screen and entry point. If the LOGIN_PREF flag IS_LOGINED is already true,
 * it starts AllCoursesActivity at once, though it still builds its own layout. The login button
 * checks that both fields are filled and opens a progress dialog. It then sends a GET request with
 * the URL-encoded login, password and ANDROID_ID. parceSignUpJsonResponce stores IS_LOGINED and
 * USER_ID on a "200" status and opens the courses screen, or shows the server's message otherwise.
 * The progress dialog field is shared between onClick and the request callbacks, which dismiss it.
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
 * The activity is itself the click listener, but only the login button is wired to it. Every other
 * button uses its own anonymous listener.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    Intent registration_i, gifts_i;
    EditText  login_text, pass_text;
    /**
     * A new dialog is created in onClick before each request, and both callbacks dismiss it, so
     * they rely on onClick having set it.
     */
    ProgressDialog pDialog;
    RequestQueue queue;
    SharedPreferences sharedPreferences;
    Intent lost_pass_i;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ObnotixApp application = (ObnotixApp) getApplication();
        application.getDefaultTracker();
        queue = Singleton.getInstance().getRequestQueue();
        sharedPreferences = getSharedPreferences("LOGIN_PREF", MODE_PRIVATE);
        // A missing key reads as false. The flag is set to true by parceSignUpJsonResponce and
        // reset by logout in LogginedGiftsActivity.
        boolean isLogined = sharedPreferences.getBoolean("IS_LOGINED", false);

        // startActivity does not end onCreate, so the rest of the setup still runs. This activity
        // stays beneath the courses screen because nothing finishes it.
        if(isLogined){
            Intent intent = new Intent(this, AllCoursesActivity.class);
            startActivity(intent);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        login_text = findViewById(R.id.login_text);
        pass_text = findViewById(R.id.pass_text);
        lost_pass_i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.portal.example/wp-login.php?action=lostpassword"));

        // переход на страницу восстановления пароля
        findViewById(R.id.lost_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(lost_pass_i);
            }
        });

        registration_i = new Intent(this, RegistrationActivity.class);

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(registration_i);
            }
        });

        // Routes the login button to this class's onClick.
        findViewById(R.id.login_button).setOnClickListener(this);


        // Opens the gifts screen meant for visitors who are not signed in.
        gifts_i = new Intent(this, UnlogginedGiftsActivity.class);

        findViewById(R.id.gifts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(gifts_i);
            }
        });

        // The website and two social-page buttons open external links through ACTION_VIEW. They
        // match the ones on the signed-in gifts screen.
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
    public void onClick(View view) {
        // Only emptiness is checked, so input of a single space passes and is sent to the server.
        if(login_text.getText().length() != 0 && pass_text.getText().length() != 0){
            // The dialog is shown before the request is queued, so it is already visible when
            // either callback runs.
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Подождите, данные загружаются");
            pDialog.show();
            sendSignUpJsonRequest();
        }else{
            Toast customMessage = Toast.makeText(this, "Ошибка. Не был введен логин или пароль", Toast.LENGTH_SHORT);
            customMessage.show();

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        ObnotixApp application = (ObnotixApp) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Image~" + "MainActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Each credential is URL-encoded as UTF-8. For example, the login "a b&c" becomes "a+b%26c",
     * so spaces and ampersands cannot split the query. ANDROID_ID is appended without encoding.
     */
    public void sendSignUpJsonRequest(){

        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);


        // URLEncoder.encode declares a checked UnsupportedEncodingException for the charset name,
        // so the request is built inside try and declared outside it.
        JsonObjectRequest request = null;
        try {
            request = new JsonObjectRequest
                    (Request.Method.GET, "https://app.portal.example/api/app_login.php?act=login&login="
                            + URLEncoder.encode(login_text.getText().toString(), "UTF-8")
                            + "&password="
                            + URLEncoder.encode(pass_text.getText().toString(), "UTF-8")
                            + "&device_id=" + android_id,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    parceSignUpJsonResponce(response);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // On a network or HTTP failure, the progress dialog is closed
                                    // and a short toast replaces it.
                                    pDialog.dismiss();
                                    Toast.makeText(MainActivity.this, "Ошибка. Не удалось связаться с сервером", Toast.LENGTH_SHORT).show();
                                }
                            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        queue.add(request);

    }

    /**
     * A null or empty response is skipped. Otherwise status "200" counts as success, and any other
     * value shows the server's "message" in an error dialog.
     */
    public void parceSignUpJsonResponce(JSONObject responce)
    {

        if(responce != null && responce.length() != 0) {
            try {
                if (responce.getString("status").equals("200")) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                    errorDialog.setMessage(responce.getString("message"))
                            .setTitle("Успех");

                    // The progress dialog is closed before the success dialog is shown, so the two
                    // never stack.
                    pDialog.dismiss();

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("IS_LOGINED", true);
                    // This top-level USER_ID is the value LogginedGiftsActivity later sends to the
                    // profile API. apply makes it readable in memory at once, before the next
                    // activity starts.
                    editor.putString("USER_ID", responce.getString("USER_ID"));
                    editor.apply();

                    // The success dialog has no buttons and is shown just before
                    // AllCoursesActivity is started on top of this screen.
                    errorDialog.show();

                    Intent intent = new Intent(this, AllCoursesActivity.class);
                    startActivity(intent);

                } else {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                    errorDialog.setMessage(responce.getString("message"))
                            .setTitle("Ошибка")
                            .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                }
                            });
                    // The progress dialog is dismissed before the error dialog appears, so its
                    // Close button can be reached.
                    pDialog.dismiss();
                    errorDialog.show();


                }

            } catch (JSONException e) {
                // A missing status, message or USER_ID key lands here and is only printed. On
                // success, if USER_ID is missing, IS_LOGINED is not written, because the exception
                // interrupts the editor chain before apply.
                e.printStackTrace();
            }
        }
    }

}
