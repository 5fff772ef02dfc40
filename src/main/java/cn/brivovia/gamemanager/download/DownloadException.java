/*
 * Wraps a download failure cause as an unchecked exception.
 */
package cn.brivovia.gamemanager.download;

/**
 * 下载流程中包装过的一般异常。
 */
public class DownloadException extends RuntimeException {

    public DownloadException(Throwable cause) {
        super(cause);
    }

}
