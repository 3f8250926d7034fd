/*
 * Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry serves.
 * A ListView whose rows slide left on a horizontal swipe to show a menu of buttons made by a SwipeMenuCreator.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * Unlike the library's SwipeMenuListView, this stub has no swipe direction setting, no open or
 * close interpolators, no smoothOpenMenu call and no menu state listener: menus open only to the
 * left, by touch, with a fixed slide.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private final int touchSlop;
    private MenuRow openRow;
    private MenuRow touchRow;
    private float downX, downY, startOffset;
    private boolean decided, swiping;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        touchRow = null;
        swiping = false;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            decided = false;
            swiping = false;
            touchRow = rowAt((int) downX, (int) downY);
            if (openRow != null && openRow != touchRow) {
                openRow.slideTo(0);
                openRow = null;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (swiping) {
                touchRow.setOffset(startOffset + ev.getX() - downX);
                return true;
            }
            if (!decided && touchRow != null && touchRow.menuWidth() > 0) {
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                if (dx > touchSlop && dx > dy) {
                    decided = true;
                    swiping = true;
                    downX = ev.getX();
                    startOffset = touchRow.getOffset();
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (swipeListener != null) {
                        swipeListener.onSwipeStart(touchRow.position);
                    }
                    return true;
                } else if (dy > touchSlop) {
                    decided = true;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (swiping) {
                swiping = false;
                if (touchRow.getOffset() < -touchRow.menuWidth() / 2f) {
                    touchRow.slideTo(-touchRow.menuWidth());
                    openRow = touchRow;
                } else {
                    touchRow.slideTo(0);
                    if (openRow == touchRow) {
                        openRow = null;
                    }
                }
                if (swipeListener != null) {
                    swipeListener.onSwipeEnd(touchRow.position);
                }
                return true;
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private MenuRow rowAt(int x, int y) {
        int pos = pointToPosition(x, y);
        if (pos == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(pos - getFirstVisiblePosition());
        return child instanceof MenuRow ? (MenuRow) child : null;
    }

    private void menuItemClicked(MenuRow row, int index) {
        if (menuItemClickListener != null) {
            menuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        }
        row.slideTo(0);
        if (openRow == row) {
            openRow = null;
        }
    }

    /** Wraps the app's adapter; each row is its view laid over a hidden menu. */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(getContext());
            View content = adapter.getView(position, row.content, parent);
            row.setContent(content);
            int type = adapter.getItemViewType(position);
            if (row.menu == null || row.menu.getViewType() != type || row.creator != menuCreator) {
                SwipeMenu menu = new SwipeMenu(getContext(), type);
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row.setMenu(menu, menuCreator);
            }
            if (openRow == row) {
                openRow = null;
            }
            if (touchRow == row) {
                touchRow = null;
                swiping = false;
            }
            row.position = position;
            row.setOffset(0);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }

    /** One list row: the menu buttons on the right, under the content view that slides left. */
    private class MenuRow extends FrameLayout {

        int position;
        View content;
        SwipeMenu menu;
        SwipeMenuCreator creator;
        private final LinearLayout menuView;

        MenuRow(Context context) {
            super(context);
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            menuView.setVisibility(INVISIBLE);
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        }

        void setContent(View view) {
            if (view == content) {
                return;
            }
            if (content != null) {
                removeView(content);
            }
            content = view;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int height = lp != null && lp.height >= 0 ? lp.height : LayoutParams.WRAP_CONTENT;
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        }

        void setMenu(SwipeMenu menu, SwipeMenuCreator creator) {
            this.menu = menu;
            this.creator = creator;
            menuView.removeAllViews();
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = items.get(i);
                TextView button = new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setText(item.getTitle());
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                button.setBackground(item.getBackground());
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuItemClicked(MenuRow.this, index);
                    }
                });
                int width = item.getWidth() > 0 ? item.getWidth() : LinearLayout.LayoutParams.WRAP_CONTENT;
                menuView.addView(button, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }

        int menuWidth() {
            return menuView.getChildCount() == 0 ? 0 : menuView.getWidth();
        }

        float getOffset() {
            return content == null ? 0 : content.getTranslationX();
        }

        void setOffset(float offset) {
            if (content == null) {
                return;
            }
            content.animate().cancel();
            offset = Math.max(-menuWidth(), Math.min(0, offset));
            content.setTranslationX(offset);
            menuView.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        }

        void slideTo(final float offset) {
            if (content == null) {
                return;
            }
            content.animate().cancel();
            menuView.setVisibility(VISIBLE);
            content.animate().translationX(offset).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    menuView.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
                }
            });
        }
    }
}
