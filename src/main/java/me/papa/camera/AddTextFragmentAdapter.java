/*
 * Splits a list of cells into pages of rows*columns cells and gives a ViewPager one
 * AddTextLinearLayoutFragment per page. Pages are built in the constructor and rebuilt by setData,
 * which then calls notifyDataSetChanged. Because getItemPosition returns POSITION_NONE, the pager
 * treats every existing page as gone and re-instantiates it. instantiateItem then pushes the
 * current page's cells into the fragment, including one the FragmentManager already held.
 */
package me.papa.camera;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.utils.CollectionUtils;

public class AddTextFragmentAdapter extends FragmentPagerAdapter {	
	
	private List<AddTextPage> pages = new ArrayList<AddTextPage>();
	private int rows;
	private int columns;
	
	private List<AddTextCellInfo> cellInfos;
	
	private AddTextItemClickCallBack clickCallBack;

	
	public AddTextFragmentAdapter(FragmentManager fm, List<AddTextCellInfo> cellInfos, int rows, int columns, AddTextItemClickCallBack clickCallBack) {
		super(fm);
		this.clickCallBack = clickCallBack;
		this.cellInfos = cellInfos;
		this.rows = rows;
		this.columns = columns;
		
		buildPages();
	}
	
	
	/**
	 * An empty or null list leaves the previous pages in place, so setData can never shrink the
	 * pager to zero pages.
	 */
	private void buildPages(){
		if(!CollectionUtils.isEmpty(cellInfos)){
			pages.clear();
			// Rows or columns of zero or less fall back to 1, so the page size is never zero. The
			// corrected values are also the ones handed to each fragment.
			rows = rows > 0 ? rows : 1;
			columns = columns > 0 ? columns : 1;
			// Ceiling division: 10 cells on a 2x3 page give 10/6 = 1 full page, plus 1 for the
			// remainder of 4, so 2 pages.
			int pageNumber = cellInfos.size() / (rows*columns) + (cellInfos.size() % (rows*columns) > 0 ? 1 : 0) ;
			
			for (int i = 0; i < pageNumber; i++) {
				int start = i * rows * columns;
				int end = (i+1) * rows * columns;
				// end is inclusive. With 10 cells and 6 per page, page 1 would end at 12, so it is
				// clamped to index 9 and covers cells 6..9.
				if(end > cellInfos.size()){
					end = cellInfos.size() - 1;
				}else{
					end = end - 1;
				}
				
				List<AddTextCellInfo> list = new ArrayList<AddTextCellInfo>();
				for (int j = start; j <= end; j++) {
					list.add(cellInfos.get(j));
				}
				AddTextPage page = new AddTextPage();
				page.setStart(start);
				page.setEnd(end);
				page.setAddTextCellInfos(list);
				pages.add(page);
			}
		}
		
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Fragment getItem(int arg0) {
		AddTextLinearLayoutFragment fragment = null;
		if(!CollectionUtils.isEmpty(cellInfos)){
			AddTextPage page = pages.get(arg0);
			fragment = AddTextLinearLayoutFragment.newInstance(page.getAddTextCellInfos(), rows, columns);
			fragment.setOnItemClickCallBack(clickCallBack);
		}
		return fragment;
	}
	
	@Override
	public int getItemPosition(Object object) {	
		return POSITION_NONE;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {	
		AddTextLinearLayoutFragment fragment = (AddTextLinearLayoutFragment) super.instantiateItem(container, position);
		fragment.setAddTextInfos(pages.get(position).getAddTextCellInfos());
		return fragment;
	}
	
    public void setData(List<AddTextCellInfo> cellInfos){
    	// Null or empty input is ignored, and the old pages and fragments stay as they were.
    	if (cellInfos != null && cellInfos.size() > 0) {
			this.cellInfos = cellInfos;
			buildPages();
			notifyDataSetChanged();
		}
        
    }
	
	
	
	/**
	 * One page: inclusive start and end indices into the full cell list, plus the sublist of those
	 * cells.
	 */
	class AddTextPage{
		
		private int start;
		
		private int end;
		
		private List<AddTextCellInfo> cellInfos;
		
		public List<AddTextCellInfo> getAddTextCellInfos() {
			return cellInfos;
		}

		public int getEnd() {
			return end;
		}
		public int getStart() {
			return start;
		}

		public void setAddTextCellInfos(List<AddTextCellInfo> cellInfos) {
			this.cellInfos = cellInfos;
		}

		public void setEnd(int end) {
			this.end = end;
		}


		public void setStart(int start) {
			this.start = start;
		}


	}
	
}
