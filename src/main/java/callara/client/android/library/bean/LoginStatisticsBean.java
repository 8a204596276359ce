package callara.client.android.library.bean;

/**
 * Login statistics payload. code starts at 10001 on every new instance, and other fields stay 0 or
 * null until filled.
 */
public class LoginStatisticsBean {

    public int code = 10001;

    /**
     * 角色ID
     */
    public long uid;
    /**
     * 运营商
     */
    public String carrier;
    /**
     * yourpet 用户ID 每个用户唯一
     */
    public long ycid;
    /**
     * uuid
     * 1、有mac地址同时保存到数据库中，用于数据统计使用
     * 2、无mac地址加密保存到本地
     */
    public String openUuid;
    /**
     * 网络类型
     */
    public String net;
    /**
     * IMSI
     * 原IMSI
     * 加密后IMSI
     */
    public String imsi;
    /**
     * mac 地址
     * 控制变量:是否保存Mac地址 默认保存
     */
    public String mac;
    /**
     * 登录通道号
     */
    public int plat;
    /**
     * 语言版本（zh表示中文）
     */
    public String language;
    /**
     * 当前城市 yourpet 城市id 如北京 110000
     */
    public long cityId;
    /**
     * 操作系统版本号
     */
    public String osVersion;
    /**
     * api的版本号
     */
    public int appVersion;
    /**
     * 设备名称
     */
    public String deviceName;
    /**
     * 分辨率
     */
    public String dpi;
    /**
     * 渠道id
     */
    public int packetId;
}
