/*
 * Shows one row per ProductInfo as a three-letter label, styled as selected or unselected. A click
 * clears the selection on every entry, selects the clicked one, and passes its position, view and
 * item to the listener. The adapter does not notify itself after that change, so rows show the new
 * styling only when they are bound again.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.support.AppColors;
import app.support.AppIcons;
import app.support.LayoutIds;
import app.support.ProductInfo;
import app.support.ViewIds;

public class ReviewNewMonthsAdapter extends RecyclerView.Adapter {
    /**
     * Raw list whose elements are cast to ProductInfo. The constructor stores the caller's list by
     * reference, so changes made by the caller show on the next bind.
     */
    private ArrayList months;
    /**
     * May be null. Clicks then do nothing, and the selection stays as it is.
     */
    private MyClickListener clickListener;

    public interface MyClickListener {
        void onItemClick(int position, View view, ProductInfo productInfo);
    }

    public ReviewNewMonthsAdapter(ArrayList months, MyClickListener clickListener) {
        this.months = months;
        this.clickListener = clickListener;
    }

    @Override
    public MonthViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new MonthViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.ITEM_MONTH, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindMonth((MonthViewHolder) viewHolder, position);
    }

    /**
     * The code must have at least three characters, since substring(0, 3) takes the label from it;
     * "January" shows as "Jan". The text color is set only on API 23 and above, where
     * Context.getColor(int) exists. Below that, the text keeps the color it already has.
     */
    public void bindMonth(MonthViewHolder monthViewHolder, int position) {
        if (((ProductInfo) this.months.get(position)).isSelected()) {
            monthViewHolder.monthLabel.setText(((ProductInfo) this.months.get(position)).getCode().substring(0, 3));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                monthViewHolder.monthLabel.setTextColor(monthViewHolder.monthLabel.getContext().getColor(AppColors.SELECTED_MONTH_COLOR));
            }
            monthViewHolder.monthLabel.setBackground(monthViewHolder.monthLabel.getContext().getDrawable(AppIcons.SELECTED_MONTH_BACKGROUND));
            // Returns early so that the unselected styling below does not overwrite the selected
            // one.
            return;
        }
        monthViewHolder.monthLabel.setText(((ProductInfo) this.months.get(position)).getCode().substring(0, 3));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            monthViewHolder.monthLabel.setTextColor(monthViewHolder.monthLabel.getContext().getColor(AppColors.UNSELECTED_MONTH_COLOR));
        }
        monthViewHolder.monthLabel.setBackground(monthViewHolder.monthLabel.getContext().getDrawable(AppIcons.UNSELECTED_MONTH_BACKGROUND));
    }

    @Override
    public int getItemCount() {
        return this.months.size();
    }

    /**
     * Registers itself as the click handler for the whole row, not just the label.
     */
    public class MonthViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView monthLabel;

        public MonthViewHolder(View view) {
            super(view);
            this.monthLabel = (TextView) view.findViewById(ViewIds.MONTH_LABEL);
            view.setOnClickListener(this);
        }

        public void onClick(View view) {
            if (ReviewNewMonthsAdapter.this.clickListener != null) {
                // Only the clicked month stays selected
                for (int i = 0; i < ReviewNewMonthsAdapter.this.months.size(); i++) {
                    ((ProductInfo) ReviewNewMonthsAdapter.this.months.get(i)).setSelected(false);
                }
                ((ProductInfo) ReviewNewMonthsAdapter.this.months.get(getAdapterPosition())).setSelected(true);
                // Passes the same adapter position that was just marked selected.
                ReviewNewMonthsAdapter.this.clickListener.onItemClick(getAdapterPosition(), view, (ProductInfo) ReviewNewMonthsAdapter.this.months.get(getAdapterPosition()));
            }
        }
    }
}
