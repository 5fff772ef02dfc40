package cn.brivovia.gamemanager.install;

/**
 * 结果回调接口
 */
public interface ResultCallback {
    /**
     * 结果回调
     * @param result 结果对象
     */
    void accept(Object result);
}
