package me.papa.camera;

/**
 * A click on a cell of the add-text grid.
 */
public interface AddTextItemClickCallBack {
    void OnItemClickListener(AddTextCellInfo cellInfo);
}
