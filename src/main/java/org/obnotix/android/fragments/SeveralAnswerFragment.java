/*
 * Presents a multiple-choice question as one checkbox per entry of the options array in the
 * fragment arguments. It joins the checked entries into one answer string and sends that as a GET
 * request on the queue from Singleton, with the exam, question and user ids and the device
 * ANDROID_ID. onCreateView builds the boxes and wires the button, sendJsonRequest builds and sends
 * the answer, and parceJsonResponce shows the server's reply. A confirmed success ends the host
 * activity.
 */
package org.obnotix.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.obnotix.android.R;
import org.obnotix.android.utils.Singleton;
import org.json.JSONException;
import org.json.JSONObject;

public class SeveralAnswerFragment extends Fragment {

    String[] options;
    /**
     * Parallel to options: ch[i] is the box for options[i], which is how checked boxes are mapped
     * back to text.
     */
    CheckBox[] ch;
    LinearLayout ll;
    RequestQueue queue;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_several_answer, container, false);
        Bundle args = getArguments();
        // ll must be found before createCheckBox runs, since the boxes are added to it;
        // getArguments() must be non-null.
        ll = view.findViewById(R.id.ll);
        options = args.getStringArray("options");
        queue = Singleton.getInstance().getRequestQueue();
        ch = createCheckBox(options);

        view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendJsonRequest();
            }
        });
        return view;
    }

    private CheckBox[] createCheckBox(String[] array) {
        CheckBox[] cb = new CheckBox[array.length];
        // Boxes are added in array order, so the screen order matches the indices used when
        // building the answer.
        for (int i = 0; i < array.length; i++) {
            cb[i] = new CheckBox(getActivity());
            cb[i].setText(array[i]);
            ll.addView(cb[i]);
        }
        return cb;
    }

    public void sendJsonRequest() {
        String answer = "";
        // Checked entries are joined with a comma and space in option order; for options A, B, C
        // with A and C checked, answer becomes A, C, whatever order they were ticked in.
        for (int i = 0; i < ch.length; i++) {
            if (ch[i].isChecked()) {
                if (!answer.equals("")) {
                    answer += ", " + options[i];
                } else {
                    answer += options[i];
                }
            }
        }
        // If no box is checked, answer stays empty and the error dialog is shown instead of
        // sending.
        if (answer.equals("")) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
            errorDialog.setMessage("Выберите ответы").setTitle("Ошибка").setNeutralButton("Закрыть",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            errorDialog.show();
        } else {
            try {
                String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The joined string is URL-encoded, so A, C travels as A%2C+C; the server receives
                // one answer value, not a list.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://app.courses.example/api/answer_receiver.php?EXAM_ID=" + getArguments().getString("exam_id") + "&QUESTION_ID=" + getArguments().getString("question_id") + "&answer=" + URLEncoder.encode(answer, "UTF-8") + "&USER_ID=" + getArguments().getString("user_id") + "&DEVICE_ID=" + android_id, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        parceJsonResponce(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP failure only shows this toast; the checks stay as they
                        // are for another try.
                        Toast.makeText(getActivity(), "Ошибка. Не удалось связаться с сервером", Toast.LENGTH_SHORT).show();
                    }
                });
                queue.add(request);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    public void parceJsonResponce(JSONObject responce) {
        // Null or empty replies, and replies lacking status or message, show no dialog; the
        // JSONException is only printed.
        if (responce != null && responce.length() != 0) {
            try {

                // Only the string 200 counts as success; its OK button finishes the host activity,
                // and any other status shows the message and keeps the question open.
                if (responce.getString("status").equals("200")) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
                    errorDialog.setMessage(responce.getString("message")).setTitle("Успех").setPositiveButton("ОК",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            }
                    );
                    errorDialog.show();
                } else {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
                    errorDialog.setMessage(responce.getString("message")).setTitle("Ошибка").setNeutralButton("Закрыть",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    errorDialog.show();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

}
