/*
 * Declares one callback that receives a completed RecordInfo.
 */
package me.papa.listener;

import me.papa.model.RecordInfo;

public interface RecordUploadListener {
    void onRecordFinished(RecordInfo rec);
}
