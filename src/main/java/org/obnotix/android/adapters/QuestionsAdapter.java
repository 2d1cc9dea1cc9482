/*
 * Shows a list of QuestionInfo rows as numbered tasks, each with a status area built in code from
 * the question's status and mark, and forwards row taps with their position to one optional
 * listener.
 */
package org.obnotix.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.obnotix.android.R;
import org.obnotix.android.utils.info.QuestionInfo;

public class QuestionsAdapter extends RecyclerView.Adapter<QuestionsAdapter.QuestionsHolder> {

	private LayoutInflater inflater;

	View view;

	private ArrayList<QuestionInfo> data;

	private ClickListener clickListener;

	private Context context;

	public QuestionsAdapter(Context ctx, ArrayList<QuestionInfo> data) {
		this.context = ctx;
		inflater = LayoutInflater.from(ctx);
		this.data = data;
	}

	@Override
	public QuestionsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			view = inflater.inflate(R.layout.q_item, parent, false);
		return new QuestionsHolder(view);
	}

	@Override
	public void onBindViewHolder(QuestionsHolder holder, int position) {
		QuestionInfo current = data.get(position);
		// Rows are numbered from one, so position 0 shows task 1 and position 4 shows task 5.
		int number = position + 1;
		holder.course_name.setText("Задание " + number);
		// The status area gets new views on every bind, so it is emptied first; otherwise a reused
		// holder would pile up icons from earlier rows.
		holder.ll.removeAllViews();
		// An empty status leaves the area blank; a status with mark 0 shows the eye icon; any
		// other mark, say 3, shows the text 3 and then the stars icon, since the text is added
		// first.
		if(!current.status.equals("")){
			if(current.mark == 0) {
				ImageView eye = new ImageView(context);
				eye.setImageDrawable(context.getResources().getDrawable(R.drawable.eye));
				holder.ll.addView(eye);
			}
			else{
				ImageView stars = new ImageView(context);
				stars.setImageDrawable(context.getResources().getDrawable(R.drawable.bluestars));
				TextView mark = new TextView(context); mark.setText("" + current.mark);
				mark.setGravity(Gravity.CENTER_HORIZONTAL);
				holder.ll.addView(mark);
				holder.ll.addView(stars);
			}
		}
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	public class QuestionsHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		TextView course_name;
		ImageView play_button;
		LinearLayout ll;
		public QuestionsHolder(View itemView) {
			super(itemView);
			play_button = itemView
					.findViewById(R.id.play_button);
			course_name = itemView.findViewById(R.id.course_name);
			ll = itemView.findViewById(R.id.ll);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
				// With no listener set the tap does nothing.
				if (clickListener != null) {
					clickListener.itemClicked(v, getPosition());
				}
		}
	}

	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public interface ClickListener {

		public void itemClicked(View view, int position);
	}

}
