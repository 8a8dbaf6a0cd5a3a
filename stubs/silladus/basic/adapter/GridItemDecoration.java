/*
 * Gives each cell a gap of size below it, and one to its right unless it ends a row. For example,
 * with spanCount 3, position 2 gets no right gap since (2+1)%3 is 0. onDraw paints those gaps
 * unless the colour is 0.
 */
package silladus.basic.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for silladus.basic's GridItemDecoration (not served by any registry): a divider of
 * the given colour and size between the cells of a grid of spanCount columns; horizontal lines
 * are inset by paddingStart and paddingEnd.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int size;
    private final int paddingStart;
    private final int paddingEnd;
    private final int spanCount;

    public GridItemDecoration(int color, int size, int spanCount) {
        this(color, size, 0, 0, spanCount);
    }

    public GridItemDecoration(int color, int size, int paddingStart, int paddingEnd, int spanCount) {
        paint.setColor(color);
        this.size = size;
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
        this.spanCount = Math.max(spanCount, 1);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, 0, (position + 1) % spanCount == 0 ? 0 : size, size);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (paint.getColor() == 0) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int left = spanCount == 1 ? paddingStart : child.getLeft();
            int right = spanCount == 1 ? parent.getWidth() - paddingEnd : child.getRight() + size;
            c.drawRect(left, child.getBottom(), right, child.getBottom() + size, paint);
            if (spanCount > 1) {
                c.drawRect(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom(), paint);
            }
        }
    }
}
