package me.papa.widget;

public interface TopicLayout$OnTopicChangedListener {
    /**
     * index is the removed tag's child position at the moment it is deleted.
     */
    void onTagRemoved(int index);
    /**
     * Return true to accept the tag. It is then added and the editor is cleared.
     */
    boolean onTagAdded(String tag);
    void onEditorReset();
    void onEditorChanged();
}
