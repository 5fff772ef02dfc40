/*
 * Maps fixed integer ids to pairs of Chinese text: a short label for a device permission and a
 * longer explanation of what it allows. Callers holding only a numeric id can use it to show a
 * readable name and description. The table is filled once in a static initializer and afterwards
 * only read through getPermission. That method looks up the id and returns the matching pair, or
 * null when the id has no entry. No shown code adds, removes or replaces entries after
 * initialization, so every caller sees the same 135 entries.
 */
package cn.brivovia.gamemanager.bridge;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state; every lookup goes through the static method, so creating instances does
 * not change or duplicate the table.
 */
public class PermissionRegistry {
    /**
     * The map is raw. Its keys are Integer objects produced by autoboxing the int literals passed
     * to put, and its values are StringPair instances. The cast in getPermission relies on every
     * stored value being a StringPair, which holds for each put below.
     */
    private static Map permissions;
    
    static {
        // Runs during class initialization, which the JVM finishes before getPermission's first
        // call completes, so the map is fully populated before any lookup. The HashMap is never
        // modified after this block.
        permissions = new HashMap();
        // Ids start at 1 and rise by one per entry up to 135 with no gaps or repeats, so each put
        // adds a new key. Id 0, negative ids and ids above 135 have no entry. The first StringPair
        // argument is the short label and the second is the longer description.
        permissions.put(1, new StringPair("访问登记属性", "读取或写入登记check-in数据库属性表的权限"));
        permissions.put(2, new StringPair("获取错略位置", "通过WiFi或移动基站的方式获取用户错略的经纬度信息，定位精度大概误差在30~1500米"));
        permissions.put(3, new StringPair("获取精确位置", "通过GPS芯片接收卫星的定位信息，定位精度达10米以内"));
        permissions.put(4, new StringPair("访问额外定位命令", "允许程序访问额外的定位提供者指令，一般用于帮助开发者调试应用"));
        permissions.put(5, new StringPair("获取模拟定位信息", "获取模拟定位信息"));
        permissions.put(6, new StringPair("获取网络状态", "获取网络信息状态，如当前的网络连接是否有效"));
        permissions.put(7, new StringPair("底层图形显示支持", "Android平台上底层的图形显示支持，一般用于游戏或照相机预览界面和底层模式的屏幕截图"));
        permissions.put(8, new StringPair("获取WiFi状态", "获取当前WiFi接入的状态以及WLAN热点的信息"));
        permissions.put(9, new StringPair("账户管理", "获取账户验证信息，主要为GMail账户信息，只有系统级进程才能访问的权限"));
        permissions.put(10, new StringPair("验证账户", "允许一个程序通过账户验证方式访问账户管理ACCOUNT_MANAGER相关信息"));
        permissions.put(11, new StringPair("语音邮件", "允许应用程序添加系统中的语音邮件"));
        permissions.put(12, new StringPair("访问账户管理", "允许一个程序通过账户验证方式访问账户管理"));
        permissions.put(13, new StringPair("电量统计", "获取电池电量统计信息"));
        permissions.put(14, new StringPair("绑定辅助服务", "绑定辅助服务"));
        permissions.put(15, new StringPair("绑定小插件", "允许一个程序告诉appWidget服务需要访问小插件的数据库，只有非常少的应用才用到此权限"));
        permissions.put(16, new StringPair("绑定设备管理", "请求系统管理员接收者receiver，只有系统才能使用"));
        // Descriptions vary widely in length. Some are a single short token like this one, and
        // several merely repeat the label, so display code should not assume the description adds
        // detail beyond the label.
        permissions.put(17, new StringPair("绑定输入法", "请求InputMethodService服务，只有系统才能使用"));
        permissions.put(18, new StringPair("绑定远程控制", "必须通过RemoteViewsService服务来请求，只有系统才能用"));
        permissions.put(19, new StringPair("绑定文字服务", "例如需要使用拼写检查的文件服务，需此权限"));
        permissions.put(20, new StringPair("绑定VPN服务", "必须通过VpnService服务来请求，只有系统才能用。"));
        permissions.put(21, new StringPair("绑定壁纸", "必须通过WallpaperService服务来请求，只有系统才能用"));
        permissions.put(22, new StringPair("使用蓝牙", "允许程序连接配对过的蓝牙设备"));
        permissions.put(23, new StringPair("蓝牙管理", "允许程序进行发现和配对新的蓝牙设备"));
        permissions.put(24, new StringPair("禁用手机", "能够禁用手机，非常危险，顾名思义就是让手机变成砖头"));
        permissions.put(25, new StringPair("应用删除广播", "当一个应用在删除时触发一个广播"));
        permissions.put(26, new StringPair("接收短信广播", "当收到短信时触发一个广播"));
        permissions.put(27, new StringPair("连续广播", "允许一个程序收到广播后快速收到下一个广播"));
        permissions.put(28, new StringPair("服务信息广播", "WAP"));
        permissions.put(29, new StringPair("拨打电话", "允许程序从非系统拨号器里输入电话号码"));
        permissions.put(30, new StringPair("通话权限", "允许程序拨打电话，替换系统的拨号器界面"));
        permissions.put(31, new StringPair("拍照权限", "允许访问摄像头进行拍照"));
        permissions.put(32, new StringPair("改变组件状态", "改变组件是否启用状态"));
        permissions.put(33, new StringPair("改变配置", "允许当前应用改变配置，如定位"));
        permissions.put(34, new StringPair("改变网络状态", "改变网络状态如是否能联网"));
        permissions.put(35, new StringPair("改变WiFi多播状态", "改变WiFi多播状态"));
        permissions.put(36, new StringPair("改变WiFi状态", "改变WiFi状态"));        
        // Labels are not unique: this same label text appears again for id 113 with a different
        // description, so only the id identifies an entry.
        permissions.put(37, new StringPair("清除应用缓存", "清除应用缓存"));
        permissions.put(38, new StringPair("清除用户数据", "清除应用的用户数据"));
        permissions.put(39, new StringPair("底层访问权限", "允许CWJ账户组访问底层信息"));
        permissions.put(40, new StringPair("优化大师扩展权限", "手机优化大师扩展权限"));
        permissions.put(41, new StringPair("控制定位更新", "允许获得移动网络定位信息改变"));
        permissions.put(42, new StringPair("删除缓存文件", "允许应用删除缓存文件"));
        permissions.put(43, new StringPair("删除应用", "允许程序删除应用"));
        permissions.put(44, new StringPair("电源管理", "允许访问底层电源管理"));
        permissions.put(45, new StringPair("应用诊断", "允许程序到RW到诊断资源"));
        permissions.put(46, new StringPair("禁用键盘锁", "允许程序禁用键盘锁"));
        permissions.put(47, new StringPair("转存系统信息", "允许程序获取系统dump信息从系统服务"));
        permissions.put(48, new StringPair("状态栏控制", "允许程序扩展或收缩状态栏"));
        permissions.put(49, new StringPair("工厂测试模式", "允许程序运行工厂测试模式"));
        permissions.put(50, new StringPair("使用闪光灯", "允许访问闪光灯"));
        permissions.put(51, new StringPair("强制后退", "允许程序强制使用back后退按键，无论Activity是否在顶层"));
        permissions.put(52, new StringPair("访问账户Gmail列表", "访问GMail账户列表"));
        permissions.put(53, new StringPair("获取应用大小", "获取应用的文件大小"));
        permissions.put(54, new StringPair("获取任务信息", "允许程序获取当前或最近运行的应用"));
        permissions.put(55, new StringPair("允许全局搜索", "允许程序使用全局搜索功能"));
        permissions.put(56, new StringPair("硬件测试", "访问硬件辅助设备，用于硬件测试"));
        permissions.put(57, new StringPair("截获用户事件", "允许访问本程序的底层事件，获取按键、轨迹球的事件流"));
        permissions.put(58, new StringPair("安装定位服务", "安装定位提供"));
        permissions.put(59, new StringPair("安装应用程序", "允许程序安装应用"));
        permissions.put(60, new StringPair("内部系统窗口", "允许程序打开内部窗口，不对第三方应用程序开放此权限"));
        permissions.put(61, new StringPair("访问网络", "访问网络连接，可能产生GPRS流量"));
        permissions.put(62, new StringPair("结束后台进程", "允许程序调用killBackgroundProcesses(String).方法结束后台进程"));
        permissions.put(63, new StringPair("管理账户", "允许程序管理AccountManager中的账户列表"));
        permissions.put(64, new StringPair("管理程序引用", "管理创建、摧毁、Z轴顺序，仅用于系统"));
        permissions.put(65, new StringPair("高级权限", "允许mTweak用户访问高级系统权限"));
        permissions.put(66, new StringPair("社区权限", "允许使用mTweak社区权限"));
        permissions.put(67, new StringPair("删除系统配置信息", "允许程序执行软格式化，删除系统配置信息"));
        permissions.put(68, new StringPair("修改声音设置", "修改声音设置信息"));
        permissions.put(69, new StringPair("修改电话状态", "修改电话状态，如飞行模式，但不包含替换系统拨号器界面"));
        permissions.put(70, new StringPair("格式化文件系统", "格式化可移动文件系统，比如格式化清空SD卡"));
        permissions.put(71, new StringPair("挂载文件系统", "挂载、反挂载外部文件系统"));
        permissions.put(72, new StringPair("允许无线通讯", "允许程序执行NFC近距离通讯操作，用于移动支持"));
        permissions.put(73, new StringPair("界面显示支持", "创建一个永久的Activity，该功能标记为将来将被移除"));
        permissions.put(74, new StringPair("处理拨出电话", "允许程序监视，修改或放弃播出电话"));
        permissions.put(75, new StringPair("读取日程提醒", "允许程序读取用户的日程信息"));
        permissions.put(76, new StringPair("读取通话记录", "读取通话记录"));
        permissions.put(77, new StringPair("读取联系人", "允许应用访问联系人通讯录信息"));
        permissions.put(78, new StringPair("读取外部存储", "读取外部存储，如sdcard"));
        permissions.put(79, new StringPair("屏幕截图", "读取帧缓存用于屏幕截图"));
        permissions.put(80, new StringPair("读取收藏夹和历史记录", "读取浏览器收藏夹和历史记录"));
        permissions.put(81, new StringPair("读取输入状态", "读取当前键的输入状态，仅用于系统"));
        permissions.put(82, new StringPair("读取系统日志", "读取系统底层日志"));
        permissions.put(83, new StringPair("读取电话状态", "访问电话状态"));
        permissions.put(84, new StringPair("读取个人配置文件", "允许应用程序读取用户的个人配置文件数据"));
        permissions.put(85, new StringPair("读取短信内容", "读取短信内容"));
        permissions.put(86, new StringPair("读取社交信息", "读取用户的社交信息流"));
        permissions.put(87, new StringPair("读取同步设置", "读取同步设置，读取Google在线同步设置"));
        permissions.put(88, new StringPair("读取同步状态", "读取同步状态，获得Google在线同步状态"));
        permissions.put(89, new StringPair("读取用户词典", "允许应用程序读取用户词典"));
        permissions.put(90, new StringPair("重启设备", "允许程序重新启动设备"));
        permissions.put(91, new StringPair("开机自动允许", "允许程序开机自动运行"));
        permissions.put(92, new StringPair("接收彩信", "接收彩信"));
        permissions.put(93, new StringPair("接收短信", "接收短信"));
        permissions.put(94, new StringPair("接收服务信息", "接收WAP"));
        permissions.put(95, new StringPair("录音", "录制声音通过手机或耳机的麦克"));
        permissions.put(96, new StringPair("排序系统任务", "重新排序系统Z轴运行中的任务"));
        permissions.put(97, new StringPair("结束系统任务", "结束任务通过restartPackage(String)方法，该方式将在外来放弃"));
        permissions.put(98, new StringPair("发送短信", "发送短信"));
        permissions.put(99, new StringPair("设置界面观察器", "设置Activity观察器一般用于monkey测试"));
        permissions.put(100, new StringPair("设置闹铃提醒", "设置闹铃提醒"));
        permissions.put(101, new StringPair("设置总是退出", "设置程序在后台是否总是退出"));
        // Reuses the label of id 48. A lookup of 113 returns this pair with its own description,
        // never the one stored under 48.
        permissions.put(102, new StringPair("设置动画缩放", "设置全局动画缩放"));
        permissions.put(103, new StringPair("设置调试程序", "设置调试程序，一般用于开发"));
        permissions.put(104, new StringPair("设置屏幕方向", "设置屏幕方向为横屏或标准方式显示，不用于普通应用"));
        permissions.put(105, new StringPair("设置指针速度", "设置指针速度"));
        permissions.put(106, new StringPair("设置应用参数", "设置应用的参数，已不再工作具体查看addPackageToPreferred(String)"));
        permissions.put(107, new StringPair("设置进程限制", "允许程序设置最大的进程数量的限制"));
        permissions.put(108, new StringPair("设置系统时间", "设置系统时间"));
        permissions.put(109, new StringPair("设置系统时区", "设置系统时区"));
        permissions.put(110, new StringPair("设置桌面壁纸", "设置桌面壁纸"));
        permissions.put(111, new StringPair("设置壁纸建议", "设置壁纸建议"));
        permissions.put(112, new StringPair("发送永久进程信号", "发送一个永久的进程信号"));
        permissions.put(113, new StringPair("状态栏控制", "允许程序打开、关闭、禁用状态栏"));
        permissions.put(114, new StringPair("访问订阅内容", "访问订阅信息的数据库"));
        permissions.put(115, new StringPair("写入订阅内容", "写入或修改订阅内容的数据库"));
        permissions.put(116, new StringPair("显示系统窗口", "显示系统窗口"));
        permissions.put(117, new StringPair("更新设备状态", "更新设备状态"));
        permissions.put(118, new StringPair("使用证书", "允许程序请求验证从AccountManager"));
        permissions.put(119, new StringPair("使用SIP视频", "允许程序使用SIP视频服务"));
        permissions.put(120, new StringPair("使用振动", "允许振动"));
        permissions.put(121, new StringPair("唤醒锁定", "允许程序在手机屏幕关闭后后台进程仍然运行"));
        permissions.put(122, new StringPair("写入GPRS接入点设置", "写入网络GPRS接入点设置"));
        permissions.put(123, new StringPair("写入日程提醒", "写入日程，但不可读取"));
        permissions.put(124, new StringPair("写入通话记录", "写入通话记录"));
        permissions.put(125, new StringPair("写入联系人", "写入联系人，但不可读取"));
        permissions.put(126, new StringPair("写入外部存储", "允许程序写入外部存储，如SD卡上写文件"));
        permissions.put(127, new StringPair("写入谷歌地图数据", "允许程序写入Google"));
        permissions.put(128, new StringPair("写入收藏夹和历史记录", "写入浏览器历史记录或收藏夹，但不可读取"));
        permissions.put(129, new StringPair("写入个人配置信息", "写入个人配置信息"));
        permissions.put(130, new StringPair("读写系统敏感设置", "允许程序读写系统安全敏感的设置项"));
        permissions.put(131, new StringPair("读写系统设置", "允许读写系统设置项"));
        permissions.put(132, new StringPair("编写短信", "允许编写短信"));
        permissions.put(133, new StringPair("写入社交信息", "写入社交信息"));
        permissions.put(134, new StringPair("写入在线同步设置", "写入Google在线同步设置"));
        // Last entry, id 135. Any new entry needs an unused id such as 136, because put with an
        // existing key silently replaces the earlier pair instead of adding a second one.
        permissions.put(135, new StringPair("写入用户词典", "写入用户词典"));
    }
    
    /**
     * Takes a primitive int, which is boxed to Integer for the lookup so that it equals the
     * Integer keys stored above. For example, getPermission(3) finds the pair put under 3, while
     * getPermission(136) finds nothing.
     */
    public static StringPair getPermission(int id) {
        // HashMap.get returns null for a missing key, so an unknown id yields null rather than an
        // exception, and callers must check before using the pair. Because the raw map returns
        // Object, the cast is checked only at run time; a stored value of another type would raise
        // ClassCastException here.
        return (StringPair) permissions.get(id);
    }
}
