/*
 * Shows a list of weeks, each drawn from an Article whose title, body and url hold the week name,
 * count and date range, as ReviewUpdateUiActivity fills them. onCreateViewHolder inflates the week
 * row layout, and each WeekViewHolder finds its three text views, gives them the regular font and
 * listens for taps on the row. onBindViewHolder then writes the Article at that position into the
 * holder's views.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.support.Article;
import app.support.LayoutIds;
import app.support.ViewIds;

public class ReviewNewWeeksAdapter extends RecyclerView.Adapter<ReviewNewWeeksAdapter.WeekViewHolder> {
    /**
     * Every element must be an Article, because bindWeek casts each one, and any other type throws
     * ClassCastException. The caller's list is kept as given, so the item count follows that list.
     */
    private ArrayList weeks;

    @Override
    public int getItemCount() {
        return weeks.size();
    }

    @Override
    public void onBindViewHolder(WeekViewHolder weekViewHolder, int position) {
        bindWeek(weekViewHolder,position);
    }

    public void bindWeek(WeekViewHolder weekViewHolder, int position) {
        weekViewHolder.nameView.setText(((Article) weeks.get(position)).getTitle());
        // The body is shown with a " Times" suffix, so a body of "3" reads "3 Times".
        weekViewHolder.countView.setText(((Article) weeks.get(position)).getBody()+" Times");
        // The url is wrapped in spaced parentheses, so "1-7" reads "( 1-7 )".
        weekViewHolder.detailView.setText("( " + ((Article) weeks.get(position)).getUrl() + " )");

    }

    @Override
    public WeekViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new WeekViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.reviewWeekItem, viewGroup, false));
    }

    public ReviewNewWeeksAdapter(ArrayList weeks ) {
        this.weeks = weeks;
    }

    /**
     * Declared as an inner, non-static class so that onClick can reach the enclosing adapter's
     * clickListener.
     */
    public class WeekViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView countView;
        TextView detailView;
        Typeface boldTypeface;
        Typeface regularTypeface;

        public WeekViewHolder(View view) {
            super(view);

            regularTypeface = Typeface.createFromAsset(view.getContext().getAssets(), "open-sans.regular.ttf");
            boldTypeface = Typeface.createFromAsset(view.getContext().getAssets(), "open-sans.bold.ttf");

            countView = (TextView) view.findViewById(ViewIds.weekCount);
            nameView = (TextView) view.findViewById(ViewIds.weekName);
            detailView = (TextView) view.findViewById(ViewIds.weekDate);

            countView.setTypeface(regularTypeface);
            detailView.setTypeface(regularTypeface);
            nameView.setTypeface(regularTypeface);

            view.setOnClickListener(this);
        }

        public void onClick(View view) {
            if (ReviewNewWeeksAdapter.this.clickListener != null) {
                // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed, and that value is passed on unchanged.
                ReviewNewWeeksAdapter.this.clickListener.onItemClick(getAdapterPosition(), view);
            }
        }
    }

    public interface MyClickListener {
        void onItemClick(int position, View view);
    }

    private MyClickListener clickListener;

}
