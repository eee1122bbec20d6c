/*
 * Builds a vertical grid of add-text template cells out of horizontal row layouts. bindView sizes
 * each cell from the screen width and column count, then adds one row per columns-sized slice of
 * the list. It pads the last row, and any rows below the requested count, with invisible
 * placeholders so every page keeps the same shape. Each cell shows either a default button
 * resource or a remote image, can show a one-time guide keyed by the image id in Preferences, and
 * forwards clicks to the registered callback. init supplies the padding and preferences that
 * bindView and the cells rely on.
 */
package me.papa.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.model.MultImageInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.image.PaImageView;
import me.papa.widget.roundedimageview.RoundedImageView;

public class AddTextLinearLayout extends LinearLayout{
	
	private Context context;
	private LayoutInflater inflater;
	private int rowCount = 1;
	private AddTextItemClickCallBack clickCallBack;
	private int padding;
	private int verticalPadding;
	private int cellSize = 1;
	private Preferences preferences;
	
	
	public AddTextLinearLayout(Context context) {
		super(context);
		init(context);		
	}

	public AddTextLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AddTextLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	
	private View createCell(LayoutInflater inflater, final AddTextCellInfo cellInfo){
		// The cell is inflated without a parent, so its layout params are replaced below with
		// weighted ones.
		View view = inflater.inflate(R.layout.layout_camera_add_text_cell, null);
		final RoundedImageView image = (RoundedImageView) view.findViewById(R.id.gridview_item);
		// Height comes from cellSize, which bindView computes before creating any cell. Default
		// cells stretch to the full cell width.
		image.getLayoutParams().height = cellSize;
		String imageId = "";
		final View guide;
		if(cellInfo.isDefaultInfo()){
			image.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			image.setImageResource(cellInfo.getBtnRes());
			guide = null;
		}else{
			MultImageInfo imageInfo = cellInfo.getBtnImage();
			if (imageInfo != null) {
				imageId = imageInfo.getId();
				// The guide stub is inflated only when the stored value for this image id is true;
				// a missing key reads as false.
				if (preferences.getGuideKey(imageId, false)) {
					ViewStub viewStub = (ViewStub)view.findViewById(R.id.guide_3_image);
					guide = viewStub.inflate();
				}else{
					guide = null;
				}
			}else{
				guide = null;
			}

			// The drawable is shown while the URL loads. onLoad swaps in the bitmap only when it
			// is non-null, so a failed load keeps the drawable.
			image.setOriginalDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.addtext_default_btn));
	        image.setUrl(cellInfo.getmImageAdjust());
	
			image.setOnLoadListener(new PaImageView.OnLoadListener() {
				
				@Override
				public void onLoad(Bitmap bitmap, String url) {
					if (bitmap != null) {
						image.setImageBitmap(bitmap);
					}			
				}
			});
		}	
		
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);		
		// Weight 1 on every cell and placeholder splits each row evenly across the columns.
		param.weight = 1;
		view.setPadding(padding, 0, padding, 0);
		view.setLayoutParams(param);
		// Selected state mirrors select == 1 at build time and is read again on each click.
		view.setSelected(cellInfo.getSelect() == 1);

		final String imageIdCopy = imageId;
		final View guideCopy = guide;
		final View cellView = view;
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (clickCallBack != null) {
					// On the first click with a guide showing, the guide is hidden and false is
					// stored for the image id, so later bindings do not inflate it again.
					if(!TextUtils.isEmpty(imageIdCopy) && guideCopy != null && preferences.getGuideKey(imageIdCopy, false)){
						guideCopy.setVisibility(GONE);
						preferences.putGuideKey(imageIdCopy, false, false);
					}
					cellView.setSelected(cellInfo.getSelect() == 1);
					// Clicks do nothing while no callback is set; the field is read at click time,
					// so a callback set after bindView still works.
					clickCallBack.OnItemClickListener(cellInfo);					
				}
			}
		});
		
		
		return view;
	}
	
	private LinearLayout createRow(){
		// Uses the context field that bindView assigns, so rows and placeholders can only be made
		// after bindView has started.
		LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(new LinearLayout.LayoutParams(  
        		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));  
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(0, verticalPadding, 0, verticalPadding);
        return ll;
	}
	
	
	private void init(Context context) {
		this.inflater = LayoutInflater.from(context);
		setOrientation(LinearLayout.VERTICAL);
		padding = ViewUtils.getDimenPx(R.dimen.normal_little_margin);
		verticalPadding = ViewUtils.getDimenPx(R.dimen.normal_little_margin);
		
		preferences = new Preferences(context);
	}		
		
	/**
	 * A placeholder is invisible but keeps its space, with weight 1 and cellSize height, so it
	 * holds a column the way a real cell does.
	 */
	private View createPlaceholder() {
		ImageView iv = new ImageView(context);
		iv.setBackgroundResource(R.drawable.template_water_mark);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, cellSize);
		param.weight = 1;
		iv.setPadding(padding, 0, padding, 0);
		iv.setLayoutParams(param);
		iv.setVisibility(INVISIBLE);
		return iv;
	}
	
	public void bindView(Context context, List<AddTextCellInfo> cellInfos, int rows, int columns){
		this.context = context;
        // Example: a 1080px screen, 4 columns and 8px padding give 1080/4 - 16 = 254px. columns
        // must be nonzero or the division throws.
        cellSize = ViewUtils.getScreenWidth(AppContext.getContext()) / columns - (padding << 1);
		
		// An empty or null list adds nothing at all, not even the placeholder rows.
		if(!CollectionUtils.isEmpty(cellInfos)){
			
			int count = cellInfos.size();
			// Ceiling division: 10 cells in 4 columns give 2 full rows plus 1 for the remainder of
			// 2, so 3 rows.
			int rowNumber = count / columns + (count % columns > 0 ? 1 : 0);
			this.rowCount = rowNumber;
			for (int row = 0; row < rowNumber; row++) {
				int start = row*columns;
				int end;
				if ((row + 1)* columns > cellInfos.size()) {
					end = cellInfos.size() - 1;
				}else{
					end = (row + 1)*columns - 1;
				}
				LinearLayout linear = createRow();
				

				for (int j = start; j <= end; j++) {
					linear.addView(createCell(inflater, cellInfos.get(j)));
				}
				
				// 最后一行不足一整行时用占位格补齐
				if(row == rowNumber - 1){
					// With 4 columns and 10 cells, the last row ends at index 9, so (3*4) - 1 - 9
					// = 2 placeholders; a full last row gets none.
					for(int n = 0; n < (row + 1)*columns - 1 -end; n++){
						linear.addView(createPlaceholder());
					}
				}			
			
				addView(linear);  
			}
			
			// Adds whole placeholder rows up to the requested row count. When the cells already
			// fill as many rows or more, the count is zero or negative and no row is added.
			int placeholderRows = rows - rowNumber;
			for (int i = 0; i < placeholderRows; i++) {				
				LinearLayout linear = createRow();
				for (int j = 0; j < columns; j++) {
					linear.addView(createPlaceholder());
				}
				
				addView(linear);
			}
			

		}
		
		
	}
	
	public void setOnItemClickCallBack(AddTextItemClickCallBack callBack){
		this.clickCallBack = callBack;
	}
	
}
