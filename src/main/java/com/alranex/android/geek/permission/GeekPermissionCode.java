/*
 * Fixed int constants, one code per device permission kind, and every value differs, so any two of
 * them can be told apart.
 */
package com.alranex.android.geek.permission;

public class GeekPermissionCode {
    public static final int PERMISSION_CODE_CALL_PHONE = 111;// 拨打电话
    public static final int PERMISSION_CODE_LOCATION = 121;// 定位
    public static final int PERMISSION_CODE_CAMERA = 131;// 相机

    /**
     * The combined read-and-write code; the separate read and write codes below use their own
     * values, 161 and 142.
     */
    public static final int PERMISSION_CODE_WRITE_EXTERNAL_STORAGE = 141;// 读写sd卡权限，聚合
    public static final int READ_EXTERNAL_STORAGE = 161;// 读取sd卡权限
    public static final int WRITE_EXTERNAL_STORAGE = 142;// 写入sd卡权限

    public static final int PERMISSION_CODE_RECORD_AUDIO = 151;// 录音
}
