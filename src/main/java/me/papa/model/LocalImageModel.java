/*
 * Serializable holder for the outcome of loading local images: a folder list, a list of picked
 * images, an index and a total count, each set and read through plain accessors with no checks
 * between them.
 */
package me.papa.model;

import java.io.Serializable;
import java.util.List;

/**
 * 本地图片加载完成之后的数据模型
 * 
 * imageFolders: 保存所有的文件信息
 * multipleImage: 保存选中的文件信息
 */
public class LocalImageModel implements Serializable {

	private static final long serialVersionUID = -1930155732363993697L;

	private List<ImageFolder> imageFolders;
	
	private List<MultipleImageInfo> multipleImage;
	
	/**
	 * Nothing here ties this index to either list's bounds, so whoever sets it must keep it in
	 * range.
	 */
	private int selectedIndex;
	
	private int totalCount;
	
	public List<ImageFolder> getImageFolders() {
		return imageFolders;
	}
	
	public List<MultipleImageInfo> getMultipleImage() {
		return multipleImage;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public int getTotalCount() {
		return totalCount;
	}
	
	public void setImageFolders(List<ImageFolder> imageFolders) {
		this.imageFolders = imageFolders;
	}
	
	public void setMultipleImage(List<MultipleImageInfo> multipleImage) {
		this.multipleImage = multipleImage;
	}
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
