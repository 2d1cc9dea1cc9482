/*
 * Binds a list of CourseInfo rows to a RecyclerView in one of two layouts chosen by mode, and
 * forwards taps to two optional callbacks. Each holder finds its views once and registers itself
 * as click handler for both the info icon and the whole row. onClick tells the two apart by view
 * id and passes the adapter position to the matching listener. The mode field is read at creation,
 * holder setup and binding, so all three agree on whether a mark view exists.
 */
package org.obnotix.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.obnotix.android.R;
import org.obnotix.android.utils.info.CourseInfo;

public class CoursesAdapter extends RecyclerView.Adapter<CoursesAdapter.CoursesHolder> {

	private LayoutInflater inflater;

	View view;

	private ArrayList<CourseInfo> data;

	private ClickListener clickListener;

	private InfoClickListener infoClickListener;

	/**
	 * 0 selects the plain course row; any other value selects the row with a mark field, which the
	 * holder then looks up and onBindViewHolder fills.
	 */
	int mode;

	private Context context;

	public CoursesAdapter(Context ctx, ArrayList<CourseInfo> data, int mode) {
		this.context = ctx;
		this.mode = mode;
		inflater = LayoutInflater.from(ctx);
		this.data = data;
	}

	@Override
	public CoursesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (mode == 0) {
			view = inflater.inflate(R.layout.courses_item, parent, false);
		} else {
			view = inflater.inflate(R.layout.my_courses_item,
					parent, false);
		}
		return new CoursesHolder(view);
	}

	@Override
	public void onBindViewHolder(CoursesHolder holder, int position) {
		CourseInfo current = data.get(position);
		// Visibility and icon are reset on every bind because holders are reused; without this a
		// row recycled from an unavailable course would keep its hidden play button and gray icon.
		holder.play_button.setVisibility(View.VISIBLE);
		holder.info_button.setVisibility(View.VISIBLE);
		holder.info_button.setImageDrawable(context.getResources().getDrawable(R.drawable.info));
		// is_available 0 hides play and grays the info icon; an empty description then hides the
		// info icon outright, whatever the availability.
		if (data.get(position).is_available == 0) {
			holder.play_button.setVisibility(View.INVISIBLE);
			holder.info_button
					.setImageDrawable(context.getResources().getDrawable(R.drawable.info_gray));
		}
		if (data.get(position).description.equals("")) {
			holder.info_button.setVisibility(View.INVISIBLE);
		}
		holder.course_name.setText(current.name);
		if (mode != 0) {
			holder.mark.setText("" + current.mark);
		}
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	public class CoursesHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		TextView course_name;
		TextView mark;
		ImageView info_button;
		ImageView play_button;

		public CoursesHolder(View itemView) {
			super(itemView);

			info_button = itemView
					.findViewById(R.id.info_button);
			play_button = itemView
					.findViewById(R.id.play_button);
			course_name = itemView.findViewById(R.id.course_name);
			info_button.setOnClickListener(this);
			itemView.setOnClickListener(this);
			// In mode 0 mark stays null, which is why onBindViewHolder only touches it when mode
			// is not 0.
			if (mode != 0) {
				mark = itemView.findViewById(R.id.mark);
			}
		}

		@Override
		public void onClick(View v) {
			// Taps on the info icon go only to the info listener and every other tap on the row
			// goes to the row listener; a null listener means the tap is dropped.
			if (v.getId() == R.id.info_button) {
				if (infoClickListener != null) {
					infoClickListener.itemClicked(v, getPosition());
				}
			} else {
				if (clickListener != null) {
					clickListener.itemClicked(v, getPosition());
				}
			}
		}
	}

	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public interface ClickListener {

		public void itemClicked(View view, int position);
	}

	public void setInfoClickListener(InfoClickListener clickListener) {
		this.infoClickListener = clickListener;
	}

	public interface InfoClickListener {

		public void itemClicked(View view, int position);
	}

}
