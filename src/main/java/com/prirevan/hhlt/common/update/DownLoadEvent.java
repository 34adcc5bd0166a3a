/*
 * Callbacks a download reports through: total size at start, running byte count, then success or
 * failure.
 */
package com.prirevan.hhlt.common.update;

public interface DownLoadEvent {
  void onDownLoadStart(int totalSize);

  void onDownLoadProgress(int downloadedSize);

  void onDownLoadSuccess();

  void onDownLoadFailed(String error);
}
