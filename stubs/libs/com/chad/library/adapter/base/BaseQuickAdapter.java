// Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter (com.chad.library, not served here):
// binds rows through convert on the support RecyclerView, with header views, an empty view,
// a load-more footer, up-fetch, item and child clicks and a load animation.
package com.chad.library.adapter.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    public static final int ALPHAIN = 1, SCALEIN = 2;
    private static final int HEADER = 0x111, EMPTY = 0x555, FOOTER = 0x222;
    private static final int IDLE = 0, LOADING = 1, FAIL = 2, END = 3;

    protected List<T> mData;
    protected int mLayoutResId;
    private final List<View> mHeaders = new ArrayList<>();
    private View mEmptyView;
    private OnItemClickListener mItemClick;
    private OnItemChildClickListener mChildClick;
    private RequestLoadMoreListener mLoadMore;
    private boolean mLoadMoreEnable, mEndClick;
    private int mLoadState = IDLE;
    private UpFetchListener mUpFetch;
    private boolean mUpFetchEnable, mUpFetching;
    private int mAnimation, mLastAnimated = -1;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        // The list is copied here and in setNewData, unlike BaseRecyclerViewAdapterHelper, which
        // keeps the caller's list. Later changes to the passed list therefore never reach this
        // adapter, and only getData gives the live one.
        mData = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
    }

    protected abstract void convert(K helper, T item);

    int getDefItemViewType(int position) { return 0; }

    int getLayoutId(int viewType) { return mLayoutResId; }

    void bind(K helper, T item) { convert(helper, item); }

    public List<T> getData() { return mData; }

    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
        mLoadState = IDLE;
        mLastAnimated = -1;
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> data) { addData(mData.size(), data); }

    public void addData(int position, Collection<? extends T> data) {
        boolean wasEmpty = mData.isEmpty();
        mData.addAll(position, data);
        if (wasEmpty) notifyDataSetChanged();
        else notifyItemRangeInserted(position + getHeaderLayoutCount(), data.size());
    }

    public void setData(int index, T data) {
        mData.set(index, data);
        notifyItemChanged(index + getHeaderLayoutCount());
    }

    public int getHeaderLayoutCount() { return mHeaders.isEmpty() ? 0 : 1; }

    public void addHeaderView(View header) {
        mHeaders.add(header);
        if (mHeaders.size() == 1) notifyItemInserted(0); else notifyItemChanged(0);
    }

    public void removeAllHeaderView() {
        if (mHeaders.isEmpty()) return;
        mHeaders.clear();
        notifyItemRemoved(0);
    }

    public View getEmptyView() { return mEmptyView; }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        notifyDataSetChanged();
    }

    public OnItemClickListener getOnItemClickListener() { return mItemClick; }

    public void setOnItemClickListener(OnItemClickListener listener) { mItemClick = listener; }

    public OnItemChildClickListener getOnItemChildClickListener() { return mChildClick; }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) { mChildClick = listener; }

    public void openLoadAnimation(int animationType) { mAnimation = animationType; }

    // The RecyclerView argument is not needed: the footer row's binding asks for the next page.
    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        mLoadMore = listener;
        mLoadMoreEnable = true;
        mLoadState = IDLE;
        notifyDataSetChanged();
    }

    public void setEnableLoadMore(boolean enable) {
        int old = getFooterCount();
        mLoadMoreEnable = enable;
        int now = getFooterCount();
        if (old > now) notifyItemRemoved(getItemCount());
        else if (now > old) notifyItemInserted(getItemCount() - 1);
    }

    public void enableLoadMoreEndClick(boolean enable) { mEndClick = enable; }

    public void loadMoreComplete() { setLoadState(IDLE); }

    public void loadMoreFail() { setLoadState(FAIL); }

    public void loadMoreEnd() { setLoadState(END); }

    private void setLoadState(int state) {
        mLoadState = state;
        if (getFooterCount() > 0) notifyItemChanged(getItemCount() - 1);
    }

    private int getFooterCount() { return mLoadMore != null && mLoadMoreEnable && !mData.isEmpty() ? 1 : 0; }

    public void setUpFetchListener(UpFetchListener listener) { mUpFetch = listener; }

    public void setUpFetchEnable(boolean enable) { mUpFetchEnable = enable; }

    public boolean isUpFetching() { return mUpFetching; }

    public void setUpFetching(boolean fetching) { mUpFetching = fetching; }

    @Override
    public int getItemCount() {
        int h = getHeaderLayoutCount();
        // With no data, the header row is still counted next to the empty view.
        // BaseRecyclerViewAdapterHelper by default shows the empty view alone unless
        // header-and-empty is switched on.
        if (mData.isEmpty()) return h + (mEmptyView == null ? 0 : 1);
        return h + mData.size() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        position -= getHeaderLayoutCount();
        if (position < 0) return HEADER;
        if (mData.isEmpty()) return EMPTY;
        return position < mData.size() ? getDefItemViewType(position) : FOOTER;
    }

    private static boolean isOwnRow(int viewType) { return viewType == HEADER || viewType == EMPTY || viewType == FOOTER; }

    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == FOOTER) {
            TextView tv = new TextView(parent.getContext());
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            tv.setPadding(pad, pad, pad, pad);
            tv.setGravity(Gravity.CENTER);
            view = tv;
        } else if (isOwnRow(viewType)) {
            LinearLayout box = new LinearLayout(parent.getContext());
            box.setOrientation(LinearLayout.VERTICAL);
            view = box;
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        }
        if (isOwnRow(viewType)) view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final K holder = (K) new BaseViewHolder(view);
        holder.adapter = this;
        if (viewType == FOOTER) {
            view.setOnClickListener(v -> {
                if (mLoadState == FAIL || mLoadState == END && mEndClick) setLoadState(IDLE);
            });
        } else if (!isOwnRow(viewType)) {
            view.setOnClickListener(v -> onClick(holder, v, false));
        }
        return holder;
    }

    void onClick(BaseViewHolder holder, View view, boolean child) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        position -= getHeaderLayoutCount();
        if (child && mChildClick != null) mChildClick.onItemChildClick(this, view, position);
        if (!child && mItemClick != null) mItemClick.onItemClick(this, view, position);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (mUpFetchEnable && !mUpFetching && mUpFetch != null && position <= 1) mUpFetch.onUpFetch();
        int type = holder.getItemViewType();
        if (type == FOOTER) {
            if (mLoadState == IDLE) {
                mLoadState = LOADING;
                new Handler(Looper.getMainLooper()).post(() -> { if (mLoadMore != null) mLoadMore.onLoadMoreRequested(); });
            }
            ((TextView) holder.itemView).setText(mLoadState == FAIL ? "加载失败，点击重试" : mLoadState == END ? "没有更多了" : "正在加载…");
        } else if (isOwnRow(type)) {
            ViewGroup box = (ViewGroup) holder.itemView;
            box.removeAllViews();
            for (View v : type == HEADER ? mHeaders : Collections.singletonList(mEmptyView)) {
                if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
                box.addView(v);
            }
        } else {
            bind(holder, mData.get(position - getHeaderLayoutCount()));
        }
    }

    @Override
    public void onViewAttachedToWindow(K holder) {
        int position = holder.getLayoutPosition();
        if (mAnimation == 0 || isOwnRow(holder.getItemViewType()) || position <= mLastAnimated) return;
        mLastAnimated = position;
        View v = holder.itemView;
        Animator a = mAnimation == SCALEIN
                ? ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat(View.SCALE_X, .5f, 1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, .5f, 1f))
                : ObjectAnimator.ofFloat(v, View.ALPHA, 0f, 1f);
        a.setDuration(300).start();
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    public interface UpFetchListener {
        void onUpFetch();
    }
}
