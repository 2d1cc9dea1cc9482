/*
 * Shows the questions of one exam, chosen by the "exam_name" and "exam_id" extras of the starting
 * intent, and opens a tapped question in AnswerActivity. onCreate reads the stored user id, shows
 * a progress dialog and requests the question list; onResume requests it again, so the list is
 * reloaded each time the screen resumes. Each questions response is parsed into QuestionInfo
 * objects kept in data, which both the new QuestionsAdapter and the item click handler read. A
 * second request fills the drawer header with the user's name, city and points, on create and each
 * time the drawer opens. The other buttons start other activities or open external web pages.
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

import org.obnotix.android.adapters.QuestionsAdapter;
import org.obnotix.android.utils.Singleton;
import org.obnotix.android.utils.info.QuestionInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsActivity extends AppCompatActivity {

    /**
     * Gets a new QuestionsAdapter after each successfully parsed questions response.
     */
    RecyclerView list;

    /**
     * Login store named LOGIN_PREF; read here for USER_ID and cleared by the exit button.
     */
    SharedPreferences preferences;

    /**
     * Stored user id, or an empty string when none is saved; sent as USER_ID in both server
     * requests.
     */
    String user_id;
    /**
     * Shared Volley queue taken from Singleton; both request methods add to it.
     */
    RequestQueue queue;
    /**
     * Shown once in onCreate and dismissed by the error listener, the error-status branch, the
     * finished list setup or a JSON parse failure; a null or empty response leaves it showing.
     */
    ProgressDialog pDialog;

    /**
     * Parsed questions, replaced by a new list on each parsed response; the click listener indexes
     * this field by adapter position at click time.
     */
    ArrayList<QuestionInfo> data;

    Intent myCoursesIntent;
    Intent mainIntent;
    /**
     * Created for each parsed response and reused across clicks; every click overwrites its extras
     * before starting AnswerActivity.
     */
    Intent answerIntent;
    Intent giftsIntent;
    Intent profileIntent;
    Intent allCoursesIntent;

    /**
     * Drawer header views, written only by parceInfoJsonResponce.
     */
    TextView nameView;
    TextView pointsView;
    TextView cityView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle also refreshes user info each time the drawer finishes opening, so the header
        // shows current points.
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

        // установка названия экзамена

        TextView name = findViewById(R.id.name);
        name.setText(getIntent().getStringExtra("exam_name"));

        data = new ArrayList<>();

		/* получаем информацию о том, залогинен ли в сервисе пользователь */
        preferences = this.getSharedPreferences("LOGIN_PREF",Context.MODE_PRIVATE);
        // Must be read before sendJsonRequest below, which puts user_id in its URL.
        user_id = preferences.getString("USER_ID", "");

        // инициализируем очередь запросов к серверу в закрытой переменной singleton

        queue = Singleton.getInstance().getRequestQueue();

        // выводим диалог ожидания

        pDialog = new ProgressDialog(this);

        pDialog.setMessage("Подождите, данные загружаются");
        // Shown before the first request is queued; the matching dismiss happens in the response
        // or error handlers.
        pDialog.show();

        // инициализация списка

        list = findViewById(R.id.list);

        // The layout manager is set now, but the adapter only once a questions response has been
        // parsed.
        list.setLayoutManager(new LinearLayoutManager(this));

        // производим запрос

        sendJsonRequest();

        myCoursesIntent = new Intent(this, MyCoursesActivity.class);
        mainIntent = new Intent(this, MainActivity.class);
        giftsIntent = new Intent(this, LogginedGiftsActivity.class);
        allCoursesIntent = new Intent(this, AllCoursesActivity.class);
        profileIntent = new Intent(this, ProfileActivity.class);

        // обработчики нажатий

        findViewById(R.id.my_courses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(myCoursesIntent);
            }
        });

        findViewById(R.id.all_courses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(allCoursesIntent);
            }
        });

        findViewById(R.id.gifts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(giftsIntent);
            }
        });

        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Logging out clears the login flag and the user id, then opens MainActivity; this
                // activity is not finished, so it stays on the back stack.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("IS_LOGINED", false);
                editor.putString("USER_ID", "");
                editor.apply();
                startActivity(mainIntent);
            }
        });

        // кнопка возврата

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // профиль

        findViewById(R.id.profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(profileIntent);
            }
        });
        // Pages opened through ACTION_VIEW; these locals are captured by the click handlers below.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://site.example/"));

        Intent vk = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/examplepage"));

        Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));

        findViewById(R.id.web).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(web);
            }
        });

        findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(vk);
            }
        });

        findViewById(R.id.fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(fb);
            }
        });

        // информация о пользователе

        sendInfoJsonRequest();
    }

    /* отправка запроса на сервер с целью получения вопросов */

    public void sendJsonRequest(){
        // Requests the questions of the exam given by the exam_id extra, defaulting to 1, for this
        // user and device id. A response goes to parceJsonResponce; a network or HTTP error
        // dismisses the progress dialog and shows a toast.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                "https://app.site.example/api/questions.php?" +
                        "USER_ID=" + user_id + "&DEVICE_ID=" + android_id + "&EXAM_ID=" + getIntent().getIntExtra("exam_id", 1),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        parceJsonResponce(response);
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        Toast.makeText(QuestionsActivity.this, "Ошибка. Не удалось связаться с сервером", Toast.LENGTH_SHORT).show();
                    }
                }

        );

        // Volley delivers both callbacks on the main thread, so they can update views directly.
        queue.add(request);
    }

    // google analytics

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate too, so a fresh start queues two questions requests; each parsed
        // response builds its own adapter.
        sendJsonRequest();

        ObnotixApp application = (ObnotixApp) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        // Screen name reported to analytics for this view.
        mTracker.setScreenName("Image~" + "QuestionsActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // парсинг полученного json ответа

    public void parceJsonResponce(JSONObject responce){

        // A response carrying a "status" key is treated as an error and its message shown; any
        // other non-empty response is read for its "questions" array. A null or empty object is
        // ignored.
        if(responce != null && responce.length() != 0) {

            try {
                // A fresh list per response, so questions from an earlier response are not kept.
                data = new ArrayList<>();

                if (responce.has("status")) {

                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                    errorDialog.setMessage(responce.getString("message")).setTitle("Ошибка").setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    pDialog.dismiss();
                    errorDialog.show();

                } else {

                    JSONArray array = responce.getJSONArray("questions");

                    // Each array element becomes one QuestionInfo; a missing key in any element
                    // throws JSONException, which skips the adapter setup for this response.
                    for(int i = 0; i < array.length(); i++){

                        JSONObject current_object = array.getJSONObject(i);

                        QuestionInfo current_info = new QuestionInfo();

                        current_info.q_id = current_object.getInt("id");
                        current_info.text = current_object.getString("question");
                        current_info.type = current_object.getString("answer_type");
                        current_info.status = current_object.getString("status");

                        JSONArray var_array = current_object.getJSONArray("variants");

                        current_info.mark = current_object.getInt("mark");

                        // Variants keep the server's order; an empty "variants" array gives a
                        // zero-length array.
                        String[] variants = new String[var_array.length()];

                        for (int j = 0; j < var_array.length(); j++)
                            variants[j] = var_array.getString(j);

                        current_info.variants = variants;

                        data.add(current_info);
                    }

                    QuestionsAdapter adapter = new QuestionsAdapter(this, data);
                    // Built once per response and shared by every row's click.
                    answerIntent = new Intent(this, AnswerActivity.class);
                    final QuestionsAdapter.ClickListener listener = new QuestionsAdapter.ClickListener() {

                        @Override
                        public void itemClicked(View view, int position) {
                            // p is the text shown in the clicked row's course_name view, passed
                            // along with the question's fields.
                            TextView t = view.findViewById(R.id.course_name);
                            String p = t.getText().toString();
                            answerIntent.putExtra("p", p);
                            answerIntent.putExtra("exam_id", getIntent().getIntExtra("exam_id", 1));
                            answerIntent.putExtra("question", data.get(position).text);
                            answerIntent.putExtra("type", data.get(position).type);
                            answerIntent.putExtra("options", data.get(position).variants);
                            answerIntent.putExtra("status", data.get(position).status);
                            answerIntent.putExtra("question_id", data.get(position).q_id);
                            // Request code 1 marks the result as coming from the answer screen.
                            startActivityForResult(answerIntent, 1);
                        }
                    };

                    adapter.setClickListener(listener);
                    list.setAdapter(adapter);
                    // Dismissed only after the list has its adapter, so the dialog covers the
                    // whole load.
                    pDialog.dismiss();

                }

                }catch(JSONException e){e.printStackTrace(); pDialog.dismiss();}
        }


    }

    // заполняем данные о пользователе информацией, полученной с сервера

    public void sendInfoJsonRequest(){
        // Fetches profile info in get_info mode for this user and device id; errors are ignored,
        // so the header keeps its previous text.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                "https://app.site.example/api/profile.php?" +
                        "mode=get_info&" +
                        "USER_ID=" + user_id + "&DEVICE_ID=" + android_id,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        parceInfoJsonResponce(response);
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                }
        );

        queue.add(request);
    }

    /* парсинг полученного json ответа */

    public void parceInfoJsonResponce(JSONObject responce){
        // Null or empty responses change nothing in the header.
        if(responce != null && responce.length() != 0) {

            try {

                // Success is status "200"; getString also returns a numeric 200 as that text, so
                // either form passes. Any other status shows the server's message.
                if (responce.getString("status").equals("200")) {

                    JSONObject user = responce.getJSONObject("user");
                    nameView.setText(user.getString("first_name") + " " + user.getString("last_name"));
                    cityView.setText(user.getString("city"));
                    // With scores_left 12 and mark 5 the line reads the points label followed by
                    // "12 (5)".
                    pointsView.setText("Баллов: " + user.getInt("scores_left") + " (" + user.getInt("mark") + ")");

                } else {

                    // Unlike the questions path there is no progress dialog to dismiss here.
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                    errorDialog.setMessage(responce.getString("message")).setTitle("Ошибка").setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    errorDialog.show();

                }
            }catch(JSONException e){e.printStackTrace();}


        }
    }
}
