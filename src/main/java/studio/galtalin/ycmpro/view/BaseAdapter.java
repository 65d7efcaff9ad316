package studio.galtalin.ycmpro.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * items holds the rows shown, sourceItems every row added; a filter may show a subset of
 * sourceItems in items.
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> {

    protected List<T> items;
    protected List<T> sourceItems;
    protected OnItemClickListener listener;

    public BaseAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    protected abstract BaseViewHolder<T> createViewHolder(View itemView, int viewType);

    protected abstract int getItemLayoutId(int viewType);

    abstract boolean canRemoveItem(int position);

    @Override
    public BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(getItemLayoutId(viewType), parent, false);
        return createViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<T> holder, int position) {
        final T item = items.get(position);
        holder.bind(item, position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setItems(List<? extends T> newItems) {
        items = new ArrayList<>();
        sourceItems = new ArrayList<>();
        if (newItems != null) {
            items.addAll(newItems);
            sourceItems.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        if (items == null) {
            items = new ArrayList<>();
            sourceItems = new ArrayList<>();
        }
        items.add(item);
        sourceItems.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void addItems(List<? extends T> newItems) {
        if (newItems == null) return;
        if (items == null) {
            items = new ArrayList<>();
            sourceItems = new ArrayList<>();
        }
        items.addAll(newItems);
        sourceItems.addAll(newItems);
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * The position indexes items, which may be filtered, so sourceItems loses the same object.
     */
    public void removeItem(int position) {
        T item = items.remove(position);
        sourceItems.remove(item);
        notifyDataSetChanged();
    }
}
