/*
 * Collects a typed short answer and submits it as a GET request through a shared Volley queue.
 * onCreateView stores the input field and the queue and wires the button to sendJsonRequest, so
 * sending depends on onCreateView having run first. An empty answer only shows a dialog. Otherwise
 * the exam, question and user ids from the fragment arguments and the device's ANDROID_ID go into
 * the query string. The JSON reply goes to parceJsonResponce, which shows a success or error
 * dialog, and a network failure shows a toast.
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
import android.widget.EditText;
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

public class ShortAnswerFragment extends Fragment {
	/**
	 * Answer input, set in onCreateView and read each time the button is pressed.
	 */
	EditText text;
	 /**
	  * Shared queue from Singleton. Requests added here run asynchronously and report back through
	  * the listeners in sendJsonRequest.
	  */
	 RequestQueue queue;
    /**
     * The framework uses this empty constructor to recreate the fragment, so ids reach it through
     * setArguments rather than constructor parameters.
     */
    public ShortAnswerFragment(){
    
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_short_answer, container, false);
            text = rootView.findViewById(R.id.text);
            queue = Singleton.getInstance().getRequestQueue();
            rootView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sendJsonRequest();
					
				}
			});
           return rootView;
    }
    public void sendJsonRequest(){
		String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		// Only an exactly empty string is rejected, so whitespace-only text passes this check and
		// is sent.
		if(text.getText().toString().equals(""))
		{  AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
            errorDialog.setMessage("Наберите ответ").setTitle("Ошибка")
                    .setNeutralButton("Закрыть",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                   	dialog.dismiss();
                                	
                                }
                            });
            errorDialog.show();
		}
		else
		{
		 try {
			// The answer is URL-encoded as UTF-8, so an answer like "a&b c" becomes "a%26b+c" and
			// cannot split the query. The argument ids and the device id are appended without
			// encoding.
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://app.exam-portal.example/api/answer_receiver.php?EXAM_ID="+getArguments().getString("exam_id")+"&QUESTION_ID="+getArguments().getString("question_id")+"&answer="+URLEncoder.encode(text.getText().toString(),"UTF-8")+"&USER_ID="+getArguments().getString("user_id")+"&DEVICE_ID="+android_id, new Response.Listener<JSONObject>() {
			    

				@Override
				public void onResponse(JSONObject response) {
					parceJsonResponce(response);
					
				}
			}, new Response.ErrorListener() {

			    @Override
			    public void onErrorResponse(VolleyError error) {
			        // Any Volley failure, such as a timeout, no connection or an HTTP error
			        // status, ends here. The field keeps its text, so pressing the button again
			        // resends the same answer.
			        Toast.makeText(getActivity(), "Ошибка. Не удалось связаться с сервером", Toast.LENGTH_SHORT).show();
			    }
			});
			queue.add(request);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	
		}
	
	}
	public void parceJsonResponce(JSONObject responce) {
		// A null or empty reply produces no dialog at all.
		if(responce!=null)
			if(responce.length()!=0)
				try {
					// getString turns a numeric 200 into "200", so both forms match. A missing
					// "status" or "message" throws JSONException, which only prints a trace and
					// shows no dialog.
					if(responce.getString("status").equals("200"))
					{ 
						AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
			            errorDialog.setMessage(responce.getString("message")).setTitle("Успех")
			                    .setPositiveButton("ОК",
			                            new DialogInterface.OnClickListener() {
			                                @Override
			                                public void onClick(DialogInterface dialog,
			                                                    int which) {
			                                	// Pressing OK after a successful submission finishes
			                                	// the host activity.
			                                	getActivity().finish();
			                                    
			                                }
			                            });
			            
			            errorDialog.show();
					
					}
					else{
						// Any status other than "200" shows the server's message in a dismissible
						// dialog and leaves the answer in place for editing.
						AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
			            errorDialog.setMessage(responce.getString("message")).setTitle("Ошибка")
			                    .setNeutralButton("Закрыть",
			                            new DialogInterface.OnClickListener() {
			                                @Override
			                                public void onClick(DialogInterface dialog,
			                                                    int which) {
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
