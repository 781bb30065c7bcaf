// Stand-in for BaseRecyclerViewAdapterHelper's BaseMultiItemQuickAdapter (com.chad.library, not served here):
// each item's getItemType is its view type, inflated from the layout given to addItemType.
package com.chad.library.adapter.base;

import android.util.SparseIntArray;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private final SparseIntArray mLayouts = new SparseIntArray();

    public BaseMultiItemQuickAdapter(List<T> data) {
        super(0, data);
    }

    protected void addItemType(int type, int layoutResId) { mLayouts.put(type, layoutResId); }

    @Override
    int getDefItemViewType(int position) { return mData.get(position).getItemType(); }

    @Override
    int getLayoutId(int viewType) { return mLayouts.get(viewType); }
}
