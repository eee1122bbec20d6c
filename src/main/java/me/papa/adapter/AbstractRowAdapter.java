/*
 * Base for adapters that show items grouped into rows. The list view counts rows, while
 * getListCount still gives the flat item total through the base count.
 */
package me.papa.adapter;

import java.util.List;

import me.papa.model.RowInfo;

public abstract class AbstractRowAdapter<T> extends AbstractAdapter<T> {

    protected List<RowInfo<T>> rows;

    public int getCount() {
        return getRowCount();
    }

    /**
     * 行的数量：每一行有N列
     * 
     * @return
     */
    public int getRowCount() {
        return rows.size();
    }

    /**
     * 每行实际列表的数量
     * 
     * @return
     */
    public int getListCount() {
        return super.getCount();
    }

    /**
     * 获取每个列表的实际数据
     * 
     * @param position
     * @return
     */
    public abstract T getListItem(int position);
}
