package cn.brivovia.gamemanager.install;

/**
 * 网络参数数据源约定
 */
public interface ClientParamSource {
    /**
     * 从本地读取数据
     */
    void loadLocal();

    /**
     * 添加监听者,参数更新后被通知
     */
    void addListener(String key, ParamChangeListener listener);

    /**
     * 尝试连接网络更新数据
     */
    void refresh();
}
