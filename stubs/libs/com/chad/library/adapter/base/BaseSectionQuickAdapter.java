// Stand-in for BaseRecyclerViewAdapterHelper's BaseSectionQuickAdapter (com.chad.library, not served here):
// header entries use the section layout and convertHead, the others the row layout and convert.
package com.chad.library.adapter.base;

import com.chad.library.adapter.base.entity.SectionEntity;

import java.util.List;

public abstract class BaseSectionQuickAdapter<T extends SectionEntity<?>, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private static final int SECTION_HEADER = 0x444;
    private final int mSectionHeadResId;

    public BaseSectionQuickAdapter(int layoutResId, int sectionHeadResId, List<T> data) {
        super(layoutResId, data);
        mSectionHeadResId = sectionHeadResId;
    }

    protected abstract void convertHead(K helper, T item);

    @Override
    int getDefItemViewType(int position) { return mData.get(position).isHeader ? SECTION_HEADER : 0; }

    @Override
    int getLayoutId(int viewType) { return viewType == SECTION_HEADER ? mSectionHeadResId : mLayoutResId; }

    @Override
    void bind(K helper, T item) {
        if (item.isHeader) convertHead(helper, item); else convert(helper, item);
    }
}
