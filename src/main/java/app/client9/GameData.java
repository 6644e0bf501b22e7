/*
 * Holds the UI strings the screens draw, and reads and writes small byte arrays in the record
 * store, one store per key with its data in record 1. The index of the chosen server is kept this
 * way across runs and checked against a newly loaded list.
 */
package app.client9;

import javax.microedition.rms.RecordStore;

/**
 * The screens' strings, the record store (one store a key, its data in record 1) and the
 * exit flags.
 */
public final class GameData {
    public static String waitText = "Vui lòng chờ...";
    public static String nameLabel = "Tên nhân vật";
    public static String createLabel = "Tạo";
    public static String backLabel = "Quay lại";
    public static String clearLabel = "Xóa";
    public static String selectLabel = "Chọn";
    public static String activateLabel = "Kích hoạt";
    public static String idLabel = "Mã kích hoạt";
    public static String serverTitle = "Chọn máy chủ";
    public static String loginTitle = "Đăng nhập";
    public static String[] menuRows = {"Tên", "Phái", "Màu"};
    public static String[] charTypeNames = {"Kiếm khách", "Pháp sư"};
    public static String[][] charColorNames = {
        {"Đỏ", "Lam", "Lục", "Vàng"},
        {"Tím", "Trắng", "Cam", "Hồng"}
    };

    public static int exitState;
    public static long exitTime;
    public static boolean exiting;

    /**
     * Any failure gives null. This includes a store that does not exist, since it is opened with
     * create set to false.
     */
    public static byte[] loadBytes(String key) {
        try {
            RecordStore rs = RecordStore.openRecordStore(key, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static String loadString(String key) {
        byte[] data = loadBytes(key);
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first save adds record 1 to an empty store, and later saves overwrite it. Failures are
     * only printed.
     */
    public static void saveBytes(String key, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(key, true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The server chosen before, kept in the record store, when it is still on the new list
    public static void reloadServers() {
        byte[] data = loadBytes("server");
        // The stored choice is one byte holding the index. A value equal to or above the new
        // list's length is ignored, and selected keeps its value.
        if (data != null && data[0] < ServerList.ips.length)
            ServerList.selected = data[0];
    }
}
