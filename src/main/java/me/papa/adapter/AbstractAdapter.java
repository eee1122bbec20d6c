/*
 * Base for the list adapters in this package. Subclasses fill the shared items list, context and
 * inflater, and supply add, clear and item lookup. Count and emptiness here read items directly,
 * and each item id is just its position.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

import me.papa.utils.CollectionUtils;

public abstract class AbstractAdapter<T> extends BaseAdapter {

    protected List<T> items;

    protected LayoutInflater inflater;

    protected Context context;

    /**
     * Size of the last page handed to addItems; 0 for an empty page.
     */
    protected int pageSize;

    public abstract void addItem(List<T> list);

    public abstract void addItem(T item);

    public void removeAll(List<T> list){}

    public abstract void clearItem();

    public int getCount() {
        return items.size();
    }

    public abstract Object getItem(int position);

    /**
     * 删除元素
     * @param position
     * @return
     */
    public Object removeItem(int position){
        return null;
    }

    /**
     * Goes through removeItem, so a subclass that overrides only removeItem also serves this entry
     * point; left as is, both return null.
     */
    public Object removeItemAt(int position) {
        return removeItem(position);
    }

    /**
     * 指定位置添加元素
     */
    public void addItem(int position,T obj) {

    }

    public List<T> getList() {
        return items;
    }

    public long getItemId(int position) {
        return position;
    }

    public boolean isEmpty() {

        return CollectionUtils.isEmpty(items);
    }

}
