package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.ChannelGridRowAdapter;
import me.papa.adapter.row.CoPublishBannerRowAdapter;
import me.papa.adapter.row.CoPublisherDiscoveryRowAdapter;
import me.papa.fragment.BasePageListFragment;
import me.papa.model.CoPublisherTemplateInfo;
import me.papa.model.DailyBannerInfo;
import me.papa.model.FeedInfo;
import me.papa.model.RowInfo;
import me.papa.utils.CollectionUtils;

/**
 * Rows in order: an optional banner row at position 0, then template rows of 3, then feed rows of
 * 2. For example, banners, 5 templates (2 rows) and 7 feeds (4 rows) give getCount 1 + 2 + 4 = 7.
 */
public class CoPublisherDiscoveryAdapter extends AbstractAdapter<FeedInfo> {
	private enum ViewType {
		/**
		 * Values are returned as view types and must stay within 0..getViewTypeCount()-1.
		 */
		TYPE_BANNER(0), TYPE_TEMPLATE(1), TYPE_FEED(2);
		private int value;

		private ViewType(int value) {
			this.value = value;
		}

		int getValue() {
			return value;
		}
	}

	/**
	 * items keeps the flat feed list and feedRows the same feeds in pairs. Every add and clear
	 * must update both.
	 */
	protected List<RowInfo<FeedInfo>> feedRows = new ArrayList<RowInfo<FeedInfo>>();
	protected List<RowInfo<CoPublisherTemplateInfo>> templateRows;
	protected List<CoPublisherTemplateInfo> templates;
	protected List<DailyBannerInfo> banners;
	protected BasePageListFragment fragment;

	public CoPublisherDiscoveryAdapter(Context context, BasePageListFragment fragment) {
		items = new ArrayList<FeedInfo>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
	}

	@Override
	public void addItem(List<FeedInfo> items) {
		if (CollectionUtils.isEmpty(items)) {
			return; // 数据条数为0时没有必要再遍历一次
		}

		this.items.addAll(items);
		
		// Rows hold at most 2 feeds, so at most one item can top up the last row. That item is
		// removed from the caller's list, which must therefore be mutable.
		if (!CollectionUtils.isEmpty(this.items) && !CollectionUtils.isEmpty(this.feedRows)) {
			RowInfo<FeedInfo> rowInfo = this.feedRows.get(this.feedRows.size() - 1);
			// For example, a last row with 1 feed plus 4 new feeds fills that row, and the other 3
			// form new rows [2][1].
			if (rowInfo.getType() == ViewType.TYPE_FEED.getValue() && rowInfo.listSize() < 2) {
				rowInfo.add(items.get(0));
				items.remove(0);
			}
		}
		
		// Each batch gets its own separator on its first row and gap on its last row.
		List<RowInfo<FeedInfo>> tmp = buildFeedRows(items);
		if (!CollectionUtils.isEmpty(tmp)) {
			feedRows.addAll(tmp);
		}
	}

	@Override
	public void addItem(FeedInfo item) {
		this.items.add(item);
		boolean hasAdded = false;
		if (!CollectionUtils.isEmpty(this.items) && !CollectionUtils.isEmpty(this.feedRows)) {
			RowInfo<FeedInfo> rowInfo = this.feedRows.get(this.feedRows.size() - 1);
			// Unlike the batch add, this does not check the row type. Rows created here get no
			// separator or gap flag.
			if (rowInfo.listSize() < 2) {
				rowInfo.add(item);
				hasAdded = true;
			}
		}

		if (!hasAdded) {
			RowInfo<FeedInfo> newRow = new RowInfo<FeedInfo>(2, ViewType.TYPE_FEED.getValue());
			newRow.add(item);
			feedRows.add(newRow);
		}
	}

	@Override
	public void clearItem() {
		items.clear();
		feedRows.clear();
	}

	@Override
	public int getCount() {
		int templateCount = getRowCount();
		if (hasBanners()) {
			++templateCount;
		}
		if (hasTemplates()) {
			templateCount += templateRows.size();
		}
		return templateCount;
	}

	@Override
	public Object getItem(int position) {
		// Returns the whole banner list or one row's list, never a single FeedInfo.
		if (hasBanners() && position == 0) {
			return banners;
		}

		int index = position - (hasBanners() ? 1 : 0);
		if (hasTemplates() && index < templateRows.size()) {
			return templateRows.get(index).getList();
		}

		index = index - (hasTemplates() ? templateRows.size() : 0);
		return feedRows.get(index).getList();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (hasBanners() && position == 0) {
			return ViewType.TYPE_BANNER.getValue();
		}

		int offset = position - (hasBanners() ? 1 : 0);
		if (hasTemplates() && offset < templateRows.size()) {
			return ViewType.TYPE_TEMPLATE.getValue();
		}

		// Must use the same offset as getView so the type and bound row agree.
		offset = position - (hasBanners() ? 1 : 0) - (hasTemplates() ? templateRows.size() : 0);
		return feedRows.get(offset).getType();
	}

