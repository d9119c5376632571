/*
 * Holds five lists of transfer record groups (all, upload, download, running, finished) and maps
 * an integer type code to one of them for lookup, sorting and counting. In getRecords and
 * getRecordCount, codes 1 and 6 select all records, 2 upload, 3 download, 4 running and 5
 * finished. sortRecords orders the groups newest first and then has each group sort its own
 * records. getRecordCount counts groups, while getItemCount counts the records inside them.
 */
package com.fc.share.ui.activity.transferrecord;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TransferRecordGroups {
  /** 正在运行的任务 */
  public List<RecordList> runningRecords;
  /** 完成的任务 */
  public List<RecordList> finishedRecords;
  /** 收到的任务 */
  public List<RecordList> downloadRecords;
  /** 发出去的任务 */
  public List<RecordList> uploadRecords;
  /** 所有任务 */
  public List<RecordList> allRecords;
  
  /**
   * The list must be non-null. The result is the total record count across every group; for
   * example, groups holding 3 and 2 records give 5.
   */
  private int sumItems(List<RecordList> lists){
    int len=lists.size();
    int sum = 0;
    for(int i=0;len>i;i++){
      sum+=lists.get(i).records.size();
    }
    return sum;
  }
  
  /**
   * Returns the field itself, so changes made by the caller affect this object. An unknown code,
   * or a field that was never set, gives null.
   */
  public List<RecordList> getRecords(int type) {
    switch (type) {
      case 1:
      case 6:
        return allRecords;
      case 2:
        return uploadRecords;
      case 3:
        return downloadRecords;
      case 4:
        return runningRecords;
      case 5:
        return finishedRecords;
      default:
        return null;
    }
  }
  /**
   * Sorts in place, so the list returned by getRecords is reordered too.
   */
  public void sortRecords(List<RecordList> records) {
    if (records != null) {
      if (records.size() > 1) { // 排序,新的记录在上面
        Collections.sort(records, new Comparator<RecordList>() {

          @Override
          public int compare(RecordList lhs, RecordList rhs) {
            return compareRecords(lhs, rhs);
          }

          // Uses explicit comparisons rather than subtracting two longs, which could overflow an
          // int. For timestamps 200 and 100 it returns -1, so 200 is placed first.
          private int compareRecords(RecordList lhsRecord, RecordList rhsRecord) {
            long  lhs = lhsRecord.timestamp;
            long rhs = rhsRecord.timestamp;
            if (lhs > rhs) {
              return -1;
            } else if (lhs == rhs) {
              return 0;
            } else {
              return 1;
            }
          }
        });
      }

      // Runs after the groups are ordered, so each group's own records are sorted independently of
      // its position in the list.
      if (records.size() > 0) {
        for (RecordList group : records) {
          group.sortRecords();
        }
      }
    }
  }
  /**
   * Counts groups, not the records inside them. A null list counts as 0.
   */
  public int getRecordCount(int type) {
    switch (type){
    case 1:
    case 6:
      if (allRecords == null) {
        return 0;
      }else{
        return allRecords.size();
      }
    case 2:
      if (uploadRecords == null) {
        return 0;
      }else{
        return uploadRecords.size();
      }
    case 3:
      if (downloadRecords == null) {
        return 0;
      }else{
        return downloadRecords.size();
      }
    case 4:
      if (runningRecords == null) {
        return 0;
      }else{
        return runningRecords.size();
      }
    case 5:
      if (finishedRecords == null) {
        return 0;
      }else{
        return finishedRecords.size();
      }
    default :
      return 0;
    }
  }
  /**
   * Only codes 1 to 5 are mapped here, so any other code, including 6, gives 0.
   */
  public int getItemCount(int type) {
    switch (type){
      case 1:
        return sumItems(allRecords);
      case 2:
        return sumItems(uploadRecords);
      case 3:
        return sumItems(downloadRecords);
      case 4:
        return sumItems(runningRecords);
      case 5:
        return sumItems(finishedRecords);
      default :
        return 0;
      }
    }
  }
