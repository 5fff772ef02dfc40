package cn.brivovia.gamemanager.download;

/**
 * 中止当前工作线程的下载。
 */
public class AbortException extends RuntimeException {}