	public int getRowCount() {
		return feedRows.size();
	}

	public boolean hasBanners() {
		return !CollectionUtils.isEmpty(banners);
	}

	/**
	 * Groups feeds 2 per row; 5 feeds give [2][2][1]. Returns null for empty input.
	 */
	private List<RowInfo<FeedInfo>> buildFeedRows(List<FeedInfo> items) {
		if (CollectionUtils.isEmpty(items)) {
			return null;
		}

		List<RowInfo<FeedInfo>> tmpList = new ArrayList<RowInfo<FeedInfo>>();
		RowInfo<FeedInfo> RowInfo = null;
		int colCount = 2;
		int curCol = 0;
		for (FeedInfo FeedInfo : items) {
			if (RowInfo == null || curCol % colCount == 0) {
				// curCol is reset whenever a full row is flushed, so it never exceeds colCount.
				if (RowInfo != null) {
					tmpList.add(RowInfo);
					curCol = 0;
				}
				RowInfo = new RowInfo<FeedInfo>(colCount, ViewType.TYPE_FEED.getValue());
			}
			RowInfo.add(FeedInfo);
			curCol++;
		}
		tmpList.add(RowInfo);

		if (!CollectionUtils.isEmpty(tmpList)) {
			RowInfo<FeedInfo> first = tmpList.get(0);
			first.setSeparator(true);

			RowInfo<FeedInfo> last = tmpList.get(tmpList.size() - 1);
			last.setGap(true);
		}

		return tmpList;
	}

	/**
	 * Groups templates 3 per row; 7 templates give [3][3][1]. Returns null for empty input.
	 */
	private List<RowInfo<CoPublisherTemplateInfo>> buildTemplateRows(List<CoPublisherTemplateInfo> items) {
		if (CollectionUtils.isEmpty(items)) {
			return null;
		}

		List<RowInfo<CoPublisherTemplateInfo>> tmpList = new ArrayList<RowInfo<CoPublisherTemplateInfo>>();
		RowInfo<CoPublisherTemplateInfo> rowInfo = null;
		int colCount = 3;
		int curCol = 0;
		for (CoPublisherTemplateInfo templateInfo : items) {
			if (rowInfo == null || curCol % colCount == 0) {
				if (rowInfo != null) {
					tmpList.add(rowInfo);
					curCol = 0;
				}
				rowInfo = new RowInfo<CoPublisherTemplateInfo>(colCount, ViewType.TYPE_TEMPLATE.getValue());
			}
			rowInfo.add(templateInfo);
			curCol++;
		}
		tmpList.add(rowInfo);

		if (!CollectionUtils.isEmpty(tmpList)) {
			RowInfo<CoPublisherTemplateInfo> first = tmpList.get(0);
			first.setSeparator(true);

			RowInfo<CoPublisherTemplateInfo> last = tmpList.get(tmpList.size() - 1);
			last.setGap(true);
		}

		return tmpList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if (viewType == ViewType.TYPE_BANNER.getValue()) {
			if (convertView == null) {
				convertView = CoPublishBannerRowAdapter.createView(parent);
			}
			CoPublishBannerRowAdapter.bindView(position, fragment, convertView, banners);
		} else if (viewType == ViewType.TYPE_TEMPLATE.getValue()) {
			int offset = position - (hasBanners() ? 1 : 0);
			if (convertView == null) {
				convertView = CoPublisherDiscoveryRowAdapter.createView(parent);
			}
			CoPublisherDiscoveryRowAdapter.bindView(position, fragment, convertView, templateRows.get(offset));
		} else {
			int offset = position - (hasBanners() ? 1 : 0) - (hasTemplates() ? templateRows.size() : 0);
			if (convertView == null) {
				convertView = ChannelGridRowAdapter.createView(parent);
			}
			ChannelGridRowAdapter.bindView(position, fragment, convertView, feedRows.get(offset), null, false);
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of ViewType values.
		return 3;
	}

	public boolean hasTemplates() {
		// Needs both lists. setTemplates with an empty list leaves templateRows null.
		return !CollectionUtils.isEmpty(templates) && !CollectionUtils.isEmpty(templateRows);
	}

	@Override
	public Object removeItem(int position) {
		// The index is into feedRows, not an adapter position, and items is not changed.
		return feedRows.remove(position);
	}

	public void setBanners(List<DailyBannerInfo> banners) {
		this.banners = banners;
	}

	/**
	 * Template rows are rebuilt on every call; the caller must refresh the list.
	 */
	public void setTemplates(List<CoPublisherTemplateInfo> templates) {
		this.templates = templates;
		this.templateRows = buildTemplateRows(this.templates);
	}
}
