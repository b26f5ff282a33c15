/*
 * Binds a list of ProductInfo objects into rows of LayoutIds.listItem for a RecyclerView and
 * forwards row taps to a MyClickListener. Each row holder looks up eight TextViews once, applies
 * the regular Open Sans asset font to them and registers itself as the row's click listener.
 * onBindViewHolder then only copies four ProductInfo values into the first four views. The adapter
 * keeps the caller's list by reference, so changes to it appear only after the caller notifies the
 * adapter.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.support.LayoutIds;
import app.support.ProductInfo;
import app.support.ViewIds;

import util.AppLog;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ItemViewHolder> {

	private static String TAG = "MyRecyclerViewAdapter";
	/**
	 * A raw list; each element is cast to ProductInfo when bound, so an element of any other type
	 * throws ClassCastException at bind time.
	 */
	private ArrayList items;
	private MyClickListener clickListener;

	public MyRecyclerViewAdapter(ArrayList data, MyClickListener clickListener) {
		this.items = data;
		this.clickListener = clickListener;
	}

	@Override
	public MyRecyclerViewAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.listItem, parent, false);
		return new ItemViewHolder(view);
	}

	public void bindItem(ItemViewHolder itemViewHolder, int position) {

		// Each getter result goes into a fixed view: code to title, label to subtitle, imageUrl
		// shown as text in detail, and link in status.
		itemViewHolder.titleText.setText(((ProductInfo) items.get(position)).getCode());
		itemViewHolder.subtitleText.setText(((ProductInfo) items.get(position)).getLabel());
		itemViewHolder.detailText.setText(((ProductInfo) items.get(position)).getImageUrl());
		itemViewHolder.statusText.setText(((ProductInfo) items.get(position)).getLink());

	}


	@Override
	public void onBindViewHolder(MyRecyclerViewAdapter.ItemViewHolder itemViewHolder, int position) {
		bindItem(itemViewHolder, position);
	}


	@Override
	public int getItemCount() {
		// Throws NullPointerException if the adapter was built with a null list.
		return items.size();
	}

	public interface MyClickListener {
		public void onItemClick(int position, View view);
	}

	public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView titleText;
		TextView subtitleText;
		TextView detailText;
		TextView statusText;
		TextView labelOne, labelTwo, labelThree, labelFour;
		Typeface regularTypeface, boldTypeface;

		public ItemViewHolder(View itemView) {
			super(itemView);

			// Both typefaces are loaded from assets in each holder, so every new row repeats the
			// two loads.
			regularTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "open-sans.regular.ttf");
			boldTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "open-sans.bold.ttf");

			titleText = (TextView) itemView.findViewById(ViewIds.itemTitle);
			subtitleText = (TextView) itemView.findViewById(ViewIds.itemSubtitle);
			detailText = (TextView) itemView.findViewById(ViewIds.itemDetail);
			statusText = (TextView) itemView.findViewById(ViewIds.itemStatus);
			labelOne = (TextView) itemView.findViewById(ViewIds.firstLabel);
			labelTwo = (TextView) itemView.findViewById(ViewIds.secondLabel);
			labelThree = (TextView) itemView.findViewById(ViewIds.thirdLabel);
			labelFour = (TextView) itemView.findViewById(ViewIds.fourthLabel);

			labelOne.setTypeface(regularTypeface);
			labelTwo.setTypeface(regularTypeface);
			labelThree.setTypeface(regularTypeface);
			labelFour.setTypeface(regularTypeface);

			titleText.setTypeface(regularTypeface);
			subtitleText.setTypeface(regularTypeface);
			detailText.setTypeface(regularTypeface);
			statusText.setTypeface(regularTypeface);

			AppLog.info(TAG, "Adding Listener");
			// The whole row is clickable, not a single child view.
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// If the constructor received a null listener, taps do nothing.
			if (clickListener != null) {
				// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a row is being
				// removed or before layout, and that value is passed through unchanged.
				clickListener.onItemClick(getAdapterPosition(), view);
			}
		}
	}
}
