/*
 * Keeps one byte blob per named RMS record store. saveStream stores a buffer's bytes as the
 * store's only record, readRecordStream returns the first enumerated record as a DataInputStream,
 * and recordExists checks the store-name list. Write errors are printed and swallowed, and read
 * errors give null.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * RMS 记录存储静态封装，以流的形式读写记录存储中的单条记录。
 */
public class RecordStoreUtil {
	/**
	 * The buffer is closed after its bytes are written.
	 */
	public static void saveStream(String storename, ByteArrayOutputStream bos) {
		writeRecord(storename, bos.toByteArray());
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 已有记录时覆盖第 1 条记录，否则新增一条。
	private static void writeRecord(String storename, byte[] data) {
		// The store keeps a single record, ID 1, which is overwritten on every later save.
		// Exceptions are swallowed; the store is closed either way.
		RecordStore rs = null;
		try {

			rs = RecordStore.openRecordStore(storename, true);
			int num = rs.getNumRecords();
				System.out.println("record num =                   "+num); 
			if(num > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				rs.closeRecordStore();
			} catch (Exception notOpen) {
			}
		}
	}
	
	/**
	 * A null name list counts as no stores.
	 */
	public static boolean recordExists(String storename){
		String[] list = RecordStore.listRecordStores();
		if (list != null && list.length > 0) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].equals(storename))
					return true;
			}
		}
		return false;
	}

	/**
	 * Opening without create makes a missing store throw and return null. The record bytes are
	 * copied out first, so the stream stays readable after the store is closed.
	 */
	public static DataInputStream readRecordStream(String storename) {
		RecordStore rs = null;
		try {

			rs = RecordStore.openRecordStore(storename, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
			DataInputStream dis = new DataInputStream(bais);
			rs.closeRecordStore();
			return dis;
		} catch (Exception e) {
			try {
				rs.closeRecordStore();
			} catch (Exception notOpen) {
			}
			return null;
		}
	}

}
