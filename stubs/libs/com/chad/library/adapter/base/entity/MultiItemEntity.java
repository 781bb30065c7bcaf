// Stand-in for BaseRecyclerViewAdapterHelper's MultiItemEntity (com.chad.library, not served here):
// an entry that names its view type for BaseMultiItemQuickAdapter.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
