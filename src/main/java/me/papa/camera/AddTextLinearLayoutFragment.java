/*
 * A fragment that shows one page of add-text cells. newInstance stores the cell list and the row
 * and column counts as arguments, and onCreate reads them back. onCreateView inflates an
 * AddTextLinearLayout, gives it the click callback and binds the cells. Values set through the
 * setters reach the layout only if they are in place when onCreateView runs.
 */
package me.papa.camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.BaseFragment;

public class AddTextLinearLayoutFragment extends BaseFragment {
	
	private List<AddTextCellInfo> cellInfos;
	private int rows;
	private int columns = 1;
	
	private AddTextLinearLayout layout;
	private AddTextItemClickCallBack clickCallBack;
	
	public static AddTextLinearLayoutFragment newInstance(List<AddTextCellInfo> cellInfos, int rows, int columns) {
		AddTextLinearLayoutFragment fragment = new AddTextLinearLayoutFragment();
		Bundle bundle = new Bundle();
		// The cast requires an ArrayList; any other List type throws ClassCastException here.
		bundle.putSerializable("ADDTEXTINFOS", (ArrayList<AddTextCellInfo>) cellInfos);
		bundle.putInt("ROWS", rows);
		bundle.putInt("COLUMNS", columns);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {			
			cellInfos = (List<AddTextCellInfo>) bundle.getSerializable("ADDTEXTINFOS");
			// A missing key yields 1 for both rows and columns.
			rows = bundle.getInt("ROWS", 1);
			columns = bundle.getInt("COLUMNS", 1);
		}
	}
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
				
		layout = (AddTextLinearLayout)inflater.inflate(R.layout.layout_camera_add_text_linearlayout, null);
		layout.setOnItemClickCallBack(clickCallBack);
		// bindView uses the callback set just above and the cells as they stand now, whether they
		// came from the arguments or from setAddTextInfos.
		layout.bindView(AppContext.getContext(), cellInfos, rows, columns);
		
		super.onCreateView(inflater, container, savedInstanceState);		
		
		return layout;
	}	
	
	public void setAddTextInfos(List<AddTextCellInfo> cellInfos) {
		this.cellInfos = cellInfos;
	}
	
	public void setOnItemClickCallBack(AddTextItemClickCallBack callBack){
		this.clickCallBack = callBack;
	}
	
	
}
