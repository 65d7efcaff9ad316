package studio.galtalin.ycmpro.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Looks its views up once in initViews, called from the constructor, and fills them in bind.
 */
public class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
        initViews();
    }

    protected void initViews() {
    }

    protected void bind(T item, int position) {
    }
}
