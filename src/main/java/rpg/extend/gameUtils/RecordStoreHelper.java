/*
 * Stores save data as a single record in one of two record stores, chosen by slot index 0 or 1.
 * Counting, saving and loading each open the store with creation enabled, work on its first
 * enumerated record, and close it again, so no store stays open between calls.
 */
package rpg.extend.gameUtils;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RecordStoreHelper{
    
    public  int getRecordCount(int index){
        String sRecordStoreName = null;
        // Only indexes 0 and 1 select a store name; any other index leaves the name null.
        switch(index){
            case 0:
                sRecordStoreName = "JiangHuWai";
                break;
            case 1:
                sRecordStoreName = "JiangHuWai1";
                break;
        }
        RecordStore recordStore = null;
    
        int iRecordCount = 0;
        try {
            // Opening with create set to true means that just counting creates an empty store; any
            // failure is reported as 0 records.
            recordStore = RecordStore.openRecordStore(sRecordStoreName, true);
            iRecordCount = recordStore.getNumRecords(); // 记录条数
            
            recordStore.closeRecordStore(); // 关闭记录集
            recordStore = null;
            
        } catch (Exception e) {
            e.printStackTrace();
            iRecordCount = 0;
        }
        
        return iRecordCount;
    }
    
    public final void saveRecord(byte[] data,int index){
        String sRecordStoreName = null;
        switch(index){
            case 0:
                sRecordStoreName = "JiangHuWai";
                break;
            case 1:
                sRecordStoreName = "JiangHuWai1";
                break;
        }
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        try {
            recordStore = RecordStore.openRecordStore(sRecordStoreName, true);
            // Only the first enumerated record is used: it is overwritten if it exists, and
            // otherwise a new record is added, so each store keeps a single save.
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            /* 写 */
            if (recordEnumeration.hasNextElement()) {// 记录存在
                int recordId = recordEnumeration.nextRecordId();
                recordStore.setRecord(recordId, data, 0, data.length);
            } else { // 记录不存在，添加记录
                recordStore.addRecord(data, 0, data.length);
            }
            recordEnumeration.destroy();
            recordEnumeration = null;
            
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            // the write failed: release the store, and let the caller know nothing was saved
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
            // The failure is thrown again as a RuntimeException carrying the original message,
            // which TextUtils.saveGame catches.
            throw new RuntimeException(e.toString());
        }
    }
    
    /**
     * Returns the first record's bytes. It returns null when the store is empty or when opening or
     * reading fails.
     */
    public byte[] loadRecord(int index){
        String sRecordStoreName = null;
        switch(index){
            case 0:
                sRecordStoreName = "JiangHuWai";
                break;
            case 1:
                sRecordStoreName = "JiangHuWai1";
                break;
        }
        /* 读取 */
        byte[] data = null;
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore(sRecordStoreName, true);
        
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            if (recordEnumeration.hasNextElement()) {
                data = recordEnumeration.nextRecord();
            }
            recordEnumeration.destroy();
            recordEnumeration = null;
            
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {

            return null;
        }
        
        return data;
    }

}
