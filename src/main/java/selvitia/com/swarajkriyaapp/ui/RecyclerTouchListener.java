/*
 * Turns raw touch events on a RecyclerView into item click and long-click callbacks. The
 * constructor sets up a GestureDetector. onInterceptTouchEvent passes it the events that land on a
 * child and reports a click when the detector recognises a single tap. The detector's onLongPress
 * reports long clicks on its own. Both callbacks receive the touched child view and its adapter
 * position.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

        private ClickListener clickListener;
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {

            this.clickListener = clickListener;
            // Returning true from onSingleTapUp makes gestureDetector.onTouchEvent return true on
            // a tap's up event, which onInterceptTouchEvent treats as a click.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Looks the child up again from the press coordinates, because the long press
                    // is delivered by the detector itself, outside onInterceptTouchEvent.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) when the
                        // child is not bound to an adapter item, so listeners should check the
                        // position.
                        clickListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Because of the && order, the detector sees only events over a child, and only when a
            // listener is set.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never claims the gesture, so scrolling and the children's own touch
            // handling go on as usual.
            return false;
        }

        /**
         * Left empty because interception is never claimed, so RecyclerView does not route events
         * here.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        /**
         * Implemented by the screen that hosts the list. The position is the adapter position at
         * the moment of the touch.
         */
        public interface ClickListener {
            void onItemClick(View view, int position);

            void onItemLongClick(View view, int position);
        }
}
